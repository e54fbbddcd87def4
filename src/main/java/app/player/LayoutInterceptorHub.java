/*
 * Gates layout calls coming from Flutter. intercept turns a method name and its argument map into
 * a LayoutSwitchGuard request and asks the guard singleton for a verdict. It logs a warning for
 * any verdict other than ALLOWED, and returns an InterceptResult that carries the verdict's
 * reason. Calls it cannot map pass with allowed true and a null reason, without reaching the
 * guard; this includes any call whose argument map is null.
 */
package app.player;

import logging.Logger;

import java.util.Map;

/**
 * 布局请求拦截器：Flutter 的 switchLayoutMode / updateVideoLayout 在执行前先经 LayoutSwitchGuard 判定，
 * 被拒绝的请求不执行布局。
 */
public class LayoutInterceptorHub {

    private static volatile LayoutInterceptorHub instance;

    /**
     * Double-checked lazy singleton. The volatile field makes the instance built inside the lock
     * visible to threads that skip the lock.
     */
    public static LayoutInterceptorHub getInstance() {
        if (instance == null) {
            synchronized (LayoutInterceptorHub.class) {
                if (instance == null) {
                    instance = new LayoutInterceptorHub();
                }
            }
        }
        return instance;
    }

    public static class InterceptResult {
        private final boolean allowed;
        public final String reason;

        public InterceptResult(boolean allowed, String reason) {
            this.allowed = allowed;
            this.reason = reason;
        }

        public boolean isAllowed() {
            return allowed;
        }
    }

    public InterceptResult intercept(String method, Map<String, Object> args) {
        LayoutSwitchGuard.LayoutRequest request = toRequest(method, args);
        if (request == null) {
            return new InterceptResult(true, null);
        }
        LayoutSwitchGuard.LayoutDecision decision =
                LayoutSwitchGuard.getInstance().evaluate(request, "LayoutInterceptorHub." + method);
        // Only ALLOWED lets the layout run. Any other verdict blocks it, but its reason is still
        // passed back to the caller.
        boolean allowed = decision.verdict == LayoutSwitchGuard.Verdict.ALLOWED;
        if (!allowed) {
            Logger.warn("PKV2-W: [LayoutInterceptorHub] " + method + " " + request + " -> " + decision.verdict + ": " + decision.reason);
        }
        return new InterceptResult(allowed, decision.reason);
    }

    /**
     * 把 Flutter 的布局调用换成守卫的布局请求；强制的单屏刷新用 FORCE_UPDATE，其余调用不拦截
     */
    private LayoutSwitchGuard.LayoutRequest toRequest(String method, Map<String, Object> args) {
        if (args == null) {
            return null;
        }
        if ("switchLayoutMode".equals(method)) {
            // A missing animate key means animate. Any value other than Boolean.TRUE, such as
            // false or the string "true", means no animation.
            Object animate = args.get("animate");
            return LayoutSwitchGuard.LayoutRequest.switchLayoutMode((String) args.get("targetMode"),
                    animate == null || Boolean.TRUE.equals(animate));
        }
        if ("updateVideoLayout".equals(method)) {
            // usePKLayout is checked before forceUpdate, so a call with both set becomes a PK
            // layout request. Missing or non-numeric pkTop, pkHeight or pkWidth values become 0.
            if (Boolean.TRUE.equals(args.get("usePKLayout"))) {
                return LayoutSwitchGuard.LayoutRequest.pkLayout(toFloat(args.get("pkTop")),
                        toFloat(args.get("pkHeight")), toFloat(args.get("pkWidth")));
            }
            if (Boolean.TRUE.equals(args.get("forceUpdate"))) {
                return new LayoutSwitchGuard.LayoutRequest(LayoutSwitchGuard.LayoutType.FORCE_UPDATE, 0, 0, 0, 0, null, false);
            }
            return LayoutSwitchGuard.LayoutRequest.singleLayout();
        }
        return null;
    }

    private static float toFloat(Object value) {
        return value instanceof Number ? ((Number) value).floatValue() : 0.0F;
    }
}
