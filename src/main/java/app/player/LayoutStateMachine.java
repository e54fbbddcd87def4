/*
 * Tracks whether the player layout is idle, single or PK, and turns mode requests into guarded
 * state transitions. Every event goes through dispatchEvent under the shared LOCK, which routes it
 * to one handler per event; requestMode is the usual entry and picks the PK or single request from
 * the mode. Leaving PK is not immediate: the machine parks in PENDING_SINGLE_FROM_PK, and a 200 ms
 * main-thread callback later confirms or cancels it from the player's play state and the
 * VisibilityTimer tap record. clearCooldownProtection can drop that pending step or schedule a PK
 * recovery.
 */
package app.player;

import android.os.Handler;
import android.os.Looper;

import logging.Logger;

import obfuse.NPStringFog;

public class LayoutStateMachine {
    /**
     * Guards singleton creation and every state transition; Java monitors are reentrant, so a
     * handler that dispatches again while holding it does not block itself.
     */
    public static final Object LOCK = new Object();
    /**
     * Volatile so the unlocked first null check in getInstance sees a fully built instance.
     */
    public static volatile LayoutStateMachine instance = null;

    /**
     * Written under LOCK; volatile lets getState read it without locking.
     */
    public volatile LayoutState state = LayoutState.IDLE;
    /**
     * -1 means no pending single request; onConfirm commits only when this is non-negative and
     * pendingSource is set.
     */
    public volatile int pendingMode = -1;
    public volatile String pendingSource = null;
    /**
     * The one scheduled delayed-confirm callback, kept so cancelCooldown can remove it when a
     * newer transition supersedes it.
     */
    public Runnable cooldownRunnable = null;
    /**
     * Channel id captured on entering pending single; 0 means none.
     */
    public volatile int pendingRoomId = 0;

    /**
     * Bound to the main looper, so posted mode logs, forced single-mode fixes, PK recovery and the
     * 200 ms confirm all run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public enum LayoutState {
        IDLE("idle"),
        SINGLE("single"),
        PK("" ),
        /**
         * Held after a single request in PK until the delayed check confirms it to SINGLE or
         * cancels it back to PK.
         */
        PENDING_SINGLE_FROM_PK("pendingSingle");

        /**
         * Returned by toString, so log concatenation prints the label rather than the constant
         * name.
         */
        public final String label;

