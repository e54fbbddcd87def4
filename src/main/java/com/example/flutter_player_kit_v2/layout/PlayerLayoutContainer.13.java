package com.example.flutter_player_kit_v2.layout;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import logging.Logger;

import obfuse.NPStringFog;
import app.player.PlayerManager;
import app.player.PrivateChatController;

public class PlayerLayoutContainer extends FrameLayout {

    public enum LayoutMode {
        SINGLE,
        PK_DUAL,
        PRIVATE_CHAT
    }

    public FrameLayout leftContainer;
    public FrameLayout rightContainer;
    public String label;
    public int index;

    public LayoutMode currentMode = LayoutMode.SINGLE;

    // 小窗尺寸信息
    public double baseSize = 0;
    public double pendingHeight = 0;

    // 小窗上边距和右边距
    public double marginTop = 0;
    public double rightInset = 0;

    public boolean animating = false;

    public volatile boolean dismissing = false;

    public  long delayMillis=0;

    // 上次应用的小窗宽高
    public double startX = 0;
    public double startY = 0;

    // 小窗展示状态
    public volatile boolean smallWindowShown = false;

    public volatile boolean pendingLayout = false;
    public volatile boolean layoutPending = false;
    public long lastUpdateTime = 0;
    // 布局完成后小窗的X/Y坐标
    public float dimFactor = 0f;
    public float animationFraction = 0f;

    public Handler mainHandler = new Handler(Looper.getMainLooper());

  public boolean customPosition=false;

  public float dragStartX2=-1;
  public float dragStartY=-1;

    public Runnable delayedShowTask = null;


