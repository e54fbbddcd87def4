/*
 * Owns six reusable video slots and decides which are shown, how they are laid out and what stream
 * type each runs as playback moves between single streams, PK split screens, private chat and room
 * switches. Positions 0–2 hold main-picture slots and positions 3–5 hold sub-picture slots.
 * mainSlotIndex and subSlotIndex select the active pair, and room switches rotate both through
 * their three positions. updatePlayMode and forceLayoutControl update the mode flags, use
 * needsSlotReset to reset or swap slots, then run forcePkLayout or forceSingleLayout. Those
 * consult LayoutStateMachine and LayoutSwitchGuard, rearrange the PlayerLayoutContainer and post
 * delayed follow-ups on the main looper, while updateVisibility applies visibility through
 * VisibilityGateway.
 */
package app.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import obfuse.NPStringFog;

import app.player.EventCenter;
import player.LayoutCooldown;
import app.player.LayoutStateMachine;
import app.player.LayoutSwitchGuard;
import app.player.PlayMode;
import app.player.PlayerManager;
import app.player.PrivateChatController;
import app.player.VisibilityGateway;

/**
 * 视频视图管理器，单例模式管理所有视频槽位和显示模式
 */
public class VideoViewManager {

    private static final String TAG = "PKV2-VideoViewManager";

    /**
     * Shared instance. It stays null until getOrCreate first runs, so code that reads it directly
     * or through getInstance must handle null.
     */
    public static VideoViewManager instance;

    // 视频槽位：0-2 为主画面槽位，3-5 为副画面槽位
    public final VideoViewSlot[] slots = new VideoViewSlot[6];
    /**
     * Position in slots of the active main slot. It stays within 0–2 because both room-switch
     * rotations are taken modulo 3, and clearAllSlots puts it back to 0.
     */
    public int mainSlotIndex = 0; // 主画面槽位索引
    /**
     * Position of the active sub slot, kept within 3–5. Room switches rotate it with modulo
     * arithmetic, clearAllSlots and clearSubSlots reset it to 3, and normalizeSubSlot pulls any
     * value below 3 back to 3.
     */
    public int subSlotIndex = 3; // 副画面槽位索引
    // 当前显示模式
    public PlayMode playMode = PlayMode.NONE;

    // 延迟应用的PK模式（等待副频道首帧后再应用）
    public PlayMode pendingMode = null;
    /**
     * Set together with pendingMode by forcePkLayout when a single-to-PK upgrade must wait for the
     * sub slot's first frame. applyPendingPkLayoutIfReady clears both before applying the stored
     * mode, so the stored layout is applied at most once.
     */
    public boolean hasPendingMode = false;
    // 是否为PK模式
    public boolean isPkMode = false;
    // 是否需要双窗口（小窗口）
    public boolean needsSmallWindow = false;
    // 房间切换状态标记
    public boolean roomSwitching = false;
    // 房间与主槽位索引的映射
    public final Map<String, Integer> roomSlotMap = new HashMap<>();

    // 强制布局控制的同步锁
    public final Object lock = new Object();

    // 强制布局执行中标志
    public volatile boolean forcingLayout = false;

    /**
     * Every slot is built with the application context, so the slots and this manager do not hold
     * on to the Activity or other context passed to the constructor.
     */
    public final Context appContext;

    /**
     * Assigned only by attachToContainer, and only when it receives a PlayerLayoutContainer. Until
     * then it is null, and the layout methods either log a warning or apply slot layout modes
     * without touching a container.
     */
    public PlayerLayoutContainer layoutContainer;

    // 构造：创建槽位（固定结构）
    public VideoViewManager(Context context) {
        this.appContext = context.getApplicationContext();
        // createSlots fills all six entries here. Later code only swaps entries and never sets one
        // to null, so loops such as hideAllSlots, hideSlotsExcept and resetSubFirstFrames
        // dereference every slot without a null check.
        createSlots();
    }

    public static VideoViewManager getInstance() {
        // Returns the instance without creating it, so before the first getOrCreate call this
        // yields null.
        return instance;
    }

    /**
     * 获取 VideoViewManager 实例
     */
    public static synchronized VideoViewManager getOrCreate(Context context) {
        // The method is synchronized, so concurrent first calls create only one instance. On every
        // later call the passed context is ignored.
        if (instance == null) {
            instance = new VideoViewManager(context);
        }
        return instance;
    }

    public int getMainSlotIndex() {
        return mainSlotIndex;
    }

    // 获取副槽位（仅在需要小窗口时返回）
    public VideoViewSlot getSubSlot() {
        // Returns null whenever no small window is needed, although the sub slot object still
        // exists. needsSmallWindow is true for the four PK modes and PRIVATE_CHAT, so single
        // modes, local preview and NONE get null here.
        return needsSmallWindow ? slots[subSlotIndex] : null;
    }

    /**
     * 返回当前副槽位；若副槽位索引落在主槽位区间，先修正为 3
     */
    public VideoViewSlot normalizeSubSlot() {
        // Only the lower bound is corrected. The slot is read straight from slots without looking
        // at needsSmallWindow, so unlike getSubSlot this also returns a slot in single modes.
        if (subSlotIndex < 3) {
            Logger.error(TAG, NPStringFog.decode("") + subSlotIndex + " < 3");
            Logger.error(TAG, NPStringFog.decode(""));
            Logger.error(TAG, NPStringFog.decode("") + (subSlotIndex < 3 ? "main_" + subSlotIndex : "sub_" + (subSlotIndex - 3)));
            int oldIdx = subSlotIndex;
            subSlotIndex = 3;
            Logger.error(TAG, NPStringFog.decode("") + oldIdx + "" + subSlotIndex);
            Logger.error(TAG, NPStringFog.decode(""));
        }
        return slots[subSlotIndex];
    }

    // 主画面槽位对应的单播模式
    public final PlayMode toMainSlotSingleMode(PlayMode mode) {
        // Gives the stream type the main slot itself runs, which is the first half of a pair name:
        // RTC_RTMP gives SINGLE_RTC and RTMP_RTC gives SINGLE_RTMP. Private chat and local preview
        // also run RTC on the main slot, and any mode not listed yields NONE.
        switch (mode) {
            case RTC_RTMP:
            case RTC_RTC:
            case PRIVATE_CHAT:
            case SINGLE_RTC:
            case LOCAL_PREVIEW:
                return PlayMode.SINGLE_RTC;

            case RTMP_RTC:
            case RTMP_RTMP:
            case SINGLE_RTMP:
                return PlayMode.SINGLE_RTMP;
            default:
                return PlayMode.NONE;
        }
    }

    // 获取主画面 TextureView
    public TextureView getMainTextureView() {
        VideoViewSlot slot = getMainSlot();
        Logger.info(TAG, "PKV2-I: [VideoViewManager] getMainTextureView - currentMainSlotIndex=" + mainSlotIndex);
        return slot != null ? slot.ensureAndGetTextureView() : null;
    }

    public PlayMode getPendingMode() {
        return pendingMode;
    }

    public Map<String, Integer> getRoomSlotMap() {
        return roomSlotMap;
    }

    // 槽位查找方法
    public VideoViewSlot findSlot(String slotId) {
        if (slotId == null) {
            return null;
        }

        // Matches by slotId, not by position. It therefore still finds main_0 after
        // swapMainSubSlots has moved that object into a sub position.
        for (VideoViewSlot slot : slots) {
            if (slot != null && slotId.equals(slot.getSlotId())) {
                return slot;
            }
        }

        // A miss, including an id that was never created, only logs a warning and returns null.
        Logger.warn(TAG, "" + slotId);
        return null;
    }

    // 获取小窗口 TextureView
    public TextureView getSmallTextureView() {
        Logger.info(TAG, "PKV2-I: [VideoViewManager] getSmallTextureView - currentMainSlotIndex=" + mainSlotIndex);
        Logger.info(TAG, "PKV2-I: [VideoViewManager] getSmallTextureView - currentSubSlotIndex=" + subSlotIndex);
        Logger.info(TAG, "PKV2-I: [VideoViewManager] getSmallTextureView - isPKMode=" + isPkMode);
        Logger.info(TAG, "PKV2-I: [VideoViewManager] getSmallTextureView - needsSmallWindow=" + needsSmallWindow);
        Logger.info(TAG, "PKV2-I: [VideoViewManager] getSmallTextureView - currentPlayMode=" + playMode);
        
        VideoViewSlot slot;
        
        // 私聊模式与需要小窗口时取副槽位，否则取主槽位
        if (playMode == PlayMode.PRIVATE_CHAT) {
            // Both the private-chat branch and the small-window branch go through getSubSlot,
            // which returns null when needsSmallWindow is false. A private-chat playMode with
            // needsSmallWindow unset therefore ends in the null path and does not fall back to the
            // main slot.
            slot = getSubSlot();
            Logger.info(TAG, NPStringFog.decode("") + subSlotIndex + "]");
        } else if (needsSmallWindow) {
            slot = getSubSlot();
            Logger.info(TAG, NPStringFog.decode("") + subSlotIndex + "]");
        } else {
            // Without a small window the main slot's view is returned, so in single modes callers
            // receive the full-screen view.
            slot = getMainSlot();
            Logger.info(TAG, NPStringFog.decode("") + mainSlotIndex + "]");
        }
        
        if (slot != null) {
            TextureView textureView = slot.ensureAndGetTextureView();
            Logger.info(TAG, NPStringFog.decode("") + (textureView != null ? "" : "null"));
            return textureView;
        }
        
        Logger.error(TAG, NPStringFog.decode(""));
        return null;
    }

    /**
     * 根据目标模式获取对应槽位的TextureView
     * 私聊和RTMP_RTC模式直接取当前副槽位，其他模式取主槽位
     * 
     * @param targetMode 目标播放模式
     * @return 对应槽位的TextureView
     */
    public TextureView getSmallTextureViewForMode(PlayMode targetMode) {
        Logger.info(TAG, "PKV2-FIX: [VideoViewManager] getSmallTextureViewForMode - targetMode=" + targetMode);
        Logger.info(TAG, "PKV2-FIX: [VideoViewManager] getSmallTextureViewForMode - currentPlayMode=" + playMode + NPStringFog.decode(""));
        Logger.info(TAG, "PKV2-FIX: [VideoViewManager] getSmallTextureViewForMode - currentSubSlotIndex=" + subSlotIndex);
        Logger.info(TAG, "PKV2-FIX: [VideoViewManager] getSmallTextureViewForMode - needsSmallWindow=" + needsSmallWindow + NPStringFog.decode(""));
        
        VideoViewSlot slot;
        
        // Unlike getSmallTextureView, this ignores needsSmallWindow and reads slots[subSlotIndex]
        // directly after a bounds check. The result depends only on targetMode and the current
        // index, not on whether the mode flags have caught up yet. Every other target, including
        // the other three PK modes, gets the main slot.
        if (targetMode == PlayMode.PRIVATE_CHAT || targetMode == PlayMode.RTMP_RTC) {
            // 私聊/RTMP_RTC模式：显式使用当前的副槽位
            if (subSlotIndex >= 0 && subSlotIndex < slots.length) {
                slot = slots[subSlotIndex];
                Logger.info(TAG, NPStringFog.decode("") + targetMode + "" + subSlotIndex + "] = " + (slot != null ? "" : "null"));
            } else {
                Logger.error(TAG, NPStringFog.decode("") + subSlotIndex);
                slot = null;
            }
        } else {
            // 其他模式：使用主槽位
            slot = getMainSlot();
            Logger.info(TAG, NPStringFog.decode("") + targetMode + "，使用主槽位 slots[" + mainSlotIndex + "]");
        }
        
        if (slot != null) {
            TextureView textureView = slot.ensureAndGetTextureView();
            Logger.info(TAG, NPStringFog.decode("") + (textureView != null ? "存在 hashCode=" + textureView.hashCode() : "null"));
            return textureView;
        }
        
        Logger.error(TAG, NPStringFog.decode(""));
        return null;
    }

