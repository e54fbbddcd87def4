/*
 * Hosts a native video layout inside a Flutter platform view and switches it between single, PK
 * dual and private chat layouts from integer play modes. The constructor builds a transparent
 * container, attaches it to the shared VideoViewManager and the PrivateChatController, reads the
 * optional pkTop/pkHeight values, then registers with PlayerManager and sends a binding-complete
 * event. After that, setPlayMode compares each requested mode with the stored playMode and routes
 * it to applyModeLayout or resetMode. Those paths switch the container layout, hand the main and
 * sub slot containers to it, and may send cover-animation events to Flutter. dispose fades every
 * slot out at once and unbinds from PlayerManager two frames later.
 */
package app.video;

import android.content.Context;
import android.graphics.Color;
import android.view.Choreographer;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import logging.Logger;

import app.player.EventCenter;
import app.player.PlayMode;
import app.player.PlayerManager;
import app.player.PrivateChatController;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import com.tencent.rtmp.ui.TXCloudVideoView;

import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.Map;

import obfuse.NPStringFog;

/**
 * Flutter 平台视图：承载播放器布局容器，按播放模式切换单人 / PK / 私聊布局
 */
public class PlayerVideoView implements PlatformView {
    /**
     * The same object as layoutContainer; getView hands it to Flutter.
     */
    public final FrameLayout view;
    public final PlayerLayoutContainer layoutContainer;
    public final VideoViewManager videoViewManager;  // 视频视图管理器
    public final PlayerManager playerManager;
    public final int viewId;
    public String viewTag = null;
    public final Context context;
    /**
     * Starts at -1 and is written only at the end of a completed setPlayMode, so during
     * applyModeLayout it still holds the previous mode, which the enter/exit PK checks rely on.
     */
    public int playMode = -1;  // -1表示未初始化
    public boolean started = false;

    // PK布局参数 - 从Flutter构造参数读取
    public double pkTop = 0;
    public double pkHeight = 0;
    /**
     * Set when either key holds a non-null value, even if pkHeight is 0; applyModeLayout uses it
     * on its own to turn off the enter-PK layout animation.
     */
    public boolean hasPKParams = false;  // 是否使用了PK参数创建
    
