/*
 * Manages one video display slot: a full-size FrameLayout container that lazily gets a TextureView
 * for RTC rendering and a TXCloudVideoView for RTMP playback, and shows one or both according to
 * the PlayMode. Showing and hiding work through container alpha rather than View visibility,
 * combined with first-frame state, so a slot shown before its first frame stays transparent until
 * onFirstFrameReceived, forceFirstFrameReceived or a later setVisible raises alpha. Surface and
 * layout callbacks schedule delayed, debounced rebinds through PlayerManager and ChannelManager,
 * so the video source is reattached after a surface appears or a size changes. The slotId prefix,
 * main_ or sub_, selects which rebind path runs, and view work is moved onto the main looper.
 */
package app.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import logging.Logger;

import app.player.ChannelManager;
import app.player.EventCenter;
import app.player.PlayMode;
import app.player.PlayerManager;

import com.tencent.rtmp.ui.TXCloudVideoView;

import obfuse.NPStringFog;

/**
 * 单个视频槽位
 * - 管理单个视频显示区域的所有资源（TextureView、TXCloudVideoView）
 * - 支持布局模式切换（全屏、左半、右半）
 * - 支持可见性控制（容器alpha）
 */
public class VideoViewSlot {

    /**
     * Both handlers are static, shared by every slot, and bound to the main looper, so anything
     * posted through either runs on the UI thread. Handler.removeCallbacks only drops runnables
     * posted through that same handler, so pendingRtmpRebind must be cancelled through workHandler
     * and the sub/main layout rebinds through mainHandler.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Handler workHandler = new Handler(Looper.getMainLooper());

    // 在主线程直接执行，否则切换到主线程执行
    private void runJniSafe(Runnable action, String actionName) {
        // Exceptions from the action are logged and swallowed on both paths, so a failing view
        // call never reaches the caller. Off the main thread the action is deferred and the caller
        // returns before it runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                action.run();
            } catch (Exception e) {
                Logger.e("PKV2-VideoViewSlot", "[" + slotId + "] ❌ [JNI-SAFE] " + actionName + NPStringFog.decode(""), e);
            }
        } else {
            Logger.w("PKV2-VideoViewSlot", "[" + slotId + "] ⚠️ [JNI-SAFE] " + actionName + NPStringFog.decode("") + Thread.currentThread().getName());
            // Each call builds a fresh main-looper Handler, so this post cannot be cancelled
            // through mainHandler, workHandler or cleanup.
            new Handler(Looper.getMainLooper()).post(() -> runJniSafeOnMain(action, actionName));
        }
    }

    /**
     * Runs the deferred action on the main thread with the same catch-and-log handling as the
     * direct path.
     */
    private void runJniSafeOnMain(Runnable action, String actionName) {
        try {
            action.run();
        } catch (Exception e) {
            Logger.e("PKV2-VideoViewSlot", "[" + slotId + "] ❌ [JNI-SAFE] " + actionName + NPStringFog.decode(""), e);
        }
    }

    /**
     * Requested placement of the slot. applyLayoutParams maps every value to the same match-parent
     * params; the mode matters where other methods read it, for example the secondary RTMP rebind
     * (RIGHT_HALF only) and the PK-residue width check (FULL_SCREEN only).
     */
    public enum LayoutMode {
        FULL_SCREEN,
        LEFT_HALF,
        RIGHT_HALF
    }

    /**
     * The prefix selects behaviour throughout: main_ slots run the primary rebinds, sub_ slots
     * register for secondaryChannelReady and run the secondary rebinds, and an id with neither
     * prefix gets neither path.
     */
    private final String slotId;
    private final Context context;
    /**
     * Owned by this slot and handed out through getContainer; both child views are added to it,
     * and its alpha decides whether the slot's video is seen.
     */
    private final FrameLayout container;

    /**
     * Last mode applied by switchToMode. It is NONE after construction and after cleanup, which
     * makes the next switchToMode with a real mode take the full switch path.
     */
    private PlayMode slotMode = PlayMode.NONE;
    /**
     * Both views are created lazily by ensureTextureView and ensureCloudVideoView and stay
     * attached once made; only recreateTextureView replaces the TextureView.
     */
    private TextureView textureView;
    private TXCloudVideoView cloudVideoView;

    private LayoutMode layoutMode = LayoutMode.FULL_SCREEN;

    // 可见性状态
    private boolean visible = false;
    /**
     * Set by switchToMode and cleared only by cleanup. While set, setVisible(true) re-applies the
     * current mode through switchToMode, or just ensures the TextureView when the mode is NONE.
     */
    private boolean modeSwitching = false;

    // 首帧状态
    private boolean hasFirstFrame = false;
    /**
     * Set while the slot should be shown but alpha is held at 0; cleared once alpha is raised.
     * setVisible's duplicate guard compares it with the requested state, so it affects whether a
     * repeated setVisible call does any work.
     */
    private boolean pendingVisible = false;  // 首帧前的延迟可见标志
    /**
     * Zero means no first frame recorded. resetFirstFrameState, and
     * forceResetFirstFrameStateWithAlpha for main slots, ignore a reset that comes within 500 ms
     * of this time.
     */
    private long firstFrameTime = 0L;  // 记录首帧到达时间，用于时间窗口检查

    /**
     * Guards against scheduling the same surface-driven rebind twice. Set when
     * onSurfaceTextureAvailable schedules a rebind and cleared 300 ms after that rebind runs.
     * Declared volatile so writes are visible across threads.
     */
    private volatile boolean mainRebinding = false;
    private volatile boolean subRebinding = false;
    /**
     * Handles for the delayed rebinds scheduled by setLayoutMode, kept so a newer layout change or
     * cleanup can cancel one that has not run; each runnable nulls its own field when it starts.
     */
    private Runnable pendingSubRebind = null;
    private Runnable pendingMainRebind = null;
    /**
     * The SurfaceTexture kept across surface changes, so a later onSurfaceTextureAvailable (for
     * example after recreateTextureView) can put it back instead of using the new one. It is
     * replaced only when it is found released or the TextureView rejects it.
     */
    private SurfaceTexture savedSurfaceTexture = null;
    /**
     * Counts the 1-second retries in rebindSecondaryRemoteVideo while no target uid exists in a
     * non-PK state. It is reset when a uid appears, after the third retry, and in prepareForReuse.
     */
    private int retryCount = 0;

    /**
     * Set by setLayoutMode when a secondary rebind must wait for the target uid; the next
     * secondaryChannelReady event consumes it and triggers one rebind.
     */
    private boolean awaitingSecondaryParams = false;

    /**
     * Held so cleanup can unsubscribe the same listener instance; only sub_ slots set it.
     */
    private EventCenter.EventListener secondaryListener = null;

    /**
     * Debounced RTMP rebind handle from notifyRtmpRebindNeeded. It is cancelled when the surface
     * is destroyed and in prepareForReuse.
     */
    private Runnable pendingRtmpRebind = null;