    // 副画面槽位对应的单播模式
    public final PlayMode toSubSlotSingleMode(PlayMode mode) {
        // Gives the stream type the sub slot runs, which is the second half of a pair name.
        // RTC_RTMP and RTMP_RTMP give SINGLE_RTMP, while RTMP_RTC, RTC_RTC and PRIVATE_CHAT give
        // SINGLE_RTC. Single modes, local preview and NONE give NONE because no sub stream runs in
        // them.
        switch (mode) {
            case RTC_RTMP:
            case RTMP_RTMP:
                return PlayMode.SINGLE_RTMP;
            case RTMP_RTC:
            case RTC_RTC:
            case PRIVATE_CHAT:
                return PlayMode.SINGLE_RTC;
            default:
                return PlayMode.NONE;
        }

    }

    // 隐藏所有槽位
    public void hideAllSlots() {
        Logger.debug(TAG, "隐藏所有视频槽位");
        // Hides all six slots directly without asking VisibilityGateway, unlike updateVisibility.
        for (VideoViewSlot slot : slots) {
            slot.setVisible(false);
        }
    }

    // 隐藏除指定槽位外的所有槽位
    public void hideSlotsExcept(String excludeSlotId) {
        Logger.debug(TAG, "隐藏所有视频槽位，除了: " + excludeSlotId);
        for (VideoViewSlot slot : slots) {
            // Compares ids, so the excluded slot is kept wherever swaps have moved it. A null
            // excludeSlotId matches nothing, so every slot is hidden.
            if (!slot.getSlotId().equals(excludeSlotId)) {
                slot.setVisible(false);
            }
        }
    }

    // 创建所有槽位（固定结构）
    public final void createSlots() {
        Logger.debug(TAG, "");
        // 创建3个主画面槽位
        for (int i = 0; i < 3; i++) {
            // Ids are assigned only here. Positions 0–2 get main_0 to main_2 and positions 3–5 get
            // sub_0 to sub_2. Swaps later move objects but never rename them, so an id tells where
            // a slot was created, not where it sits now.
            String slotId = "main_" + i;
            slots[i] = new VideoViewSlot(appContext, slotId);
            Logger.debug(TAG, "创建主画面槽位: " + slotId);
        }

        // 创建3个副画面槽位
        for (int i = 3; i < 6; i++) {
            // The suffix is the position minus 3, so position 4 becomes sub_1.
            String slotId = "sub_" + (i - 3);
            slots[i] = new VideoViewSlot(appContext, slotId);
            Logger.debug(TAG, "创建副画面槽位: " + slotId);
        }
    }

    /**
     * 判断是否为PK模式(需要左右控制)
     */
    public final boolean isPkMode(PlayMode playMode) {
        // PRIVATE_CHAT is not counted as a PK mode here even though it needs a small window. Only
        // the four two-stream pair modes count.
        return playMode == PlayMode.RTC_RTMP ||
                playMode == PlayMode.RTMP_RTC ||
                playMode == PlayMode.RTC_RTC ||
                playMode == PlayMode.RTMP_RTMP;
    }

    public final boolean isSingleToPkTransition(PlayMode oldMode, PlayMode newMode) {
        // True only when a single stream gains a partner and the first half of the new pair
        // matches the current stream type, e.g. SINGLE_RTC → RTC_RTMP. SINGLE_RTC → RTMP_RTC is
        // not listed, and toMainSlotSingleMode would switch the main slot from RTC to RTMP for it.
        return (oldMode == PlayMode.SINGLE_RTC && newMode == PlayMode.RTC_RTMP) ||
                (oldMode == PlayMode.SINGLE_RTC && newMode == PlayMode.RTC_RTC) ||
                (oldMode == PlayMode.SINGLE_RTMP && newMode == PlayMode.RTMP_RTMP) ||
                (oldMode == PlayMode.SINGLE_RTMP && newMode == PlayMode.RTMP_RTC);
    }

    /**
     * 检测是否为可复用主槽位的智能升级/降级场景
     * @param oldMode 原模式
     * @param newMode 新模式
     * @return true表示智能升级或降级，false表示需要完全重置
     * 
     * PK降级到单播时，主槽位无首帧则不当作智能降级
     */
    public final boolean isSmartUpgradeOrDowngrade(PlayMode oldMode, PlayMode newMode) {
        // 单播升级到PK
        boolean singleRtcToRtcRtmp = oldMode == PlayMode.SINGLE_RTC && newMode == PlayMode.RTC_RTMP;
        boolean singleRtcToRtcRtc = oldMode == PlayMode.SINGLE_RTC && newMode == PlayMode.RTC_RTC;
        boolean singleRtmpToRtmpRtc = oldMode == PlayMode.SINGLE_RTMP && newMode == PlayMode.RTMP_RTC;
        boolean singleRtmpToRtmpRtmp = oldMode == PlayMode.SINGLE_RTMP && newMode == PlayMode.RTMP_RTMP;
        boolean singleToPkTransition = singleRtcToRtcRtmp || singleRtcToRtcRtc || singleRtmpToRtmpRtc || singleRtmpToRtmpRtmp;

        // PK降级到单播
        boolean rtmpRtmpToSingle = oldMode == PlayMode.RTMP_RTMP && newMode == PlayMode.SINGLE_RTMP;  // RTMP_RTMP → SINGLE_RTMP
        boolean rtmpRtcToSingle = oldMode == PlayMode.RTMP_RTC && newMode == PlayMode.SINGLE_RTMP;  // RTMP_RTC → SINGLE_RTMP
        boolean rtcRtmpToSingle = oldMode == PlayMode.RTC_RTMP && newMode == PlayMode.SINGLE_RTC;  // RTC_RTMP → SINGLE_RTC
        boolean rtcRtcToSingle = oldMode == PlayMode.RTC_RTC && newMode == PlayMode.SINGLE_RTC;  // RTC_RTC → SINGLE_RTC
        boolean pkToSingleReverse = rtmpRtmpToSingle || rtmpRtcToSingle || rtcRtmpToSingle || rtcRtcToSingle;

        // A downgrade counts as smart only when the main slot already has a first frame. For
        // example, RTC_RTMP → SINGLE_RTC while the main slot has no frame returns false, and
        // needsSlotReset then reports a PK-to-single reset.
        if (pkToSingleReverse) {
            VideoViewSlot mainSlot = getMainSlot();
            if (mainSlot == null || !mainSlot.hasFirstFrame()) {
                Logger.warn(TAG, "PKV2-FIX: [VideoViewManager] 🚨 检测到初始化期间的PK快速降级(" + oldMode + "" + newMode + ")");
                Logger.warn(TAG, "PKV2-FIX: [VideoViewManager] 🚨 主槽位无首帧，不当作智能降级，执行完整布局重置");
                return false;  // 不当作智能降级，执行完整重置
            } else {
                Logger.info(TAG, "PKV2-I: [VideoViewManager] 🎯 检测到智能降级场景(" + oldMode + "" + newMode + NPStringFog.decode(""));
            }
        }

        // Upgrades from single to PK are accepted here without any first-frame check.
        return singleToPkTransition || pkToSingleReverse;
    }

    /**
     * 重做双画面布局
     */
    public final void refreshContainerLayout() {
        // Dereferences layoutContainer without a null check. Within this class it is posted only
        // from applyDelayedPkLayout, and only when the container is set.
        layoutContainer.layoutDualPanes();
        Logger.info(TAG, NPStringFog.decode(""));
    }

    /**
     * 私聊模式下重试私聊控制器的设置
     */
    public final void retryPrivateChatSetup(PrivateChatController ctrl) {
        // Both conditions are checked again when this runs. It is executed 100 ms after
        // retryPrivateChatBind scheduled it, and the mode or the chat may have changed in between.
        if (playMode == PlayMode.PRIVATE_CHAT && ctrl.isPrivateChatActive()) {
            Logger.info(TAG, "");
            ctrl.retrySetup();
        }
    }

    /**
     * 布局生效后创建视图；若已不是PK模式或模式已变化则放弃
     */
    public final void applyDeferredPkLayout(PlayMode requestedMode, boolean pkModeWhenPosted, 
                                       VideoViewSlot mainSlot, PlayMode finalTargetMode, 
                                       VideoViewSlot subSlot) {
        // Runs from a layoutContainer.post callback, so the mode may have changed since it was
        // posted. The PK flag and the requested mode are both rechecked, and a stale request is
        // dropped. pkModeWhenPosted is only logged.
        if (!isPkMode) {
            Logger.warn(TAG, NPStringFog.decode(""));
            Logger.warn(TAG, NPStringFog.decode("") + requestedMode + "" + pkModeWhenPosted);
            Logger.warn(TAG, NPStringFog.decode("") + playMode + "" + isPkMode);
            return;
        }

        if (playMode != requestedMode) {
            Logger.warn(TAG, NPStringFog.decode(""));
            Logger.warn(TAG, NPStringFog.decode("") + requestedMode + NPStringFog.decode("") + playMode);
            return;
        }

        // Stream types are switched only now, after the container has taken its PK shape.
        // applyLayoutForSlots then sets the half-screen modes and schedules its own follow-ups.
        Logger.info(TAG, "PKV2-I: [VideoViewManager] 🔥 [时序修复] 步骤2：布局生效后，开始创建视图");

        // 在布局应用后才创建视图
        mainSlot.switchToMode(toMainSlotSingleMode(finalTargetMode));
        subSlot.switchToMode(toSubSlotSingleMode(finalTargetMode));
        applyLayoutForSlots(finalTargetMode, mainSlot, subSlot);
    }

