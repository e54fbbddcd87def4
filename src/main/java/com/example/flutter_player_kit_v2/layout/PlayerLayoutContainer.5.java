package com.example.flutter_player_kit_v2.layout;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Outline;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import chat.ChannelManager;
import app.player.PrivateChatController;
import util.Logger;

import obfuse.NPStringFog;

public class PlayerLayoutContainer extends FrameLayout {

    // 布局容器
    public FrameLayout leftContainer;
    public FrameLayout rightContainer;

    public ImageView bigCover;
    public ImageView avatarImage;
    // 头像视图
    public ImageView bigAvatar;
    public ImageView smallAvatar;
    // 昵称视图
    public TextView bigName;
    public TextView rightNameText;      // 小窗昵称
    public String label;
    public boolean layoutDirty = false;
    // 小头像尺寸的计算基准
    public double smallWidth = 0.0;
    public Runnable pendingRunnable = null;

    public final void setupViews() {
        // 1. 容器配置
        setBackgroundColor(Color.TRANSPARENT);

        setClipChildren(false);
        setClipToPadding(false);
        Logger.info("PlayerLayoutContainer 🔧 已禁用子视图裁剪，允许小窗口超出边界显示");

        // 2. 左侧视频容器 (初始全屏)
        leftContainer = new FrameLayout(getContext());
        leftContainer.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        leftContainer.setBackgroundColor(Color.TRANSPARENT);
        addView(leftContainer);

        // 3. 右侧视频容器 (小窗)
        rightContainer = new FrameLayout(getContext());
        FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(0, -1);

        rightContainer.setLayoutParams(rightParams);
        rightContainer.setBackgroundColor(Color.TRANSPARENT);
        // 初始位置：屏幕右侧外部
        int currentScreenWidth = getResources().getDisplayMetrics().widthPixels;
        rightContainer.setX(currentScreenWidth);
        rightContainer.setY(0);
        Logger.info(NPStringFog.decode("") + currentScreenWidth + NPStringFog.decode(""));
        rightContainer.setVisibility(GONE);
        addView(rightContainer);


        // 4. 全屏模式的大背景
        bigCover = new ImageView(getContext());
        bigCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bigCover.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        bigCover.setClickable(false);
        bigCover.setFocusable(false);
        leftContainer.addView(bigCover);

        // 5. 小窗口模式的背景
        avatarImage = new ImageView(getContext());
        avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarImage.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        avatarImage.setClickable(false);  // 禁用头像ImageView的点击事件
        avatarImage.setFocusable(false);  // 禁用头像ImageView的焦点
        rightContainer.addView(avatarImage);

        // 6. 动态创建大小头像视图
        createAvatarViews();

        bigName = new TextView(getContext());
        bigName.setTextColor(Color.WHITE);
        bigName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        bigName.setGravity(Gravity.CENTER);
        bigName.setVisibility(GONE);
        bigName.setClickable(false);  // 禁用昵称TextView的点击事件
        bigName.setFocusable(false);  // 禁用焦点

        // Initialize small name TextView used in small window layout
        rightNameText = new TextView(getContext());
        rightNameText.setTextColor(Color.WHITE);
        rightNameText.setGravity(Gravity.CENTER);
        rightNameText.setVisibility(GONE);
        rightNameText.setClickable(false);  // 禁用小窗昵称TextView的点击事件
        rightNameText.setFocusable(false);  // 禁用焦点
        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(-2, -2);
        nameParams.gravity = Gravity.CENTER;
        rightNameText.setLayoutParams(nameParams);
        rightContainer.addView(rightNameText);


        addOnLayoutChangeListener(this::onSubSlotLayout);

    }