    /**
     * Builds only the container; the TextureView and TXCloudVideoView are created later by
     * switchToMode or the getters. Starting at VISIBLE with alpha 0 keeps the container in layout,
     * so children get real sizes and surfaces while nothing shows.
     */
    public VideoViewSlot(Context context, String slotId) {
        this.context = context;
        this.slotId = slotId;

        this.container = new FrameLayout(context);
        this.container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // 初始可见性：已显示但alpha=0
        this.container.setVisibility(View.VISIBLE);
        this.container.setAlpha(0.0f);

        Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));

        // Only secondary slots listen for secondaryChannelReady; cleanup removes the listener for
        // the same prefix.
        if (slotId.startsWith("sub_")) {
            registerSecondaryListener();
        }
    }

    /**
     * Callers place this container in their own layout; its alpha, not its visibility, shows or
     * hides the video.
     */
    public FrameLayout getContainer() {
        return container;
    }

    public String getSlotId() {
        return slotId;
    }

    public LayoutMode getCurrentLayoutMode() {
        return layoutMode;
    }

    /**
     * 设置槽位的显示/隐藏状态
     *
     * 显示时若首帧未到达，保持alpha=0并设置pendingVisible，等待首帧后恢复
     */
    public void setVisible(boolean show) {
        Logger.w("PKV2-VideoViewSlot", "🚨🚨🚨 [ALPHA-TRACE] setVisible(" + show + NPStringFog.decode(""));
        Logger.w("PKV2-VideoViewSlot", "🚨   - slotId: " + slotId);
        Logger.w("PKV2-VideoViewSlot", "🚨   - hasFirstFrame: " + hasFirstFrame);
        Logger.w("PKV2-VideoViewSlot", "🚨   - isVisible(当前): " + visible);
        Logger.w("PKV2-VideoViewSlot", "" + container.getAlpha());
        Logger.w("PKV2-VideoViewSlot", "" + captureCallerTrace());

        // 防止重复设置
        if (visible == show && pendingVisible == show) {
            // Reached only when visible and pendingVisible both already equal show: the slot is
            // hidden a second time, or shown again while still waiting. Example:
            // applyFirstFrameVisibility held a main slot with visible=true and
            // pendingVisible=true; a later setVisible(true) arrives here, finds hasFirstFrame with
            // alpha 0, and raises alpha to 1.
            Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + show + NPStringFog.decode(""));

            // 状态未变化时，若已有首帧但alpha未恢复，则强制恢复可见
            if (show && hasFirstFrame && container.getAlpha() < 1.0f) {
                // This branch is how a slot held back after its first frame gets revealed.
                // Clearing pendingVisible makes the next setVisible(true) take the full path
                // instead of this guard.
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + container.getAlpha() + NPStringFog.decode(""));
                container.setAlpha(1.0f);
                pendingVisible = false;
                return;
            }
            return;
        }

        Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") +
                visible + " -> " + show + ", hasFirstFrame: " + hasFirstFrame);
        // visible records the requested state even while alpha stays 0, so the first-frame
        // handlers know whether to reveal the slot when a frame arrives.
        visible = show;

        // Hiding uses alpha 0 but leaves the view VISIBLE, so surfaces and layout stay alive and
        // the slot can reappear without waiting for a new surface.
        if (!show) {
            // 隐藏：保持VISIBLE，alpha=0
            container.setVisibility(View.VISIBLE);
            container.setAlpha(0.0f);
            pendingVisible = false;
            Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
            return;
        }

        // 显示逻辑（show=true）
        container.setVisibility(View.VISIBLE);

        // With no first frame yet, showing sets pendingVisible instead of alpha, so an empty
        // container is not revealed; applyFirstFrameVisibility raises alpha when the frame comes.
        if (hasFirstFrame) {
            // 首帧已到达：直接恢复可见
            container.setAlpha(1.0f);
            pendingVisible = false;
            Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
        } else {
            // 等待首帧：保持alpha=0，等待onFirstFrameReceived触发
            container.setAlpha(0.0f);
            pendingVisible = true;
            Logger.v("PKV2-VideoViewSlot", "" + slotId + ", hasFirstFrame=false");
            Logger.v("PKV2-VideoViewSlot", "🚨   - 这可能导致主频道画面消失！");
            Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
        }

        // Once a mode has been applied, each show re-applies it, so the child view visibilities
        // match slotMode again after any outside change.
        if (modeSwitching && slotMode != PlayMode.NONE) {
            switchToMode(slotMode);
        } else if (modeSwitching) {
            Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
            ensureTextureView();
        }
    }

    /**
     * Selects which child view shows for newMode. Off the main thread the whole call is reposted
     * and returns at once. Re-applying the current non-NONE mode only repairs visibility and alpha
     * and hides nothing. A real change first makes the cloud view INVISIBLE; then RTC modes show
     * only the TextureView and RTMP modes show both. NONE records the mode and leaves the views as
     * they are.
     */
    public void switchToMode(PlayMode newMode) {
        // 不在主线程时切换到主线程执行
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.v("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + Thread.currentThread().getName());
            runJniSafe(() -> switchToMode(newMode), "switchToMode");
            return;
        }

        Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + slotMode + " -> " + newMode);

        // Set before any early return, so even a same-mode call or a switch to NONE arms the
        // re-apply in setVisible.
        modeSwitching = true;

        if (slotMode == newMode && newMode != PlayMode.NONE) {
            Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));

            // A same-mode call also repairs a shown slot whose alpha was left below 1 after its
            // first frame arrived.
            if (visible && hasFirstFrame && container.getAlpha() < 1.0f) {
                float currentAlpha = container.getAlpha();
                container.setAlpha(1.0f);
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + currentAlpha + NPStringFog.decode(""));
            }

            switch (newMode) {
                case SINGLE_RTC:
                case RTC_RTC:
                case RTC_RTMP:
                    // Both views are ensured in every branch so the dereferences below do not hit
                    // a null field when on the main thread. FrameLayout draws later children on
                    // top, so when both are first made here, the order of these two calls decides
                    // which view sits above the other.
                    ensureTextureView();
                    ensureCloudVideoView();
                    if (textureView.getVisibility() != View.VISIBLE) {
                        textureView.setVisibility(View.VISIBLE);
                        Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                    }
                    if (cloudVideoView.getVisibility() == View.VISIBLE) {
                        cloudVideoView.setVisibility(View.INVISIBLE);
                        Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                    }
                    break;
                case SINGLE_RTMP:
                case RTMP_RTMP:
                case RTMP_RTC:
                    ensureCloudVideoView();
                    ensureTextureView();
                    if (cloudVideoView.getVisibility() != View.VISIBLE) {
                        cloudVideoView.setVisibility(View.VISIBLE);
                        Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                    }
                    if (textureView.getVisibility() != View.VISIBLE) {
                        textureView.setVisibility(View.VISIBLE);
                        Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        // The cloud view is hidden before the branch, so a switch to NONE also leaves it
        // INVISIBLE.
        hideCloudVideoView();

        if (newMode == PlayMode.NONE) {
            slotMode = newMode;
            return;
        }

        switch (newMode) {
            case SINGLE_RTC:
            case RTC_RTC:
            case RTC_RTMP:
                ensureTextureView();
                ensureCloudVideoView();
                // RTC modes render into the TextureView. The cloud view stays INVISIBLE rather
                // than GONE, so it keeps its place in layout and its measured size.
                textureView.setVisibility(View.VISIBLE);
                cloudVideoView.setVisibility(View.INVISIBLE);
                Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                break;

            case SINGLE_RTMP:
            case RTMP_RTMP:
            case RTMP_RTC:
                ensureCloudVideoView();
                ensureTextureView();
                // In RTMP modes both children are VISIBLE, so their stacking order in the
                // container decides which one is seen where they overlap.
                cloudVideoView.setVisibility(View.VISIBLE);
                textureView.setVisibility(View.VISIBLE);
                Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                break;

            default:
                break;
        }

        // slotMode changes only after the views are set; the NONE path above updates it early
        // because there is nothing to show.
        slotMode = newMode;
        Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
    }

    /**
     * All three layout modes build the same match-parent params with zero margins, so the
     * container always fills its parent; the modes differ only where other methods read
     * layoutMode. The cloud-view size sync is posted so it reads the container size on a later
     * main-thread turn instead of the size before the new params.
     */
    private void applyLayoutParams() {
        FrameLayout.LayoutParams params;

        switch (layoutMode) {
            case LEFT_HALF:
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );
                params.setMargins(0, 0, 0, 0);
                break;

            case RIGHT_HALF:
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );
                params.setMargins(0, 0, 0, 0);
                break;

            case FULL_SCREEN:
            default:
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );
                break;
        }

        container.setLayoutParams(params);
        Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + layoutMode +
                NPStringFog.decode("") + params.width + NPStringFog.decode("") + params.height);

        if (cloudVideoView != null) {
            container.post(() -> syncCloudViewSizeToContainer());
        }
    }

    /**
     * 将CloudVideoView尺寸同步为容器当前尺寸
     */
    private void syncCloudViewSizeToContainer() {
        if (cloudVideoView != null && container != null) {
            int width = container.getWidth();
            int height = container.getHeight();
            // A zero size means the container has not been laid out yet; the cloud view then keeps
            // its current params instead of becoming 0x0. Example: a 1080x1920 container gives the
            // cloud view fixed 1080x1920 params in place of match-parent.
            if (width > 0 && height > 0) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                cloudVideoView.setLayoutParams(params);
                cloudVideoView.requestLayout();
                cloudVideoView.invalidate();
                Logger.d("PKV2-VideoViewSlot", "[" + slotId + "" + width + "" + height);
            }
        }
    }

    /**
     * Resets per-stream state so the slot can be reused: cancels the delayed setLayoutMode
     * rebinds, hides the cloud view, clears first-frame flags, returns slotMode to NONE and
     * unsubscribes a sub_ slot's listener. The TextureView, the cloud view and savedSurfaceTexture
     * stay in place, so a later switchToMode reuses them and the next surface callback can still
     * restore the saved texture.
     */
    public void cleanup() {
        Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));

        // The saved texture is only inspected and logged here. isReleased exists from API 26 (O),
        // so older devices only log that it is present.
        if (savedSurfaceTexture != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean released = savedSurfaceTexture.isReleased();
                    Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔍 cleanup时 savedSurfaceTexture 状态: " +
                            (released ? "" : "") + " (hashCode: " + Integer.toHexString(savedSurfaceTexture.hashCode()) + ")");
                    if (released) {
                        Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                    }
                } else {
                    Logger.i("PKV2-VideoViewSlot", "[" + slotId + "] 🔍 savedSurfaceTexture 存在（Android < 8.0 无法检查状态）");
                }
            } catch (Exception e) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + e.getMessage());
            }
        } else {
            Logger.i("PKV2-VideoViewSlot", "[" + slotId + "] 🔍 savedSurfaceTexture 为 null");
        }

        // Cancellation goes through mainHandler because setLayoutMode posted these runnables
        // there.
        if (pendingSubRebind != null) {
            mainHandler.removeCallbacks(pendingSubRebind);
            pendingSubRebind = null;
            Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🧹 清理pending副频道rebind任务");
        }

        if (pendingMainRebind != null) {
            mainHandler.removeCallbacks(pendingMainRebind);
            pendingMainRebind = null;
            Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🧹 清理pending主频道rebind任务");
        }

        hideCloudVideoView();

        // Alpha is not changed here; a slot that was showing keeps its alpha until setVisible,
        // resetFirstFrameState or prepareForReuse changes it.
        hasFirstFrame = false;
        pendingVisible = false;
        Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));

        // Only logs whether a surface is attached; the TextureView and its surface are left as
        // they are.
        if (textureView != null) {
            try {
                if (textureView.getSurfaceTexture() != null) {
                    Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                }
            } catch (Exception e) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + e.getMessage());
            }
        }

        if (cloudVideoView != null) {
            try {
                Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
            } catch (Exception e) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + e.getMessage());
            }
        }

        // Returning to NONE and clearing modeSwitching makes the next switchToMode take the full
        // switch path and stops setVisible from re-applying a mode.
        slotMode = PlayMode.NONE;
        modeSwitching = false;

        // secondaryListener is nulled after unsubscribing, so a second cleanup skips this block.
        // Registration happens only in the constructor, so a cleaned-up sub_ slot no longer
        // receives secondaryChannelReady.
        if (slotId.startsWith("sub_") && secondaryListener != null) {
            EventCenter eventCenter = EventCenter.getInstance();
            if (eventCenter != null) {
                eventCenter.unsubscribe("secondaryChannelReady", secondaryListener);
                Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
            }
            secondaryListener = null;
        }

        Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
    }

    /**
     * Creates the TextureView once, attaches its surface listener and adds it to the container;
     * later calls do nothing. Off the main thread the creation is posted, so textureView may still
     * be null when the caller continues. The listener ties surface lifetime to rebinding:
     * availability restores or saves a SurfaceTexture, schedules a slot-specific rebind and tells
     * PlayerManager; a width near half the height triggers a repair; destruction cancels a pending
     * RTMP rebind and unbinds a secondary stream.
     */
    private void ensureTextureView() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.v("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + Thread.currentThread().getName());
            runJniSafe(() -> ensureTextureView(), "ensureTextureView");
            return;
        }

        if (textureView == null) {
            Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
            textureView = new TextureView(context);
            textureView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));

            // Starts VISIBLE so its surface can be created as soon as the view is attached and
            // laid out.
            textureView.setVisibility(View.VISIBLE);
            Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));

            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    Logger.v("PKV2-VideoViewSlot", "[" + slotId + "] 🔥🔥🔥 Surface准备就绪（强制日志） - 宽: " + width + NPStringFog.decode("") + height);
                    Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🎯 Surface hashCode: " + Integer.toHexString(surface.hashCode()));
                    Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🎯 TextureView hashCode: " + Integer.toHexString(textureView.hashCode()));

                    boolean shouldRestore = false;
                    // Three cases follow. A different texture was saved earlier, so the code tries
                    // to restore it. None was saved, so this one is saved. The same one came back,
                    // so there is nothing to do.
                    if (savedSurfaceTexture != null && savedSurfaceTexture != surface) {
                        try {
                            // Below API 26 there is no isReleased, so the saved texture is assumed
                            // usable; the setSurfaceTexture call below then acts as the check,
                            // since a rejection falls back to saving the new surface.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                boolean released = savedSurfaceTexture.isReleased();
                                shouldRestore = !released;
                                Logger.i("PKV2-VideoViewSlot", "[" + slotId + "] 🔍 检查保存的 SurfaceTexture 状态: " +
                                        (!released ? "" : ""));
                            } else {
                                Logger.i("PKV2-VideoViewSlot", "[" + slotId + "] 🔍 Android < 8.0，无法检查状态，假设有效");
                                shouldRestore = true;
                            }
                        } catch (Exception e) {
                            Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + e.getMessage());
                            shouldRestore = false;
                        }

                        if (shouldRestore) {
                            try {
                                Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔄 恢复保存的 SurfaceTexture（槽位复用）");
                                // Swapping in the saved texture keeps the content already bound to
                                // it on the new view. This works because onSurfaceTextureDestroyed
                                // returns false, so TextureView did not release the old texture.
                                textureView.setSurfaceTexture(savedSurfaceTexture);
                                Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                            } catch (IllegalArgumentException e) {
                                Logger.e("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""), e);
                                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                                // When the saved texture is rejected, the fresh one becomes the
                                // saved texture, so later restores use it.
                                savedSurfaceTexture = surface;
                                Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 💾 已保存新的 SurfaceTexture（hashCode: " +
                                        Integer.toHexString(surface.hashCode()) + "");
                            }
                        } else {
                            Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                            savedSurfaceTexture = surface;
                            Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 💾 已保存新的 SurfaceTexture（hashCode: " +
                                    Integer.toHexString(surface.hashCode()) + "");
                        }
                    } else if (savedSurfaceTexture == null) {
                        savedSurfaceTexture = surface;
                        Logger.d("PKV2-VideoViewSlot", "[" + slotId + "" +
                                Integer.toHexString(surface.hashCode()) + "");
                    } else {
                        Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                    }

                    // A leftover guard from an earlier surface is cleared, because a new surface
                    // has arrived and its rebind must be allowed.
                    if (slotId.startsWith("sub_") && subRebinding) {
                        Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔄 Surface已准备好，重置副频道防重标志");
                        subRebinding = false;
                    }

                    if (slotId.startsWith("main_") && mainRebinding) {
                        Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔄 Surface已准备好，重置主频道防重标志");
                        mainRebinding = false;
                    }

                    // Secondary slot: in the RTC_RTMP and RTMP_RTMP states the secondary stream
                    // renders into the cloud view, so no RTC rebind is scheduled. Otherwise the
                    // RTC remote video is rebound after 200 ms, and subRebinding stays set until
                    // 300 ms after that attempt, blocking duplicate schedules from rapid surface
                    // callbacks.
                    if (slotId.startsWith("sub_")) {
                        PlayerManager playerManager = PlayerManager.getInstance();
                        Integer playMode = playerManager != null ? playerManager.getPlayState() : null;
                        boolean isSecondaryRtmpMode = playMode != null && (playMode == PlayMode.RTC_RTMP.getValue() || playMode == PlayMode.RTMP_RTMP.getValue());

                        if (isSecondaryRtmpMode) {
                            Logger.v("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                            Logger.v("PKV2-VideoViewSlot", "[" + slotId + "] PlayMode=" + playMode + "");
                        } else {
                            if (subRebinding) {
                                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                                return;
                            } else {
                                Logger.v("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                                subRebinding = true;

                                // The finally block clears the guard even if the rebind throws, so
                                // one failure cannot block rebinds for later surfaces.
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Logger.v("PKV2-VideoViewSlot", "[" + slotId + "] 🔥🔥🔥 rebind回调执行开始（强制日志）");
                                            rebindSecondaryRemoteVideo();
                                        } finally {
                                            mainHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    subRebinding = false;
                                                    Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                                                }
                                            }, 300);
                                        }
                                    }
                                }, 200);
                            }
                        }
                    }

                    if (slotId.startsWith("main_") && mainRebinding) {
                        Logger.d("PKV2-VideoViewSlot", "[" + slotId + "");
                        mainRebinding = false;
                    }

                    // Main slot: after 200 ms both bindMainCloudView and rebindMainRtcView run;
                    // each checks the play state itself and returns early unless it matches its
                    // own RTMP-main or RTC-main modes. The guard is cleared 300 ms after the
                    // attempt.
                    if (slotId.startsWith("main_")) {
                        if (mainRebinding) {
                            Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                            Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                            return;
                        } else {
                            Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 主槽位Surface可用，延迟200ms重新绑定视图");
                            mainRebinding = true;

                            // A new main-looper handler is used here, so these runnables cannot be
                            // cancelled through mainHandler or by cleanup.
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        bindMainCloudView();
                                        rebindMainRtcView();
                                    } finally {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mainRebinding = false;
                                                Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                                            }
                                        }, 300);
                                    }
                                }
                            }, 200);
                        }
                    }

                    // Reached on each availability that does not return early above; PlayerManager
                    // learns which channel's surface is ready.
                    notifySurfaceReady();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    Logger.v("PKV2-VideoViewSlot", "[" + slotId + "" + width + NPStringFog.decode("") + height);

                    if (width > 0 && height > 0) {
                        int expectedBadWidth = height / 2;
                        final int tolerance = 10;
                        boolean isAbnormalWidth = Math.abs(width - expectedBadWidth) < tolerance;

                        Logger.v("PKV2-VideoViewSlot", "[" + slotId + "" + width +
                                ", height=" + height +
                                ", expectedBadWidth=" + expectedBadWidth +
                                ", diff=" + Math.abs(width - expectedBadWidth) +
                                ", isAbnormal=" + isAbnormalWidth);

                        if (isAbnormalWidth) {
                            Logger.v("PKV2-VideoViewSlot", "[" + slotId + "" + width + ") ≈ height/2(" + expectedBadWidth + ")");

                            // The repair runs 150 ms later, after the current size change has
                            // settled. Secondary slots rebind the RTC view; main slots size the
                            // cloud view to the container and request a debounced RTMP rebind.
                            // Slots with neither prefix do nothing.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (slotId.startsWith("sub_")) {
                                        Logger.w("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 [宽度471修复] 触发副频道RTC视图重新绑定");
                                        rebindSecondaryRemoteVideo();
                                    } else if (slotId.startsWith("main_")) {
                                        Logger.w("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 [宽度471修复] 触发主频道视图修复");
                                        fixCloudVideoViewSize();
                                        notifyRtmpRebindNeeded();
                                    }
                                }
                            }, 150);
                            return;
                        }

                        Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + width + "" + height);
                    }
                }

                // Returning false tells TextureView not to release the SurfaceTexture itself,
                // which keeps savedSurfaceTexture usable for the restore on the next availability;
                // releasing it is then up to whoever holds it.
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + Integer.toHexString(surface.hashCode()));

                    Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔍 销毁请求上下文:");
                    Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + (textureView != null ? textureView.getVisibility() : "null"));
                    Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + slotMode);
                    Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + modeSwitching);
                    Logger.d("PKV2-VideoViewSlot", "[" + slotId + "]   - savedSurfaceTexture: " + (savedSurfaceTexture != null ? "存在, hashCode=" + Integer.toHexString(savedSurfaceTexture.hashCode()) : "null"));
                    Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + (savedSurfaceTexture == surface));

                    Logger.d("PKV2-VideoViewSlot", "[" + slotId + "");

                    // A pending RTMP rebind is cancelled together with the surface, through
                    // workHandler, the handler it was posted on.
                    if (pendingRtmpRebind != null) {
                        workHandler.removeCallbacks(pendingRtmpRebind);
                        pendingRtmpRebind = null;
                        Logger.w("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 Surface销毁请求：已取消待执行的RTMP rebind任务");
                    }

                    // Only secondary slots unbind their remote stream here; main slots keep their
                    // binding and rebind when a new surface appears.
                    if (slotId.startsWith("sub_")) {
                        Logger.w("PKV2-VideoViewSlot", "[" + slotId + "");
                        unbindSecondaryRemoteVideo();
                    }

                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });

            // Added at the end of the container's children, so a TextureView created after the
            // cloud view draws above it.
            container.addView(textureView);
        }
    }

    /**
     * Creates the TXCloudVideoView once, adds it to the container and starts it GONE, so it takes
     * no space until a mode shows it. Off the main thread creation is posted and the field may
     * still be null when the caller continues. Its layout listener checks each size change for two
     * bad widths and, when the play state involves RTMP, schedules a size repair and a debounced
     * RTMP rebind.
     */
    private void ensureCloudVideoView() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.v("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + Thread.currentThread().getName());
            runJniSafe(() -> ensureCloudVideoView(), "ensureCloudVideoView");
            return;
        }
        Logger.d("PKV2-VideoViewSlot", "📍📍📍 [诊断-创建] ensureCloudVideoView被调用 - slotId: " + slotId);
        Logger.d("PKV2-VideoViewSlot", "" + (cloudVideoView != null ? "" : "null"));

        if (cloudVideoView == null) {
            Logger.d("PKV2-VideoViewSlot", "");
            cloudVideoView = new TXCloudVideoView(context);
            cloudVideoView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));
            container.addView(cloudVideoView);
            // GONE is set after addView, so the view is attached but excluded from layout until
            // switchToMode or a rebind shows it.
            cloudVideoView.setVisibility(View.GONE);

            cloudVideoView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int newWidth = right - left;
                    int newHeight = bottom - top;
                    int oldWidth = oldRight - oldLeft;
                    int oldHeight = oldBottom - oldTop;

                    Logger.v("PKV2-VideoViewSlot", "[" + slotId + "" +
                            newWidth + NPStringFog.decode("") + newHeight + NPStringFog.decode("") + oldWidth
                            + NPStringFog.decode("") + oldHeight);

                    // Bad width means within 15 px of half the new height: height 1600 gives 800,
                    // so widths 786 to 814 count as abnormal. screenWidth takes the shorter
                    // display side, so it is the portrait width in either orientation.
                    if (newWidth > 0 && newHeight > 0) {
                        int expectedBadWidth = newHeight / 2;
                        final int tolerance = 15;
                        boolean isAbnormalWidth = Math.abs(newWidth - expectedBadWidth) < tolerance;

                        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                        int screenWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
                        int halfScreen = screenWidth / 2;
                        int diffHalfScreen = Math.abs(newWidth - halfScreen);

                        // isFullToPK marks a shrink from about full width to about half width,
                        // each within 50 px. Example: screenWidth 1080 gives halfScreen 540; old
                        // width 1075 and new width 545 match, while old width 1000 does not.
                        boolean isFullToPK = (oldWidth > 0 && Math.abs(oldWidth - screenWidth) < 50 && Math.abs(newWidth - halfScreen) < 50);

                        // A missing or failing PlayerManager leaves actualPlayMode at 0, and every
                        // decision below is then made against that value.
                        int actualPlayMode = 0;
                        try {
                            PlayerManager playerManager = PlayerManager.getInstance();
                            if (playerManager != null) {
                                actualPlayMode = playerManager.getPlayState();
                            }
                        } catch (Exception e) {
                            Logger.e("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""), e);
                            actualPlayMode = 0;
                        }
                        boolean isActuallyPKMode = PlayMode.isPkActive(actualPlayMode);

                        // isPKResidue: the view is still about half the screen (within 20 px)
                        // although the slot is FULL_SCREEN and the play state is not a PK mode.
                        boolean isPKResidue = (diffHalfScreen < 20 && layoutMode == LayoutMode.FULL_SCREEN && !isActuallyPKMode);

                        // Repairs below act only in play states that involve an RTMP stream,
                        // because the repair ends in an RTMP rebind of the cloud view.
                        boolean hasRtmpStream = (actualPlayMode == PlayMode.SINGLE_RTMP.getValue() || actualPlayMode == PlayMode.RTC_RTMP.getValue() || actualPlayMode == PlayMode.RTMP_RTMP.getValue() || actualPlayMode == PlayMode.RTMP_RTC.getValue());

                        Logger.v("PKV2-VideoViewSlot", "[" + slotId + "" +
                                newWidth +
                                ", height=" + newHeight +
                                ", expectedBad471=" + expectedBadWidth +
                                ", diff471=" + Math.abs(newWidth - expectedBadWidth) +
                                "" + isAbnormalWidth +
                                ", screenWidth=" + screenWidth +
                                ", halfScreen=" + halfScreen +
                                ", diffHalfScreen=" + diffHalfScreen +
                                ", isPKResidue=" + isPKResidue +
                                ", isActuallyPKMode=" + isActuallyPKMode +
                                ", layoutMode=" + layoutMode +
                                ", slotMode=" + slotMode +
                                ", actualPlayMode=" + actualPlayMode);

                        boolean needFix = isAbnormalWidth || isPKResidue;

                        // On a full-to-half shrink in a real PK state, a rebind is requested after
                        // 100 ms, except on a main slot whose RTMP stream PlayerManager reports as
                        // playing; that one is left alone.
                        if (isFullToPK && hasRtmpStream) {
                            if (isActuallyPKMode) {
                                Logger.v("PKV2-VideoViewSlot", "[" + slotId + "] 🔥🔥🔥 [全屏→PK半屏] 检测到尺寸从全屏切换到PK半屏！oldWidth=" +
                                        oldWidth + " → newWidth=" + newWidth + ", playMode=" + actualPlayMode);

                                boolean mainRtmpPlaying = false;
                                PlayerManager playerManager = PlayerManager.getInstance();
                                if (playerManager != null) {
                                    mainRtmpPlaying = playerManager.isMainRtmpPlaying();
                                }

                                if (slotId.startsWith("main_") && mainRtmpPlaying) {
                                    Logger.w("PKV2-VideoViewSlot", "[" + slotId + "");
                                    Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                                    Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                                } else {
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Logger.w("PKV2-VideoViewSlot", "[" + slotId + "");
                                            notifyRtmpRebindNeeded();
                                        }
                                    }, 100);
                                }
                            }
                        }

                        if (needFix && hasRtmpStream) {
                            String reason = isAbnormalWidth ? "" : NPStringFog.decode("");
                            Logger.v("PKV2-VideoViewSlot", "[" + slotId + "" + reason + "" +
                                    newWidth +
                                    ", expectedNormal=" + screenWidth +
                                    ", layoutMode=" + layoutMode);

                            // The fix is re-checked 200 ms later against the cloud view's actual
                            // size and a fresh play state, so a brief size during layout does not
                            // trigger a rebind. halfScreen and screenWidth are captured from this
                            // callback and not recomputed.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (cloudVideoView != null) {
                                        int currentWidth = cloudVideoView.getWidth();
                                        int currentHeight = cloudVideoView.getHeight();

                                        int currentPlayMode = 0;
                                        try {
                                            PlayerManager pm = PlayerManager.getInstance();
                                            if (pm != null) {
                                                currentPlayMode = pm.getPlayState();
                                            }
                                        } catch (Exception e) {
                                            // 获取失败按0处理
                                            currentPlayMode = 0;
                                        }
                                        boolean stillInPK = PlayMode.isPkActive(currentPlayMode);

                                        boolean stillBadWidth = Math.abs(currentWidth - currentHeight / 2) < 15;
                                        boolean stillPKResidue = (Math.abs(currentWidth - halfScreen) < 20 && layoutMode == LayoutMode.FULL_SCREEN && !stillInPK);

                                        if (stillBadWidth || stillPKResidue) {
                                            String stillReason = stillBadWidth ? "" : NPStringFog.decode("");
                                            Logger.w("PKV2-VideoViewSlot", "[" + slotId + "" + stillReason + "" + currentWidth + ", expectedFull=" + screenWidth + NPStringFog.decode(""));
                                            // Sizing to the container first means the rebind that
                                            // follows 300 ms later binds the player to a view of
                                            // the container's size.
                                            fixCloudVideoViewSize();
                                            notifyRtmpRebindNeeded();
                                        } else {
                                            Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") +
                                                    currentWidth + "" + currentHeight + "" + stillInPK);
                                        }
                                    }
                                }
                            }, 200);
                        }
                    }
                }
            });

            Logger.d("PKV2-VideoViewSlot", "");
            Logger.d("PKV2-VideoViewSlot", "📍   - 已添加到容器");
            Logger.d("PKV2-VideoViewSlot", "📍   - 容器子视图数: " + container.getChildCount());
            Logger.d("PKV2-VideoViewSlot", "");
        } else {
            Logger.d("PKV2-VideoViewSlot", "📍 cloudVideoView已存在，复用现有视图");
        }
    }

    /**
     * Makes the cloud view INVISIBLE, which keeps its layout size, and only logs the TextureView;
     * used before each real mode change and in cleanup. A null cloud view is ignored.
     */
    private void hideCloudVideoView() {
        if (textureView != null) {
            Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
        }
        if (cloudVideoView != null) {
            cloudVideoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The channel flag here tests the prefix main without the underscore, so any id starting with
     * main counts as the main channel. Exceptions are logged, not thrown, so the surface callback
     * always completes.
     */
    private void notifySurfaceReady() {
        try {
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                boolean isMainChannel = slotId.startsWith("main");

                playerManager.onSurfaceReady(isMainChannel, slotId);
            }
        } catch (Exception e) {
            Logger.e("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""), e);
        }
    }

    /**
     * Debounces RTMP rebind requests: each call cancels the pending runnable and schedules a new
     * one 300 ms out, so a burst collapses into one rebind. Example: calls at 0 ms and 100 ms
     * cancel the first task and run once at 400 ms. main_ slots rebind the main channel, every
     * other slot the secondary one.
     */
    private void notifyRtmpRebindNeeded() {
        Logger.w("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 [rebind防抖] notifyRtmpRebindNeeded 请求");

        // 取消前一个待执行的rebind任务（如果还没执行）
        if (pendingRtmpRebind != null) {
            workHandler.removeCallbacks(pendingRtmpRebind);
            Logger.w("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 [rebind防抖] 取消前一个rebind任务，重新安排");
        }

        pendingRtmpRebind = new Runnable() {
            @Override
            public void run() {
                // Cleared first, so a notifyRtmpRebindNeeded call made during this run schedules a
                // fresh task instead of cancelling one that has already started.
                pendingRtmpRebind = null;

                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager == null) {
                    Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                    return;
                }

                boolean isMainChannel = slotId.startsWith("main_");
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 [rebind防抖] 执行RTMP重新绑定 - isMainChannel: " + isMainChannel);

                try {
                    playerManager.rebindRtmpView(isMainChannel);
                    Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                } catch (Exception e) {
                    Logger.v("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + e.getMessage());
                }
            }
        };

        workHandler.postDelayed(pendingRtmpRebind, 300);
        Logger.w("PKV2-VideoViewSlot", "[" + slotId + "" + NPStringFog.decode(""));
    }

    /**
     * Records the first frame on the calling thread, so hasFirstFrame and firstFrameTime are set
     * before any alpha change; the visibility step itself moves to the main thread through
     * workHandler when called from elsewhere. The timestamp arms the 500 ms guard in the reset
     * methods.
     */
    public void onFirstFrameReceived() {
        Logger.w("PKV2-VideoViewSlot", "🚨🚨🚨 [ALPHA-TRACE] onFirstFrameReceived() 被调用");
        Logger.w("PKV2-VideoViewSlot", "🚨   - slotId: " + slotId);
        Logger.w("PKV2-VideoViewSlot", "🚨   - hasFirstFrame(当前): " + hasFirstFrame + " -> true");
        Logger.w("PKV2-VideoViewSlot", "" + container.getAlpha());
        Logger.w("PKV2-VideoViewSlot", "🚨   - isVisible: " + visible);
        Logger.w("PKV2-VideoViewSlot", "🚨   - pendingVisible: " + pendingVisible);
        Logger.w("PKV2-VideoViewSlot", "" + captureCallerTrace());

        // 无论什么频道，都先设置首帧标志
        Logger.i("PKV2-VideoViewSlot", "[" + slotId + "" + hasFirstFrame +
                ", pendingVisible: " + pendingVisible + ", isVisible: " + visible);
        hasFirstFrame = true;
        // 记录首帧到达时间，用于时间窗口检查
        firstFrameTime = System.currentTimeMillis();
        Logger.i("PKV2-VideoViewSlot", "[" + slotId + "");

        // UI 操作需要在主线程执行
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyFirstFrameVisibility();
        } else {
            Logger.i("PKV2-VideoViewSlot", "[" + slotId + "] 🔄 首帧回调在子线程，切换到主线程执行");
            workHandler.post(() -> applyFirstFrameVisibility());
        }
    }

    /**
     * 首帧到达后的可见性处理（在主线程执行）
     */
    private void applyFirstFrameVisibility() {
        Logger.v("PKV2-VideoViewSlot", "[" + slotId + "" + visible +
                ", currentAlpha: " + container.getAlpha() +
                ", pendingVisible: " + pendingVisible +
                NPStringFog.decode("") + (slotId.startsWith("sub_") ? "" : ""));

        // Visible slot: alpha rises to 1 unless the main-slot hold below applies. Hidden slot:
        // only pendingVisible is set and alpha stays 0 until setVisible(true), which then sees
        // hasFirstFrame and shows the slot at once.
        if (visible) {
            float currentAlpha = container.getAlpha();
            if (currentAlpha < 1.0f) {
                // 主频道有 dstTargetUid 但 playMode 是单播时，首帧到达也暂不显示，等待 forcePKLayout() 触发布局
                PlayerManager pm = PlayerManager.getInstance();
                // A missing PlayerManager yields 0 for both readings, so the hold never applies
                // and the container is shown.
                int playMode = pm != null ? pm.getPlayState() : 0;
                int dstTargetUid = pm != null ? pm.getDstTargetRemoteUid() : 0;

                // The hold applies only to main_ slots, only when PlayerManager has a positive
                // target uid while its play state value lies from NONE to SINGLE_RTMP. Held slots
                // keep alpha 0 with visible and pendingVisible both true, so the next
                // setVisible(true) takes the duplicate-guard path and raises alpha.
                if (dstTargetUid > 0 && playMode >= PlayMode.NONE.getValue() && playMode <= PlayMode.SINGLE_RTMP.getValue() &&  // 单播状态
                        slotId.startsWith("main_")) {  // 只针对主频道
                    pendingVisible = true;
                    Logger.w("PKV2-VideoViewSlot", "" + slotId + ", dstTargetUid=" + dstTargetUid + ", playMode=" + playMode);
                    Logger.w("PKV2-VideoViewSlot", "🔧   原因：PK房间初始化中，Native布局还是全屏，立即显示会闪全屏");
                    Logger.w("PKV2-VideoViewSlot", "🔧   方案：保持pendingVisible=true，等forcePKLayout时setVisible触发alpha恢复");
                } else {
                    // 首帧到达，显示容器
                    container.setAlpha(1.0f);
                    pendingVisible = false;
                    Logger.v("PKV2-VideoViewSlot", "" + slotId);
                    Logger.v("PKV2-VideoViewSlot", "[" + slotId + "] 🎬✅ 首帧到达，容器恢复可见: Alpha " + currentAlpha + "");
                }
            } else if (pendingVisible) {
                // alpha已经为1，但仍有pending状态
                pendingVisible = false;
                Logger.i("PKV2-VideoViewSlot", "[" + slotId + "] 🎬 首帧到达，容器已显示，清除pendingVisible");
            } else {
                // 首帧到达且容器已可见，无需操作
                Logger.i("PKV2-VideoViewSlot", "[" + slotId + "] 🎬 首帧到达，容器已显示中，无需操作");
            }

            // 只有当容器真正可见时，才修复TextureView及CloudVideoView的alpha
            if (!pendingVisible) {
                // Reached only when alpha was actually raised or already at 1, so a held slot does
                // not get its alpha forced back through the parent or the cloud view.
                fixTextureViewParentAlpha();
            } else {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 [PK初始化保护] 首帧延迟中，跳过fixTextureViewParentAlpha");
            }
        } else {
            // 首帧到达但槽位不可见，设置pending状态等待显示
            pendingVisible = true;
            Logger.i("PKV2-VideoViewSlot", "[" + slotId + "] 🎬 首帧到达但槽位不可见，设置pendingVisible=true等待显示");
        }
    }

    /**
     * Subscribes once per sub_ slot. If EventCenter is not available the slot never subscribes,
     * and nothing then clears awaitingSecondaryParams.
     */
    private void registerSecondaryListener() {
        EventCenter eventCenter = EventCenter.getInstance();
        if (eventCenter != null) {
            secondaryListener = (eventName, args) -> onSecondaryChannelReady(args);
            eventCenter.subscribe("secondaryChannelReady", secondaryListener);
            Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
        }
    }

    /**
     * Acts only while setLayoutMode is waiting for the secondary target uid; the flag is cleared
     * before posting, so a repeated event triggers no second rebind. Events that arrive with no
     * wait pending are only logged.
     */
    private void onSecondaryChannelReady(Object data) {
        Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 收到副频道参数准备完成事件");

        if (awaitingSecondaryParams) {
            Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
            awaitingSecondaryParams = false;

            // Posted to the main looper so the rebind runs on the main thread whichever thread
            // delivered the event.
            workHandler.post(() -> runSecondaryRebindOnMain());
        } else {
            Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
        }
    }

    private void runSecondaryRebindOnMain() {
        rebindSecondaryRemoteVideo();
    }

    /**
     * Reattaches the secondary stream according to the play state. RTC_RTMP and RTMP_RTMP go to
     * the cloud view. With a positive target uid the RTC stream is bound to the TextureView,
     * waiting for its surface if needed. With no uid in the NONE, SINGLE_RTC or SINGLE_RTMP states
     * it retries every second; other states with no uid do nothing. Exceptions are logged.
     */
    private void rebindSecondaryRemoteVideo() {
        try {
            Logger.v("PKV2-VideoViewSlot", "[" + slotId + "] 🔥🔥🔥 rebindSecondaryRemoteVideo开始（强制日志）");

            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.v("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                return;
            }

            int playMode = playerManager.getPlayState();
            Logger.v("PKV2-VideoViewSlot", "[" + slotId + "] 🔍 当前播放模式: " + playMode);

            if (playMode == PlayMode.RTMP_RTMP.getValue() || playMode == PlayMode.RTC_RTMP.getValue()) {
                Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 RTMP副频道模式，调用rebindSecondaryRtmpView");
                rebindSecondaryRtmpView(playerManager);
                return;
            }

            int dstUid = playerManager.getDstTargetRemoteUid();
            if (dstUid > 0) {
                Logger.v("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + dstUid);

                // A uid arriving ends any retry series, so the counter starts from zero next time.
                if (retryCount > 0) {
                    Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + retryCount + ")");
                    retryCount = 0;
                }

                if (textureView == null) {
                    Logger.v("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                    return;
                }

                if (!textureView.isAvailable()) {
                    Logger.v("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                    boolean isAttached = textureView.isAttachedToWindow();
                    Logger.v("PKV2-VideoViewSlot", "[" + slotId + "] 🔍 TextureView状态: isAttached=" + isAttached);

                    // Polls the surface up to three times, 200 ms apart; the same runnable
                    // instance reposts itself and keeps its attempts count. Trace: attempt 1 at
                    // 200 ms, 2 at 400 ms, 3 at 600 ms; if the surface is still unavailable after
                    // the third, the rebind is dropped.
                    mainHandler.postDelayed(new Runnable() {
                        private int attempts = 0;
                        private final int maxAttempts = 3;

                        @Override
                        public void run() {
                            attempts++;
                            if (textureView != null && textureView.isAvailable()) {
                                Logger.v("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + attempts + "次：Surface已准备好，执行rebind");
                                rebindSecondaryRemoteByUid();
                            } else if (attempts < maxAttempts) {
                                Logger.v("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + attempts + "");
                                mainHandler.postDelayed(this, 200);
                            } else {
                                Logger.v("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + "3次后Surface仍未准备好，放弃rebind");
                            }
                        }
                    }, 200);
                    return;
                }

                Logger.v("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                rebindSecondaryRemoteByUid();
                return;
            }

            Logger.v("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + dstUid + "" + playMode);

            // Up to three delayed retries run 1 s apart while no uid exists in these states.
            // Trace: retryCount goes 1, 2, 3 with a retry each; the fourth failing call sees 4,
            // gives up and resets the count to 0.
            if (playMode == PlayMode.NONE.getValue() || playMode == PlayMode.SINGLE_RTC.getValue() || playMode == PlayMode.SINGLE_RTMP.getValue()) {
                retryCount++;
                if (retryCount > 3) {
                    Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + "3次，仍是非PK模式(playMode=" + playMode + NPStringFog.decode(""));
                    Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                    retryCount = 0;
                    return;
                }

                Logger.v("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 playMode=" + playMode + "");
                Logger.v("PKV2-VideoViewSlot", "[" + slotId + "" + retryCount + "");

                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.v("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 延迟重试rebind开始");
                        rebindSecondaryRemoteVideo();
                    }
                }, 1000);
                return;
            }

            if (playMode == PlayMode.SINGLE_RTMP.getValue()) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                rebindSecondaryRtmpView(playerManager);
                return;
            }

        } catch (Exception e) {
            Logger.e("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""), e);
        }
    }

    /**
     * Reads the target uid again rather than taking it from the caller, because it can run after a
     * delay; it binds that uid's remote video to the current textureView. Callers reach it only
     * after finding textureView available.
     */
    private void rebindSecondaryRemoteByUid() {
        try {
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.v("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                return;
            }

            int dstUid = playerManager.getDstTargetRemoteUid();
            if (dstUid <= 0) {
                Logger.v("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + dstUid);
                return;
            }

            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager == null) {
                Logger.v("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                return;
            }

            Logger.v("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 调用ChannelManager.rebindSecondaryRemoteVideo - UID: " + dstUid + ", TextureView: " + Integer.toHexString(textureView.hashCode()));
            channelManager.rebindRemoteVideo(textureView, dstUid);
            Logger.v("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));

        } catch (Exception e) {
            Logger.e("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""), e);
        }
    }

    /**
     * Binds the secondary RTMP player to this slot's cloud view, but only when the slot is visible
     * and in RIGHT_HALF; in any other state the request is dropped with no retry. It creates the
     * cloud view if needed and forces it VISIBLE before handing it to PlayerManager.
     */
    private void rebindSecondaryRtmpView(PlayerManager playerManager) {
        try {
            Logger.d("PKV2-VideoViewSlot", "[" + slotId + "");

            if (!visible) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                return;
            }

            if (layoutMode != LayoutMode.RIGHT_HALF) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + layoutMode + NPStringFog.decode(""));
                return;
            }

            Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));

            Logger.v("PKV2-VideoViewSlot", "[" + slotId + "] 🔍 rebind前CloudVideoView状态: " + (cloudVideoView != null ? "" : "null"));
            // Off the main thread ensureCloudVideoView only posts the creation, which is why the
            // null check is repeated right after it.
            if (cloudVideoView == null) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                ensureCloudVideoView();
            }

            if (cloudVideoView == null) {
                Logger.v("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                return;
            }

            Logger.v("PKV2-VideoViewSlot", "[" + slotId + "] 🔍 CloudVideoView详情:");
            Logger.v("PKV2-VideoViewSlot", "[" + slotId + "]   - visibility: " + cloudVideoView.getVisibility() + " (0=VISIBLE, 4=INVISIBLE, 8=GONE)");
            Logger.v("PKV2-VideoViewSlot", "[" + slotId + "]   - alpha: " + cloudVideoView.getAlpha());
            Logger.v("PKV2-VideoViewSlot", "[" + slotId + "]   - parent: " + (cloudVideoView.getParent() != null ? "" : "null"));

            // Visibility is forced before binding, so the player is attached to a view that is
            // shown.
            if (cloudVideoView.getVisibility() != View.VISIBLE) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                cloudVideoView.setVisibility(View.VISIBLE);
            }

            Logger.v("PKV2-VideoViewSlot", "[" + slotId + "] 🔗 调用PlayerManager.rebindSecondaryRtmpPlayerView");
            playerManager.rebindSecondaryRtmpPlayerView(cloudVideoView);

            Logger.v("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));

        } catch (Exception e) {
            Logger.e("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""), e);
        }
    }

    /**
     * Marks the first frame as gone and hides the container, so the slot waits for a new first
     * frame. Within 500 ms of the last first frame the call is ignored: frame at 10000 ms and
     * reset at 10300 ms gives 300 elapsed and is skipped, while a reset at 10600 ms proceeds.
     * pendingVisible and visible stay as they are, so a later first frame on a visible slot raises
     * alpha again.
     */
    public void resetFirstFrameState() {
        float currentAlpha = container.getAlpha();
        Logger.w("PKV2-VideoViewSlot", "🚨🚨🚨 [ALPHA-TRACE] resetFirstFrameState() 被调用");
        Logger.w("PKV2-VideoViewSlot", "🚨   - slotId: " + slotId);
        Logger.w("PKV2-VideoViewSlot", "🚨   - hasFirstFrame(当前): " + hasFirstFrame);
        Logger.w("PKV2-VideoViewSlot", "" + currentAlpha);
        Logger.w("PKV2-VideoViewSlot", "🚨   - firstFrameReceivedTime: " + firstFrameTime);
        Logger.w("PKV2-VideoViewSlot", "" + captureCallerTrace());

        // 首帧保护：如果距离上次首帧足够短（<500ms），跳过重置
        if (hasFirstFrame && firstFrameTime > 0) {
            long now = System.currentTimeMillis();
            long elapsed = now - firstFrameTime;
            if (elapsed < 500) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + "" + elapsed + "" + NPStringFog.decode("") + currentAlpha);
                return;
            }
        }

        Logger.i("PKV2-VideoViewSlot", "[" + slotId + "" +
                hasFirstFrame + " -> false, " +
                "pendingVisible=" + pendingVisible +
                ", isVisible=" + visible + ", alpha=" + currentAlpha);

        // The flag is cleared before the private-chat check, so even a sub_ slot that keeps its
        // alpha needs a new first frame before hasFirstFrame is true again.
        hasFirstFrame = false;

        // 私聊模式（playMode=7）的副槽位保持可见，不重置alpha
        PlayerManager pm = PlayerManager.getInstance();
        if (pm != null) {
            boolean isPrivateMode = pm.getPlayState() == PlayMode.PRIVATE_CHAT.getValue();
            boolean isSubSlot = slotId != null && slotId.startsWith("sub_");
            if (isPrivateMode && isSubSlot) {
                Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 私聊模式副槽位（本地视频），跳过alpha重置，保持可见（当前alpha=" + currentAlpha + "");
                return;
            }
        }

        // 隐藏容器
        if (container.getAlpha() > 0.0f) {
            container.setAlpha(0.0f);
            Logger.w("PKV2-VideoViewSlot", "[" + slotId + "] 🎬 同步隐藏容器（alpha=0）防止无视频黑屏");
        }
    }

    /**
     * 槽位复用前重置首帧状态（已有首帧时跳过）
     */
    public void prepareForReuse() {
        float currentAlpha = container.getAlpha();
        Logger.w("PKV2-VideoViewSlot", "");
        Logger.w("PKV2-VideoViewSlot", "🚨   - slotId: " + slotId);
        Logger.w("PKV2-VideoViewSlot", "🚨   - hasFirstFrame(当前): " + hasFirstFrame);
        Logger.w("PKV2-VideoViewSlot", "" + currentAlpha);
        Logger.w("PKV2-VideoViewSlot", "🚨   - isVisible: " + visible);
        Logger.w("PKV2-VideoViewSlot", "" + captureCallerTrace());

        // Once a frame has arrived the reset is refused completely, so the slot keeps its alpha
        // and any pending RTMP rebind.
        if (hasFirstFrame) {
            Logger.w("PKV2-VideoViewSlot", "[" + slotId + "] 🛡️ prepareForReuse: hasFirstFrame=true，跳过重置（与iOS同步的竞态保护）");
            return;
        }

        if (pendingRtmpRebind != null) {
            workHandler.removeCallbacks(pendingRtmpRebind);
            pendingRtmpRebind = null;
            Logger.w("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 prepareForReuse: 已取消待执行的RTMP rebind任务");
        }

        // Only alpha and first-frame bookkeeping are reset; visible and pendingVisible stay, so a
        // slot still logically visible reappears on its next first frame.
        container.setAlpha(0.0f);
        Logger.w("PKV2-VideoViewSlot", "[" + slotId + "");

        hasFirstFrame = false;
        firstFrameTime = 0L;
        retryCount = 0;
        Logger.w("PKV2-VideoViewSlot", "[" + slotId + "] 🔄 prepareForReuse: 已重置首帧状态");
    }

    /**
     * Replaces the TextureView with a new one that has its own surface listener, then hides the
     * slot until a new first frame. savedSurfaceTexture is kept, so the new view's
     * onSurfaceTextureAvailable can put the old texture back. Off the main thread
     * ensureTextureView only posts the creation, so textureView is still null at the visibility
     * step. The new view is added last and draws above the cloud view.
     */
    public void recreateTextureView() {
        Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔥🔥🔥 [2025-12-28修复] 开始重新创建TextureView");

        // 移除旧的TextureView
        if (textureView != null) {
            container.removeView(textureView);
            Logger.d("PKV2-VideoViewSlot", "[" + slotId + "" + Integer.toHexString(textureView.hashCode()));
            textureView = null;
        }

        // 创建新的TextureView
        ensureTextureView();
        if (textureView != null) {
            textureView.setVisibility(View.VISIBLE);
            Logger.d("PKV2-VideoViewSlot", "[" + slotId + "" + Integer.toHexString(textureView.hashCode()));
        }

        // 重置首帧状态，等待新Surface的首帧
        hasFirstFrame = false;
        // pendingVisible=true，确保首帧后能恢复alpha
        pendingVisible = true;
        container.setAlpha(0.0f);
        Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 已重置首帧状态，等待新的首帧到达");
    }

    /**
     * Requested visibility; it can be true while alpha is still 0 waiting for a first frame.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * True from a first frame, real or forced, until the next reset, recreateTextureView or
     * cleanup.
     */
    public boolean hasFirstFrame() {
        return hasFirstFrame;
    }

    /**
     * Sets alpha directly without changing visible, pendingVisible or hasFirstFrame, so a later
     * first-frame or setVisible call can override it.
     */
    public void setContainerAlpha(float alpha) {
        if (container != null) {
            container.setAlpha(alpha);
            Logger.i("PKV2-VideoViewSlot", "[" + slotId + "" + alpha);
        }
    }

    public LayoutMode getLayoutMode() {
        return layoutMode;
    }

    /**
     * Creates the cloud view on demand before returning it; off the main thread the creation is
     * only posted, so the result can be null.
     */
    public TXCloudVideoView getCloudVideoView() {
        Logger.d("PKV2-VideoViewSlot", "📍📍📍 [诊断-获取] getCloudVideoView被调用 - slotId: " + slotId);
        Logger.d("PKV2-VideoViewSlot", "" + (cloudVideoView != null ? "" : "null"));

        ensureCloudVideoView();

        Logger.d("PKV2-VideoViewSlot", "");
        Logger.d("PKV2-VideoViewSlot", "" + (cloudVideoView != null ? "" : "null"));
        if (cloudVideoView != null) {
            Logger.d("PKV2-VideoViewSlot", "📍   - visibility: " + cloudVideoView.getVisibility());
            Logger.d("PKV2-VideoViewSlot", "📍   - parent: " + (cloudVideoView.getParent() == null ? "null" : ""));
        }

        return cloudVideoView;
    }

    /**
     * Same lazy rule as getCloudVideoView: off the main thread this can return null.
     */
    public TextureView ensureAndGetTextureView() {
        ensureTextureView();
        return textureView;
    }

    /**
     * 将CloudVideoView尺寸强制设置为容器尺寸
     */
    private void fixCloudVideoViewSize() {
        Logger.w("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 [宽度471修复] fixCloudVideoViewSize 开始");

        if (cloudVideoView != null) {
            cloudVideoView.requestLayout();
            cloudVideoView.invalidate();

            int containerWidth = container.getWidth();
            int containerHeight = container.getHeight();
            Logger.w("PKV2-VideoViewSlot", "[" + slotId + "" + containerWidth + "" + containerHeight);

            // Fixed pixel params replace match-parent. A container not laid out yet (size 0)
            // leaves the params unchanged, and only the layout request above takes effect.
            if (containerWidth > 0 && containerHeight > 0) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        containerWidth, containerHeight);
                cloudVideoView.setLayoutParams(params);
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 已设置CloudVideoView尺寸为: " + containerWidth + "" + containerHeight);
            }
        } else {
            Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
        }
    }

    /**
     * 修复TextureView的parent及CloudVideoView的alpha
     */
    private void fixTextureViewParentAlpha() {
        // The TextureView's parent is the container here, so this raises container alpha to 1 if
        // it was lowered; the cloud view's whole subtree is then forced to alpha 1 as well.
        if (textureView != null && textureView.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) textureView.getParent();
            if (parent != null && parent.getAlpha() < 1.0f) {
                float oldAlpha = parent.getAlpha();
                parent.setAlpha(1.0f);
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + "] 🔧 修复TextureView parent alpha: " + oldAlpha + "");
            }
        }
        if (cloudVideoView != null) {
            restoreAlphaRecursive(cloudVideoView);
        }
    }

    /**
     * 递归恢复View及其所有子View的alpha为1.0
     */
    private void restoreAlphaRecursive(View view) {
        if (view == null) return;

        if (view.getAlpha() < 1.0f) {
            float oldAlpha = view.getAlpha();
            view.setAlpha(1.0f);
            Logger.w("PKV2-VideoViewSlot", "[" + slotId + "" + view.getClass().getSimpleName() +
                    " " + oldAlpha + "");
        }

        // 递归处理子View
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first: each child's subtree is finished before the next sibling, and views
            // already at alpha 1 are left as they are.
            for (int i = 0; i < group.getChildCount(); i++) {
                restoreAlphaRecursive(group.getChildAt(i));
            }
        }
    }

    /**
     * Clears the first frame and hides the slot while marking it pending, so the next first frame
     * reveals it. Main slots ignore the call within 500 ms of their last first frame. Sub slots
     * fully on screen in a PK-protected state (with a first frame) or in a private or preview
     * state keep alpha 1, but their first-frame and pending flags are still cleared. Otherwise
     * alpha drops to 0 only when visible and above 0; a hidden slot still gets
     * pendingVisible=true.
     */
    public void forceResetFirstFrameStateWithAlpha() {
        float currentAlpha = container.getAlpha();
        Logger.w("PKV2-VideoViewSlot", "🚨🚨🚨 [ALPHA-TRACE] forceResetFirstFrameStateWithAlpha() 被调用");
        Logger.w("PKV2-VideoViewSlot", "🚨   - slotId: " + slotId);
        Logger.w("PKV2-VideoViewSlot", "🚨   - hasFirstFrame(当前): " + hasFirstFrame);
        Logger.w("PKV2-VideoViewSlot", "" + currentAlpha);
        Logger.w("PKV2-VideoViewSlot", "🚨   - isVisible: " + visible);
        Logger.w("PKV2-VideoViewSlot", "🚨   - firstFrameReceivedTime: " + firstFrameTime);
        Logger.w("PKV2-VideoViewSlot", "" + captureCallerTrace());

        // 首帧保护：主频道如果距离上次首帧足够短（<500ms），跳过重置
        if (slotId.startsWith("main_") && hasFirstFrame && firstFrameTime > 0) {
            long now = System.currentTimeMillis();
            long elapsed = now - firstFrameTime;
            if (elapsed < 500) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + "" + elapsed + "" + NPStringFog.decode("") + currentAlpha);
                return;
            }
        }

        // 副频道在PK/私聊/预览模式下正在显示时，跳过alpha重置
        if (slotId.startsWith("sub_")) {
            PlayerManager pm = PlayerManager.getInstance();
            if (pm != null) {
                int playMode = pm.getPlayState();
                if (PlayMode.isPkProtected(playMode)) {
                    // Protection needs the slot fully shown; alpha below 1 or no first frame falls
                    // through to the normal reset.
                    if (hasFirstFrame && visible && currentAlpha >= 1.0f) {
                        Logger.w("PKV2-VideoViewSlot", "[" + slotId + "] 🛡️ PK模式保护：副频道正在显示，跳过alpha重置");
                        Logger.w("PKV2-VideoViewSlot", "[" + slotId + "] 🛡️ PlayMode=" + playMode + ", alpha=" + currentAlpha + NPStringFog.decode(""));
                        hasFirstFrame = false;
                        pendingVisible = false;
                        return;
                    }
                }

                // 私聊/预览模式下的保护逻辑
                if (PlayMode.isPrivateOrPreview(playMode)) {
                    if (visible && currentAlpha >= 1.0f) {
                        Logger.w("PKV2-VideoViewSlot", "[" + slotId + "] 🛡️ 私聊/预览模式保护：副频道正在显示，跳过alpha重置");
                        Logger.w("PKV2-VideoViewSlot", "[" + slotId + "] 🛡️ PlayMode=" + playMode + ", alpha=" + currentAlpha + NPStringFog.decode(""));
                        hasFirstFrame = false;
                        pendingVisible = false;
                        return;
                    }
                }
            }
        }

        Logger.i("PKV2-VideoViewSlot", "[" + slotId + "" +
                hasFirstFrame + " -> false, " +
                "alpha=" + currentAlpha + " -> 0.0");

        hasFirstFrame = false;
        pendingVisible = true;

        if (visible && currentAlpha > 0.0f) {
            container.setAlpha(0.0f);
            Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
        }
    }

    /**
     * 强制设置首帧状态为已接收，可见时恢复alpha为1.0
     */
    public void forceFirstFrameReceived() {
        Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔥🔥🔥 [智能升级] 强制设置首帧状态为已接收");
        Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔥   - 当前hasFirstFrame: " + hasFirstFrame + " -> true");
        Logger.d("PKV2-VideoViewSlot", "[" + slotId + "" + container.getAlpha());

        // 强制设置首帧状态
        hasFirstFrame = true;
        // Clearing pendingVisible means a hidden slot will not show itself on a later frame; a
        // following setVisible(true) shows it at once because hasFirstFrame is true. The fresh
        // timestamp also arms the 500 ms guard in the reset methods.
        pendingVisible = false;

        // 强制设置firstFrameTime
        firstFrameTime = System.currentTimeMillis();
        // 可见时强制设置alpha为1.0
        if (visible && container.getAlpha() < 1.0f) {
            container.setAlpha(1.0f);
            Logger.d("PKV2-VideoViewSlot", "[" + slotId + "" + container.getAlpha() + " -> 1.0");
        }

        Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 [智能升级] 首帧状态强制设置完成");
    }

    /**
     * 设置CloudVideoView的尺寸
     *
     * @param width  目标宽度（像素）
     * @param height 目标高度（像素）
     */
    public void setCloudVideoSize(int width, int height) {
        // A null cloud view or a non-positive size is ignored; the view is not created here.
        if (cloudVideoView != null && width > 0 && height > 0) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            cloudVideoView.setLayoutParams(params);
            cloudVideoView.requestLayout();
            cloudVideoView.invalidate();
            Logger.d("PKV2-VideoViewSlot", "[" + slotId + "" + width + "" + height);
        }
    }

    /**
     * 获取调用堆栈（用于alpha问题定位）
     *
     * @return 调用堆栈的简化描述
     */
    private String captureCallerTrace() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            StringBuilder sb = new StringBuilder();

            // 跳过 getStackTrace、captureCallerTrace 和直接调用者
            int startIndex = Math.min(3, stackTrace.length - 1);
            // Takes up to five frames starting at index 3. Example: a 12-frame stack yields frames
            // 3 to 7; a 2-frame stack starts at 1 and yields only frame 1.
            int endIndex = Math.min(startIndex + 5, stackTrace.length);

            for (int i = startIndex; i < endIndex; i++) {
                if (i > startIndex) {
                    sb.append(" <- ");
                }
                StackTraceElement element = stackTrace[i];
                // 简化类名
                String className = element.getClassName();
                // Only the simple class name is kept, so anonymous and nested classes appear with
                // their $ suffix.
                int lastDot = className.lastIndexOf('.');
                if (lastDot != -1) {
                    className = className.substring(lastDot + 1);
                }
                sb.append(className).append(".").append(element.getMethodName())
                        .append(":").append(element.getLineNumber());
            }

            return sb.toString();
        } catch (Exception e) {
            return "获取调用栈失败: " + e.getMessage();
        }
    }

    /**
     * 设置布局模式，切换到半屏时按需安排重新绑定
     */
    public void setLayoutMode(LayoutMode newLayoutMode) {
        LayoutMode oldLayoutMode = layoutMode;
        // Setting the same mode again does nothing, so no rebind is rescheduled. Otherwise the new
        // params are applied first and then the slot-specific rebinds are scheduled.
        if (oldLayoutMode != newLayoutMode) {
            Logger.i("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") +
                    oldLayoutMode + " -> " + newLayoutMode);

            Logger.d("PKV2-LAYOUT-DEBUG", "[VideoViewSlot.setLayoutMode] slot=" + slotId +
                    ", " + oldLayoutMode + "" + newLayoutMode +
                    ", containerSize=" + (container != null ? container.getWidth() + "" + container.getHeight() : "null"));

            layoutMode = newLayoutMode;
            applyLayoutParams();

            // 副频道切换到半屏时延迟重新绑定
            if (slotId.startsWith("sub_") && (newLayoutMode == LayoutMode.LEFT_HALF || newLayoutMode == LayoutMode.RIGHT_HALF)) {
                PlayerManager playerManager = PlayerManager.getInstance();
                Integer playMode = playerManager != null ? playerManager.getPlayState() : null;
                boolean isSecondaryRtmpMode = playMode != null && (playMode == PlayMode.RTC_RTMP.getValue() || playMode == PlayMode.RTMP_RTMP.getValue());
                String rtmpPrefix = isSecondaryRtmpMode ? "" : "";

                Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") +
                        playMode + NPStringFog.decode("") + rtmpPrefix);

                // 非RTMP模式且playMode为6或8时，需要等待dstTargetUid就绪
                if (!isSecondaryRtmpMode && playMode != null && (playMode == PlayMode.RTMP_RTC.getValue() || playMode == PlayMode.LOCAL_PREVIEW.getValue())) {
                    Integer currentUid = playerManager != null ? playerManager.getDstTargetRemoteUid() : 0;
                    Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + currentUid);

                    // currentUid is an Integer compared with an int, so it is unboxed.
                    // playerManager cannot be null here, because playMode would then be null and
                    // this branch not taken.
                    if (currentUid == 0) {
                        Logger.d("PKV2-VideoViewSlot", "[" + slotId + "");
                        // Returning here also skips the main-slot branch below, which a sub_ slot
                        // cannot enter anyway.
                        awaitingSecondaryParams = true;
                        return;
                    } else {
                        Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + currentUid + "），延迟300ms执行rebind");
                    }
                }

                Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));

                // A newer layout change cancels the rebind scheduled by an older one, so only the
                // last change within 300 ms rebinds.
                if (pendingSubRebind != null) {
                    mainHandler.removeCallbacks(pendingSubRebind);
                    Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                }

                pendingSubRebind = new Runnable() {
                    @Override
                    public void run() {
                        Logger.v("PKV2-REBIND", "" + slotId + NPStringFog.decode("") + Thread.currentThread().getName());
                        pendingSubRebind = null;
                        rebindSecondaryRemoteVideo();
                    }
                };
                mainHandler.postDelayed(pendingSubRebind, 300);
                Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
            }

            // 主频道从全屏切换到半屏时重新绑定
            if (slotId.startsWith("main_") && hasFirstFrame && oldLayoutMode == LayoutMode.FULL_SCREEN &&
                    (newLayoutMode == LayoutMode.LEFT_HALF || newLayoutMode == LayoutMode.RIGHT_HALF)) {
                // Reached only by a main_ slot that already has a first frame and moves from
                // FULL_SCREEN to a half; half-to-half changes and slots without a frame do not
                // rebind.
                Logger.d("PKV2-VideoViewSlot", "[" + slotId + "");

                // Debounced like the secondary path, but with a 100 ms delay; cleanup can cancel
                // it through the same field.
                if (pendingMainRebind != null) {
                    mainHandler.removeCallbacks(pendingMainRebind);
                    Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                }

                pendingMainRebind = new Runnable() {
                    @Override
                    public void run() {
                        Logger.d("PKV2-VideoViewSlot", "[" + slotId + "");
                        pendingMainRebind = null;
                        rebindMainRtcRemoteVideo();
                    }
                };
                mainHandler.postDelayed(pendingMainRebind, 100);
                Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
            }
        }
    }

    /**
     * 重新绑定主频道RTC远程视频到TextureView
     */
    private void rebindMainRtcRemoteVideo() {
        try {
            Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 开始重新绑定主频道RTC远程视频");

            // 只在RTC主频道模式下执行
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                return;
            }

            // The rebind proceeds when either getPlayState or getPlayModeValue is SINGLE_RTC,
            // RTC_RTC or RTC_RTMP, so one matching reading is enough.
            int playMode = playerManager.getPlayState();
            int playModeValue = playerManager.getPlayModeValue();
            boolean playerPlayModeMatch = (playMode == PlayMode.SINGLE_RTC.getValue() || playMode == PlayMode.RTC_RTC.getValue() || playMode == PlayMode.RTC_RTMP.getValue());
            boolean playModeValueMatch = (playModeValue == PlayMode.SINGLE_RTC.getValue() || playModeValue == PlayMode.RTC_RTC.getValue() || playModeValue == PlayMode.RTC_RTMP.getValue());
            Logger.d("PKV2-VideoViewSlot", "[" + slotId + "" + playMode + NPStringFog.decode("") + playModeValue);

            if (!playerPlayModeMatch && !playModeValueMatch) {
                Logger.i("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 非RTC主频道模式，跳过重新绑定");
                return;
            }

            Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 检测到RTC主频道模式，执行重新绑定");

            if (textureView == null) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                return;
            }

            // An unavailable surface ends the call with no retry; onSurfaceTextureAvailable
            // schedules its own rebind when the surface arrives.
            if (!textureView.isAvailable()) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                return;
            }

            int targetUid = playerManager.getTargetUid();
            if (targetUid <= 0) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + targetUid);
                return;
            }

            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager == null) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                return;
            }

            Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 调用ChannelManager.setupRemoteVideo - UID: " + targetUid + ", TextureView: " + Integer.toHexString(textureView.hashCode()));
            channelManager.setupRemoteVideo(textureView, true, targetUid);
            Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));

        } catch (Exception e) {
            Logger.e("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""), e);
        }
    }

    /**
     * 重新绑定主频道RTC视图，必要时恢复TextureView可见
     */
    private void rebindMainRtcView() {
        try {
            Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 开始重新绑定主频道RTC视图");

            // 只在RTC主频道模式下执行
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                return;
            }

            // Same mode, surface and uid checks as rebindMainRtcRemoteVideo; this variant also
            // forces the TextureView VISIBLE before binding.
            int playMode = playerManager.getPlayState();
            int playModeValue = playerManager.getPlayModeValue();
            boolean playerPlayModeMatch = (playMode == PlayMode.SINGLE_RTC.getValue() || playMode == PlayMode.RTC_RTC.getValue() || playMode == PlayMode.RTC_RTMP.getValue());
            boolean playModeValueMatch = (playModeValue == PlayMode.SINGLE_RTC.getValue() || playModeValue == PlayMode.RTC_RTC.getValue() || playModeValue == PlayMode.RTC_RTMP.getValue());

            if (!playerPlayModeMatch && !playModeValueMatch) {
                Logger.i("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 非RTC主频道模式(当前:" + playMode + NPStringFog.decode("") + playModeValue + NPStringFog.decode(""));
                return;
            }

            Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 检测到RTC主频道模式(当前:" + playMode + NPStringFog.decode("") + playModeValue + NPStringFog.decode(""));

            if (textureView == null) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                return;
            }

            if (!textureView.isAvailable()) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                return;
            }

            // 确保TextureView可见
            if (textureView.getVisibility() != View.VISIBLE) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                textureView.setVisibility(View.VISIBLE);
            }

            int targetUid = playerManager.getTargetUid();
            if (targetUid <= 0) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + targetUid);
                return;
            }

            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager == null) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                return;
            }

            Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 调用ChannelManager.setupRemoteVideo - UID: " + targetUid + ", TextureView: " + Integer.toHexString(textureView.hashCode()));
            channelManager.setupRemoteVideo(textureView, true, targetUid);
            Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));

        } catch (Exception e) {
            Logger.e("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""), e);
        }
    }

    /**
     * RTMP/PK模式下将CloudVideoView绑定到主频道播放器
     */
    private void bindMainCloudView() {
        try {
            Logger.d("PKV2-VideoViewSlot", "[" + slotId + "");

            // 只在RTMP/PK主频道模式下执行
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                return;
            }

            // The RTMP-main counterpart of the RTC checks: either reading being SINGLE_RTMP,
            // RTMP_RTMP or RTMP_RTC is enough to bind.
            int playMode = playerManager.getPlayState();
            int playModeValue = playerManager.getPlayModeValue();
            boolean playerPlayModeMatch = (playMode == PlayMode.SINGLE_RTMP.getValue() || playMode == PlayMode.RTMP_RTMP.getValue() || playMode == PlayMode.RTMP_RTC.getValue());
            boolean playModeValueMatch = (playModeValue == PlayMode.SINGLE_RTMP.getValue() || playModeValue == PlayMode.RTMP_RTMP.getValue() || playModeValue == PlayMode.RTMP_RTC.getValue());

            if (!playerPlayModeMatch && !playModeValueMatch) {
                Logger.i("PKV2-VideoViewSlot", "[" + slotId + "" + playMode + NPStringFog.decode("") + playModeValue + NPStringFog.decode(""));
                return;
            }

            Logger.d("PKV2-VideoViewSlot", "[" + slotId + "" + playMode + NPStringFog.decode("") + playModeValue + NPStringFog.decode(""));

            // Off the main thread ensureCloudVideoView only posts the creation, hence the second
            // null check.
            if (cloudVideoView == null) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                ensureCloudVideoView();
            }

            if (cloudVideoView == null) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                return;
            }

            // 确保CloudVideoView可见
            if (cloudVideoView.getVisibility() != View.VISIBLE) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                cloudVideoView.setVisibility(View.VISIBLE);
            }

            // Hands the now visible cloud view to PlayerManager as the primary RTMP render target.
            playerManager.rebindPrimaryRtmpPlayerView(cloudVideoView);
            Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));

        } catch (Exception e) {
            Logger.e("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""), e);
        }
    }

    /**
     * 解绑副频道远程视频（RTMP副频道模式下跳过）
     */
    private void unbindSecondaryRemoteVideo() {
        try {
            Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 开始解绑副频道远程视频");

            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                return;
            }

            int playMode = playerManager.getPlayState();
            Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 当前播放模式: " + playMode);

            // RTMP secondary states are left bound because they render into the cloud view, not
            // the TextureView whose surface is going away.
            if (playMode == PlayMode.RTMP_RTMP.getValue() || playMode == PlayMode.RTC_RTMP.getValue()) {
                Logger.d("PKV2-VideoViewSlot", "[" + slotId + "");
                return;
            }

            // Without a positive target uid there is nothing to unbind, so the call ends here.
            int dstUid = playerManager.getDstTargetRemoteUid();
            if (dstUid <= 0) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode("") + dstUid + "" + playMode);
                return;
            }

            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager == null) {
                Logger.w("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));
                return;
            }

            Logger.d("PKV2-VideoViewSlot", "[" + slotId + "] 🔥 调用ChannelManager.unbindSecondaryRemoteVideo - UID: " + dstUid);
            channelManager.unbindSecondaryRemoteVideo(dstUid);
            Logger.d("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""));

        } catch (Exception e) {
            Logger.e("PKV2-VideoViewSlot", "[" + slotId + NPStringFog.decode(""), e);
        }
    }

}
