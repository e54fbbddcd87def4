/*
 * Stateless facade over LayoutStateMachine. The cooldown is active exactly while the machine is in
 * PENDING_SINGLE_FROM_PK, and clearing it acts on the machine singleton.
 */
package player;

import app.player.LayoutStateMachine;

/**
 * SINGLE 冷却期：LayoutStateMachine 退出 PK 时先进入 PENDING_SINGLE_FROM_PK，延迟确认后才切到 SINGLE。
 */
public class LayoutCooldown {

    private static final LayoutCooldown INSTANCE = new LayoutCooldown();

    public static LayoutCooldown getInstance() {
        return INSTANCE;
    }

    public boolean isSingleCooldownActive() {
        return LayoutStateMachine.getInstance().getState() == LayoutStateMachine.LayoutState.PENDING_SINGLE_FROM_PK;
    }

    /**
     * 取消延迟确认，状态机回到 PK
     */
    public void clearSingleCooldown() {
        LayoutStateMachine machine = LayoutStateMachine.getInstance();
        // The pending confirmation is cancelled before the CANCEL event is sent.
        machine.cancelCooldown();
        machine.dispatchEvent(LayoutStateMachine.LayoutEvent.CANCEL, -1, "LayoutCooldown.clearSingleCooldown");
    }
}
