package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.player.EventCenter;
import app.player.PlayerManager;
import app.player.PrivateChatController;
import util.Logger;
import java.util.HashMap;
import java.util.Map;

import obfuse.NPStringFog;

/**
 * 播放器布局容器
 */
public class PlayerLayoutContainer extends FrameLayout {

    /**
     * 布局模式枚举
     */
    public enum LayoutMode {
        SINGLE,         // 单房模式
        PK_DUAL,        // PK双房模式
        PRIVATE_CHAT    // 私聊模式
    }

    // === 容器视图 ===
    /** 左侧容器 */
    public FrameLayout leftContainer;
    
    /** 右侧容器（小窗口） */
    public FrameLayout rightContainer;
    
    /** 头像显示组件 */
    public ImageView avatarImage;
    /** 左侧名字显示 */
    public TextView bigName;
    /** 右侧名字显示 */
    public TextView rightNameText;

    // === 头像信息 (由setAvatarInfo设置) ===
    public String leftName;
    public String label;
    public String rightName;
    public String coverUrl;
    public int leftOffsetX; 
    public int slotCount; 
    public int layoutHeight;
    public  int marginTop2;

    // === 布局状态 ===
    /** 当前布局模式 */
    public LayoutMode currentMode = LayoutMode.SINGLE;
    
    /** 是否正在执行布局 */
       public boolean animating3 = false;
    
       public double pkTop = 0;
       public double pkHeight = 0;
       public boolean pkActive = false;
    
    /** 小窗口宽度 */
   public double baseSize = 0;

    
    /** 小窗口高度 */
    public double pendingHeight = 0;

    /** 右侧视图距离顶部的距离 */
    public double marginTop =0 ;
    /** 右侧视图距离右边的距离 */
    public double rightInset = 0 ;
    
    /** 私聊布局参数是否已设置 */
    public boolean animating = false;
    
    /** 小窗口是否已显示 */
    public volatile boolean smallWindowShown = false;

    /** 是否允许显示小窗口 */
    public volatile boolean privateChatActive = false;

    /** 远端视频画布是否就绪 */
    public volatile boolean pendingLayout = false;

    /** 私聊是否激活 */
    public volatile boolean privateChatReady = false;

    public volatile boolean exitLocked = false;

    /** 私聊参数最后一次设置的时间戳 */
    public long lastUpdateTime = 0;
    
    /** 小窗口是否处于触摸中 */
    public boolean dirty = false;

    /** 触摸起始的屏幕X坐标 */
    public float alphaValue = 0;
    /** 触摸起始的屏幕Y坐标 */
    public float dragStartX = 0;
    /** 触摸起始时小窗口的X坐标 */
    public float dimFactor = 0;
    /** 触摸起始时小窗口的Y坐标 */
    public float animationFraction = 0;
    
    /** 待处理的模式切换请求 */
    public LayoutMode pendingMode = null;

    /** 布局是否已锁定 */
    public boolean layoutLocked = false;

    
   /** 主线程Handler */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /** 用户是否进行过拖拽操作 */ 
    public boolean customPosition = false;

    /** 拖拽后保存的小窗口X坐标 */
    public float dragStartX2 = -1;

    /** 拖拽后保存的小窗口Y坐标 */
    public float dragStartY = -1;


    /** 动画集合 */
    public AnimatorSet animatorSet;
    public Runnable delayedShowTask = null;



    
    /**
     * 重置小窗显示状态
     */
    public void resetSmallWindow() {
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 重置小窗状态 - 重置前: isSmallWindowShown=" + smallWindowShown +
              ", isSmallWindowAllowedToShow=" + privateChatActive +
              ", isRemoteVideoCanvasReady=" + pendingLayout);
        
        cancelAllCallbacks();
        
        // 重置状态变量
        smallWindowShown = false;
        privateChatActive = false;
        pendingLayout = false;
        