    /**
     * 私聊模式下确保小窗显示和Canvas绑定
     */
    public final void ensurePrivateChatBinding() {
        // Runs 50 ms after applyLayoutForSlots in private chat. It first repairs the sub slot's
        // placement through debugPrivateChatLayout, then schedules a controller retry another 100
        // ms later.
        if (playMode == PlayMode.PRIVATE_CHAT) {
            Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔧 私聊模式布局完成，主动确保小窗显示和Canvas绑定");
            debugPrivateChatLayout();
            retryPrivateChatBind();
        }
    }

    /**
     * 延迟重做双画面布局
     */
    public final void refreshContainerLayoutDelayed() {
        // Same body as refreshContainerLayout. The delay comes from applyLayoutForSlots posting it
        // 100 ms later, and it is posted only when layoutContainer is non-null.
        layoutContainer.layoutDualPanes();
        Logger.info(TAG, NPStringFog.decode(""));
    }

    /**
     * 同步布局参数，修正左右槽位宽度
     */
    public final void syncLayoutParams(VideoViewSlot mainSlot, VideoViewSlot subSlot) {
        // Posted 50 ms after applyLayoutForSlots, so it reads the layout params as they stand
        // after that pass.
        fixLayoutWidths(mainSlot, subSlot);
    }

    /**
     * 记录容器状态日志，用于调试布局问题
     */
    public final void logContainerState(VideoViewSlot slot, String label) {
        // Logging only. getWidth and getHeight return 0 until the container has been measured, so
        // calls made right after a layout change may log zeros.
        FrameLayout container = slot.getContainer();
        ViewGroup.LayoutParams params = container.getLayoutParams();
        
        Logger.info(TAG, "PKV2-CONTAINER:   " + label + "(" + slot.getSlotId() + "):");
        Logger.info(TAG, NPStringFog.decode("") + container.getWidth() + "" + container.getHeight());
        if (params != null) {
            Logger.info(TAG, NPStringFog.decode("") + params.width + "" + params.height);
        }
        Logger.info(TAG, NPStringFog.decode("") + (container.getVisibility() == View.VISIBLE));
        Logger.info(TAG, NPStringFog.decode("") + container.getAlpha());
        Logger.info(TAG, NPStringFog.decode("") + container.getChildCount());
        Logger.info(TAG, NPStringFog.decode("") + slot.isVisible());
    }

    /**
     * 检查指定模式是否需要小窗口
     * @param mode 播放模式
     * @return true表示需要小窗口，false表示不需要
     */
    public final boolean needsSmallWindowMode(PlayMode mode) {
        // Includes PRIVATE_CHAT, so private chat shows the sub slot through updateVisibility even
        // though isPkMode is false for it.
        return mode == PlayMode.RTC_RTC || 
               mode == PlayMode.RTC_RTMP || 
               mode == PlayMode.RTMP_RTMP || 
               mode == PlayMode.RTMP_RTC || 
               mode == PlayMode.PRIVATE_CHAT;
    }

    /**
     * 发布槽位变化事件
     */
    public final void notifySlotChanged() {
        // Emits nothing when EventCenter has no instance. Otherwise it sends both indexes, the PK
        // flag and the mode name in one map under onSlotChanged.
        EventCenter eventCenter = EventCenter.getInstance();
        if (eventCenter != null) {
            Map<String, Object> args = new HashMap<>();
            args.put("mainSlotIndex", mainSlotIndex);
            args.put("subSlotIndex", subSlotIndex);
            args.put("", isPkMode);
            args.put("playMode", playMode.toString());
            eventCenter.emit("onSlotChanged", args);
        }

    }

    /**
     * 重置主画面槽位以便复用
     */
    public void resetMainSlot() {
        VideoViewSlot mainSlot = getMainSlot();
        if (mainSlot != null) {
            Logger.info(TAG, "" + mainSlot.getSlotId());
            // prepareForReuse is applied to whatever object sits at the main position, which after
            // a swap may carry a sub_ id.
            mainSlot.prepareForReuse();
        } else {
            Logger.warn(TAG, NPStringFog.decode(""));
        }
    }

    /**
     * 检查主画面和小窗口槽位是否存在
     */
    public boolean checkAllViewBindings() {
        Logger.info(TAG, "PKV2-DEBUG: [VideoViewManager] 🔍 checkAllViewBindings 检查开始");
        
        // Checks only that the main slot, and the sub slot when a small window is needed, are
        // present. Visibility and layout mode are logged but not tested.
        boolean allBound = true;

        // 检查主画面槽位
        VideoViewSlot mainSlot = getMainSlot();
        if (mainSlot == null) {
            Logger.warn(TAG, NPStringFog.decode(""));
            allBound = false;
        } else {
            Logger.info(TAG, NPStringFog.decode("") + mainSlot.isVisible() + ", layoutMode=" + mainSlot.getCurrentLayoutMode());
        }

        // 检查小窗口槽位
        if (needsSmallWindow) {
            VideoViewSlot subSlot = getSubSlot();
            if (subSlot == null) {
                Logger.warn(TAG, NPStringFog.decode(""));
                allBound = false;
            } else {
                Logger.info(TAG, NPStringFog.decode("") + subSlot.isVisible() + ", layoutMode=" + subSlot.getCurrentLayoutMode());
            }
        }
        
        Logger.info(TAG, "PKV2-DEBUG: [VideoViewManager] 🔍 checkAllViewBindings 结果: " + allBound);
        return allBound;
    }