        LayoutState(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum LayoutEvent {
        REQUEST_PK,
        REQUEST_SINGLE,
        CONFIRM,
        CANCEL,
        RESET
    }

    /**
     * The lock is taken only while instance is still null, and the second check stops two threads
     * that both passed the first from each creating one.
     */
    public static LayoutStateMachine getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new LayoutStateMachine();
                }
            }
        }
        return instance;
    }

    public void requestMode(int mode, String source) {
        if (PlayMode.isPk(mode)) {
            dispatchEvent(LayoutEvent.REQUEST_PK, mode, source);
        } else {
            dispatchEvent(LayoutEvent.REQUEST_SINGLE, mode, source);
        }
    }

    /**
     * The state is snapshotted before the handler runs, so handlers log it as the previous state
     * even after changing state; CONFIRM, CANCEL and RESET ignore mode and source.
     */
    public final void dispatchEvent(LayoutEvent event, int mode, String source) {
        synchronized (LOCK) {
            LayoutState currentState = state;
            switch (event) {
                case REQUEST_PK:
                    onRequestPk(mode, source, currentState);
                    break;
                case REQUEST_SINGLE:
                    onRequestSingle(mode, source, currentState);
                    break;
                case CONFIRM:
                    onConfirm(currentState);
                    break;
                case CANCEL:
                    onCancel(currentState);
                    break;
                case RESET:
                    onReset(currentState);
                    break;
            }
        }
    }

    public final void onRequestPk(int mode, String source, LayoutState currentState) {
        // Read once up front; the pending-state branch clears the flag, so a forced PK request
        // passes that guard only once.
        boolean forcePkLayout = VisibilityTimer.getInstance().isForcePkLayout();

        if (state == LayoutState.PENDING_SINGLE_FROM_PK) {
            int currentRoomId = getRoomId();
            // A room id of 0 never counts as a switch, so only a known, different room resets the
            // pending state and lets the PK request through.
            if (currentRoomId != pendingRoomId && currentRoomId > 0) {
                Logger.log("PKV2-SM: [LayoutStateMachine] 🛡️ [pendingSingle保护] 房间已切换(" + pendingRoomId + "" + currentRoomId + NPStringFog.decode(""));
                cancelCooldown();
                state = LayoutState.IDLE;
                pendingRoomId = 0;
            } else {
                // A forced PK request clears its flag and falls through to the PK transition
                // below.
                if (forcePkLayout) {
                    Logger.log(NPStringFog.decode(""));
                    VisibilityTimer.getInstance().clearForcePkLayout();
                } else {
                    // Without force the PK request is dropped while single is pending; if the
                    // player still reports a PK play mode, it is corrected to the mapped single
                    // mode on the main thread.
                    int currentPlayMode = PlayerManager.getInstance().getPlayState();
                    Logger.log("" );
                    Logger.log("" );
                    Logger.log("PKV2-SM: [LayoutStateMachine] 🛡️ 房间ID: " + pendingRoomId + "");
                    Logger.log("PKV2-SM: [LayoutStateMachine] 🛡️ PlayerManager.currentPlayMode=" + currentPlayMode);
                    if (PlayMode.isPk(currentPlayMode)) {
                        Logger.log("PKV2-SM: [LayoutStateMachine] 🔧 playMode(" + currentPlayMode + NPStringFog.decode(""));
                        int singleMode = mapSingleMode(currentPlayMode);
                        handler.post(() -> forceSingleMode(singleMode));
                    }
                    return;
                }
            }
        }

        // A recent swipe suppresses PK requests from any state, including after the pending-state
        // checks above.
        if (VisibilityTimer.getInstance().isRecentlySwiped()) {
            Logger.log("" );
            return;
        }

        // Removing the pending delayed confirm first stops it from later moving the new PK state
        // to SINGLE.
        cancelCooldown();
        state = LayoutState.PK;
        VisibilityTimer.getInstance().recordTap();

        if (VisibilityTimer.getInstance().isRoomSwitchMode()) {
            Logger.log(NPStringFog.decode(""));
            VisibilityTimer.getInstance().clearRoomSwitchMode();
        }

        Logger.log(NPStringFog.decode("") + currentState + " → pk (source: " + source + ", mode: " + mode + "");
        postModeChanged(mode, source);
    }

    public final void onRequestSingle(int mode, String source, LayoutState currentState) {
        // Switches on the live state; currentState is used only for logging.
        switch (state) {
            case PENDING_SINGLE_FROM_PK:
                // A repeat single request while pending replaces mode and source without
                // restarting the timer, so onConfirm applies the latest one.
                pendingMode = mode;
                pendingSource = source;
                Logger.log("" + source + ", mode: " + mode + "");
                break;
            case PK:
                boolean inRoomSwitch = VisibilityTimer.getInstance().isRoomSwitchMode();
                int currentPlayMode = PlayerManager.getInstance().getPlayState();
                // A play state of 0 is treated like an explicit room switch, so leaving PK skips
                // the delayed confirmation.
                boolean isRoomSwitchMode = inRoomSwitch || (currentPlayMode == 0);

                if (isRoomSwitchMode) {
                    state = LayoutState.SINGLE;
                    Logger.log("" );
                    Logger.log("PKV2-SM: [LayoutStateMachine] 🏠 isRoomSwitchMode=" + inRoomSwitch + ", currentPlayMode=" + currentPlayMode);
                    postModeChanged(mode, source);
                } else {
                    // A single request soon after a PK tap is ignored and the state stays PK.
                    if (VisibilityTimer.getInstance().isRecentlyTapped()) {
                        Logger.log("" );
                        return;
                    }
                    // Leaving PK is held as pending until the delayed check confirms it
                    state = LayoutState.PENDING_SINGLE_FROM_PK;
                    pendingMode = mode;
                    pendingSource = source;
                    // Lets onRequestPk tell whether a later PK request comes from a different
                    // room.
                    pendingRoomId = getRoomId();
                    Logger.log(NPStringFog.decode("") + source + ", mode: " + mode + ", roomId: " + pendingRoomId + "");
                    // Clears the tap record before the delayed check reads isRecentlyTapped.
                    VisibilityTimer.getInstance().clearTapTime();
                    Logger.log("" );
                    Logger.log(NPStringFog.decode(""));
                    startDelayedConfirm();
                }
                break;
            // IDLE and SINGLE move to SINGLE at once, with no delay.
            default:
                state = LayoutState.SINGLE;
                Logger.log(NPStringFog.decode("") + currentState + " → single (source: " + source + ", mode: " + mode + "");
                postModeChanged(mode, source);
                break;
        }
    }

    public final void onConfirm(LayoutState currentState) {
        if (state == LayoutState.PENDING_SINGLE_FROM_PK) {
            // Mode and source come from the stored request, since the delayed confirm dispatches
            // mode -1.
            if (pendingMode >= 0 && pendingSource != null) {
                state = LayoutState.SINGLE;
                // Outside room-switch mode a swipe is recorded, which isRecentlySwiped in
                // onRequestPk later checks.
                if (VisibilityTimer.getInstance().isRoomSwitchMode()) {
                    Logger.log("" );
                } else {
                    VisibilityTimer.getInstance().recordSwipe();
                }
                Logger.log(NPStringFog.decode("") + pendingSource + ", mode: " + pendingMode + "");
                postModeChanged(pendingMode, pendingSource);
            }
        }
        // Cleared whether or not anything was committed; pendingRoomId is kept.
        pendingMode = -1;
        pendingSource = null;
    }

    public final void onCancel(LayoutState currentState) {
        // Only the pending state returns to PK; in other states just the pending fields are
        // cleared.
        if (state == LayoutState.PENDING_SINGLE_FROM_PK) {
            state = LayoutState.PK;
            Logger.log("" );
        }
        pendingMode = -1;
        pendingSource = null;
    }

    /**
     * Unlike confirm and cancel, reset also drops the scheduled callback and the room snapshot.
     */
    public final void onReset(LayoutState currentState) {
        cancelCooldown();
        state = LayoutState.IDLE;
        pendingMode = -1;
        pendingSource = null;
        pendingRoomId = 0;
        Logger.log("PKV2-SM: [LayoutStateMachine] 🔄 重置状态机: " + currentState + NPStringFog.decode(""));
    }

    /**
     * Maps a play mode to a PK mode: 1 and 3 give 3, 4 and 6 keep their value, and anything else,
     * such as 0 or 2, gives 5.
     */
    public final int mapPkMode(int oldMode) {
        switch (oldMode) {
            case 1:
            case 3:
                return 3;
            case 6:
                return 6;
            case 4:
                return 4;
            default:
                return 5;
        }
    }

    /**
     * Maps a play mode to a single mode: 1, 3 and 4 give 1, 2 stays 2, and anything else, such as
     * 5 or 6, gives 2.
     */
    public final int mapSingleMode(int oldMode) {
        switch (oldMode) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
            case 4:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * Only posts a log of mode and source to the main thread; it does not change the player's
     * mode.
     */
    public final void postModeChanged(int mode, String source) {
        handler.post(() -> logModeChange(mode, source));
    }

    public final void logModeChange(int mode, String source) {
        Logger.log(NPStringFog.decode("") + mode + ", source=" + source);
    }

    /**
     * Runs from a post, so it takes LOCK itself before setting SINGLE; the player mode is set
     * first, outside the lock.
     */
    public final void forceSingleMode(int singleMode) {
        Logger.log("PKV2-SM: [LayoutStateMachine] 🔧 强制设置playMode为: " + singleMode);
        PlayerManager.getInstance().setPlayModeWithClear(singleMode, false);
        synchronized (LOCK) {
            state = LayoutState.SINGLE;
        }
        postModeChanged(singleMode, "pendingSingle_protection_fix");
    }

    public final void startDelayedConfirm() {
        // Removing the previous callback keeps at most one delayed confirm scheduled.
        cancelCooldown();
        Logger.log("PKV2-SM: [LayoutStateMachine] 🔍 启动延迟确认（200" + NPStringFog.decode(""));
        cooldownRunnable = () -> onDelayedConfirm();
        handler.postDelayed(cooldownRunnable, 200L);
    }

    /**
     * Re-checks the state because a PK request, reset or clear may have left pending single during
     * the 200 ms.
     */
    public final void onDelayedConfirm() {
        synchronized (LOCK) {
            if (state == LayoutState.PENDING_SINGLE_FROM_PK) {
                int currentPlayMode = PlayerManager.getInstance().getPlayState();
                boolean currentIsPk = PlayMode.isPk(currentPlayMode);
                boolean isRecentPK = VisibilityTimer.getInstance().isRecentlyTapped();
                Logger.log("" + currentPlayMode + "" + currentIsPk + ", isRecentPK=" + isRecentPK);
                // A PK play state or a recent tap means PK still holds, so the pending single is
                // cancelled; otherwise it is confirmed.
                if (currentIsPk || isRecentPK) {
                    Logger.log("" );
                    dispatchEvent(LayoutEvent.CANCEL, -1, "delayed_cancel");
                } else {
                    Logger.log(NPStringFog.decode(""));
                    dispatchEvent(LayoutEvent.CONFIRM, -1, "delayed_confirm");
                }
            } else {
                Logger.log("" + state + NPStringFog.decode(""));
            }
        }
    }

    /**
     * Does nothing when no callback is scheduled; nulling the field makes a second call a no-op.
     */
    public final void cancelCooldown() {
        if (cooldownRunnable != null) {
            handler.removeCallbacks(cooldownRunnable);
            cooldownRunnable = null;
        }
    }

    public LayoutState getState() {
        return state;
    }

    /**
     * Any exception from the channel lookup yields 0, which onRequestPk treats as an unknown room.
     */
    public final int getRoomId() {
        try {
            return ChannelManager.getInstance().getChannelIdInt();
        } catch (Exception e) {
            return 0;
        }
    }

    public void forceClear(String reason, boolean forceApplyPKLayout) {
        clearCooldownProtection(reason, forceApplyPKLayout);
    }

    public void clearCooldownProtection(String reason, boolean forceApplyPKLayout) {
        synchronized (LOCK) {
            Logger.log("" + reason + ", forceApplyPKLayout: " + forceApplyPKLayout);

            VisibilityTimer.getInstance().resetTouchTimes(reason);

            // Room-switch mode is marked only when the reason check passes and the machine is in
            // PK or pending single, which then makes shouldSkipPlayMode true.
            if (reason.contains("") &&
                    (state == LayoutState.PK || state == LayoutState.PENDING_SINGLE_FROM_PK)) {
                VisibilityTimer.getInstance().markRoomSwitchMode();
                Logger.log("PKV2-SM: [LayoutStateMachine] 🚀 启用房间切换模式（PK状态中切换）- 禁用冷却期设置");
            }

            int currentPlayMode = PlayerManager.getInstance().getPlayState();
            boolean isRoomSwitchMode = VisibilityTimer.getInstance().isRoomSwitchMode();
            // With play state 0 or room-switch mode, leaving PK still changes state but posts no
            // single mode.
            boolean shouldSkipPlayMode = (currentPlayMode == 0) || isRoomSwitchMode;

            if (shouldSkipPlayMode) {
                Logger.log("PKV2-SM: [LayoutStateMachine] 🚀 检测到房间切换场景，跳过setPlayMode");
                Logger.log("PKV2-SM: [LayoutStateMachine] 🚀 currentPlayMode=" + currentPlayMode + ", isRoomSwitchMode=" + isRoomSwitchMode);
            }

            if (state == LayoutState.PENDING_SINGLE_FROM_PK || state == LayoutState.PK) {
                // Without force, PK or pending single goes straight to SINGLE and the delayed
                // callback is dropped; for example play state 6 posts single mode 2.
                if (!forceApplyPKLayout) {
                    Logger.log("PKV2-SM: [LayoutStateMachine] 🔓 当前处于" + state + "");
                    cancelCooldown();
                    state = LayoutState.SINGLE;
                    if (shouldSkipPlayMode) {
                        Logger.log("PKV2-SM: [LayoutStateMachine] 🚀 房间切换场景，跳过setPlayMode和布局变更");
                    } else {
                        int singleMode = mapSingleMode(currentPlayMode);
                        Logger.log(NPStringFog.decode("") + singleMode);
                        postModeChanged(singleMode, "clearCooldownProtection_single");
                    }
                } else {
                    // With force only the callback is cancelled; the state stays PK or pending
                    // single.
                    Logger.log("PKV2-SM: [LayoutStateMachine] 🔓 当前处于" + state + "");
                    cancelCooldown();
                }
            }

            // Reached with force in IDLE, SINGLE or pending single; the force flag lets
            // onRequestPk pass its pending guard. For play state 1, recoverPkMode(1, 3) requests
            // mode 3.
            if (forceApplyPKLayout && state != LayoutState.PK) {
                VisibilityTimer.getInstance().markForcePkLayout();
                Logger.log(NPStringFog.decode(""));
                Logger.log(NPStringFog.decode("") + state + NPStringFog.decode(""));
                final int pkMode = mapPkMode(currentPlayMode);
                // Posted, so it runs after this lock is released and re-enters LOCK through
                // requestMode.
                handler.post(() -> recoverPkMode(currentPlayMode, pkMode));
            }
        }
    }

    /**
     * Sends the mapped mode back through requestMode, so it is routed by PlayMode.isPk like any
     * other request.
     */
    public final void recoverPkMode(int oldMode, int pkMode) {
        Logger.log(NPStringFog.decode("") + oldMode + NPStringFog.decode("") + pkMode);
        requestMode(pkMode, "clearCooldownProtection_recover");
    }
}
