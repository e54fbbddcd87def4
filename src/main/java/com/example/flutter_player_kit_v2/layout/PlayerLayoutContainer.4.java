package com.example.flutter_player_kit_v2.layout;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.player.PlayerManager;
import app.player.PrivateChatController;
import core.RoomClient;
import logging.Logger;

import obfuse.NPStringFog;

public class PlayerLayoutContainer extends FrameLayout {

    // 左侧大窗口图层
    public FrameLayout leftContainer;
    public LayoutMode currentMode = LayoutMode.SINGLE;
    public boolean layoutDirty = false;
    public int slotCount;
    public long lastUpdateTime2 = 0L;
    public String debugTag = "";
    public ImageView avatarImage;
    // 大窗口显示的头像 (圆形)
    public ImageView bigAvatar;
    // 大窗口显示的封面
    public ImageView bigCover;
    // 大窗口显示的名字
    public TextView bigName;
    public String leftName;
    // 右侧小窗口用的图层
    public FrameLayout rightContainer;
    public ImageView smallAvatar;
    public TextView rightNameText;
    // 基准大小
    public double baseSize = 0.0;
    public String coverUrl;
    public String rightName;
    public volatile boolean smallWindowShown = false;
    public float dragStartX = 0.0F;
    public String label;
    public float dimFactor = 0.0F;
    public Runnable monitorTask = null;
    public Runnable avatarRunnable = null;
    public Runnable hideRunnable = null;

    public enum LayoutMode {
        SINGLE,
        PK_DUAL,
        PRIVATE_CHAT
    }