    /**
     * 调试并修正私聊模式布局状态
     * 检查私聊模式下副槽位的容器位置、TextureView层级和可见性
     */
    public void debugPrivateChatLayout() {
        Logger.info(TAG, "");
        Logger.info(TAG, NPStringFog.decode("") + playMode);
        Logger.info(TAG, NPStringFog.decode("") + mainSlotIndex);
        Logger.info(TAG, NPStringFog.decode("") + subSlotIndex);
        Logger.info(TAG, NPStringFog.decode("") + isPkMode);
        
        // 以 PlayerManager 的播放状态为准，取不到时用本地状态
        PlayerManager pm = PlayerManager.getInstance();
        // PlayerManager's play state wins over the local playMode. The repair therefore runs only
        // when the player itself is in private chat, and without a PlayerManager the local field
        // decides.
        PlayMode realPlayMode = pm != null ? PlayMode.fromPlayState(pm.getPlayState()) : playMode;
        
        Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔍 playMode检查 - 本地: " + playMode + ", PlayerManager: " + realPlayMode);
        if (realPlayMode != PlayMode.PRIVATE_CHAT) {
            Logger.warn(TAG, NPStringFog.decode(""));
            Logger.warn(TAG, NPStringFog.decode("") + realPlayMode);
            return;
        }
        
        Logger.info(TAG, NPStringFog.decode(""));
        // normalizeSubSlot repairs a sub index below 3 first, so the repair always targets a
        // position from 3 upward.
        VideoViewSlot privateSlot = normalizeSubSlot();
        Logger.info(TAG, NPStringFog.decode("") + (privateSlot != null ? privateSlot.getSlotId() : "null"));
        if (privateSlot != null) {
            Logger.info(TAG, NPStringFog.decode("") + privateSlot.isVisible());
            Logger.info(TAG, NPStringFog.decode("") + privateSlot.getContainer());
            
            // 检查容器位置和可见性，确保小窗容器在右侧容器中
            FrameLayout container = privateSlot.getContainer();
            if (container != null) {
                Logger.info(TAG, NPStringFog.decode("") + container.getVisibility());
                Logger.info(TAG, NPStringFog.decode("") + container.getAlpha());
                Logger.info(TAG, NPStringFog.decode("") + container.getWidth() + "" + container.getHeight());
                Logger.info(TAG, NPStringFog.decode("") + container.getChildCount());
                
                // The sub container must be a direct child of the layout container's right video
                // container. A container held by any other parent is detached first, because
                // Android's addView throws when the child already has a parent.
                ViewParent parent = container.getParent();
                if (layoutContainer != null) {
                    ViewGroup rightContainer = layoutContainer.getRightVideoContainer();
                    // 右侧容器不存在时不做后续的层级和可见性调整
                    boolean attached = true;
                    if (parent != rightContainer) {
                        Logger.warn(TAG, NPStringFog.decode("") + (parent != null ? parent.getClass().getSimpleName() : "null"));
                        
                        // 移动到右侧容器
                        if (rightContainer != null) {
                            if (parent != null && parent instanceof ViewGroup) {
                                ((ViewGroup) parent).removeView(container);
                                Logger.info(TAG, "");
                            }
                            
                            // MATCH_PARENT in both directions makes the private-chat view fill the
                            // right container.
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                            );
                            rightContainer.addView(container, params);
                            Logger.info(TAG, NPStringFog.decode(""));
                        } else {
                            Logger.error(TAG, NPStringFog.decode(""));
                            attached = false;
                        }
                    } else {
                        Logger.info(TAG, NPStringFog.decode(""));
                    }
                    
                    if (attached) {
                        // 确保TextureView可见并处于较高层级
                        TextureView tv = privateSlot.ensureAndGetTextureView();
                        if (tv != null) {
                            tv.setVisibility(View.VISIBLE);
                            // A Z of 10 draws the TextureView above its siblings that keep the
                            // default Z of 0 within the same parent.
                            tv.setZ(10f);
                            Logger.info(TAG, NPStringFog.decode(""));
                        }
                        
                        // 确保容器可见
                        container.setVisibility(View.VISIBLE);
                        // Alpha is restored as well as visibility. doForceLayout's NONE branch and
                        // setAllSlotsAlpha can leave the container at alpha 0 while it is still
                        // VISIBLE.
                        container.setAlpha(1f);
                        Logger.info(TAG, NPStringFog.decode(""));
                    }
                } else {
                    Logger.warn(TAG, NPStringFog.decode(""));
                }
            }
            
            // The slot is marked visible even when no container or right container was found, and
            // this bypasses VisibilityGateway.
            privateSlot.setVisible(true);
            Logger.info(TAG, NPStringFog.decode(""));
            
            // 验证最终状态
            Logger.info(TAG, NPStringFog.decode("") + privateSlot.isVisible());
            if (container != null) {
                Logger.info(TAG, NPStringFog.decode("") + container.getVisibility());
                Logger.info(TAG, NPStringFog.decode("") + container.getAlpha());
            }
        } else {
            Logger.error(TAG, NPStringFog.decode(""));
        }
    }

    /**
     * 副槽位已有首帧时应用等待中的PK布局
     */
    public void applyPendingPkLayoutIfReady() {
        // Nothing happens until the sub slot reports a first frame, so this must be called again
        // once one arrives. Both pending fields are cleared before applyDelayedPkLayout runs, so a
        // call made during that run finds nothing pending.
        if (hasPendingMode && this.pendingMode != null) {
            VideoViewSlot subSlot = normalizeSubSlot();
            if (subSlot != null && subSlot.hasFirstFrame()) {
                Logger.info(TAG, NPStringFog.decode("") + this.pendingMode);
                hasPendingMode = false;
                PlayMode mode = this.pendingMode;
                this.pendingMode = null;
                applyDelayedPkLayout(mode);
            }
        }
    }

    /**
     * 交换主副槽位（槽位索引区间不变），并对调左右布局
     */
    public final void swapMainSubSlots() {
        Logger.info(TAG, "PKV2-I: [VideoViewManager] 🔄 交换主副槽位索引");
        // Swaps the objects stored at the two positions while mainSlotIndex and subSlotIndex stay
        // unchanged. With indexes 0 and 3, slots[0] becomes the object with id sub_0 and slots[3]
        // the one with id main_0. The object now at the main position is set LEFT_HALF and the old
        // main object RIGHT_HALF, so the two streams trade sides.
        VideoViewSlot oldMainSlot = slots[mainSlotIndex];
        int oldMainIndex = this.mainSlotIndex;
        int oldSubIndex = this.subSlotIndex;
        VideoViewSlot oldSubSlot = slots[oldSubIndex];
        // After a swap, id-based code such as findSlot and resetSubFirstFrames follows the
        // objects. Position-based code such as updateVisibility, clearSubSlots and
        // forceSingleLayout follows the positions.
        slots[oldMainIndex] = oldSubSlot;
        slots[oldSubIndex] = oldMainSlot;
        if (oldSubSlot != null && oldMainSlot != null) {
            oldSubSlot.setLayoutMode(VideoViewSlot.LayoutMode.LEFT_HALF);
            oldMainSlot.setLayoutMode(VideoViewSlot.LayoutMode.RIGHT_HALF);
            Logger.info(TAG, NPStringFog.decode(""));
            Logger.info(TAG, NPStringFog.decode("") + oldMainSlot.getSlotId() + NPStringFog.decode(""));
            Logger.info(TAG, NPStringFog.decode("") + oldSubSlot.getSlotId() + NPStringFog.decode(""));
        }
    }

    /**
     * 释放所有槽位并恢复初始状态
     */
    public void clearAllSlots() {
        // Cleans every slot and restores indexes 0 and 3, mode NONE, a cleared PK flag and an
        // empty room map. The slot objects stay in the array and are reused afterwards.
        Logger.debug(TAG, "");
        for (VideoViewSlot slot : slots) {
            if (slot != null) {
                slot.cleanup();
            }
        }
        mainSlotIndex = 0;
        subSlotIndex = 3;
        playMode = PlayMode.NONE;
        isPkMode = false;
        roomSlotMap.clear();
    }

    /**
     * 切换到下一个房间：主槽位向后轮转，私聊/本地预览模式下不轮转
     */
    public void switchToNextRoom(String roomId) {
        Logger.info(TAG, NPStringFog.decode("") + roomId);
        PlayMode mode = this.playMode;
        // Private chat and local preview only log a warning and keep their slots. Every other
        // mode, including NONE, rotates.
        if (mode != PlayMode.LOCAL_PREVIEW && mode != PlayMode.PRIVATE_CHAT) {
            int oldMainIndex = this.mainSlotIndex;
            int oldSubIndex = this.subSlotIndex;
            VideoViewSlot oldMainSlot = slots[oldMainIndex];
            Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🧹 清理旧主槽位: " + oldMainSlot.getSlotId());
            // The old main slot is prepared, hidden and cleaned before the indexes move. The old
            // sub slot gets the same treatment only in PK mode.
            oldMainSlot.prepareForReuse();
            oldMainSlot.setVisible(false);
            oldMainSlot.cleanup();
            if (this.isPkMode) {
                VideoViewSlot oldSubSlot = slots[oldSubIndex];
                Logger.info(TAG, "" + oldSubSlot.getSlotId());
                oldSubSlot.prepareForReuse();
                oldSubSlot.setVisible(false);
                oldSubSlot.cleanup();
            }
            // Steps forward through 0→1→2→0.
            this.mainSlotIndex = (this.mainSlotIndex + 1) % 3;
            if (this.isPkMode) {
                // The sub index also steps forward, 3→4, 4→5 and 5→3, since (3-2)%3+3 = 4 and
                // (5-2)%3+3 = 3. It rotates only in PK mode, so outside PK the sub index stays
                // where it was.
                this.subSlotIndex = (this.subSlotIndex - 2) % 3 + 3;
            }
            Logger.info(TAG, NPStringFog.decode("") + oldMainIndex + "" + this.mainSlotIndex + NPStringFog.decode("") + oldSubIndex + "" + this.subSlotIndex);
            // Drops every room whose value equals either old index before the new room is mapped.
            // No room id is left pointing at the main slot that was just cleaned.
            roomSlotMap.values().removeIf(index -> index == oldMainIndex || index == oldSubIndex);
            Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🧹 已清理旧槽位映射: main_" + oldMainIndex + (this.isPkMode ? ", sub_" + (oldSubIndex - 3) : ""));
            roomSlotMap.put(roomId, this.mainSlotIndex);
            Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 📌 新房间映射: " + roomId + NPStringFog.decode("") + this.mainSlotIndex);
            Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔥 槽位切换，准备复用（与iOS同步）");
            VideoViewSlot newMainSlot = slots[this.mainSlotIndex];
            String reuseSuffix = NPStringFog.decode("");
            if (newMainSlot != null) {
                // The slots taking over are prepared for reuse before the PK flags are cleared.
                // The new sub slot is prepared only in PK mode.
                newMainSlot.prepareForReuse();
                Logger.info(TAG, NPStringFog.decode("") + newMainSlot.getSlotId() + reuseSuffix);
            }
            if (this.isPkMode) {
                VideoViewSlot newSubSlot = slots[this.subSlotIndex];
                if (newSubSlot != null) {
                    newSubSlot.prepareForReuse();
                    Logger.info(TAG, NPStringFog.decode("") + newSubSlot.getSlotId() + reuseSuffix);
                }
            }
            Logger.info(TAG, "");
            boolean oldIsPkMode = this.isPkMode;
            boolean oldNeedsSmallWindow = this.needsSmallWindow;
            // The PK and small-window flags are cleared so the following updateVisibility shows
            // only the new main slot, which is set full screen. playMode itself is left unchanged
            // here.
            this.isPkMode = false;
            this.needsSmallWindow = false;
            Logger.info(TAG, "" + oldIsPkMode + " -> " + this.isPkMode + ", needsSmallWindow: " + oldNeedsSmallWindow + " -> " + this.needsSmallWindow);
            newMainSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
            VideoViewSlot subSlot = slots[this.subSlotIndex];
            if (subSlot != null) {
                subSlot.setVisible(false);
                Logger.info(TAG, "");
            }
            PlayerManager pm = PlayerManager.getInstance();
            // If PlayerManager reports main RTMP playing, the new main slot is marked as already
            // having a first frame rather than waiting for a new one.
            if (pm != null && pm.isMainRtmpPlaying()) {
                Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔥🔥🔥 [房间切换-下一个] 检测到主频道RTMP正在播放");
                Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔥   - 当前模式: " + this.playMode + NPStringFog.decode(""));
                Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔥   - 新主槽位: " + newMainSlot.getSlotId());
                Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔥   - 当前hasFirstFrame: " + newMainSlot.hasFirstFrame());
                newMainSlot.forceFirstFrameReceived();
                Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔥 [房间切换-下一个] 主频道首帧状态已强制设置");
            } else {
                Logger.info(TAG, NPStringFog.decode(""));
            }
            // Visibility and the slot-changed event come last, after the indexes and flags are
            // final.
            updateVisibility();
            notifySlotChanged();
            return;
        }
        Logger.warn(TAG, "PKV2-FIX: [VideoViewManager] 🔒 私聊/本地预览模式下跳过槽位轮转，保持当前槽位 (playMode=" + this.playMode + ")");
    }

    /**
     * 房间切换时清理所有副频道槽位
     */
    public void clearSubSlots() {
        Logger.info(TAG, "🧹 [房间切换] 开始清理副频道槽位");
        // Works on positions 3–5, so after a swap it cleans whatever object sits there, even one
        // with a main_ id. Each slot is cleaned, hidden and has its first-frame state force-reset.
        for (int i = 3; i < 6; i++) {
            VideoViewSlot slot = slots[i];
            if (slot != null) {
                String slotId = slot.getSlotId();
                Logger.info(TAG, "" + slotId);
                slots[i].cleanup();
                slots[i].setVisible(false);
                slots[i].forceResetFirstFrameStateWithAlpha();
                Logger.info(TAG, "🧹 [房间切换] 副频道槽位清理完成: " + slotId);
            }
        }
        // Only the sub index is reset. The main index and the room map are untouched.
        subSlotIndex = 3;
        Logger.info(TAG, "🧹 [房间切换] 副频道槽位清理完成，currentSubSlotIndex重置为: " + subSlotIndex);
    }

    /**
     * 切换到上一个房间：主槽位向前轮转
     */
    public void switchToPreviousRoom(String roomId) {
        Logger.info(TAG, NPStringFog.decode("") + roomId);
        // Unlike switchToNextRoom, there is no exemption for private chat or local preview, so
        // every mode rotates.
        int oldMainIndex = this.mainSlotIndex;
        int oldSubIndex = this.subSlotIndex;
        VideoViewSlot oldMainSlot = slots[oldMainIndex];
        Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🧹 清理旧主槽位: " + oldMainSlot.getSlotId());
        oldMainSlot.prepareForReuse();
        oldMainSlot.setVisible(false);
        oldMainSlot.cleanup();
        if (this.isPkMode) {
            VideoViewSlot oldSubSlot = slots[oldSubIndex];
            Logger.info(TAG, "" + oldSubSlot.getSlotId());
            oldSubSlot.prepareForReuse();
            oldSubSlot.setVisible(false);
            oldSubSlot.cleanup();
        }
        // Adding 2 modulo 3 steps backward: 0→2, 1→0, 2→1. This avoids the negative remainder Java
        // would give for (0-1)%3.
        this.mainSlotIndex = (this.mainSlotIndex + 2) % 3;
        if (this.isPkMode) {
            // The sub index steps backward, 3→5, 4→3 and 5→4; for example (3-1)%3+3 = 5. It
            // rotates only in PK mode.
            this.subSlotIndex = (this.subSlotIndex - 1) % 3 + 3;
        }
        Logger.info(TAG, NPStringFog.decode("") + oldMainIndex + "" + this.mainSlotIndex + NPStringFog.decode("") + oldSubIndex + "" + this.subSlotIndex);
        // Same cleanup as for the next room. Entries holding either old index are removed before
        // the new room is mapped to the new main position.
        roomSlotMap.values().removeIf(index -> index == oldMainIndex || index == oldSubIndex);
        Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🧹 已清理旧槽位映射: main_" + oldMainIndex + (this.isPkMode ? ", sub_" + (oldSubIndex - 3) : ""));
        roomSlotMap.put(roomId, this.mainSlotIndex);
        Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 📌 新房间映射: " + roomId + NPStringFog.decode("") + this.mainSlotIndex);
        Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔥 槽位切换(向前)，准备复用（与iOS同步）");
        VideoViewSlot newMainSlot = slots[this.mainSlotIndex];
        String reuseSuffix = NPStringFog.decode("");
        if (newMainSlot != null) {
            newMainSlot.prepareForReuse();
            Logger.info(TAG, NPStringFog.decode("") + newMainSlot.getSlotId() + reuseSuffix);
        }
        if (this.isPkMode) {
            VideoViewSlot newSubSlot = slots[this.subSlotIndex];
            if (newSubSlot != null) {
                newSubSlot.prepareForReuse();
                Logger.info(TAG, NPStringFog.decode("") + newSubSlot.getSlotId() + reuseSuffix);
            }
        }
        Logger.info(TAG, "");
        boolean oldIsPkMode = this.isPkMode;
        boolean oldNeedsSmallWindow = this.needsSmallWindow;
        this.isPkMode = false;
        this.needsSmallWindow = false;
        Logger.info(TAG, "" + oldIsPkMode + " -> " + this.isPkMode + ", needsSmallWindow: " + oldNeedsSmallWindow + " -> " + this.needsSmallWindow);
        newMainSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
        VideoViewSlot subSlot = slots[this.subSlotIndex];
        if (subSlot != null) {
            subSlot.setVisible(false);
            Logger.info(TAG, "");
        }
        PlayerManager pm = PlayerManager.getInstance();
        if (pm != null && pm.isMainRtmpPlaying()) {
            Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔥🔥🔥 [房间切换-向前] 检测到主频道RTMP正在播放");
            Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔥   - 当前模式: " + playMode + NPStringFog.decode(""));
            Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔥   - 新主槽位: " + newMainSlot.getSlotId());
            Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔥   - 当前hasFirstFrame: " + newMainSlot.hasFirstFrame());
            newMainSlot.forceFirstFrameReceived();
            Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔥 [房间切换-向前] 主频道首帧状态已强制设置");
        } else {
            Logger.info(TAG, NPStringFog.decode(""));
        }
        updateVisibility();
        notifySlotChanged();
    }

    /**
     * 主槽位当前布局是否已符合指定模式
     */
    public final boolean isLayoutMatching(PlayMode mode) {
        // Only the main slot's layout mode is judged. The PK modes and PRIVATE_CHAT match
        // LEFT_HALF, and single, local preview and NONE match FULL_SCREEN.
        VideoViewSlot mainSlot = getMainSlot();
        if (mainSlot == null) {
            return false;
        }
        VideoViewSlot.LayoutMode layoutMode = mainSlot.getCurrentLayoutMode();
        switch (mode) {
            case RTC_RTMP:
            case RTMP_RTC:
            case RTC_RTC:
            case RTMP_RTMP:
            case PRIVATE_CHAT:
                return layoutMode == VideoViewSlot.LayoutMode.LEFT_HALF;
            case SINGLE_RTC:
            case SINGLE_RTMP:
            case LOCAL_PREVIEW:
            case NONE:
                return layoutMode == VideoViewSlot.LayoutMode.FULL_SCREEN;
            default:
                return false;
        }
    }

    /**
     * 更新播放模式；模式与布局均未变化且副槽位可见时只刷新可见性
     */
    public void updatePlayMode(PlayMode mode) {
        Logger.info("PKV2-LAYOUT-DEBUG", "[VideoViewManager.updatePlayMode] " + this.playMode + "" + mode);
        // The flags are written before the skip check, so they are updated even when no layout
        // runs. On the forceLayout path, doForceLayout writes the same values again.
        PlayMode oldMode = this.playMode;
        boolean oldIsPkMode = this.isPkMode;
        this.playMode = mode;
        this.isPkMode = isPkMode(mode);
        needsSmallWindow = needsSmallWindowMode(mode);
        Logger.info(TAG, "" + oldMode + " -> " + mode + NPStringFog.decode("") + oldIsPkMode + " -> " + this.isPkMode + NPStringFog.decode("") + needsSmallWindow);
        // A small-window mode whose sub slot is hidden forces a layout even when the mode and the
        // main layout look unchanged.
        boolean subSlotHidden = false;
        boolean unchanged = oldMode == mode && oldIsPkMode == this.isPkMode;
        boolean layoutMatches = isLayoutMatching(mode);
        if (needsSmallWindow) {
            VideoViewSlot subSlot = normalizeSubSlot();
            if (subSlot != null && !subSlot.isVisible()) {
                Logger.warn(TAG, "PKV2-FIX: [VideoViewManager] 🔥 " + (this.isPkMode ? NPStringFog.decode("") : "") + "但副槽位不可见，强制执行布局！");
                subSlotHidden = true;
            }
        }
        // For example, SINGLE_RTC → SINGLE_RTC with the main slot already FULL_SCREEN only
        // refreshes visibility. SINGLE_RTC → RTC_RTMP always goes through forceLayout.
        if (unchanged && layoutMatches && !subSlotHidden) {
            Logger.info(TAG, NPStringFog.decode("") + mode);
            updateVisibility();
            return;
        }
        // The previous playMode is passed as from, so needsSlotReset judges the real transition.
        // forceLayout does not skip the LayoutSwitchGuard checks.
        forceLayout(oldMode, mode, "");
        updateVisibility();
    }

    /**
     * 绑定检查未通过时刷新可见性并重做容器布局
     */
    public void ensureAllViewBindings() {
        Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔧 ensureAllViewBindings 开始");
        
        if (checkAllViewBindings()) {
            Logger.info(TAG, NPStringFog.decode(""));
            return;
        }
        
        // Repairs by refreshing visibility, then lays the container out again as dual panes or
        // full screen to match needsSmallWindow. Exceptions are caught and logged, so a failed
        // repair does not propagate to the caller.
        try {
            updateVisibility();
            if (layoutContainer != null) {
                if (needsSmallWindow) {
                    layoutContainer.layoutDualPanes();
                } else {
                    layoutContainer.restoreFullscreenLayout();
                }
            }
            
            Logger.info(TAG, NPStringFog.decode(""));
        } catch (Exception e) {
            Logger.error(TAG, NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * Builds the wanted set: the main position always, and the sub position only when a small
     * window is needed. It then changes only the slots whose state differs, and each change asks
     * VisibilityGateway first. With main 1, sub 4 and needsSmallWindow true, positions 1 and 4 are
     * shown and the rest hidden. A vetoed change keeps the old state and logs a warning.
     */
    public final void updateVisibility() {
        // 通过 VisibilityGateway 门控更新所有槽位可见性
        VisibilityGateway gateway = VisibilityGateway.getInstance();
        
        // 计算哪些槽位应该可见
        Set<Integer> visibleSlots = new HashSet<>();
        
        // 主槽位总是可见
        visibleSlots.add(mainSlotIndex);
        
        // 小窗口槽位在需要小窗口时可见
        if (needsSmallWindow) {
            visibleSlots.add(subSlotIndex);
        }
        
        for (int i = 0; i < slots.length; i++) {
            VideoViewSlot slot = slots[i];
            if (slot == null) continue;
            
            boolean shouldBeVisible = visibleSlots.contains(i);
            boolean isCurrentlyVisible = slot.isVisible();
            // Main or sub is judged by position, not by id, so the gateway is told that a swapped
            // sub_0 object sitting at position 0 is a main slot.
            boolean isMainSlot = (i < 3); // 前3个槽位是主槽位
            
            // 只在状态需要改变时才更新
            if (shouldBeVisible != isCurrentlyVisible) {
                if (gateway.checkVisibility(i, shouldBeVisible, isMainSlot, "VideoViewManager.updateVisibility")) {
                    slot.setVisible(shouldBeVisible);
                } else {
                    Logger.warn(TAG, NPStringFog.decode("") + i + NPStringFog.decode("") + isCurrentlyVisible + " -> " + shouldBeVisible);
                }
            }
        }
        
        Logger.debug(TAG, "更新可见性 - 主画面槽位: " + mainSlotIndex + NPStringFog.decode("") + isPkMode + NPStringFog.decode("") + needsSmallWindow + (needsSmallWindow ? NPStringFog.decode("") + subSlotIndex : ""));
    }

    /**
     * 私聊进行中时延迟重试私聊设置
     */
    public final void retryPrivateChatBind() {
        try {
            // Exits unless playMode is private chat and the controller reports an active chat. Any
            // exception is caught and logged.
            if (playMode != PlayMode.PRIVATE_CHAT) {
                Logger.debug(TAG, NPStringFog.decode(""));
                return;
            }
            
            PrivateChatController ctrl = PrivateChatController.getInstance();
            if (ctrl != null && ctrl.isPrivateChatActive()) {
                // The retry runs 100 ms later on the main looper with the controller captured now.
                // retryPrivateChatSetup rechecks both conditions at that time.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    retryPrivateChatSetup(ctrl);
                }, 100);
            } else {
                Logger.debug(TAG, NPStringFog.decode(""));
            }
        } catch (Exception e) {
            Logger.error(TAG, NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * 将槽位视图挂载到容器
     */
    public void attachToContainer(ViewGroup container) {
        Logger.debug(TAG, "🔗 开始将槽位添加到容器: " + container.getClass().getSimpleName());
        
        boolean isDualPaneContainer = container instanceof PlayerLayoutContainer;
        Logger.debug(TAG, "🔗 容器类型检查 - 是否是PlayerLayoutContainer: " + isDualPaneContainer);
        
        if (isDualPaneContainer) {
            // 使用 PlayerLayoutContainer 进行双窗口布局
            PlayerLayoutContainer dualPaneContainer = (PlayerLayoutContainer) container;
            // Only a PlayerLayoutContainer becomes layoutContainer. Passing a plain ViewGroup
            // leaves any previously attached layout container in place.
            this.layoutContainer = dualPaneContainer;

            // views[0] is the main container, and views[1] is the sub container or null when no
            // small window is needed. layoutViews places whatever it receives.
            View[] views = new View[2];
            VideoViewSlot mainSlot = getMainSlot();
            VideoViewSlot subSlot = getSubSlot();
            
            if (mainSlot != null) {
                views[0] = mainSlot.getContainer();
            }
            // needsSmallWindow=false 时 subSlot 为 null，不绑定
            if (subSlot != null) {
                views[1] = subSlot.getContainer();
            }
            dualPaneContainer.layoutViews(views);

            // 其余槽位移到该容器下并隐藏
            for (int i = 0; i < slots.length; i++) {
                // Every other slot is moved under the container and hidden, being detached first
                // because a view can have only one parent. The sub position is skipped here even
                // when no small window is needed.
                if (i != mainSlotIndex && i != subSlotIndex) {
                    View slotView = slots[i].getContainer();
                    if (slotView.getParent() != null) {
                        ((ViewGroup) slotView.getParent()).removeView(slotView);
                    }

                    container.addView(slotView);
                    slots[i].setVisible(false);
                }
            }
        } else {
            // 先清除所有视图
            container.removeAllViews();

            // 将所有槽位视图添加到容器中
            for (VideoViewSlot slot : slots) {
                // 确保槽位视图没有父容器
                View slotView = slot.getContainer();
                // A plain ViewGroup is emptied and then receives all six containers, each hidden.
                // A container still attached elsewhere is detached first, since addView throws for
                // a child that already has a parent.
                if (slotView.getParent() != null) {
                    Logger.debug(TAG, "" + slot.getSlotId() + NPStringFog.decode(""));
                    ((ViewGroup) slotView.getParent()).removeView(slotView);
                }

                // 添加到新容器
                container.addView(slotView);

                // 初始时隐藏
                slot.setVisible(false);
            }
        }
        // The updateVisibility call that follows turns the active slots back on through the
        // gateway, since all the others were hidden directly.
        Logger.debug(TAG, "🔗 添加完成，容器现有子视图数: " + container.getChildCount());

        // 初始化槽位可见性
        updateVisibility();
    }

    /**
     * 判断是否需要重置槽位
     * 
     * 智能升级/降级不重置；RTMP_RTC 与 RTC_RTMP 互换时只交换主副槽位
     */
    public final boolean needsSlotReset(PlayMode oldMode, PlayMode newMode) {
        // The order of checks matters: equal modes, then smart upgrades or downgrades, then the
        // RTMP_RTC/RTC_RTMP swap, then any other change resets.
        if (oldMode == newMode) {
            Logger.info(TAG, NPStringFog.decode("") + oldMode);
            return false;
        }
        
        if (isSmartUpgradeOrDowngrade(oldMode, newMode)) {
            Logger.info(TAG, "PKV2-I: [VideoViewManager] 🎯 检测到智能升级场景(" + oldMode + "" + newMode + NPStringFog.decode(""));
            return false;
        }
        
        boolean oldIsPkMode = isPkMode(oldMode);
        boolean newIsPkMode = isPkMode(newMode);
        
        // PK模式之间的切换
        if (oldIsPkMode && newIsPkMode) {
            // RTMP_RTC 与 RTC_RTMP 互换：只交换主副槽位，不重置
            if ((oldMode == PlayMode.RTMP_RTC && newMode == PlayMode.RTC_RTMP) ||
                (oldMode == PlayMode.RTC_RTMP && newMode == PlayMode.RTMP_RTC)) {
                Logger.info(TAG, "");
                // Side effect: the slots are swapped inside this check. Calling needsSlotReset
                // twice for the same transition therefore swaps them back.
                swapMainSubSlots();
                return false;
            }
            // 其他PK模式间切换需要重置
            Logger.info(TAG, "PKV2-I: [VideoViewManager] 🔄 不同PK模式切换，需要重置槽位: " + oldMode + " -> " + newMode);
            // For example, RTC_RTC → RTMP_RTMP resets the slots.
            return true;
        }
        
        // 非PK与PK之间的切换
        if (oldIsPkMode != newIsPkMode) {
            Logger.info(TAG, "" + oldMode + " -> " + newMode);
            // For example, SINGLE_RTC → RTMP_RTC (not smart because the main stream type changes),
            // a PK downgrade without a main first frame, or any PK mode → PRIVATE_CHAT resets.
            return true;
        }
        
        // 不同的非PK模式之间切换
        if (!oldIsPkMode && !newIsPkMode && oldMode != newMode) {
            // Reached for any two different non-PK modes, e.g. SINGLE_RTC → PRIVATE_CHAT, because
            // equal modes already returned false above.
            Logger.info(TAG, "PKV2-I: [VideoViewManager] 🔄 不同非PK模式切换，需要重置槽位: " + oldMode + " -> " + newMode);
            return true;
        }
        
        return false;
    }

    /**
     * 获取主画面槽位
     */
    public VideoViewSlot getMainSlot() {
        // Returns whatever object sits at the main position, which after swapMainSubSlots may be
        // the one with a sub_ id.
        return slots[mainSlotIndex];
    }

    /**
     * 重置所有槽位为默认布局模式
     */
    public final void resetAllSlotsToDefault() {
        Logger.info(TAG, "PKV2-I: [VideoViewManager] 🔄 重置所有槽位为默认状态");
        
        // Only layout modes change. Visibility, stream types and first-frame state are untouched.
        for (int i = 0; i < slots.length; i++) {
            VideoViewSlot slot = slots[i];
            if (slot != null) {
                slot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
                Logger.debug(TAG, NPStringFog.decode("") + slot.getSlotId() + " -> FULL_SCREEN");
            }
        }
    }

    /**
     * 重置播放模式为 NONE
     * <p>
     * 同时清除PK与小窗口状态，把所有槽位布局恢复为 FULL_SCREEN，并标记为房间切换中。
     */
    public void resetPlayMode() {
        Logger.info(TAG, "" + playMode + " -> NONE");
        playMode = PlayMode.NONE;
        isPkMode = false;
        needsSmallWindow = false;
        // 重置所有槽位布局为FULL_SCREEN，避免残留的LEFT_HALF/RIGHT_HALF影响后续单播
        Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔄 同时重置所有槽位布局为FULL_SCREEN");
        for (VideoViewSlot slot : slots) {
            if (slot != null) {
                VideoViewSlot.LayoutMode currentMode = slot.getLayoutMode();
                String prefix = NPStringFog.decode("");
                if (currentMode != VideoViewSlot.LayoutMode.FULL_SCREEN) {
                    Logger.debug(TAG, prefix + slot.getSlotId() + ": " + currentMode + " → FULL_SCREEN");
                    slot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
                } else {
                    Logger.debug(TAG, prefix + slot.getSlotId() + NPStringFog.decode(""));
                }
            }
        }
        Logger.info(TAG, NPStringFog.decode(""));
        // Setting roomSwitching makes resetAllFirstFrames reset every slot until
        // setRoomSwitching(false) is called. The indexes and the room map are not changed here.
        roomSwitching = true;
    }

    /**
     * 仅重置副频道槽位（sub_ 开头）的首帧状态，主频道槽位保持不变
     */
    public void resetSubFirstFrames() {
        Logger.debug(TAG, "🔄 只重置副频道槽位的首帧状态（智能升级保护主频道）");

        // Selects by id prefix rather than position, so after a swap it still resets the objects
        // created as sub slots and leaves the main_ ones alone.
        for (VideoViewSlot slot : slots) {
            String slotId = slot.getSlotId();
            if (slotId != null && slotId.startsWith("sub_")) {
                slot.resetFirstFrameState();
            } else {
                Logger.debug(TAG, NPStringFog.decode("") + slotId + NPStringFog.decode("") + slot.hasFirstFrame() + "");
            }
        }
    }

    /**
     * 重置所有槽位的首帧状态
     * 
     * 主频道RTMP正在播放时只重置副频道槽位；
     * 非 NONE 且非房间切换时，若有可见且已有首帧的槽位则不重置
     */
    public void resetAllFirstFrames() {
        Logger.debug(TAG, "🔄 重置所有视频槽位的首帧状态（尊重保护期）");
        
        // 检测主RTMP是否正在播放
        PlayerManager pm = PlayerManager.getInstance();
        // The cases below are checked in order and the first match wins. Main RTMP playing resets
        // positions 3–5 only. NONE resets all slots, and so does roomSwitching. Otherwise one
        // visible slot that already has a frame cancels the reset entirely.
        boolean mainRtmpPlaying = pm != null && pm.isMainRtmpPlaying();
        
        if (mainRtmpPlaying) {
            Logger.warn(TAG, "PKV2-FIX: [VideoViewManager] 🛡️ 检测到主频道RTMP正在播放，保护主槽位首帧状态");
            Logger.info(TAG, NPStringFog.decode(""));
            Logger.info(TAG, NPStringFog.decode(""));
            
            // 只重置副频道槽位
            for (int i = 3; i < slots.length; i++) {
                // Positions 3–5 are used here, unlike resetSubFirstFrames, which selects by id.
                if (slots[i] != null) {
                    slots[i].resetFirstFrameState();
                }
            }
            return;
        }
        
    // playMode=NONE（新的初始化场景）时，直接重置所有槽位
    if (playMode == PlayMode.NONE) {
            Logger.warn(TAG, "🚨 当前playMode=NONE，强制重置所有首帧（新初始化场景）");
            Logger.warn(TAG, "");
            Logger.warn(TAG, "🚨   - 跳过智能升级保护，无条件重置");
            
            for (VideoViewSlot slot : slots) {
                slot.resetFirstFrameState();
            }
            return;
    }
    
    // 正在切换房间时强制重置所有首帧状态
    if (roomSwitching) {
        Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔄 房间切换中，强制重置所有首帧状态");
        for (VideoViewSlot slot : slots) {
            slot.resetFirstFrameState();
        }
        return;
    }
    
    // 有首帧且可见的槽位正在显示内容，此时不重置
        for (VideoViewSlot slot : slots) {
            // One visible slot with a frame is enough to skip the reset for all six, including the
            // hidden ones.
            if (slot != null && slot.isVisible() && slot.hasFirstFrame()) {
                Logger.warn(TAG, "PKV2-FIX: [VideoViewManager] 🛡️ 检测到槽位 " + slot.getSlotId() + NPStringFog.decode(""));
                return;
            }
        }
        
        for (VideoViewSlot slot : slots) {
            slot.resetFirstFrameState();
        }
    }

    /**
     * 将所有槽位透明度设置为指定值
     * <p>
     * 当alpha=0.0且当前是私聊模式时，可见且完全不透明的副槽位保持当前透明度
     */
    public void setAllSlotsAlpha(float alpha) {
        Logger.debug(TAG, "🛡️ 设置所有视频槽位Alpha: " + alpha);

        VideoViewSlot protectedSlot = null;
        // The exact comparison with 0.0f means only a full fade in private chat triggers
        // protection. Even then, the sub slot is protected only when it is visible and fully
        // opaque. Alpha 0.5, for example, is applied to every slot.
        if (alpha == 0.0f && playMode == PlayMode.PRIVATE_CHAT) {
            VideoViewSlot subSlot = normalizeSubSlot();
            if (subSlot != null && subSlot.isVisible() && subSlot.getContainer().getAlpha() >= 1.0f) {
                protectedSlot = subSlot;
                Logger.warn(TAG, "PKV2-FIX: [VideoViewManager] 🛡️ 保护私聊模式下的sub_0，避免被重置为透明");
            }
        }

        for (VideoViewSlot slot : slots) {
            if (slot != protectedSlot) {
                slot.setContainerAlpha(alpha);
            } else {
                Logger.debug(TAG, "PKV2-FIX: [VideoViewManager] 🛡️ 跳过设置被保护的sub_0 alpha（保持当前值: " + slot.getContainer().getAlpha() + "");
            }
        }
    }

    /**
     * 应用布局到指定槽位
     */
    public final void applyLayoutForSlots(PlayMode targetMode, VideoViewSlot mainSlot, VideoViewSlot subSlot) {
        if (targetMode == PlayMode.PRIVATE_CHAT) {
            // 私聊模式：两个槽位均为FULL_SCREEN
            Logger.info(TAG, "");
            // Private chat gives both slots FULL_SCREEN. PK modes put the main slot on LEFT_HALF
            // and the sub slot on RIGHT_HALF.
            mainSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
            subSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
            Logger.info(TAG, "");
        } else {
            // PK模式：使用半屏布局
            Logger.info(TAG, "PKV2-I: [VideoViewManager] 🔥 PK模式：使用LEFT_HALF + RIGHT_HALF布局");
            mainSlot.setLayoutMode(VideoViewSlot.LayoutMode.LEFT_HALF);
            subSlot.setLayoutMode(VideoViewSlot.LayoutMode.RIGHT_HALF);
            Logger.info(TAG, "");
        }

        // 检查槽位容器是否已添加到父容器
        if (layoutContainer != null) {
            Logger.info(TAG, "PKV2-I: [VideoViewManager] 🔥 [Android修复] 确保槽位已添加到容器");
            // The parents are only inspected, and a warning is logged when one is missing. A slot
            // without a parent is not attached here.
            ViewGroup leftParent = (ViewGroup) mainSlot.getContainer().getParent();
            ViewGroup rightParent = (ViewGroup) subSlot.getContainer().getParent();
            
            if (leftParent == null || rightParent == null) {
                Logger.warn(TAG, "");
            }
        }

        // Follow-ups are posted on the main looper: after 50 ms the private-chat binding check, or
        // after 100 ms a PK dual-pane relayout. Neither is posted without a container.
        if (layoutContainer != null) {
            if (targetMode == PlayMode.PRIVATE_CHAT) {
                Logger.info(TAG, "PKV2-I: [VideoViewManager] 🔥 私聊模式布局已应用");
                // 延迟触发，确保布局生效后再进行绑定确保
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    ensurePrivateChatBinding();
                }, 50);
            } else {
                // PK模式：延迟重做布局
                Logger.info(TAG, "PKV2-I: [VideoViewManager] 🔥 PK模式布局已应用，将进行验证");
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        refreshContainerLayoutDelayed();
                }, 100);
            }
        } else {
            Logger.warn(TAG, NPStringFog.decode(""));
        }

        if (targetMode == PlayMode.PRIVATE_CHAT) {
            Logger.info(TAG, NPStringFog.decode("") + mainSlot.getSlotId() + NPStringFog.decode("") + subSlot.getSlotId() + NPStringFog.decode(""));
        } else {
            Logger.info(TAG, NPStringFog.decode("") + mainSlot.getSlotId() + NPStringFog.decode("") + subSlot.getSlotId() + "(RIGHT_HALF)");
        }
        Logger.info(TAG, NPStringFog.decode(""));
        logContainerState(mainSlot, "");
        logContainerState(subSlot, "");

        // 延迟修正布局参数
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // This width check is posted after 50 ms in every case, even without a
                // layoutContainer.
                syncLayoutParams(mainSlot, subSlot);
        }, 50);
    }

    /**
     * 应用之前延迟的PK布局
     */
    public final void applyDelayedPkLayout(PlayMode targetMode) {
        Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🎬 开始应用延迟的PK布局: " + targetMode);
        
        // 确保槽位是可见的
        VideoViewSlot mainSlot = getMainSlot();
        // Called once the pending upgrade's sub slot has a first frame. It shows both slots
        // directly, bypassing VisibilityGateway and LayoutSwitchGuard, and it does not switch the
        // slots' stream types.
        VideoViewSlot subSlot = normalizeSubSlot();
        mainSlot.setVisible(true);
        subSlot.setVisible(true);
        
        // 应用布局
        applyLayoutForSlots(targetMode, mainSlot, subSlot);
        
        // 强制刷新一次布局
        if (layoutContainer != null) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    refreshContainerLayout();
            }, 100);
        }
    }

    /**
     * 设置房间切换状态标志
     * 
     * @param isSwitching true表示正在切换房间，false表示切换完成
     */
    public void setRoomSwitching(boolean isSwitching) {
        // Logs the new value. This is how the flag set by resetPlayMode is cleared again.
        Logger.info(TAG, NPStringFog.decode("") + isSwitching);
        this.roomSwitching = isSwitching;
    }

    /**
     * 记录槽位状态用于调试
     * @param context 日志上下文标识，用于区分不同的调用场景
     */
    public final void logSlotState(String context) {
        Logger.info(TAG, "" + context);
        VideoViewSlot main = getMainSlot();
        String visibleLabel = NPStringFog.decode("");
        Logger.info(TAG, NPStringFog.decode("") + main.getSlotId() + visibleLabel + main.isVisible());
        if (needsSmallWindow) {
            VideoViewSlot sub = normalizeSubSlot();
            Logger.info(TAG, NPStringFog.decode("") + sub.getSlotId() + visibleLabel + sub.isVisible());
        }
        Logger.info(TAG, NPStringFog.decode("") + playMode + NPStringFog.decode("") + isPkMode + NPStringFog.decode("") + needsSmallWindow);
    }

    /**
     * 强制布局控制（不跳过 LayoutGateway 检查）
     */
    public void forceLayout(PlayMode from, PlayMode to, String reason) {
        // Non-forced path, so LayoutSwitchGuard can still refuse the PK or single layout.
        forceLayoutControl(from, to, reason, false);
    }

    /**
     * 强制重置所有槽位的首帧状态
     */
    public void forceResetAllFirstFrames() {
        Logger.info(TAG, "");
        // Unlike resetAllFirstFrames, no protection cases apply. Every slot goes through
        // forceResetFirstFrameStateWithAlpha regardless of mode, playback or visibility.
        for (VideoViewSlot slot : slots) {
            if (slot != null) {
                boolean hadFirstFrame = slot.hasFirstFrame();
                slot.forceResetFirstFrameStateWithAlpha();
                if (hadFirstFrame) {
                    Logger.info(TAG, NPStringFog.decode("") + slot.getSlotId() + NPStringFog.decode(""));
                }
            }
        }
    }

    /**
     * 验证槽位准备情况；PK模式下副槽位不可见时重新执行PK布局
     * @param playMode 播放模式
     */
    public final void verifySlotReady(PlayMode playMode) {
        // The parameter shadows the playMode field, so the switch uses the mode passed in.
        Logger.info(TAG, "" + playMode);

        getMainSlot();
        switch (playMode) {
            case RTC_RTMP:
            case RTMP_RTC:
            case RTC_RTC:
            case RTMP_RTMP:
                VideoViewSlot subSlot = normalizeSubSlot();
                Logger.debug(TAG, NPStringFog.decode("") + subSlot.isVisible());
                // A hidden sub slot in a PK mode triggers forcePkLayoutSafe. That call passes the
                // mode as both from and to, so the single-to-PK deferral check in forcePkLayout
                // does not apply, though the guard check still does.
                if (!subSlot.isVisible()) {
                    Logger.error(TAG, "");
                    forcePkLayoutSafe(playMode);
                } else {
                    Logger.info(TAG, NPStringFog.decode(""));
                }
                break;
            // Non-PK modes only log.
            case PRIVATE_CHAT:
            case SINGLE_RTC:
            case SINGLE_RTMP:
            case LOCAL_PREVIEW:
                Logger.info(TAG, NPStringFog.decode(""));
                break;
            case NONE:
                Logger.info(TAG, NPStringFog.decode(""));
                break;
            default:
                break;
        }
    }

    /**
     * 强制执行布局控制
     * 根据新的播放模式重新配置槽位布局
     *
     * @param from 源播放模式
     * @param to 目标播放模式
     * @param reason 切换原因
     * @param forceExecute 是否跳过 LayoutGateway 检查
     */
    public void forceLayoutControl(PlayMode from, PlayMode to, String reason, boolean forceExecute) {
        Logger.info("PKV2-LAYOUT-DEBUG", "[VideoViewManager.forceLayoutControl] " + from + "" + to + ", reason=" + reason + ", forceExecute=" + forceExecute);
        // The lock serialises whole layout runs across threads, and forcingLayout is true only
        // while a run holds it. The finally block clears the flag even when doForceLayout throws.
        synchronized (lock) {
            forcingLayout = true;
            try {
                doForceLayout(from, to, reason, forceExecute);
            } finally {
                forcingLayout = false;
                Logger.info(TAG, "");
            }
        }
    }

    /**
     * 检查左右槽位的布局宽度，宽度为固定正值时重新应用半屏布局
     */
    public final void fixLayoutWidths(VideoViewSlot mainSlot, VideoViewSlot subSlot) {
        ViewGroup.LayoutParams mainParams = mainSlot.getContainer().getLayoutParams();
        ViewGroup.LayoutParams subParams = subSlot.getContainer().getLayoutParams();
        Logger.info(TAG, "");
        // Only FrameLayout params with a positive pixel width count as fixed. MATCH_PARENT (-1)
        // and WRAP_CONTENT (-2) are negative and leave the slot alone. A width of 540 on the main
        // slot, for example, reapplies LEFT_HALF.
        boolean mainHasFixedWidth = mainParams instanceof FrameLayout.LayoutParams
                && mainParams.width > 0;
        boolean subHasFixedWidth = subParams instanceof FrameLayout.LayoutParams
                && subParams.width > 0;
        if (mainHasFixedWidth) {
            Logger.error(TAG, NPStringFog.decode(""));
            mainSlot.setLayoutMode(VideoViewSlot.LayoutMode.LEFT_HALF);
        }
        if (subHasFixedWidth) {
            Logger.error(TAG, NPStringFog.decode(""));
            subSlot.setLayoutMode(VideoViewSlot.LayoutMode.RIGHT_HALF);
        }
        if (!mainHasFixedWidth && !subHasFixedWidth) {
            Logger.info(TAG, NPStringFog.decode(""));
        }
    }

    /**
     * 执行强制布局的内部方法
     * 根据新的播放模式重新配置槽位布局
     *
     * @param from 源播放模式
     * @param to 目标播放模式
     * @param reason 切换原因
     * @param forceExecute 是否强制执行
     */
    public final void doForceLayout(PlayMode from, PlayMode to, String reason, boolean forceExecute) {
        Logger.info(TAG, "" + reason + NPStringFog.decode("") + from + " -> " + to + ", forceExecute: " + forceExecute);
        
        // 先同步更新状态字段
        PlayMode oldMode = playMode;
        // The mode fields are overwritten before needsSlotReset runs, and the local oldMode is
        // only logged. The reset decision uses the from argument.
        boolean oldIsPkMode = isPkMode;
        
        this.playMode = to;
        this.isPkMode = isPkMode(to);
        this.needsSmallWindow = needsSmallWindowMode(to);
        
        Logger.info(TAG, "PKV2-I: [VideoViewManager] 🔄 模式状态同步更新: " + oldMode + " -> " + to + NPStringFog.decode("") + oldIsPkMode + " -> " + this.isPkMode + NPStringFog.decode("") + this.needsSmallWindow);
        
        // 检查是否需要重置槽位
        if (needsSlotReset(from, to)) {
            // needsSlotReset may already have swapped the slots itself (RTMP_RTC ↔ RTC_RTMP)
            // instead of asking for a reset.
            Logger.info(TAG, "PKV2-I: [VideoViewManager] 🔄 需要重置槽位: " + from + " -> " + to);
            resetAllSlotsToDefault();
        } else {
            Logger.info(TAG, "" + from + " -> " + to);
        }

        // 根据播放模式配置布局
            switch (to) {
                case RTC_RTMP:
                case RTMP_RTC:
                case RTC_RTC:
                case RTMP_RTMP:
                    // PK布局：水平分屏显示
                    forcePkLayout(from, to, forceExecute);
                    break;
                // Private chat only logs here. This branch changes no slot or container layout.
                case PRIVATE_CHAT:
                    Logger.info(TAG, "");
                    break;
                case SINGLE_RTC:
                case SINGLE_RTMP:
                case LOCAL_PREVIEW:
                    // 单播布局：隐藏小窗口，全屏显示主画面
                    forceSingleLayout(to, forceExecute);
                break;
                case NONE:
                    // 无流状态立即把所有槽位设为透明
                    Logger.warn(TAG, "PKV2-FIX: [VideoViewManager] 🔒 playMode=NONE，立即隐藏所有槽位防止黑屏");
                    // NONE fades every container to alpha 0 without hiding it, so the visibility
                    // flags stay as they were. debugPrivateChatLayout is one later path that sets
                    // alpha back to 1.
                    for (VideoViewSlot slot : slots) {
                        if (slot != null && slot.getContainer() != null) {
                            if (slot.getContainer().getAlpha() > 0) {
                                slot.getContainer().setAlpha(0f);
                                Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🎬 槽位 " + slot.getSlotId() + " alpha -> 0");
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            
            // 验证槽位准备情况
            verifySlotReady(to);
            
            logSlotState("强制布局控制后(" + reason + ")");
            Logger.info(TAG, NPStringFog.decode(""));
    }

    /**
     * 强制配置PK模式布局
     * 配置两个槽位为水平分屏显示
     */
    public final void forcePkLayout(PlayMode from, PlayMode pkMode, boolean forceExecute) {
        Logger.info(TAG, "" + pkMode + ", forceExecute: " + forceExecute);
        
        // 处于 SINGLE 冷却期时先清除，以允许 PK 布局
        LayoutCooldown cooldown = LayoutCooldown.getInstance();
        // An active single-layout cooldown is cleared before anything else, so it cannot hold back
        // this PK layout.
        if (cooldown.isSingleCooldownActive()) {
            Logger.warn(TAG, "PKV2-FIX: [VideoViewManager] 🔥 检测到 SINGLE 冷却期，清除以允许 PK 布局");
            cooldown.clearSingleCooldown();
        }
        
        // 通过 LayoutStateMachine 请求模式切换
        LayoutStateMachine.getInstance().requestMode(pkMode.toModeValue(), "VideoViewManager.forcePKLayout");
        
        // 检查是否允许执行PK布局
        if (!forceExecute) {
            // When the guard refuses, the request already sent to LayoutStateMachine stays sent
            // and no slot is touched.
            if (!LayoutSwitchGuard.getInstance().isPkAllowed(0.0F, 0.0F, 0.0F, "VideoViewManager.forcePKLayout")) {
                Logger.warn(TAG, NPStringFog.decode(""));
                return;
            }
        } else {
            Logger.warn(TAG, "PKV2-FORCE: [VideoViewManager] 🚀 forceExecute=true，跳过 LayoutGateway 检查，强制执行PK布局");
        }

    VideoViewSlot mainSlot = getMainSlot();
    VideoViewSlot subSlot = normalizeSubSlot();

        // 单播升级到PK且副频道无首帧：延迟应用PK布局
        if (isSingleToPkTransition(from, pkMode) && subSlot != null && !subSlot.hasFirstFrame()) {
            // For example, SINGLE_RTC → RTC_RTMP while the sub slot has no frame stores the mode
            // and returns, leaving the main slot full screen. applyPendingPkLayoutIfReady applies
            // the stored mode later.
            Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🎯 智能升级场景检测：副频道无首帧，延迟应用PK布局");
        Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🎯 当前模式: " + from + NPStringFog.decode("") + pkMode);
        Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🎯 主频道保持全屏，副频道在后台连接...");
            pendingMode = pkMode;
            hasPendingMode = true;

            Logger.info(TAG, NPStringFog.decode(""));
            return;
        }

        // 先应用容器布局，布局生效后再创建视图
        if (layoutContainer != null) {
            // A PRIVATE_CHAT argument gets updateLayout instead of the half-screen PK container
            // layout.
            if (pkMode == PlayMode.PRIVATE_CHAT) {
                Logger.info(TAG, "PKV2-I: [VideoViewManager] 🔥 [时序修复] 步骤1：先应用私聊布局");
                layoutContainer.updateLayout();
            } else {
                Logger.info(TAG, "PKV2-I: [VideoViewManager] 🔥 [时序修复] 步骤1：先应用PK布局，设置容器为半屏");
                layoutContainer.applyPkLayout();
            }
        } else {
            Logger.warn(TAG, NPStringFog.decode(""));
        }

        // SINGLE_RTMP 升级到 RTMP_RTMP/RTMP_RTC 且主频道RTMP正在播放：直接标记主槽位已有首帧
        if (from == PlayMode.SINGLE_RTMP &&
            (pkMode == PlayMode.RTMP_RTMP || pkMode == PlayMode.RTMP_RTC)) {
            // Only SINGLE_RTMP upgrades that keep an RTMP main stream reach this. The main slot is
            // marked as having a frame, so first-frame checks such as isSmartUpgradeOrDowngrade
            // treat it as showing.
            PlayerManager pm = PlayerManager.getInstance();
            if (pm != null && pm.isMainRtmpPlaying()) {
                Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔥🔥🔥 [RTMP智能升级] 检测到主频道RTMP正在播放");
                Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔥   - 模式切换: " + playMode + "" + pkMode);
                Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔥   - 主频道槽位: " + mainSlot.getSlotId());
                Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔥   - 当前hasFirstFrame: " + mainSlot.hasFirstFrame());
                mainSlot.forceFirstFrameReceived();
                Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔥 [RTMP智能升级] 主频道首帧状态已强制设置");
            } else {
                Logger.info(TAG, NPStringFog.decode(""));
            }
        }

        // Both slots are made visible directly, outside VisibilityGateway, before any stream type
        // is switched.
        mainSlot.setVisible(true);
        subSlot.setVisible(true);

        Logger.info(TAG, NPStringFog.decode(""));
        if (layoutContainer != null) {
            // 有容器，等布局生效后再创建视图
            boolean pkModeWhenPosted = this.isPkMode;
            
            // With a container, the stream switch waits for a callback posted to the container's
            // queue, which runs after the PK layout request above. applyDeferredPkLayout drops the
            // work if the mode has changed by then.
            layoutContainer.post(() -> {
                applyDeferredPkLayout(pkMode, pkModeWhenPosted, mainSlot, pkMode, subSlot);
            });
            return;
        }
        // 没有容器，立即创建视图
        Logger.info(TAG, NPStringFog.decode(""));
        // Without a container, the stream switch and the layout happen immediately.
        mainSlot.switchToMode(toMainSlotSingleMode(pkMode));
        subSlot.switchToMode(toSubSlotSingleMode(pkMode));
        applyLayoutForSlots(pkMode, mainSlot, subSlot);
    }

    public final void forcePkLayoutSafe(PlayMode playMode) {
        // From equals to here, so isSingleToPkTransition is false and the layout is applied or
        // refused by the guard, never stored as pending.
        forcePkLayout(playMode, playMode, false);
    }

    /**
     * 强制配置单播布局
     * 单播模式下只显示主画面，隐藏副画面
     */
    public final void forceSingleLayout(PlayMode singleMode, boolean forceExecute) {
        Logger.info(TAG, "" + singleMode + ", forceExecute: " + forceExecute);
        
        // 通过 LayoutStateMachine 请求模式切换
        LayoutStateMachine.getInstance().requestMode(singleMode.toModeValue(), "VideoViewManager.forceSingleLayout");
        
        // 检查是否允许执行单播布局
        if (!forceExecute) {
            // A refusal returns after the mode request has already gone to LayoutStateMachine, and
            // no slot changes.
            if (!LayoutSwitchGuard.getInstance().isSingleAllowed("VideoViewManager.forceSingleLayout")) {
                Logger.warn(TAG, NPStringFog.decode(""));
                return;
            }
        } else {
            Logger.warn(TAG, "PKV2-FORCE: [VideoViewManager] 🚀 forceExecute=true，跳过 LayoutGateway 检查，强制执行单播布局");
        }
        
        // The main slot is switched, set to full screen and shown even when it has no frame yet.
        // The missing frame is only logged.
        VideoViewSlot mainSlot = getMainSlot();

        // 主画面切换到指定单播模式
        mainSlot.switchToMode(toMainSlotSingleMode(singleMode));

        // 主画面全屏显示
        mainSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
        mainSlot.setVisible(true);

        if (!mainSlot.hasFirstFrame()) {
            Logger.info(TAG, NPStringFog.decode(""));
        }

        // 隐藏所有副画面槽位，并恢复为FULL_SCREEN布局
        for (int i = 3; i < 6; i++) {
            // Positions 3–5 are hidden directly and reset to FULL_SCREEN, so no half layout
            // survives into a later mode.
            VideoViewSlot slot = slots[i];
            if (slot != null) {
                slot.setVisible(false);
                slot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
            }
        }
        
        // 恢复容器为全屏布局
        if (layoutContainer != null) {
            Logger.info(TAG, "");
            layoutContainer.restoreFullscreenLayout();
            
            // 延迟同步CloudVideoView渲染尺寸
            layoutContainer.postDelayed(() -> {
                // Runs 200 ms later. Only a measured, non-zero size is passed to
                // setCloudVideoSize, so an unmeasured container leaves the render size unchanged.
                if (mainSlot != null && mainSlot.getContainer() != null) {
                    int width = mainSlot.getContainer().getWidth();
                    int height = mainSlot.getContainer().getHeight();
                    if (width > 0 && height > 0) {
                        mainSlot.setCloudVideoSize(width, height);
                        Logger.info(TAG, "PKV2-FIX: [VideoViewManager] 🔥 延迟同步CloudVideoView尺寸: " + width + "" + height);
                    }
                }
            }, 200);
        } else {
            Logger.warn(TAG, NPStringFog.decode(""));
        }
        
        Logger.info(TAG, NPStringFog.decode("") + mainSlot.getSlotId() + NPStringFog.decode(""));
        Logger.info(TAG, NPStringFog.decode(""));
        
        logContainerState(mainSlot, "");
    }
}