    /**
     * 设置头像模块
     */
    public final void setupAvatars() {
        try {
            updateSmallAvatarSize();

            updateBigAvatarSize();
            Logger.info("PlayerLayoutContainer 🎨 头像定位设置完成");
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }


    /**
     * 通用环境就绪检查
     * 检查控制器判空、视频开关和音频开关状态
     */
    public final boolean resolveFlag(boolean isBigWindow) {
        try {
            // 1. 获取私聊控制器实例
            PrivateChatController privateChatController = PrivateChatController.getInstance();

            if (privateChatController == null) {
                Logger.warn(NPStringFog.decode(""));
                return false;
            }

            // 2. 检查视频开关
            boolean isVideoOn = privateChatController.isVideoEnabled();

            // 3. 检查音频状态
            ChannelManager cameraSession = privateChatController.getCameraSession();
            boolean isAudioAllowed;
            if (cameraSession != null) {
                isAudioAllowed = cameraSession.isAudioAllowed();
            } else {
                // 会话不存在时默认允许音频
                isAudioAllowed = true;
            }

            // 4. 按窗口类型与 layoutDirty 组合结果，大小窗口的判定相反
            if (isBigWindow) {
                return layoutDirty ? isAudioAllowed : isVideoOn;
            } else {
                return layoutDirty ? isVideoOn : isAudioAllowed;
            }

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
            return false;
        }
    }

    /**
     * 通用样式应用：去掉 padding 并做圆形裁剪
     *
     * @param avatar       目标 ImageView
     * @param isBigWindow  true: 大窗口, false: 小窗口
     */
    public final void applyAvatarStyle(ImageView avatar, boolean isBigWindow) {
        try {
            avatar.setPadding(0, 0, 0, 0);

            // 开启圆形裁剪
            avatar.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            avatar.setClipToOutline(true);

            if (isBigWindow) {
                Logger.info("PlayerLayoutContainer 🎨 应用大窗口头像样式：无padding，圆形裁剪");
            } else {
                Logger.info("PlayerLayoutContainer 🎨 应用小窗口头像样式：无padding，圆形裁剪");
            }

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    public final void refresh() {
        animateToPkMode();
    }

    public final void updateBigAvatarSize() {
        if (bigAvatar == null) return;
        int size = dpToPx(120.0);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        bigAvatar.setLayoutParams(params);
        Logger.info("PlayerLayoutContainer 🎨 大窗口头像设置: 尺寸=" + size + NPStringFog.decode(""));
    }

    public final void setupBigClickToggle() {
        if (leftContainer == null) {
            Logger.error("PlayerLayoutContainer mLeftVideoContainer is null, cannot setup click to hide");
            return;
        }
        Logger.info("PlayerLayoutContainer 🎯 设置大窗口点击隐藏UI功能");
        leftContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.info("PlayerLayoutContainer 🎯 大窗口被点击，触发UI隐藏/显示切换");
                PlayerLayoutContainer.refreshLayout(PlayerLayoutContainer.this);

            }
        });
    }

    public final void checkSmallSwapClick() {
        if (rightContainer == null) {
            Logger.error("PlayerLayoutContainer mRightVideoContainer is null, cannot setup click to swap");
            return;
        }
        Logger.info("PlayerLayoutContainer 🔄 小窗口点击交换功能已集成到拖动处理中，无需重复设置TouchListener");
    }

    public final void setupSmallDrag() {
        if (rightContainer == null) {
            Logger.error("PlayerLayoutContainer mRightVideoContainer is null, cannot setup dragging");
            return;
        }
        Logger.info("PlayerLayoutContainer 🎯 设置小窗口拖动功能");
        rightContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return PlayerLayoutContainer.dispatchTouch(PlayerLayoutContainer.this, v, event);
            }
        });
    }

    // === 动画监听器快捷方法 ===
    public final void onLeftWidthTick(ValueAnimator animator) {
        ViewGroup.LayoutParams p = leftContainer.getLayoutParams();
        p.width = (Integer) animator.getAnimatedValue();
        leftContainer.setLayoutParams(p);
    }

    public final void onLeftHeightTick(ValueAnimator animator) {
        ViewGroup.LayoutParams p = leftContainer.getLayoutParams();
        p.height = (Integer) animator.getAnimatedValue();
        leftContainer.setLayoutParams(p);
    }

    public final void onLeftWidthAnimated(ValueAnimator animator) {
        ViewGroup.LayoutParams p = leftContainer.getLayoutParams();
        p.width = (Integer) animator.getAnimatedValue();
        leftContainer.setLayoutParams(p);
        Logger.debug("" + p.width);
    }

    public final void onLeftHeightAnimated(ValueAnimator animator) {
        ViewGroup.LayoutParams p = leftContainer.getLayoutParams();
        p.height = (Integer) animator.getAnimatedValue();
        leftContainer.setLayoutParams(p);
    }

    public final void onRightWidthAnimated(int screenWidth, ValueAnimator animator) {
        int newWidth = (Integer) animator.getAnimatedValue();

        // 1. 改变宽度（通过 LayoutParams）
        ViewGroup.LayoutParams p = rightContainer.getLayoutParams();
        p.width = newWidth;
        rightContainer.setLayoutParams(p);

        // 2. 手动调整 X 坐标：new X = 屏幕宽度 - 新宽度，使小窗右边缘贴住屏幕右侧
        int newX = screenWidth - newWidth;
        rightContainer.setX(newX);


        Logger.debug("" + newWidth + NPStringFog.decode("") + newX);
    }

    public final void updateSmallAvatarSize() {
        if (smallAvatar == null) return;
        int size = (int) ((int) smallWidth * 0.6F);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        smallAvatar.setLayoutParams(params);
        Logger.info("PlayerLayoutContainer 🎨 小窗口头像设置: 尺寸=" + size + NPStringFog.decode(""));
    }

}