    public PlayerVideoView(Context context, int id, Map<String, Object> creationParams) {
        this.context = context;
        this.viewId = id;
        this.playerManager = PlayerManager.getInstance();

        // 通过context创建或获取VideoViewManager
        this.videoViewManager = VideoViewManager.getOrCreate(context);

        // Constructor order matters: the container must exist and be attached to the manager
        // before the layout is set up and before PlayerManager.bindVideoView sees this view.
        Logger.info(NPStringFog.decode("") + viewId);

        // 初始化核心组件
        layoutContainer = new PlayerLayoutContainer(context);
        // 设置透明背景，避免遮挡SurfaceView内容
        layoutContainer.setBackgroundColor(Color.TRANSPARENT);
        view = layoutContainer;

        // 绑定视图到视频视图管理器
        videoViewManager.attachToContainer(view);

        // 私聊控制管理器绑定PlayerLayoutContainer
        try {
            PrivateChatController privateChatController = PrivateChatController.getInstance();
            if (privateChatController != null) {
                privateChatController.setLayoutContainer(layoutContainer);
                Logger.info(NPStringFog.decode(""));
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }

        Logger.info("VideoView created with viewId: " + viewId);

        // 从creationParams获取PK布局参数（如果有）
        Logger.debug("VideoView args: " + (creationParams != null ? creationParams.toString() : "null"));
        if (creationParams != null) {
            if (creationParams.containsKey("pkTop")) {
                // The value must arrive as a Double; any other boxed number makes this cast throw
                // from the constructor.
                Double pkTopObj = (Double) creationParams.get("pkTop");
                if (pkTopObj != null) {
                    pkTop = pkTopObj;
                    hasPKParams = true;
                    Logger.info("VideoView pkTop: " + pkTop + "");
                }
            }
            if (creationParams.containsKey("pkHeight")) {
                Double pkHeightObj = (Double) creationParams.get("pkHeight");
                if (pkHeightObj != null) {
                    pkHeight = pkHeightObj;
                    hasPKParams = true;
                    Logger.info("VideoView pkHeight: " + pkHeight + "");
                }
            }
        } else {
            Logger.info(NPStringFog.decode(""));
            // 无参数时清空PK参数
            pkTop = 0;
            pkHeight = 0;
            hasPKParams = false;
        }

        // 设置布局
        setupLayout();

        // 如果有PK参数，保存PK布局参数供后续使用
        if (hasPKParams && pkHeight > 0) {
            Logger.info("PKV2-I: [VideoView] 🔥 检测到PK参数，保存以备使用 - pkTop: " + pkTop + ", pkHeight: " + pkHeight);
            layoutContainer.setPkLayoutParams(pkTop, pkHeight);
            Logger.info(NPStringFog.decode(""));
        }

        // 绑定到PlayerManager
        Logger.info(NPStringFog.decode(""));
        // Registration comes after the layout and PK parameters are set, so PlayerManager receives
        // a fully prepared view before the bindingComplete event goes out.
        playerManager.bindVideoView(this);
        
        // 通知绑定完成
        notifyBindingComplete();
    }

    /**
     * 是否为PK相关模式（3: RTC_RTC, 4: RTC_RTMP, 5: RTMP_RTMP, 6: RTMP_RTC, 7: PRIVATE_CHAT）
     */
    private boolean isPkMode(int mode) {
        // PRIVATE_CHAT counts as a PK mode here, so every caller that tests isPkMode treats
        // private chat like the dual layouts; -1 and NONE are never PK.
        return mode == PlayMode.RTC_RTC.getValue() || mode == PlayMode.RTC_RTMP.getValue() ||
                mode == PlayMode.RTMP_RTMP.getValue() || mode == PlayMode.RTMP_RTC.getValue() ||
                mode == PlayMode.PRIVATE_CHAT.getValue();
    }

    /**
     * 设置布局 - 原生视图填充Flutter提供的空间
     */
    public final void setupLayout() {
        Logger.info(NPStringFog.decode(""));

        // MATCH_PARENT lets the container take exactly the size Flutter gives the platform view.
        layoutContainer.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        Logger.info(NPStringFog.decode(""));
    }

    @Override
    public View getView() {
        return view;
    }
    
    /**
     * 获取视图标签（用于调试）
     */
    public String getViewTag() {
        return viewTag;
    }

    /**
     * 获取布局容器
     */
    public PlayerLayoutContainer getLayoutContainer() {
        return layoutContainer;
    }

    /**
     * 获取主频道TextureView
     * @return 主频道的TextureView
     */
    public TextureView getMainTextureView() {
        // Returns null when the manager has no main slot; otherwise the slot supplies its
        // TextureView through ensureAndGetTextureView.
        VideoViewSlot mainSlot = videoViewManager.getMainSlot();
        if (mainSlot != null) {
            return mainSlot.ensureAndGetTextureView();
        }
        return null;
    }

    /**
     * 获取副频道TextureView
     * @return 副频道的TextureView
     */
    public TextureView getSubTextureView() {
        // The sub slot comes from normalizeSubSlot rather than a plain getter; null means there is
        // no sub channel.
        VideoViewSlot subSlot = videoViewManager.normalizeSubSlot();
        if (subSlot != null) {
            return subSlot.ensureAndGetTextureView();
        }
        return null;
    }

    /**
     * 获取主频道TXCloudVideoView
     * @return 主频道的TXCloudVideoView
     */
    public TXCloudVideoView getMainVideoView() {
        VideoViewSlot mainSlot = videoViewManager.getMainSlot();
        if (mainSlot != null) {
            return mainSlot.getCloudVideoView();
        }
        return null;
    }

    /**
     * 获取副频道TXCloudVideoView
     * @return 副频道的TXCloudVideoView
     */
    public TXCloudVideoView getSubVideoView() {
        VideoViewSlot subSlot = videoViewManager.normalizeSubSlot();
        if (subSlot != null) {
            return subSlot.getCloudVideoView();
        }
        return null;
    }

    /**
     * The plain accessors return a slot's TXCloudVideoView and the "Side" accessors return its
     * TextureView, both widened to View.
     */
    public View getMainView() {
        return getMainVideoView();
    }

    public View getMainSideView() {
        return getMainTextureView();
    }

    public View getSubView() {
        return getSubVideoView();
    }

    public View getSubSideView() {
        return getSubTextureView();
    }

    public int getViewId() {
        return viewId;
    }

    /**
     * Dispatch by transition: -1→3 applies the layout without animation, 0→1 applies it with
     * animation, 3→0 resets, and 3→4 goes through switchMode. A call that repeats the current mode
     * does nothing.
     */
    public void setPlayMode(int newMode) {
        // 先输出诊断信息
        Logger.info("PKV2-I: [VideoView] setPlayMode called: " + playMode + " -> " + newMode);
        Logger.info("PKV2-LAYOUT-DEBUG: [VideoView.setPlayMode] " + playMode + "" + newMode);

        // 记录当前布局容器状态
        if (layoutContainer != null) {
            Logger.info("PKV2-LAYOUT-DEBUG: [VideoView.setPlayMode] layoutContainer.currentMode=" +
                        layoutContainer.getCurrentMode());
        }
        if (videoViewManager != null) {
            VideoViewSlot mainSlot = videoViewManager.getMainSlot();
            if (mainSlot != null && mainSlot.getContainer() != null) {
                View mainView = mainSlot.getContainer();
                Logger.info("PKV2-LAYOUT-DEBUG: [VideoView.setPlayMode] mainSlot: size=" + mainView.getWidth() + "" + mainView.getHeight() +
                    ", visible=" + (mainView.getVisibility() == View.VISIBLE) +
                    ", alpha=" + mainView.getAlpha());
            }
        }

        final int oldMode = this.playMode;
        
        // 检测模式变化
        if (newMode == oldMode) {
            Logger.debug(NPStringFog.decode(""));
            return;
        }
        
        // The first call always takes this branch, even for NONE, so -1→NONE goes through
        // applyModeLayout and not resetMode.
        if (oldMode == -1) {  // -1表示首次初始化
            Logger.info(NPStringFog.decode("") + newMode);
            applyInitialMode(newMode);
        } else if (oldMode == PlayMode.NONE.getValue() && newMode != PlayMode.NONE.getValue()) {  // 重置->普通直播：入场动效
            Logger.info(NPStringFog.decode("") + newMode);
            applyModeWithAnimation(newMode);  // 应用动画版本
        } else if (newMode == PlayMode.NONE.getValue()) {  // 任意->重置：直接退出，不做动效
            Logger.info(NPStringFog.decode(""));
            resetMode();
        } else {  // 普通模式切换：直接切换
            Logger.info(NPStringFog.decode("") + oldMode + " -> " + newMode);
            // 防闪烁保护：检查是否应该拒绝布局切换
            int currentPlayState = PlayerManager.getInstance().getPlayState();
            boolean isCurrentVideoInPK = isPkMode(playMode);
            boolean shouldRejectModeSwitch = isCurrentVideoInPK && isPkMode(currentPlayState) && !isPkMode(newMode);

            if (shouldRejectModeSwitch) {
                Logger.warn("PKV2-LAYOUT: [VideoView] 🛡️ 拒绝布局切换 - 当前VideoView(" + playMode + NPStringFog.decode("") + currentPlayState + NPStringFog.decode(""));
                Logger.warn("PKV2-LAYOUT: [VideoView] 🛡️ 这可能是主播频繁PK时房间刷新导致的误判，保持PK布局");
                return; // 直接返回，不切换布局，保持原模式
            }
            switchMode(newMode);
        }
        
        // Assigned only after the layout work, because that work compares against the old value
        // still held in this field.
        this.playMode = newMode;
        Logger.info(NPStringFog.decode("") + newMode);
        
        // 布局诊断：输出布局信息
        if (layoutContainer != null) {
            Logger.info(NPStringFog.decode("") +
                        layoutContainer.getCurrentMode());
            if (layoutContainer.getLeftVideoContainer() != null) {
                View leftContainer = layoutContainer.getLeftVideoContainer();
                Logger.info(NPStringFog.decode("") +
                           leftContainer.getWidth() + "" + leftContainer.getHeight() +
                           "" + leftContainer.getX() + "" + leftContainer.getY() +
                           ", layoutParams=" + leftContainer.getLayoutParams().width + "" + leftContainer.getLayoutParams().height);
            }
        }

        // 从普通直播(0)或未初始化(-1)进入正模式时记录日志
        if ((oldMode == -1 || oldMode == PlayMode.NONE.getValue()) && newMode > 0) {
            Logger.info(NPStringFog.decode("") + newMode + NPStringFog.decode(""));
        }
    }

    // ========== 状态管理和动画触发 ==========
    
    /**
     * 标记已开始播放
     */
    public final void markStarted() {
        // Idempotent; only the first call flips the flag.
        if (!started) {
            Logger.info(NPStringFog.decode(""));
            started = true;
        }
    }
    
    /**
     * 应用初始模式（不触发动画）
     */
    public final void applyInitialMode(int mode) {
        Logger.info(NPStringFog.decode("") + mode);
        markStarted();
        Logger.info(NPStringFog.decode("") + hasPKParams);
        // Initial application never animates, whatever hasPKParams holds.
        applyModeLayout(mode, false);  // 不触发动画
    }
    
    /**
     * 应用模式切换（触发动画）
     */
    public final void applyModeWithAnimation(int mode) {
        Logger.info(NPStringFog.decode("") + mode);
        applyModeLayout(mode, true);   // 触发动画
    }
    
    /**
     * 应用模式的布局
     * @param mode 播放模式
     * @param shouldAnimate 是否触发动画
     */
    public final void applyModeLayout(int mode, boolean shouldAnimate) {
        // Chooses the layout family from the mode, switches the container if needed, binds the
        // slot views and decides on a cover animation, comparing mode with the old playMode
        // throughout.
        Logger.info("Applying mode specific layout for mode: " + mode);

        // Integers outside 1..8 map to NONE, so a mode such as 9 updates the manager with NONE and
        // then takes the single-layout branch below.
        PlayMode newPlayMode = toPlayMode(mode);
        if (mode != PlayMode.NONE.getValue()) {  // 0是重置状态，保持当前模式管理
            Logger.info(NPStringFog.decode("") + newPlayMode);
            videoViewManager.updatePlayMode(newPlayMode);
        }

        boolean isPKMode = isPkMode(mode);

        if (isPKMode) {
            Logger.info("");

            // 如果有从Flutter来的PK参数，先设置PK布局参数
            if (pkHeight > 0) {
                Logger.info("" + pkTop + "dp, pkHeight: " + pkHeight + "");
                layoutContainer.setPkLayoutParams(pkTop, pkHeight);
            }

            // 7 使用PRIVATE_CHAT布局，其它PK模式使用PK_DUAL布局
            PlayerLayoutContainer.LayoutMode pkLayoutMode =
                (mode == PlayMode.PRIVATE_CHAT.getValue()) ? PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT : PlayerLayoutContainer.LayoutMode.PK_DUAL;

            // 有PK参数时不使用动画
            boolean needsAnimation = shouldAnimate && !hasPKParams;

            // 私聊模式特殊处理：禁用动画避免闪烁
            if (mode == PlayMode.PRIVATE_CHAT.getValue()) {
                needsAnimation = false;
                Logger.info("🎮 私聊模式禁用动画，避免从PK_DUAL布局闪烁到PRIVATE_CHAT小窗");
            }

            // If the container is already in the target layout, only sizes are refreshed, using
            // the PK width cached in PlayerManager, which may be null.
            if (layoutContainer.getCurrentMode() != pkLayoutMode) {
                Logger.info("" + pkLayoutMode + "布局 - 需要动画: " + needsAnimation + ", hasPKParams: " + hasPKParams);
                layoutContainer.switchToMode(pkLayoutMode, needsAnimation);
            } else {
                // 即使模式相同，也要更新布局参数
                Logger.info("" + pkLayoutMode + "");
                if (pkHeight > 0) {
                    // 获取缓存的PK宽度
                    PlayerManager playerManager = PlayerManager.getInstance();
                    Double cachedPkWidth = playerManager != null ? playerManager.getCachedPkWidth() : null;
                    layoutContainer.updateLayoutForPk(pkTop, pkHeight, cachedPkWidth);
                }
            }

            // 绑定视图到布局容器
            bindSlots(mode);

            // 只在首次进入PK模式时触发封面动画；Flutter已使用BattleActivity参数时跳过动画
            if (!isPkMode(playMode) && isPKMode) {
                // True only when pkHeight > 0 and pkTop >= 95; the PK layout is then applied
                // directly without notifying Flutter.
                if (hasBattleActivityParams()) {
                    Logger.info("🎮 检测到Flutter已使用BattleActivity参数，跳过动画避免尺寸被覆盖");
                    // 直接应用PK布局，不触发动画
                    layoutContainer.applyPkLayout();
                    Logger.info("🎮 已强制应用PK布局，确保视频尺寸和位置正确");
                } else {
                    Logger.info("");
                    triggerCoverAnimation(true);  // 进入PK模式
                }
            } else {
                Logger.info("🎮 已在PK模式或模式重置中，不触发封面动画");
            }
        } else if (mode == PlayMode.PRIVATE_CHAT.getValue()) {
            // 私聊模式：切换到PRIVATE_CHAT布局
            Logger.info("");
            layoutContainer.switchToMode(PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT, shouldAnimate);

            // 绑定视图到布局容器
            bindSlots(mode);

            Logger.info("");
        } else if (mode == PlayMode.NONE.getValue()) {
            // 重置模式：切换到单人布局，不调用triggerCoverAnimation
            Logger.info("🎮 重置模式，不触发任何封面动画");
            // Reached mainly through applyInitialMode(NONE), since setPlayMode sends later NONE
            // requests to resetMode.
            layoutContainer.switchToMode(PlayerLayoutContainer.LayoutMode.SINGLE, shouldAnimate);

            // 绑定视图到布局容器
            bindSlots(mode);
        } else if (mode != -1) {
            // 单人模式：退出PK布局
            Logger.info("");

            // 从PK模式切换到单人模式时禁用动画，立即切换
            boolean shouldSwitchAnimate = shouldAnimate;
            // Leaving PK always switches without animation, whatever shouldAnimate says.
            if (isPkMode(playMode) && !isPkMode(mode)) {
                shouldSwitchAnimate = false;
                Logger.info("🎮 从PK模式退出到单人模式，禁用动画，立即切换布局（避免画面闪烁）");
            }

            layoutContainer.switchToMode(PlayerLayoutContainer.LayoutMode.SINGLE, shouldSwitchAnimate);

            // 绑定视图到布局容器
            bindSlots(mode);

            // 从PK模式退出时，触发恢复全屏封面动画
            if (isPkMode(playMode) && !isPkMode(mode)) {
                Logger.info("🎮 从PK模式退出，触发恢复全屏封面动画");
                triggerCoverAnimation(false);  // 退出PK模式 - 恢复全屏动画
            } else {
                Logger.info("🎮 单人模式，不触发封面动画");
            }
        }
        
        Logger.info("Mode specific layout applied for mode: " + mode);
    }
    
    
    /**
     * Example: 1→3 and 3→1 give true, 3→7 gives false because private chat is also PK, and -1→0
     * gives false.
     */
    public final boolean crossesPkBoundary(int oldMode, int newMode) {
        // 判断是否跨越PK边界
        boolean oldIsPk = isPkMode(oldMode);
        boolean newIsPk = isPkMode(newMode);
        return oldIsPk != newIsPk;
    }
    
    /**
     * 通知Flutter触发封面动画
     * @param isEnterPK true=进入PK模式，false=退出PK模式
     */
    public final void triggerCoverAnimation(boolean isEnterPK) {
        EventCenter eventCenter = EventCenter.getInstance();
        if (eventCenter != null) {
            Map<String, Object> args = new HashMap<>();
            args.put("viewId", viewId);
            args.put("enterPK", isEnterPK);
            args.put("event", "coverAnimationTrigger");

            // 如果有PK布局参数，传递给Flutter
            if (isEnterPK && pkHeight > 0) {
                float density = context.getResources().getDisplayMetrics().density;

                int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                // Integer division runs before dividing by density: 1080 px at density 3.0 gives
                // 540/3 = 180 dp, and 1081 px gives the same 180 dp.
                float actualWidth = screenWidth / 2 / density;

                args.put("targetTop", pkTop);      // 顶部位置（dp）
                args.put("targetHeight", pkHeight); // 目标高度（dp）
                args.put("targetWidth", (double) actualWidth); // 目标宽度（dp）
                Logger.info(NPStringFog.decode("") + pkTop + "dp, height: " + pkHeight + "dp, width: " + actualWidth + "");
            }

            // When EventCenter.getInstance returns null, no event is sent and nothing is logged.
            eventCenter.sendEvent("onCoverAnimation", args);

            Logger.info(NPStringFog.decode("") + isEnterPK);
        }
    }
    
    /**
     * 通知绑定完成
     */
    public final void notifyBindingComplete() {
        // Sent once from the constructor after bindVideoView, so Flutter learns that the native
        // side has registered the view.
        EventCenter eventCenter = EventCenter.getInstance();
        if (eventCenter != null) {
            Map<String, Object> args = new HashMap<>();
            args.put("viewId", viewId);
            args.put("state", "bound");
            args.put("event", "bindingComplete");

            eventCenter.sendEvent("onViewBindingStateChanged", args);

            Logger.info(NPStringFog.decode("") + viewId);
        }
    }

    
    /**
     * 切换播放模式，跨越PK边界时使用动画
     */
    public final void switchMode(int newMode) {
        Logger.info(NPStringFog.decode("") + playMode + " -> " + newMode);
        
        // Animation is requested only when the change crosses into or out of PK; applyModeLayout
        // can still turn it off.
        boolean shouldAnimate = crossesPkBoundary(playMode, newMode);
        
        // 应用布局
        applyModeLayout(newMode, shouldAnimate);
    }
    
    /**
     * 将整数模式转换为枚举
     */
    public final PlayMode toPlayMode(int mode) {
        // 0, -1 and any value outside 1..8 all become NONE.
        switch (mode) {
            case 1: return PlayMode.SINGLE_RTC;
            case 2: return PlayMode.SINGLE_RTMP;
            case 3: return PlayMode.RTC_RTC;
            case 4: return PlayMode.RTC_RTMP;
            case 5: return PlayMode.RTMP_RTMP;
            case 6: return PlayMode.RTMP_RTC;
            case 7: return PlayMode.PRIVATE_CHAT;
            case 8: return PlayMode.LOCAL_PREVIEW;
            default: return PlayMode.NONE;
        }
    }
    
    /**
     * 🔧 获取布局模式名称（用于调试和诊断）
     * @return PK_DUAL / SINGLE / UNKNOWN
     */
    public String getModeName() {
        // PRIVATE_CHAT, any other layout mode and a null container all report UNKNOWN.
        if (layoutContainer != null) {
            PlayerLayoutContainer.LayoutMode mode = layoutContainer.getCurrentMode();
            if (mode == PlayerLayoutContainer.LayoutMode.PK_DUAL) {
                return "PK_DUAL";
            } else if (mode == PlayerLayoutContainer.LayoutMode.SINGLE) {
                return "SINGLE";
            }
        }
        return "UNKNOWN";
    }

    /**
     * 绑定槽位视图到布局容器
     * @param mode 播放模式
     */
    public final void bindSlots(int mode) {
        // views[0] is the main slot container and views[1] is filled only in PK modes; either
        // entry stays null when its slot is missing and is passed on that way.
        Logger.info("" + mode);

        // 获取主频道视图
        View[] views = new View[2];
        VideoViewSlot mainSlot = videoViewManager.getMainSlot();
        if (mainSlot != null) {
            views[0] = mainSlot.getContainer();
            Logger.info("🔄 主槽位已准备：" + mainSlot.getSlotId());
        }

        // 判断是否为PK模式
        boolean isPKMode = isPkMode(mode);

        if (isPKMode) {
            // PK模式：需要获取副频道视图
            VideoViewSlot subSlot = videoViewManager.normalizeSubSlot();
            if (subSlot != null) {
                views[1] = subSlot.getContainer();
                Logger.info("🔄 副槽位已准备：" + subSlot.getSlotId());
            } else {
                Logger.warn("🔄 警告：PK模式下无法获取副槽位");
            }
        }

        // 确定布局模式
        PlayerLayoutContainer.LayoutMode layoutMode;
        // Uses the same mode-to-layout rule as applyModeLayout, so the container and the slot
        // assignment stay in agreement.
        if (mode == PlayMode.PRIVATE_CHAT.getValue()) {
            // 私聊模式
            layoutMode = PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT;
        } else if (isPKMode) {
            // PK双人模式
            layoutMode = PlayerLayoutContainer.LayoutMode.PK_DUAL;
        } else {
            // 单人模式
            layoutMode = PlayerLayoutContainer.LayoutMode.SINGLE;
        }

        layoutContainer.assignViewsToPkContainers(views, layoutMode);

    }
    
    /**
     * 重置模式 - 模式0的处理：恢复单人布局，保持主频道槽位可见，隐藏其它槽位
     */
    public final void resetMode() {
        // Order: leave the PK layout without animation, reset the dynamic layout, put the manager
        // into NONE, then fix slot visibility. pkTop, pkHeight and hasPKParams are left as they
        // are for a later PK entry.
        Logger.info(NPStringFog.decode(""));
        Logger.info(NPStringFog.decode("") + pkTop + ", pkHeight=" + pkHeight + ", hasPKParams=" + hasPKParams);

        // 切换到单人模式布局（清除PK布局）
        layoutContainer.switchToMode(PlayerLayoutContainer.LayoutMode.SINGLE, false);

        // 通知PlayerLayoutContainer重置动态布局
        layoutContainer.restartLayout();

        // 更新VideoViewManager为NONE模式
        videoViewManager.updatePlayMode(PlayMode.NONE);

        // 保持主频道可见，隐藏其它槽位
        VideoViewSlot mainSlot = videoViewManager.getMainSlot();
        if (mainSlot != null) {
            Logger.info("PKV2-I: [VideoView] 🔥 重置时保持主频道槽位可见，避免Surface重建");

            // 检查主频道槽位是否已可见
            boolean wasVisible = mainSlot.isVisible();

            // 隐藏所有非主频道槽位
            videoViewManager.hideSlotsExcept(mainSlot.getSlotId());

            // 如果主频道原本不可见，现在立即显示
            if (!wasVisible) {
                Logger.info("PKV2-I: [VideoView] 🔥 主频道槽位原本不可见，现在显示");
                mainSlot.setVisible(true);
            } else {
                Logger.info("PKV2-I: [VideoView] 🔥 主频道槽位保持可见，Surface应该立即可用");
            }
        } else {
            Logger.warn(NPStringFog.decode(""));
            // 如果没有主频道，隐藏所有槽位
            videoViewManager.hideAllSlots();
        }

        Logger.info(NPStringFog.decode(""));
    }

    /**
     * 销毁VideoView，清理所有资源
     */
    @Override
    public void dispose() {
        // Setting alpha to 0 hides all slots at once, while unbinding waits two frames through
        // nested Choreographer callbacks; PlayerManager still holds this view until then.
        Logger.info(NPStringFog.decode("") + viewId);

        // 先隐藏视图，延迟两帧再解绑
        if (videoViewManager != null) {
            // 多重保护：设置所有槽位alpha=0
            Logger.info("PKV2-I: [VideoView] 🛡️ [多重保护] 设置所有槽位 Alpha=0");
            videoViewManager.setAllSlotsAlpha(0.0f);

            // Choreographer.getInstance throws on a thread without a Looper; the catch then
            // unbinds immediately.
            try {
                // 使用Choreographer在后续帧中才解绑
                Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
                    @Override
                    public void doFrame(long frameTimeNanos) {
                        Logger.info("");
                        // 等待第2帧
                        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
                            @Override
                            public void doFrame(long frameTimeNanos) {
                                Logger.info("PKV2-I: [VideoView] 🛡️ [多重保护] 第2帧回调，执行解绑");
                                if (playerManager != null) {
                                    playerManager.unbindVideoView(PlayerVideoView.this);
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {
                // 降级方案：如果Choreographer失败，直接解绑
                Logger.warn(NPStringFog.decode("") + e.getMessage());
                if (playerManager != null) {
                    playerManager.unbindVideoView(this);
                }
            }
        } else {
            // videoViewManager不存在，直接解绑
            if (playerManager != null) {
                playerManager.unbindVideoView(this);
            }
        }

        Logger.info(NPStringFog.decode("") + viewId);
    }

    /**
     * 检测Flutter是否传来了BattleActivity参数（top>=95dp）
     * @return true表示Flutter已使用BattleActivity参数创建VideoView
     */
    public final boolean hasBattleActivityParams() {
        // 检查pkHeight有效性
        if (pkHeight <= 0) {
            Logger.debug(NPStringFog.decode(""));
            return false;
        }

        // 计算期望尺寸
        float density = context.getResources().getDisplayMetrics().density;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        double expectedTop = pkTop;
        double expectedHeight = pkHeight;
        // Same integer halving as in triggerCoverAnimation; the width and height are only logged
        // and do not affect the result.
        double expectedWidth = (screenWidth / 2) / density;

        // 输出当前参数用于调试
        Logger.info("PKV2-I: [VideoView] 🔍 布局一致性检查:");
        Logger.info(NPStringFog.decode("") + expectedTop + "dp, height: " + expectedHeight + "dp, width: " + expectedWidth + "");

        // 判断是否是Flutter用BattleActivity公式创建的
        boolean isBattleActivity = (expectedTop >= 95.0);

        if (isBattleActivity) {
            Logger.info("PKV2-I: [VideoView] 🔍 Flutter已设置BattleActivity参数(top=" + expectedTop + NPStringFog.decode(""));
            return true;
        } else {
            Logger.info("PKV2-I: [VideoView] 🔍 非BattleActivity参数范围(top=" + expectedTop + NPStringFog.decode(""));
            return false;
        }
    }

}
