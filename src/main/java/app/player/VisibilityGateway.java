/*
 * Decides whether a requested show or hide of an effect slot may go ahead, based on the current
 * layout state. Callers either build a VisibilityRequest or call checkVisibility, which always
 * builds a SET_SLOT_VISIBILITY request. applyDecision asks resolveDecision for a
 * VisibilityDecision and turns it into a boolean, logging the request, the caller name and any
 * block reason. resolveDecision reads the LayoutStateMachine and PlayerManager singletons on every
 * call, so each answer follows their state at that moment. The SINGLE and PK layouts are the only
 * states that can block, and main slot requests are never blocked.
 */
package app.player;

import logging.Logger;

import obfuse.NPStringFog;

/**
 * 可见性网关
 * 
 * 单例模式，统一管理特效可见性决策
 * - 收集当前影响因素（播放状态、布局状态等）
 * - 统一决策是否允许显示/隐藏
 */
public class VisibilityGateway {

    // ==================== 单例模式 ====================

    public static volatile VisibilityGateway INSTANCE;
    /**
     * LOCK guards the creation of INSTANCE in getInstance.
     */
    public static final Object LOCK = new Object();

    /**
     * 获取单例实例
     *
     * @return VisibilityGateway 实例
     */
    public static VisibilityGateway getInstance() {
        // Double-checked locking: the volatile read skips the lock once an instance exists. The
        // second check inside the lock stops two threads that both saw null from each creating an
        // instance.
        if (INSTANCE == null) {
            synchronized (LOCK) {
                if (INSTANCE == null) {
                    INSTANCE = new VisibilityGateway();
                }
            }
        }
        return INSTANCE;
    }

    // ==================== 可见性请求类型 ====================

    /**
     * 槽位操作类型
     */
    public enum SlotAction {
        /**
         * Only SET_SLOT_VISIBILITY uses a request's visible and isMain flags; the other actions
         * decide from the action and the layout state alone.
         */
        SHOW_MAIN_SLOT,
        HIDE_MAIN_SLOT,
        SHOW_SUB_SLOT,
        HIDE_SUB_SLOT,
        HIDE_ALL_SUB_SLOTS,
        SET_SLOT_VISIBILITY
    }

    // ==================== 可见性请求 ====================

    /**
     * 可见性请求
     *
     * 用于封装槽位可见性请求的所有参数
     */
    public static class VisibilityRequest {
        /** 操作类型 */
        public final SlotAction action;

        /** 槽位类型（有些操作需要指定槽位） */
        public final int slot;

        /** 可见性状态 */
        public final boolean visible;

        /** 是否是主特效请求 */
        public final boolean isMain;

        /**
         * 构造函数
         *
         * @param action 操作类型
         * @param slot 槽位类型
         * @param visible 可见性状态
         * @param isMain 是否是主特效请求
         */
        public VisibilityRequest(SlotAction action, int slot, boolean visible, boolean isMain) {
            this.action = action;
            this.slot = slot;
            this.visible = visible;
            this.isMain = isMain;
        }

        /**
         * 创建设置槽位可见性请求
         *
         * @param slot 槽位类型
         * @param visible 可见性状态
         * @param isMain 是否是主特效请求
         * @return VisibilityRequest 实例
         */
        public static VisibilityRequest ofSlotVisibility(int slot, boolean visible, boolean isMain) {
            // Used by checkVisibility. slot is carried for logging only, since no decision in this
            // class reads it.
            return new VisibilityRequest(SlotAction.SET_SLOT_VISIBILITY, slot, visible, isMain);
        }

        @Override
        public String toString() {
            // Builds the text shown in applyDecision's log lines, e.g. setSlotVisibility(2,
            // visible:false, isMain:false).
            switch (action) {
                case SHOW_MAIN_SLOT:
                    return "showMainSlot(" + slot + ")";
                case HIDE_MAIN_SLOT:
                    return "hideMainSlot(" + slot + ")";
                case SHOW_SUB_SLOT:
                    return "showSubSlot(" + slot + ")";
                case HIDE_SUB_SLOT:
                    return "hideSubSlot(" + slot + ")";
                case HIDE_ALL_SUB_SLOTS:
                    return "hideAllSubSlots";
                case SET_SLOT_VISIBILITY:
                    return "setSlotVisibility(" + slot + ", visible:" + visible + ", isMain:" + isMain + ")";
                default:
                    return action.toString();
            }
        }
    }

    // ==================== 可见性决策结果 ====================

    /**
     * 可见性决策结果
     *
     * 封装决策结果，包含是否允许操作和原因
     */
    public static class VisibilityDecision {
        /** 决策类型 */
        public final DecisionType type;

        /** 决策原因 */
        public final String reason;

        /**
         * 构造函数
         *
         * @param type 决策类型
         * @param reason 决策原因
         */
        public VisibilityDecision(DecisionType type, String reason) {
            // reason is free text for the block log and plays no part in the decision itself.
            this.type = type;
            this.reason = reason;
        }

        /**
         * 创建允许决策
         *
         * @return VisibilityDecision 实例
         */
        public static VisibilityDecision allowed() {
            // Allowed decisions carry a null reason; only blocked decisions are given one.
            return new VisibilityDecision(DecisionType.ALLOWED, null);
        }

        /**
         * 创建阻止决策
         *
         * @param reason 阻止原因
         * @return VisibilityDecision 实例
         */
        public static VisibilityDecision blocked(String reason) {
            return new VisibilityDecision(DecisionType.BLOCKED, reason);
        }
    }

    /**
     * 决策类型枚举
     */
    public enum DecisionType {
        /** 允许操作 */
        ALLOWED,
        /** 阻止操作 */
        BLOCKED
    }