    public void updateLayout() {

        // PRIVATE_CHAT模式下尺寸无效时隐藏小窗并跳过布局
        if (currentMode == LayoutMode.PRIVATE_CHAT && (baseSize <= 0 || pendingHeight <= 0)) {
            Logger.warn(NPStringFog.decode("")
                    + baseSize + "" + pendingHeight
                    + "");
            // 确保小窗隐藏
            if (rightContainer != null) {
                rightContainer.setVisibility(View.INVISIBLE);
                rightContainer.setAlpha(0f);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                rightContainer.setX(metrics.widthPixels);
            }
            dismissing = false;
            return;
        }

        long now = System.currentTimeMillis();

        // 正在布局时跳过
        if (dismissing) {
            Logger.warn(NPStringFog.decode(""));
            return;
        }


        // 在SINGLE或PK_DUAL模式时检查播放器状态
        if (currentMode != LayoutMode.PRIVATE_CHAT && baseSize > 0 && pendingHeight > 0) {
            PlayerManager per  = PlayerManager.getInstance();
            int playerState = per !=null?per.getState():0;
            // 只有播放器状态为7或8时才切换到PRIVATE_CHAT模式
            if (playerState != 7 && playerState != 8) {
                Logger.warn(NPStringFog.decode("")
                        + playerState
                        + "");
                // 重置尺寸信息
                baseSize = 0;
                pendingHeight = 0;
                marginTop = 0;
                rightInset = 0;
                return;
            }
            Logger.warn(NPStringFog.decode("")
                    + currentMode + "" + playerState
                    + "");
            Logger.info("" + currentMode
                    + NPStringFog.decode("")
                    + playerState + "");
            currentMode = LayoutMode.PRIVATE_CHAT;
            layoutPending = true;
            // 初始化更新时间
            if (lastUpdateTime == 0) {
                lastUpdateTime = System.currentTimeMillis();
            }
        }


        // 只有第一次进入或者 width/height 没有变化时才进行保护
        boolean sizeChanged = (startX != baseSize || startY != pendingHeight);

        if (sizeChanged) {
            Logger.info("" + startX + ""
                    + startY + NPStringFog.decode("") + baseSize + "" + pendingHeight);
        }

        // 尺寸变化时，若小窗被移除则先重置为隐藏状态
        if (sizeChanged && baseSize > 0 && pendingHeight > 0) {
            if (rightContainer != null) {
                int visibility = rightContainer.getVisibility();
                if (visibility == View.GONE) {
                    // 小窗被移除，需要重新添加
                    Logger.warn("");
                    // 重置状态，让小窗重新显示
                    rightContainer.setVisibility(View.INVISIBLE);
                    rightContainer.setAlpha(0f);
                    Logger.info("");
                }
            }
        }

        if (!sizeChanged && now - delayMillis < 50) {
            Logger.warn(NPStringFog.decode("")
                    + (now - delayMillis) + NPStringFog.decode(""));
            return;
        }

        // 更新布局状态
        dismissing = true;
        delayMillis = now;

        Logger.info("");
        // === 全屏主视图 ===
        int superWidth = getWidth();
        int superHeight = getHeight();
        Logger.info(NPStringFog.decode("") + superWidth
                + "" + superHeight + "");

        if (superWidth <= 0 || superHeight <= 0) {
            dismissing = false;
            Logger.warn(NPStringFog.decode(""));

            // 确保小窗隐藏
            if (rightContainer != null) {
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                rightContainer.setX(screenWidth);
                Logger.info(NPStringFog.decode("")
                        + screenWidth);
            }

            // 移除之前的延迟任务
            if (delayedShowTask != null) {
                removeCallbacks(delayedShowTask);
                Logger.info("");
            }

            // 延迟重试，直到父容器尺寸可用
            delayedShowTask = this::applyLayoutWhenMeasured;
            postDelayed(delayedShowTask, 100);
            return;
        }

        ViewGroup.LayoutParams parentLayoutParams = leftContainer.getLayoutParams();
        parentLayoutParams.width = superWidth;
        parentLayoutParams.height = superHeight;
        leftContainer.setLayoutParams(parentLayoutParams);
        leftContainer.setX(0);
        leftContainer.setY(0);
        leftContainer.setVisibility(View.VISIBLE);

        Logger.info(NPStringFog.decode("")
                + superWidth + "" + superHeight
                + NPStringFog.decode(""));

        // === 小窗尺寸 ===
        int smallWidth = (int) baseSize;
        int smallHeight = (int) pendingHeight;
        int marginTopPx = (int) marginTop;
        int marginRightPx = (int) rightInset;

        Logger.info(NPStringFog.decode("")
                + smallWidth + NPStringFog.decode("") + smallHeight + "");
        Logger.info(NPStringFog.decode("")
                + marginTopPx + NPStringFog.decode("") + marginRightPx + "");

        // 任意一个为0或者 不在动画状态就隐藏
        if (smallWidth <= 0 || smallHeight <= 0 || !animating) {
            dismissing = false;
            Logger.warn(NPStringFog.decode("")
                    + smallWidth + "" + smallHeight
                    + NPStringFog.decode("")
                    + animating + NPStringFog.decode(""));
            rightContainer.setVisibility(View.GONE);
            startX = 0;
            startY = 0;
            return;
        }

        // === 小窗FrameLayout布局参数 ===
        ViewGroup.LayoutParams raw = rightContainer.getLayoutParams();
        Logger.info("");

        Logger.info(NPStringFog.decode("")
                + raw.getClass().getSimpleName());
        Logger.info(NPStringFog.decode("")
                + raw.width + "" + raw.height);
        Logger.info("" + rightContainer.getWidth() + "" + rightContainer.getHeight());
        Logger.info(NPStringFog.decode("")
                + rightContainer.getVisibility() + NPStringFog.decode("") + rightContainer.getAlpha());
        Logger.info(NPStringFog.decode("")
                + rightContainer.getChildCount());

        // 参数：margins+gravity
        int toLeft = superWidth - smallWidth - marginRightPx;
        int toTop =marginTopPx;
        int toRight = 0;   // 不用right
        int toBottom = 0;  // 不用bottom

        // 如果小窗已显示，且尺寸没有变化，跳过隐藏
        if (!sizeChanged && smallWindowShown) {
            Logger.debug(NPStringFog.decode(""));
        } else {
            // 先隐藏小窗
            Logger.info("");
            rightContainer.setVisibility(View.INVISIBLE);
            if(sizeChanged){
                smallWindowShown = false;  // 重置小窗状态
                Logger.info("");
            }

        }

        // 复用或新建小窗布局参数
        FrameLayout.LayoutParams params;
        if (raw instanceof FrameLayout.LayoutParams) {
            params = (FrameLayout.LayoutParams) raw;
        } else {
            params = new FrameLayout.LayoutParams(smallWidth, smallHeight);
        }

        // 设置小窗尺寸和边距
        params.width = smallWidth;
        params.height = smallHeight;
        params.leftMargin = toLeft;
        params.topMargin = toTop;
        params.rightMargin = toRight;
        params.bottomMargin = toBottom;
        // 左上对齐
        params.gravity = Gravity.TOP | Gravity.START;

        // 重置小窗Translation
        rightContainer.setTranslationX(0);
        rightContainer.setTranslationY(0);

        rightContainer.setLayoutParams(params);

        Logger.info("" + smallWidth + "" + smallHeight
                + "" + toLeft + "" + toTop + "");

        if (!customPosition) {
            rightContainer.setX(toLeft);
            rightContainer.setY(toTop);
            Logger.info("" + toLeft + "" + toTop
                    + "");
        }else{
            // 使用拖动后的位置
            rightContainer.setX(dragStartX2);
            rightContainer.setY(dragStartY);
            Logger.info(NPStringFog.decode("")
                    + dragStartX2 + "" + dragStartY + NPStringFog.decode("")
                    + toLeft + "" + toTop + "");
        }

        Logger.info(NPStringFog.decode(""));
        Logger.info(NPStringFog.decode(""));
        Logger.info(NPStringFog.decode("")
                + smallWidth + "" + smallHeight);
        Logger.info(NPStringFog.decode("")
                + toLeft + "" + toTop);
        Logger.info(NPStringFog.decode("")
                + params.width + "" + params.height);
        Logger.info("" + rightContainer.getWidth() + "" + rightContainer.getHeight());

        // 在measure之前设置alpha
        rightContainer.setAlpha(1f);

        // 强制测量子视图，确保Android布局系统知道准确尺寸
        int widthSpec = View.MeasureSpec.makeMeasureSpec(smallWidth, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(smallHeight, View.MeasureSpec.EXACTLY);

        // 测量并布局子视图
        rightContainer.measure(widthSpec, heightSpec);
        rightContainer.requestLayout();

        // 触发重新布局
        this.requestLayout();

        // 检查测量结果
        Logger.info(NPStringFog.decode(""));
        Logger.info(NPStringFog.decode("")
                + rightContainer.getMeasuredWidth() + "" + rightContainer.getMeasuredHeight());
        Logger.info(NPStringFog.decode("")
                + rightContainer.getWidth() + "" + rightContainer.getHeight());
        Logger.info("");

        PrivateChatController controller = PrivateChatController.getInstance();
        if (controller != null && controller.isActive()) {
            controller.setReloading(true);
            Logger.info(NPStringFog.decode(""));

            // 延迟显示小窗
            postDelayed(() -> showWindowAfterLayout(controller), 100);
        } else {
            Logger.warn(NPStringFog.decode(""));
            Logger.info("");

            if (!pendingLayout) {
                Logger.info(""
                        + pendingLayout);
                // 延迟处理小窗
                postDelayed(this::checkSmallWindowDowngrade, 500);
            } else {
                // 下一帧开始显示动画
                Logger.info("");
                post(this::applyPendingAnimation);
            }
        }

        postDelayed(this::applyPrivateChatLayout, 1000);



        // === 定位和布局显示 ===
        Logger.info(NPStringFog.decode("")
                + smallWidth + "" + smallHeight + "" + toLeft + "" + toTop
                + NPStringFog.decode(""));

        post(this::dumpLayoutState);
        // === 左右视图切换 ===
        setupAvatars();

        // === 小窗添加拖动功能 ===
        setupSmallDrag();

        // === 为大窗添加点击切换功能 ===
        setupBigClickToggle();

        // === 为小窗添加交换点击功能 ===
        checkSmallSwapClick();

        // === 保存小窗位置 ===
        dimFactor = rightContainer.getX();
        animationFraction = rightContainer.getY();
        Logger.info(NPStringFog.decode("")
                + superWidth + "" + superHeight + NPStringFog.decode("") + smallWidth + "" + smallHeight
                + NPStringFog.decode("") + toLeft + "" + toTop + "");
        // 保存本次应用的宽高，用于判断尺寸是否变化
        startX = smallWidth;
        startY = smallHeight;
        Logger.info("" + startX + "" + startY);

        startPrivateChatMonitor();

        // 小窗显示后切换模式
        if (currentMode != LayoutMode.PRIVATE_CHAT) {
            Logger.info("" + currentMode
                    + NPStringFog.decode(""));
            currentMode = LayoutMode.PRIVATE_CHAT;
            Logger.info("");
        }
        notifyLayoutModeChanged(currentMode);

        Logger.info("");
        dismissing = false;
    }
}
