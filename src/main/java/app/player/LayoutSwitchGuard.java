/*
 * Gates player layout changes against the current state of LayoutStateMachine. Callers build a
 * LayoutRequest, directly or through the PK, switch and single shortcuts, and isAllowed hands it
 * to evaluate. evaluate reads the state machine's state and the player's play state and returns a
 * LayoutDecision. isAllowed logs the outcome with the caller tag and turns the verdict into a
 * boolean that is true only for ALLOWED. The guard holds no per-request state beyond its lazily
 * created singleton.
 */
package app.player;

import logging.Logger;

import obfuse.NPStringFog;

public class LayoutSwitchGuard {

    /**
     * Must stay volatile so the double-checked locking in getInstance publishes a fully
     * constructed object to threads that skip the synchronized block.
     */
    public static volatile LayoutSwitchGuard instance;

    public static final Object lock = new Object();

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static LayoutSwitchGuard getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LayoutSwitchGuard();
                }
            }
        }
        return instance;
    }

    public enum LayoutType {

        PK_LAYOUT,

        SINGLE_LAYOUT,

        CONTAINER_BOUNDS,

        FORCE_UPDATE,

        RESET,

        SLOT_CONTAINER_UPDATE,

        SWITCH_LAYOUT_MODE;

        public static LayoutType[] all() {
            return values();
        }
    }

    /**
     * Immutable description of one requested layout change; fields a given type does not use are
     * filled with 0, null or false by the factory methods.
     */
    public static class LayoutRequest {
        public final LayoutType layoutType;
        public final float top;
        public final float height;
        public final float width;
        public final int slotId;
        public final String modeName;
        public final boolean animate;

        public LayoutRequest(LayoutType layoutType, float top, float height, float width,
                             int slotId, String modeName, boolean animate) {
            this.layoutType = layoutType;
            this.top = top;
            this.height = height;
            this.width = width;
            this.slotId = slotId;
            this.modeName = modeName;
            this.animate = animate;
        }

        public static LayoutRequest pkLayout(float top, float height, float width) {
            return new LayoutRequest(LayoutType.PK_LAYOUT, top, height, width, 0, null, false);
        }

        public static LayoutRequest singleLayout() {
            return new LayoutRequest(LayoutType.SINGLE_LAYOUT, 0, 0, 0, 0, null, false);
        }

        public static LayoutRequest switchLayoutMode(String modeName, boolean animate) {
            return new LayoutRequest(LayoutType.SWITCH_LAYOUT_MODE, 0, 0, 0, 0, modeName, animate);
        }

        @Override
        public String toString() {
            // CONTAINER_BOUNDS has no case here, so it prints as the bare enum name through the
            // default branch.
            switch (layoutType) {
                case PK_LAYOUT:
                    return "pkLayout(top:" + top + ", height:" + height + ", width:" + width + ")";
                case SINGLE_LAYOUT:
                    return "singleLayout";
                case FORCE_UPDATE:
                    return "forceUpdate";
                case RESET:
                    return "reset";
                case SLOT_CONTAINER_UPDATE:
                    return "slotContainerUpdate(slotId:" + slotId + ")";
                case SWITCH_LAYOUT_MODE:
                    return "switchLayoutMode(" + modeName + ", animate:" + animate + ")";
                default:
                    return layoutType.toString();
            }
        }
    }

    /**
     * The three shortcut checks build the matching request and defer entirely to isAllowed, so
     * they log and decide exactly as a hand-built request would.
     */
    public boolean isPkAllowed(float top, float height, float width, String callerTag) {
        return isAllowed(LayoutRequest.pkLayout(top, height, width), callerTag);
    }

    public boolean isSwitchAllowed(String modeName, boolean animate, String callerTag) {
        return isAllowed(LayoutRequest.switchLayoutMode(modeName, animate), callerTag);
    }

    public boolean isSingleAllowed(String callerTag) {
        return isAllowed(LayoutRequest.singleLayout(), callerTag);
    }

    /**
     * Only ALLOWED yields true. A DEFERRED verdict is logged at info level like an allowed one but
     * still returns false, so callers must not read false as a block.
     */
    public boolean isAllowed(LayoutRequest request, String callerTag) {
        LayoutDecision decision = evaluate(request, callerTag);
        String separator = NPStringFog.decode("");
        switch (decision.verdict) {
            case ALLOWED:
                Logger.info("" + request + separator + callerTag + ")");
                return true;

            case DEFERRED:
                Logger.info("" + request + separator + callerTag + ")");
                return false;

            case BLOCKED:
                // A block is reported as three separate warnings (request, caller tag, reason)
                // rather than one combined line.
                Logger.warn("" + request);
                Logger.warn("" + callerTag);
                Logger.warn("" + decision.reason);
                return false;

            default:
                return false;
        }
    }

    /**
     * Each call reads fresh state, so the same request can be allowed or blocked depending on the
     * moment it is evaluated.
     */
    public final LayoutDecision evaluate(LayoutRequest request, String callerTag) {
        LayoutStateMachine.LayoutState currentState = LayoutStateMachine.getInstance().getState();
        int playState = PlayerManager.getInstance().getPlayState();
        // PENDING_SINGLE_FROM_PK still counts as a PK session, so single layouts stay blocked
        // until the machine has actually left PK.
        boolean isPkSession = currentState == LayoutStateMachine.LayoutState.PK
                || currentState == LayoutStateMachine.LayoutState.PENDING_SINGLE_FROM_PK;
        PlayMode.logMode(playState);

        switch (request.layoutType) {
            case PK_LAYOUT:
                // PK layout is refused while the state machine is in single mode
                if (currentState == LayoutStateMachine.LayoutState.SINGLE) {
                    return LayoutDecision.blocked("");
                }
                return LayoutDecision.allowed();

            case SINGLE_LAYOUT:
                // single layout is refused during a PK session
                if (isPkSession) {
                    return LayoutDecision.blocked(NPStringFog.decode("") + currentState
                            + NPStringFog.decode(""));
                }
                return LayoutDecision.allowed();

            // A forced update is blocked only in the plain PK state. During PENDING_SINGLE_FROM_PK
            // it is allowed, unlike single layout requests.
            case FORCE_UPDATE:
                if (currentState == LayoutStateMachine.LayoutState.PK) {
                    return LayoutDecision.blocked("");
                }
                return LayoutDecision.allowed();

            // Resets and slot container updates bypass the state check entirely.
            case RESET:
            case SLOT_CONTAINER_UPDATE:
                return LayoutDecision.allowed();

            case SWITCH_LAYOUT_MODE:
                // Lowercasing makes the match case-insensitive. For example, "PK_DUAL" becomes
                // "pk_dual" and counts as a PK mode, and "Single" becomes "single".
                String normalizedMode = request.modeName != null ? request.modeName.toLowerCase() : "";
                boolean isPkMode = normalizedMode.equals("pk_dual") || normalizedMode.equals("");
                boolean isSingleMode = normalizedMode.equals("single");

                if (isPkSession && isSingleMode) {
                    return LayoutDecision.blocked(NPStringFog.decode(""));
                }

                // This mirrors the PK_LAYOUT rule, so a PK-mode switch is refused in the same
                // SINGLE state that refuses a direct PK layout.
                if (currentState == LayoutStateMachine.LayoutState.SINGLE && isPkMode) {
                    return LayoutDecision.blocked("状态机处于single，拒绝切换到PK模式");
                }

                return LayoutDecision.allowed();

            // Any type without its own case, such as CONTAINER_BOUNDS, is allowed.
            default:
                return LayoutDecision.allowed();
        }
    }

    /**
     * Pairs a verdict with a reason. The allowed factory leaves the reason null, so only blocked
     * decisions carry one.
     */
    public static class LayoutDecision {
        public final Verdict verdict;

        public final String reason;

        public LayoutDecision(Verdict verdict, String reason) {
            this.verdict = verdict;
            this.reason = reason;
        }

        public static LayoutDecision allowed() {
            return new LayoutDecision(Verdict.ALLOWED, null);
        }

        public static LayoutDecision blocked(String reason) {
            return new LayoutDecision(Verdict.BLOCKED, reason);
        }
    }

    /**
     * evaluate produces only ALLOWED or BLOCKED through the factory methods; DEFERRED is handled
     * by isAllowed but created nowhere in evaluate.
     */
    public enum Verdict {
        ALLOWED,
        BLOCKED,
        DEFERRED;

        public static Verdict[] all() {
            return values();
        }
    }
}