    // ==================== 核心方法 ====================

    /**
     * 解析可见性决策
     *
     * 根据当前状态和请求类型，返回可见性决策
     *
     * @param request 可见性请求
     * @param funcName 调用函数名
     * @return VisibilityDecision 决策结果
     */
    public final VisibilityDecision resolveDecision(VisibilityRequest request, String funcName) {
        // 1. 获取当前状态
        LayoutStateMachine.LayoutState currentLayoutState = LayoutStateMachine.getInstance().getState();
        // The play state is read but only passed to PlayMode.logMode, so it does not change any
        // decision below.
        int playState = PlayerManager.getInstance().getPlayState();

        // The PK check is computed once here and reused by the hide cases and by the
        // SET_SLOT_VISIBILITY path.
        boolean isPkScene = (currentLayoutState == LayoutStateMachine.LayoutState.PK);

        // 2. 将当前播放状态交给PlayMode处理
        PlayMode.logMode(playState);

        // 3. 根据请求类型决策
        switch (request.action) {
            // Main slot actions are allowed in every layout state.
            case SHOW_MAIN_SLOT:
                // 显示主特效槽位：始终允许
                return VisibilityDecision.allowed();

            case HIDE_MAIN_SLOT:
                // 隐藏主特效槽位：始终允许
                return VisibilityDecision.allowed();

            // Showing a sub slot is blocked only in the SINGLE layout.
            case SHOW_SUB_SLOT:
                // 显示子特效槽位：不允许单人模式
                if (currentLayoutState == LayoutStateMachine.LayoutState.SINGLE) {
                    return VisibilityDecision.blocked("");
                }
                return VisibilityDecision.allowed();

            // Both hide actions are blocked only in the PK layout. For example, HIDE_ALL_SUB_SLOTS
            // returns blocked during PK and allowed in any other state.
            case HIDE_SUB_SLOT:
            case HIDE_ALL_SUB_SLOTS:
                // 隐藏子特效槽位：PK场景下阻止
                if (isPkScene) {
                    return VisibilityDecision.blocked(NPStringFog.decode("") + currentLayoutState
                            + NPStringFog.decode(""));
                }
                return VisibilityDecision.allowed();

            case SET_SLOT_VISIBILITY:
                // 根据参数决策
                return resolveSetSlotVisibilityDecision(request, currentLayoutState, isPkScene);

            // Any action without its own case is allowed.
            default:
                return VisibilityDecision.allowed();
        }
    }

    /**
     * 解析设置槽位可见性决策
     *
     * @param request 可见性请求
     * @param currentLayoutState 当前布局状态
     * @param isPkScene 是否PK场景
     * @return VisibilityDecision 决策结果
     */
    private VisibilityDecision resolveSetSlotVisibilityDecision(VisibilityRequest request,
                                                                LayoutStateMachine.LayoutState currentLayoutState,
                                                                boolean isPkScene) {
        // 如果不是主特效请求，检查子特效可见性
        if (!request.isMain) {
            // 子特效开启不应该处于单人模式
            if (request.visible && currentLayoutState == LayoutStateMachine.LayoutState.SINGLE) {
                // A sub slot being shown in the SINGLE layout is blocked, which matches the
                // SHOW_SUB_SLOT rule.
                return VisibilityDecision.blocked("");
            }
            // 在PK场景中不允许隐藏子特效
            if (!request.visible && isPkScene) {
                // A sub slot being hidden in the PK layout is blocked, which matches the hide
                // rules. For example, checkVisibility(s, false, false, f) returns false during PK.
                return VisibilityDecision.blocked(NPStringFog.decode(""));
            }
        }

        // Main requests, and sub requests in any other combination, are allowed.
        return VisibilityDecision.allowed();
    }

    // ==================== 公共接口 ====================

    /**
     * 检查可见性请求是否允许
     *
     * 调用此方法来检查槽位可见性操作是否允许执行
     *
     * @param slot 槽位类型
     * @param visible 是否显示
     * @param isMainEffect 是否是主特效请求
     * @param funcName 调用函数名（用于日志）
     * @return true=允许, false=阻止
     */
    public boolean checkVisibility(int slot, boolean visible,
                                   boolean isMainEffect, String funcName) {
        // isMainEffect decides whether the sub slot rules apply at all.
        VisibilityRequest request = VisibilityRequest.ofSlotVisibility(slot, visible, isMainEffect);
        return applyDecision(request, funcName);
    }

    /**
     * 应用可见性决策结果
     *
     * @param request 可见性请求
     * @param funcName 调用函数名
     * @return 是否允许操作
     */
    public boolean applyDecision(VisibilityRequest request, String funcName) {
        VisibilityDecision decision = resolveDecision(request, funcName);

        // Only ALLOWED yields true, while BLOCKED and any other type yield false, so callers
        // should act only on true.
        switch (decision.type) {
            case ALLOWED:
                // 允许操作
                Logger.verbose("\ud83d\udc41\ufe0f [VisibilityGateway] \u2705 \u5141\u8bb8\u53ef\u89c1\u6027\u8bf7\u6c42: " + request
                        + NPStringFog.decode("") + funcName + ")");
                return true;

            case BLOCKED:
                // 阻止操作，记录原因
                Logger.debug("\ud83d\udc41\ufe0f [VisibilityGateway] \ud83d\udee1\ufe0f \u963b\u6b62\u53ef\u89c1\u6027\u8bf7\u6c42: "
                        + request);
                // The caller name and the block reason are logged on their own lines after the
                // request.
                Logger.debug("" + funcName);
                Logger.debug("" + decision.reason);
                return false;

            default:
                return false;
        }
    }
}