        if (rightContainer != null) {
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 重置小窗状态 - 容器重置前: visibility=" + rightContainer.getVisibility() + ", alpha=" + rightContainer.getAlpha());
            
            // 立即隐藏容器
            rightContainer.setVisibility(android.view.View.GONE);
            rightContainer.setAlpha(0.0f);
            
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 重置小窗状态 - 容器重置后: visibility=" + rightContainer.getVisibility() + ", alpha=" + rightContainer.getAlpha());
        }
        
        Logger.info("PKV2-I: [PrivateChat] 🔄 小窗显示状态已重置，isSmallWindowShown=false, isSmallWindowAllowedToShow=false");
    }
    
    public final void onBigWindowClicked() {
        Logger.info("PlayerLayoutContainer 🎯 大窗口点击事件，发送UI隐藏切换事件到Flutter层");
        
        try {
            // 获取EventCenter实例
            EventCenter eventCenter = EventCenter.getInstance();
            if (eventCenter != null) {
                // 构建事件数据
                Map<String, Object> eventData = new HashMap<>();
                eventData.put("action", "toggleUIVisibility");
                eventData.put("timestamp", System.currentTimeMillis());
                
                // 发送事件到Flutter层
                eventCenter.sendEvent("onViewHide", eventData);
                Logger.info(NPStringFog.decode(""));
            } else {
                Logger.error(NPStringFog.decode(""));
            }
        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer 🎯 处理大窗口点击事件失败: " + e.getMessage());
        }
    }
    
    /**
     * 设置头像信息
     */
    public void setAvatarInfo(String nickname, String backTopic, String backgroundAvatar, 
                             String backcolor, int backColorStyle, int borderRadius, int offsetY, int flipDirection) {
        Logger.info("PlayerLayoutContainer 🔧 设置头像信息 - 左侧: " + nickname + " (" + backTopic + " " + backColorStyle + "" + borderRadius + 
                NPStringFog.decode("") + backgroundAvatar + " (" + backcolor + " " + offsetY + "" + flipDirection + "");
        
        try {
            // 1. 保存参数并更新文字显示
            this.leftName = nickname; 
            this.label = backTopic;     // backTopic对应第二个参数
            this.rightName = backgroundAvatar; 
            this.coverUrl = backcolor;  // backcolor对应第四个参数
            this.leftOffsetX = backColorStyle; 
            this.slotCount = borderRadius; 
            this.layoutHeight= offsetY;
            this.marginTop2 = flipDirection; 

            
            // 更新左侧文字内容
            if (bigName != null && nickname != null) {
                bigName.setText(nickname);
                Logger.info("PlayerLayoutContainer 🔤 设置左侧文字内容: " + nickname);
            }
            
            // 更新右侧文字内容
            if (rightNameText != null && backgroundAvatar != null) {
                rightNameText.setText(backgroundAvatar);
                Logger.info("PlayerLayoutContainer 🔤 设置右侧文字内容: " + backgroundAvatar);
            }
            
            // 2. 空值保护处理
            String safeNickname = (nickname != null && !nickname.isEmpty()) ? nickname : null;
            String safePlaceholder = (backTopic != null && !backTopic.isEmpty()) ? backTopic : null;
            String safeRightName = (backgroundAvatar != null && !backgroundAvatar.isEmpty()) ? backgroundAvatar : null;
            String safeRightPlaceholder = (backcolor != null && !backcolor.isEmpty()) ? backcolor : null;
            
            // 3. 更新左侧头像视图
            setupAvatar("left", safeNickname, safePlaceholder, backColorStyle, borderRadius);
            
            // 4. 更新右侧头像视图
            setupAvatar("right", safeRightName, safeRightPlaceholder, offsetY, flipDirection);
            
            // 5. 强制初始化视图
            Logger.info("PlayerLayoutContainer 🔥 已强制初始化左右两侧头像视图 - 左侧: " + safeNickname + NPStringFog.decode("") + safeRightName);
            post(() -> {
                onAvatarInitialized();
            });
            
            Logger.info(NPStringFog.decode(""));
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }
    
    /**
     * 处理小窗口点击事件，触发视频位置切换
     */
    public final void onSmallWindowClicked() {
        Logger.info("PlayerLayoutContainer 🎯 小窗口被点击，触发视频位置切换");
        
        try {
            PrivateChatController chatManager = PrivateChatController.getInstance();
            if (chatManager != null && chatManager.isPrivateChatActive()) {
                Logger.info("PlayerLayoutContainer 🎯 执行视频位置切换");
                chatManager.toggleSwap();
            } else {
                // 当私聊未激活或PrivateChatManager为空时，跳过视频切换调用
                Logger.warn("PlayerLayoutContainer 🎯 私聊未激活或PrivateChatManager为空，跳过视频切换");
            }

            // 发送小窗口点击事件到Flutter层
            EventCenter eventCenter = EventCenter.getInstance();
            if (eventCenter != null) {
                // 构建事件数据
                Map<String, Object> eventData = new HashMap<>();
                eventData.put("action", "smallWindowClicked");
                eventData.put("timestamp", System.currentTimeMillis());
                
                // 发送事件到Flutter层
                eventCenter.sendEvent("onPrivateChatSmallWindowClicked", eventData);
            }
        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer 🎯 处理小窗口点击事件失败: " + e.getMessage());
        }
    }
    
    /**
     * 设置PK布局参数
     * @param top PK布局顶部位置
     * @param height PK布局高度
     */
    public void setPkLayoutParams(double top, double height) {
        Logger.info("PlayerLayoutContainer setPKLayoutParams - top: " + top + "dp, height: " + height + "");
        pkTop = top;
        pkHeight = height;
        pkActive = height > 0;

        // 检查当前状态是否需要立即应用PK布局
        if (currentMode == LayoutMode.PK_DUAL && !animating3) {
            // 检查当前Y坐标是否需要立即更新
            float currentY = leftContainer.getY();
            int configuredTopPx = dpToPx(top);

            Logger.info("PlayerLayoutContainer 🔥 setPKLayoutParams时检查 - 当前Y: " + currentY + NPStringFog.decode("") + configuredTopPx + "");

            // 如果当前Y坐标大于等于配置的顶部位置，直接应用布局
            if (currentY >= configuredTopPx) {
                Logger.info(NPStringFog.decode(""));
                applyPkLayoutParams();
            } else {
                Logger.info("" + currentY + "），跳过立即应用布局");
            }
        }
    }
    
    /**
     * 处理小窗口触摸事件
     */
    public final boolean onSmallWindowTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dirty = true;
                alphaValue = event.getRawX();
                dragStartX = event.getRawY();
                dimFactor = v.getX();
                animationFraction = v.getY();
                Logger.debug("PlayerLayoutContainer 🎯 小窗口触摸开始 - X: " + alphaValue + "" + dragStartX);
                return true;
                
            case MotionEvent.ACTION_MOVE:
                if (!dirty) {
                    return false;
                }

                float deltaX = event.getRawX() - alphaValue;
                float deltaY = event.getRawY() - dragStartX;

                float newX = dimFactor + deltaX;
                float newY = animationFraction + deltaY;

                // 边界吸附
                float finalX = clampX(newX);
                float finalY = clampY(newY);
                
                v.setX(finalX);
                v.setY(finalY);

                return true;
                
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (!dirty) {
                    return false;
                }

                float totalDeltaX = Math.abs(event.getRawX() - alphaValue);
                float totalDeltaY = Math.abs(event.getRawY() - dragStartX);

                // 区分点击和拖动
                if (totalDeltaX < 10 && totalDeltaY < 10) {
                    // 点击事件
                    Logger.info("PlayerLayoutContainer 🎯 小窗口点击事件");
                    onSmallWindowClicked();
                } else {
                    // 拖动结束
                    Logger.info("PlayerLayoutContainer 🎯 小窗口拖动结束 - 最终位置: (" + v.getX() + ", " + v.getY() + ")");

                    // 标记用户进行过拖动，保存当前自定义位置
                    customPosition = true;
                    dragStartX2 = v.getX();
                    dragStartY = v.getY();

                    Logger.info(NPStringFog.decode("") +
                          dragStartX2 + "," + dragStartY + NPStringFog.decode(""));
                }

                dirty = false;
                return true;
        }
        
        return false;
    }
    

    
    /**
     * 设置私聊布局参数
     * @param smallW 小窗口宽度
     * @param smallH 小窗口高度
     * @param rightViewTop 右侧视图距离顶部距离
     * @param rightViewPos 右侧视图距离右边距离
     */
    public void setPrivateChatLayoutParams(double smallW, double smallH, double rightViewTop, double rightViewPos) {
        Logger.info("PlayerLayoutContainer setPrivateChatLayoutParams - smallW: " + smallW + "px, smallH: " + smallH +
            "px, rightViewTop: " + rightViewTop + "px, rightViewPos: " + rightViewPos + "");

        // 记录调用时的布局状态
        String modeLabel = NPStringFog.decode("");
        String modeText = String.valueOf(currentMode);
        String animatingLabel = NPStringFog.decode("");
        Logger.info(modeLabel + modeText + animatingLabel + animating3 + NPStringFog.decode("") + getWidth() + "" + getHeight());

        baseSize = smallW > 0 ? smallW : 0;
        pendingHeight = smallH > 0 ? smallH : 0;
        marginTop = rightViewTop > 0 ? rightViewTop : 0;
        rightInset = rightViewPos > 0 ? rightViewPos : 0;
        
        animating = true;

        if (smallW > 0 && smallH > 0) {
            Logger.info("");
            // 小窗口尺寸有效，更新私聊状态
            privateChatReady = true;
            lastUpdateTime = System.currentTimeMillis();
            exitLocked = false;
            privateChatActive = true;
            
            Logger.info(NPStringFog.decode(""));
            
            // 收到有效的私聊参数时，预设小窗的初始位置
            if (rightContainer != null) {
                // 获取容器宽度，如果为0则使用屏幕宽度
                int containerWidth = getWidth();
                if (containerWidth <= 0) {
                    // 如果容器宽度为0，使用屏幕宽度
                    containerWidth = getResources().getDisplayMetrics().widthPixels;
                    Logger.info("PlayerLayoutContainer 📐 容器宽度为0，使用屏幕宽度: " + containerWidth);
                }
                
                // 计算小窗位置：右侧
                float rightX = containerWidth - (float) smallW - (float) rightViewPos;
                float rightY = (float) rightViewTop;
                
                rightContainer.setX(rightX);
                rightContainer.setY(rightY);
                
                Logger.info("PlayerLayoutContainer 📐 预设小窗口位置: (" +
                        rightX + "," + rightY  + ")");
            }
        }
        
        Logger.info(NPStringFog.decode("") + animating +
            ", isPrivateChatActive=" + privateChatReady );

        // 检查是否有待处理的模式切换
        if (pendingMode == LayoutMode.PRIVATE_CHAT && smallW > 0 && smallH > 0) {
                Logger.info("PlayerLayoutContainer 🎯 参数已设置，执行待处理的私聊模式切换");
                
                // 保存待处理模式，然后清除
                LayoutMode modeToApply = pendingMode;
                boolean lockedToApply = layoutLocked;
                pendingMode = null;
                layoutLocked = false;
                
                // 执行模式切换
                switchToMode(modeToApply, lockedToApply);
                return;
            }
        
        // 检查播放状态，决定是否切换到私聊模式
        if (currentMode != LayoutMode.PRIVATE_CHAT && smallW > 0 && smallH > 0) {
            // 获取当前播放状态
            int playMode = 0;
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                playMode = playerManager.getPlayState();
            }
            
            if (playMode == 7 || playMode == 8) {
                Logger.warn("PlayerLayoutContainer 🔄 检测到有效私聊参数且playMode=" + playMode + "，切换到私聊模式");
                switchToMode(LayoutMode.PRIVATE_CHAT, false);
                return;
            } else {
                Logger.warn(NPStringFog.decode("") + playMode + "");
                
                // 非私聊播放状态，参数重置为0
                baseSize = 0;
                pendingHeight = 0;
               marginTop = 0;
               rightInset = 0;
            }
        }
        
        // 如果当前已经是私聊模式，立即执行布局更新
        if (currentMode == LayoutMode.PRIVATE_CHAT && !animating3) {
            Logger.info(NPStringFog.decode(""));
            
            // 确保小窗口在参数有效时可见
            if (rightContainer != null && rightContainer.getVisibility() == View.GONE &&  baseSize > 0 && pendingHeight > 0) {
                Logger.info("PlayerLayoutContainer 🔧 小窗口之前被隐藏，现在参数有效，重新显示");
                rightContainer.setVisibility(android.view.View.INVISIBLE);
            }
            
            updateLayout();
        } else {
            Logger.info(NPStringFog.decode("") + currentMode + animatingLabel + animating3);
        }
    }
    
    /**
     * 隐藏容器中的视频视图
     * TextureView使用透明度和setVisibility(INVISIBLE)隐藏，并移到容器最底层
     */
    public final void hideVideoViews(ViewGroup container) {
        String containerName = container == leftContainer ? "" : "";
        Logger.info("" + containerName + "容器中的视频视图");
        
        try {
            // 遍历容器中的所有视图
            int hiddenCount = 0; // 用于统计隐藏的视图数量
            
            for (int i = 0; i < container.getChildCount(); i++) {
                View childView = container.getChildAt(i);
                String className = childView.getClass().getSimpleName();
                
                // 查找TextureView等视频相关视图
                if (className.contains("TextureView") || 
                    className.contains("SurfaceView") ||
                    className.contains("VideoView") ||
                    className.contains("RenderView")) {
                    
                    // 记录隐藏前的状态，帮助调试
                    boolean wasVisible = childView.getVisibility() == View.VISIBLE;
                    Logger.info("" + className + NPStringFog.decode("") + wasVisible + ")");
                    
                    // 对于TextureView，应用特殊的隐藏策略
                    if (childView instanceof TextureView) {
                        TextureView textureView = (TextureView) childView;
                        
                        try {
                            // 1. 先设置alpha为0
                            textureView.setAlpha(0.0f);
                            
                            // 2. 设置为INVISIBLE
                            textureView.setVisibility(View.INVISIBLE);
                            
                            // 3. 将Z值设为0
                            textureView.setZ(0);
                            
                            // 4. 从容器中移除并重新添加到容器的最底层
                            container.removeView(textureView);
                            container.addView(textureView, 0);
                            
                            Logger.info("PlayerLayoutContainer 🔥 已隐藏TextureView并移到底层，Flutter层封面将显示在上方");
                        } catch (Exception e) {
                            Logger.warn(NPStringFog.decode("") + e.getMessage());
                            childView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // 对于非TextureView的视图，直接设置为INVISIBLE
                        childView.setVisibility(View.INVISIBLE);
                    }
                    
                    hiddenCount++;
                } else if (childView instanceof ViewGroup) {
                    // 递归处理子容器
                    hideVideoViews((ViewGroup) childView);
                }
            }
            
            // 添加隐藏结果统计
            Logger.info("PlayerLayoutContainer 🔥🚫 " + containerName + "容器隐藏完成 - 共隐藏了" + hiddenCount + "");
            Logger.info("");
            
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

}