    /**
     * 设置视频可见性和位置
     */
    public void setVideoVisible(boolean showLocal, boolean showRemote) {

        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> updateVisibility(showLocal, showRemote));
            return;
        }
        //region ========== 快速调用检测与诊断 ==========

        PlayerManager pm = PlayerManager.getInstance();
        if (pm != null && pm.getPlayState() == 8) {
            Logger.info("");
            return;
        }
        long currentTime = System.currentTimeMillis();
        String currentState = "" + showLocal + NPStringFog.decode("") + showRemote;
        long timeSinceLast = currentTime - lastUpdateTime2;

        // 两次调用间隔过短时输出警告
        if (lastUpdateTime2 > 0 && timeSinceLast < 100) {
            Logger.warn(NPStringFog.decode("") + timeSinceLast + "");
            Logger.warn(NPStringFog.decode("") + debugTag + NPStringFog.decode("") + currentState);
        }
        lastUpdateTime2 = currentTime;
        debugTag = currentState;
        Logger.info("PlayerLayoutContainer 🎥🔍 setVideoVisible调用 [时间:" + currentTime + NPStringFog.decode("") + showLocal + NPStringFog.decode("") + showRemote);
        Logger.info("PlayerLayoutContainer 🎥🔍 当前状态 - 视频位置右侧: " + layoutDirty + NPStringFog.decode("") + currentMode);

        //endregion

        //region ========== 根据layoutDirty确定显示位置 ==========

        boolean isLocalInBigWindow = layoutDirty;
        boolean actualShowBig = isLocalInBigWindow ? showLocal : showRemote;
        boolean actualShowSmall = isLocalInBigWindow ? showRemote : showLocal;
        String bigWindowOwner = isLocalInBigWindow ? "本地(左侧大窗)" : "远程(左侧大窗)";
        String smallWindowOwner = isLocalInBigWindow ? "远程(右侧小窗)" : "本地(右侧小窗)";

        Logger.info("PlayerLayoutContainer 🎥 设置视频可见性 - " + bigWindowOwner + "" + actualShowBig + "" + smallWindowOwner + "" + actualShowSmall);

        //endregion

        //region ========== 检查实际摄像头或逻辑状态 ==========

        PrivateChatController botManager = PrivateChatController.getInstance();
        boolean isActuallyLocalOpen = false;
        boolean isActuallyRemoteOpen = false;
        if (botManager != null) {
            isActuallyRemoteOpen = botManager.isVideoEnabled();
            RoomClient channelMgr = botManager.getCameraSession();
            if (channelMgr != null) {
                isActuallyLocalOpen = channelMgr.isAudioAllowed();
            }
        }

        Logger.info("PlayerLayoutContainer 🔍 实际摄像头状态 - 本地: " + isActuallyLocalOpen + NPStringFog.decode("") + isActuallyRemoteOpen);

        //endregion

        //region ========== 控制视频显示/隐藏 ==========

        dumpViewState("");
        String urlNameSeparator = NPStringFog.decode("");
        String colorNameSeparator = NPStringFog.decode("");
        String urlFlagSeparator = NPStringFog.decode("");
        try {
            // 处理leftContainer（大窗）
            if (leftContainer != null) {
                boolean showAgoraVideo = actualShowBig && (isLocalInBigWindow ? isActuallyLocalOpen : isActuallyRemoteOpen);
                if (showAgoraVideo) {
                    Logger.info("PlayerLayoutContainer 🎥 " + bigWindowOwner + NPStringFog.decode(""));
                    leftContainer.setBackground(null);
                    Logger.info("");
                    // 大窗口视频开启时，隐藏圆形头像
                    if (bigAvatar != null) {
                        bigAvatar.setVisibility(GONE);
                    }
                    if (bigCover != null) {
                        bigCover.setVisibility(GONE);
                    }
                    if (bigName != null) {
                        bigName.setVisibility(GONE);
                    }
                    // 延迟50ms后处理大窗显示
                    new Handler(Looper.getMainLooper()).postDelayed(() -> scheduleShowContainer(), 50L);
                } else {
                    Logger.info("PlayerLayoutContainer 🎥 " + bigWindowOwner + NPStringFog.decode(""));
                    Logger.info("" + leftName + ", URL: " + label + urlFlagSeparator + (bigAvatar != null));
                    hideVideoViews(leftContainer);
                    // 应用紫色渐变背景
                    leftContainer.setBackground(createGradientBackground());
                    Logger.info("PlayerLayoutContainer 🎨 应用紫色渐变背景到大窗口");
                    // 确保大窗口圆形头像存在
                    if (bigAvatar == null) {
                        Logger.warn(NPStringFog.decode(""));
                        createAvatarViews();
                    }
                    if (bigAvatar != null) {
                        // 准备布局参数（固定大小120dp）
                        FrameLayout.LayoutParams avatarParams = (FrameLayout.LayoutParams) bigAvatar.getLayoutParams();
                        if (avatarParams == null) {
                            int avatarSize = dpToPx(120);
                            avatarParams = new FrameLayout.LayoutParams(avatarSize, avatarSize);
                            avatarParams.gravity = Gravity.CENTER;
                            bigAvatar.setLayoutParams(avatarParams);
                            Logger.warn(NPStringFog.decode("") + avatarSize + "" + avatarSize + "");
                        } else if (avatarParams.width <= 0 || avatarParams.height <= 0) {
                            int avatarSize = dpToPx(120);
                            avatarParams.width = avatarSize;
                            avatarParams.height = avatarSize;
                            avatarParams.gravity = Gravity.CENTER;
                            bigAvatar.setLayoutParams(avatarParams);
                            Logger.warn(NPStringFog.decode("") + avatarSize + "" + avatarSize + "");
                        }
                        // 确保父容器结构正确
                        if (bigAvatar.getParent() == null) {
                            leftContainer.addView(bigAvatar, avatarParams);
                            Logger.warn(NPStringFog.decode(""));
                        }
                        // 加载大窗口头像
                        if (label != null && !label.isEmpty()) {
                            if (bigAvatar.getDrawable() == null) {
                                Logger.warn(NPStringFog.decode("") + label);
                                loadAvatar(bigAvatar, label, leftName, true);
                            } else {
                                bigAvatar.setBackgroundColor(Color.TRANSPARENT);
                                Logger.info(NPStringFog.decode(""));
                            }
                        } else {
                            // 使用默认头像颜色
                            String colorName = leftName != null && !leftName.isEmpty() ? leftName : "";
                            int defaultColor = colorName.hashCode() & 0x00FFFFFF | 0xFF000000;
                            if (defaultColor == 0xFF000000) defaultColor = 0xFF666666;
                            bigAvatar.setBackgroundColor(defaultColor);
                            Logger.info("PlayerLayoutContainer 🔥 设置默认头像颜色: " + Integer.toHexString(defaultColor) + colorNameSeparator + colorName + "");
                        }
                        // 显示大窗口圆形头像
                        bigAvatar.setVisibility(VISIBLE);
                        bigAvatar.bringToFront();
                        Logger.info("PlayerLayoutContainer 🎨 显示大窗口圆形头像 - 头像URL: " + label + urlNameSeparator + leftName);
                    } else {
                        Logger.error(NPStringFog.decode(""));
                        // 再次尝试创建头像
                        createAvatarViews();
                        if (bigAvatar != null) {
                            if (label != null && !label.isEmpty()) {
                                loadAvatar(bigAvatar, label, leftName, true);
                            } else {
                                int defaultColor = (leftName != null && !leftName.isEmpty() ? leftName : "").hashCode() & 0x00FFFFFF | 0xFF000000;
                                if (defaultColor == 0xFF000000) defaultColor = 0xFF666666;
                                bigAvatar.setBackgroundColor(defaultColor);
                            }
                            bigAvatar.setVisibility(VISIBLE);
                            bigAvatar.bringToFront();
                            Logger.info(NPStringFog.decode(""));
                        }
                    }
                    // 确保封面图片隐藏
                    if (bigCover != null) {
                        bigCover.setVisibility(GONE);
                    }
                    // 显示用户名字
                    if (bigName == null) {
                        Logger.warn(NPStringFog.decode(""));
                        bigName = new TextView(getContext());
                        bigName.setTextColor(Color.WHITE);
                        bigName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        bigName.setGravity(Gravity.CENTER);
                        bigName.setShadowLayer(4, 2, 2, Color.BLACK);
                    }
                    if (leftName != null && !leftName.isEmpty()) {
                        if (bigName.getParent() != null) {
                            ((ViewGroup) bigName.getParent()).removeView(bigName);
                        }
                        bigName.setText(leftName);
                        // 设置布局参数：居中往下一点（center + 80dp）
                        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        nameParams.gravity = Gravity.CENTER;
                        nameParams.topMargin = dpToPx(80);
                        leftContainer.addView(bigName, nameParams);
                        bigName.setVisibility(VISIBLE);
                        bigName.bringToFront();
                        bigName.setAlpha(1.0f);
                        Logger.info("PlayerLayoutContainer 🔤 显示名字: \"" + leftName + "\" at center+80dp");
                    } else {
                        Logger.warn(NPStringFog.decode(""));
                        if (bigName != null) {
                            bigName.setVisibility(GONE);
                        }
                    }
                    Logger.info("PlayerLayoutContainer 🔧 左侧头像视图已预初始化，直接显示");
                    leftContainer.post(() -> updateLargeWindow());
                }
            }
            // 处理rightContainer（小窗）
            if (rightContainer != null) {
                boolean showAgoraVideo = actualShowSmall && (isLocalInBigWindow ? isActuallyRemoteOpen : isActuallyLocalOpen);
                if (showAgoraVideo) {
                    Logger.info("PlayerLayoutContainer 🎥 " + smallWindowOwner + NPStringFog.decode(""));
                    // 清理旧的overlay（避免累积）
                    for (int i = rightContainer.getChildCount() - 1; i >= 0; i--) {
                        View child = rightContainer.getChildAt(i);
                        Object tag = child.getTag();
                        if (tag != null) {
                            if ("border_overlay".equals(tag) || "black_background".equals(tag)) {
                                rightContainer.removeViewAt(i);
                                Logger.info("PlayerLayoutContainer 🎨 移除overlay: " + tag);
                            }
                        }
                    }
                    // 私聊模式：保留白色边框
                    if (currentMode == LayoutMode.PRIVATE_CHAT) {
                        applyRoundedBorder(false, false);
                        Logger.info("PlayerLayoutContainer 🎨 私聊模式：保留白色边框(无黑色背景，不强制可见)");
                    }
                    // 摄像头开启时：移除黑色背景
                    rightContainer.setBackground(null);
                    Logger.info("PlayerLayoutContainer 🎨 摄像头开启：移除黑色背景");
                    // 摄像头开启时：隐藏所有头像
                    if (smallAvatar != null) {
                        smallAvatar.setVisibility(GONE);
                    }
                    if (avatarImage != null) {
                        avatarImage.setVisibility(GONE);
                    }
                    if (rightNameText != null) {
                        rightNameText.setVisibility(GONE);
                    }
                    // 延迟50ms后处理小窗显示
                    new Handler(Looper.getMainLooper()).postDelayed(() -> showRightContainerWhenReady(), 50L);
                } else {
                    Logger.info("PlayerLayoutContainer 🎥 " + smallWindowOwner + NPStringFog.decode(""));
                    Logger.info("" + rightName + ", URL: " + coverUrl + urlFlagSeparator + (smallAvatar != null));
                    // 小窗显示圆形头像
                    hideVideoViews(rightContainer);
                    if (smallAvatar == null) {
                        Logger.warn(NPStringFog.decode(""));
                        createAvatarViews();
                    }
                    // 确保smallAvatar可见且在正确的父容器中
                    if (smallAvatar != null) {
                        // 确保smallAvatar有正确的布局参数（基准大小的0.6倍，无效时用109dp）
                        FrameLayout.LayoutParams avatarParams = (FrameLayout.LayoutParams) smallAvatar.getLayoutParams();
                        if (avatarParams == null) {
                            int visibleSize = (int) (baseSize * 0.6f);
                            if (visibleSize <= 0) {
                                visibleSize = dpToPx(109);
                            }
                            avatarParams = new FrameLayout.LayoutParams(visibleSize, visibleSize);
                            avatarParams.gravity = Gravity.CENTER;
                            smallAvatar.setLayoutParams(avatarParams);
                            Logger.warn(NPStringFog.decode("") + visibleSize + "" + visibleSize + "");
                        } else if (avatarParams.width <= 0 || avatarParams.height <= 0) {
                            int visibleSize = (int) (baseSize * 0.6f);
                            if (visibleSize <= 0) {
                                visibleSize = dpToPx(109);
                            }
                            avatarParams.width = visibleSize;
                            avatarParams.height = visibleSize;
                            avatarParams.gravity = Gravity.CENTER;
                            smallAvatar.setLayoutParams(avatarParams);
                            Logger.warn(NPStringFog.decode("") + visibleSize + "" + visibleSize + "");
                        }
                        // 确保smallAvatar在rightContainer中
                        if (smallAvatar.getParent() == null) {
                            // 找到black_background view的位置，在其后插入smallAvatar
                            int insertIndex = 0;
                            for (int i = 0; i < rightContainer.getChildCount(); i++) {
                                View child = rightContainer.getChildAt(i);
                                Object tag = child.getTag();
                                if (tag != null && "black_background".equals(tag)) {
                                    insertIndex = i + 1; // 插入在black_background之后
                                    break;
                                }
                            }
                            // 添加头像到rightContainer
                            rightContainer.addView(smallAvatar, insertIndex, avatarParams);
                            Logger.warn(NPStringFog.decode("") + insertIndex);
                        }
                        // 加载小窗口头像
                        if (coverUrl != null && !coverUrl.isEmpty()) {
                            if (smallAvatar.getDrawable() == null) {
                                Logger.warn(NPStringFog.decode("") + coverUrl);
                                loadAvatar(smallAvatar, coverUrl, rightName, false);
                            } else {
                                smallAvatar.setBackgroundColor(Color.TRANSPARENT);
                                Logger.info(NPStringFog.decode(""));
                            }
                        } else {
                            String colorName = rightName != null && !rightName.isEmpty() ? rightName : "";
                            int defaultColor = colorName.hashCode() & 0x00FFFFFF | 0xFF000000;
                            if (defaultColor == 0xFF000000) defaultColor = 0xFF666666;
                            smallAvatar.setBackgroundColor(defaultColor);
                            Logger.info("PlayerLayoutContainer 🔥 设置小窗口默认头像颜色: " + Integer.toHexString(defaultColor) + colorNameSeparator + colorName + "");
                        }
                        smallAvatar.setVisibility(VISIBLE);
                        Logger.info("PlayerLayoutContainer 🎨 显示小窗口圆形头像 - 头像URL: " + coverUrl + urlNameSeparator + rightName);
                    } else {
                        Logger.error(NPStringFog.decode(""));
                        // 私聊模式：小窗已显示时应用白色边框
                        if (currentMode == LayoutMode.PRIVATE_CHAT) {
                            if (smallWindowShown) {
                                Logger.warn(NPStringFog.decode(""));
                                applyRoundedBorder(true, false);
                            } else {
                                Logger.warn(NPStringFog.decode(""));
                            }
                        }
                    }
                    // 小窗口边框：私聊模式根据smallWindowShown决定
                    if (currentMode == LayoutMode.PRIVATE_CHAT) {
                        if (smallWindowShown) {
                            applyRoundedBorder(true, false);
                            Logger.info("PlayerLayoutContainer 🎨 私聊模式：小窗已显示，应用白色边框+黑色背景");
                        } else {
                            Logger.info(NPStringFog.decode(""));
                        }
                        if (smallAvatar != null && smallAvatar.getParent() == rightContainer) {
                            // 验证Z序：应该在black_background之后、border_overlay之前
                            int avatarIndex = rightContainer.indexOfChild(smallAvatar);
                            int blackBgIndex = -1, borderOverlayIndex = -1;
                            for (int i = 0; i < rightContainer.getChildCount(); i++) {
                                Object tag = rightContainer.getChildAt(i).getTag();
                                if (tag != null && "black_background".equals(tag)) blackBgIndex = i;
                                else if (tag != null && "border_overlay".equals(tag)) borderOverlayIndex = i;
                            }
                            if (blackBgIndex >= 0 && borderOverlayIndex >= 0 && avatarIndex >= 0) {
                                // 位置不正确时，移到border_overlay所在位置
                                if (avatarIndex < blackBgIndex || avatarIndex > borderOverlayIndex) {
                                    rightContainer.removeView(smallAvatar);
                                    rightContainer.addView(smallAvatar, borderOverlayIndex);
                                    Logger.info("" + blackBgIndex + NPStringFog.decode("") + rightContainer.indexOfChild(smallAvatar) + NPStringFog.decode("") + borderOverlayIndex + "");
                                }
                            }
                        } else if (smallAvatar == null) {
                            // smallAvatar不存在，重新创建
                            Logger.warn(NPStringFog.decode(""));
                            createAvatarViews();
                            if (smallAvatar != null) {
                                if (coverUrl != null && !coverUrl.isEmpty()) {
                                    loadAvatar(smallAvatar, coverUrl, rightName, false);
                                } else {
                                    int defaultColor = (rightName != null && !rightName.isEmpty() ? rightName : "").hashCode() & 0x00FFFFFF | 0xFF000000;
                                    if (defaultColor == 0xFF000000) defaultColor = 0xFF666666;
                                    smallAvatar.setBackgroundColor(defaultColor);
                                }
                                smallAvatar.setVisibility(VISIBLE);
                            }
                        }
                    } else {
                        // PK模式：小窗口不使用边框
                        rightContainer.setBackground(null);
                        Logger.info("PlayerLayoutContainer 🎨 PK模式：不应用白色边框");
                    }
                    if (avatarImage != null) {
                        avatarImage.setVisibility(GONE);
                    }
                    // 隐藏名字（只显示头像）
                    if (rightNameText != null) {
                        rightNameText.setVisibility(GONE);
                        Logger.info("PlayerLayoutContainer 🔤 小窗口：隐藏名字文本");
                    }
                    rightContainer.post(() -> updateSmallWindow());
                    Logger.info("PlayerLayoutContainer 🎨 小窗口圆形头像显示完成（黑色背景+白色边框+圆角）");
                }
            }
            Logger.info(NPStringFog.decode(""));
            dumpViewState("");
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }

        //endregion
    }
}
