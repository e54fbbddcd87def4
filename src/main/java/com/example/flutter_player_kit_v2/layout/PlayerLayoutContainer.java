/*
 * Hosts two video panes in one FrameLayout: leftContainer is the large or left pane,
 * rightContainer the right PK pane or a draggable small window. SINGLE fills the view with the
 * left pane, PK_DUAL places two half-width panes at pkTop with pkHeight, and PRIVATE_CHAT sizes
 * the small window from smallWindowWidth, smallWindowHeight, marginTop and rightInset. Callers
 * hand in parameters through setPkLayoutParams or setPrivateChatLayoutParams, then switchToMode
 * applies a mode animated or at once, holding it in pendingMode while the view has no height.
 * Posted and delayed tasks, onMeasure and onLayout re-check the geometry and restore slot alpha
 * and visibility; mode changes and clicks go out as EventCenter events.
 */
package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.HashMap;
import java.util.Map;

import logging.Logger;
import obfuse.NPStringFog;
import app.player.EventCenter;
import app.player.PlayerManager;
import android.view.Gravity;
import app.video.VideoViewManager;
import app.player.PrivateChatController;
import android.graphics.Color;
import android.util.TypedValue;
import android.animation.ValueAnimator;
import android.graphics.Outline;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import app.video.VideoViewSlot;
import app.player.ChannelManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.animation.DecelerateInterpolator;
import java.util.ArrayList;
import java.util.List;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewParent;
import app.player.PlayMode;
import android.graphics.drawable.Drawable;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import java.io.File;

/**
 * Every method reads or changes views, so calls belong on the main thread; only setVideoVisible
 * and layoutDualPanes check the looper and re-post themselves when called from another thread.
 * Most positioning uses setX and setY, which only change the translation on top of the position
 * the layout pass computes from LayoutParams, which is why many steps reset translation before
 * relying on margins.
 */
public class PlayerLayoutContainer extends FrameLayout {

    /**
     * The three layouts the container can show. currentMode holds the one in effect, pendingMode a
     * target that switchToMode could not apply yet.
     */
    public enum LayoutMode {
        SINGLE,
        PK_DUAL,
        PRIVATE_CHAT;

        /**
         * Builds a new array on each call, in declaration order, so a caller can change the
         * returned array without affecting other callers.
         */
        public static LayoutMode[] allModes() {
            return new LayoutMode[]{SINGLE, PK_DUAL, PRIVATE_CHAT};
        }
    }

    /**
     * Assigned by every constructor run, so it refers to the most recently built container;
     * getCurrentInstance returns it.
     */
    public static PlayerLayoutContainer instance;

    /**
     * Created in setupViews with MATCH_PARENT size; it is the full-screen pane in SINGLE and
     * PRIVATE_CHAT and the left half in PK_DUAL. leftPkContainer and largeWindowLayout point to
     * the same object.
     */
    public FrameLayout leftContainer;
    /**
     * Created in setupViews with width 0, placed at the display width and GONE. It becomes the
     * right half in PK_DUAL or the small window in PRIVATE_CHAT; rightPkContainer and
     * smallWindowLayout point to the same object.
     */
    public FrameLayout rightContainer;

    /**
     * Full-size cover image added first to leftContainer, so views added later draw over it;
     * setupAvatar, resetLayout and setVideoVisible hide it.
     */
    public ImageView bigCover;
    /**
     * Circle avatar of the small window, made by createAvatarViews; setVideoVisible,
     * updateSmallWindow and setupAvatar size it to 60 percent of smallWindowWidth, setVideoVisible
     * and updateSmallWindow falling back to 109dp when that gives zero.
     */
    public ImageView smallAvatar;
    /**
     * Full-size image inside rightContainer, the right-side counterpart of bigCover; setupAvatar
     * uses it as the cover for the right position and updateSideAvatar as the right avatar.
     */
    public ImageView avatarImage;
    public ImageView smallCover;

    /**
     * Name label of the large window. setupViews creates it without a parent; setVideoVisible and
     * updateLargeWindow attach it to leftContainer 80dp below center and may recreate it when
     * null.
     */
    public TextView bigName;
    /**
     * Name label of the small window, attached centered inside rightContainer and kept GONE by
     * setVideoVisible when the small window shows an avatar.
     */
    public TextView rightNameText;

    /**
     * These names and URLs are saved by setAvatarInfo and read again whenever setVideoVisible,
     * updateLargeWindow or updateSmallWindow rebuild an avatar, so a later setAvatarInfo call
     * changes what those methods show next.
     */
    public String leftAvatarUrl;
    public String rightAvatarUrl;
    public String leftName;
    public String rightName;

    public int leftHeadWidth;
    public int leftHeadHeight;
    public int rightHeadWidth;
    public int layoutWidth;

    /**
     * The animation currently owned by this view, stored by animateToPkMode and
     * animateResetToSingle so cancelAnimation and onDetachedFromWindow can stop it.
     */
    public AnimatorSet animatorSet;

    /**
     * Mode in effect. Besides switchToMode, the methods applyPkLayout, updateLayoutForPk,
     * restoreFullscreenLayout, restorePrivateChatLayout, updateLayout and the animation listeners
     * assign it directly, so it can change without a mode-change event being sent.
     */
    public LayoutMode currentMode = LayoutMode.SINGLE;
    /**
     * Set by setPrivateChatLayoutParams. switchToMode defers PRIVATE_CHAT while it is false, and
     * updateLayout hides the small window while it is false.
     */
    public boolean privateChatParamsReceived = false;
    public long lastTapTime = 0L;
    /**
     * Last showLocal/showRemote pair seen by setVideoVisible, logged next to the new pair when two
     * calls come within 100ms.
     */
    public String lastVideoVisibleState = "";

    /**
     * Small-window width in pixels as handed to setPrivateChatLayoutParams, negatives stored as 0.
     * A value of 0 means no small window: most show paths check it before doing anything.
     */
    public double smallWindowWidth = 0.0;
    /**
     * Gap in pixels from the top of this view to the small window; used directly as topMargin or
     * Y.
     */
    public double marginTop = 0.0;
    /**
     * Gap in pixels from the right edge. The window's left is view width minus smallWindowWidth
     * minus this value: in a 1080px view with a 300px window and a 30px inset, left is 750.
     */
    public double rightInset = 0.0;

    public boolean dragging = false;
    /**
     * Re-entry guard for updateLayout, set before the heavy part and cleared on the later exits so
     * an overlapping call returns at once.
     */
    public volatile boolean updatingLayout = false;
    /**
     * Time when valid private-chat parameters last arrived; switchToMode refuses to leave
     * PRIVATE_CHAT for 5 seconds after it while remoteActive is set and forceExit is not.
     */
    public long lastUpdateTime = 0L;
    /**
     * Size updateLayout last applied. Comparing it with smallWindowWidth and smallWindowHeight
     * tells updateLayout whether the size changed, which lifts its 50ms throttle and resets
     * smallWindowShown.
     */
    public double appliedSmallWidth = 0.0;
    public double appliedSmallHeight = 0.0;
    /**
     * Start time of the last switchToMode call that got past the same-mode check; a later SINGLE
     * re-check within 800ms of it is skipped.
     */
    public long lastSwitchStart = 0L;
    public long lastModeSwitchTime = 0L;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; move and up events without a
     * preceding down are not consumed.
     */
    public boolean touchInProgress = false;
    public Runnable pendingRunnable = null;
    /**
     * Time of the last updateLayout run that got past the throttle; a repeat within 50ms with an
     * unchanged size is dropped.
     */
    public long lastLayoutUpdateTime = 0L;

    /**
     * Set at the end of showPrivateChatContainer. applySmallWindowFrame only draws without
     * forceVisible while it is true, and the show paths skip their work once it is set.
     * resetLayout, resetSmallWindow, resetSmallWindowFlags, updateLayout and a failed
     * applyVideoLayout clear it.
     */
    public volatile boolean smallWindowShown = false;
    /**
     * Gate for every small-window show path. setPrivateChatLayoutParams sets it when both sizes
     * are positive; resetSmallWindow and reset clear it.
     */
    public volatile boolean smallWindowAllowedToShow = false;
    /**
     * Set by onRemoteCanvasReady and cleared by resetSmallWindow. updateLayout chooses between a
     * next-message and a 500ms delayed show depending on it, and restorePrivateChatLayout and the
     * monitor do nothing while it is false.
     */
    public volatile boolean remoteVideoCanvasReady = false;

    /**
     * Result of getReliableScreenWidth; 0 means not computed yet.
     */
    public int cachedScreenWidth = 0;

    public volatile boolean remoteReady = false;
    /**
     * When true, switchToMode skips its 5-second guard against leaving PRIVATE_CHAT;
     * setPrivateChatLayoutParams clears it on valid parameters.
     */
    public volatile boolean forceExit = false;

    public long lastLayoutTime = 0L;
    public long lastCheckTime = 0L;
    /**
     * True puts the local video in the large window and the remote one in the small window; false
     * the other way round. setVideoVisible and isWindowVideoOn read it on each call.
     */
    public boolean videoPositionRight = false;

    public float touchDownX = 0.0F;
    public float touchDownY = 0.0F;
    public float touchLastX = 0.0F;
    public float touchLastY = 0.0F;

    /**
     * Mode switchToMode could not apply yet, with pendingAnimated as its animation flag.
     * applyPendingMode, called from onSizeChanged, and setPrivateChatLayoutParams apply and clear
     * it.
     */
    public LayoutMode pendingMode = null;
    public boolean modeSwitching = false;

    /**
     * Handler on the main looper; the private-chat monitor posts and removes its tasks here rather
     * than on the view's own queue.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public Runnable monitorRunnable = null;
    /**
     * Animation flag of pendingMode. The private-chat monitor also reads it as its keep-running
     * condition, so the monitor only works while a pending switch is recorded.
     */
    public volatile boolean pendingAnimated = false;
    public boolean initialized = false;

    public float touchStartRawY = -1.0F;
    /**
     * Saved Y of the small window after a drag; it stays at -1 until the first drag. updateLayout
     * and onLayout put the window there while customPosition is set.
     */
    public float customPositionY = -1.0F;

    public Runnable pendingShowTask = null;
    public Runnable pendingHideTask = null;
    public Runnable fallbackTask = null;
    public Runnable monitorTask = null;

    public Runnable onShowSmallWindow = null;
    /**
     * The delayed check posted by applyPkLayout; kept so a new call or cancelAllCallbacks can
     * remove the previous one before it runs.
     */
    public Runnable pkLayoutCheckTask = null;

    /**
     * setupViews runs inside the constructor, so both containers, the covers, avatars and labels
     * exist before any other method is called.
     */
    public PlayerLayoutContainer(Context context) {
        super(context);
        instance = this;
        setupViews();
    }

    /**
     * The static accessors and forwarders below take the container as an argument; the anonymous
     * listeners and runnables in this class go through them to reach fields and methods.
     */
    public static double getPkTop(PlayerLayoutContainer playerLayoutContainer) {
        return playerLayoutContainer.pkTop;
    }

    public static boolean hasCustomPkParams(PlayerLayoutContainer playerLayoutContainer) {
        return playerLayoutContainer.hasCustomPkParams;
    }

    public static boolean isRemoteVideoCanvasReady(PlayerLayoutContainer playerLayoutContainer) {
        return playerLayoutContainer.remoteVideoCanvasReady;
    }

    public static LayoutMode getCurrentMode(PlayerLayoutContainer playerLayoutContainer) {
        return playerLayoutContainer.currentMode;
    }

    public static boolean isPendingAnimated(PlayerLayoutContainer playerLayoutContainer) {
        return playerLayoutContainer.pendingAnimated;
    }

    public static FrameLayout getLeftContainer(PlayerLayoutContainer playerLayoutContainer) {
        return playerLayoutContainer.leftContainer;
    }

    public static Handler getMainHandler(PlayerLayoutContainer playerLayoutContainer) {
        return playerLayoutContainer.mainHandler;
    }

    public static FrameLayout getRightContainer(PlayerLayoutContainer playerLayoutContainer) {
        return playerLayoutContainer.rightContainer;
    }

    // Whether the window shows video (a visible TextureView).
    public static boolean shouldShowVideo(PlayerLayoutContainer playerLayoutContainer, boolean bigWindow) {
        // true checks leftContainer, false rightContainer; a visible TextureView at any depth
        // makes it true. loadAvatar uses this to keep an avatar hidden while video is showing in
        // the same window.
        return playerLayoutContainer.countVisibleViews(bigWindow
                ? playerLayoutContainer.leftContainer : playerLayoutContainer.rightContainer) > 0;
    }

    public static void setCurrentMode(PlayerLayoutContainer playerLayoutContainer, LayoutMode layoutMode) {
        playerLayoutContainer.currentMode = layoutMode;
    }

    public static void setAnimating(PlayerLayoutContainer playerLayoutContainer, boolean animating) {
        playerLayoutContainer.animating = animating;
    }

    public static void setOnShowSmallWindow(PlayerLayoutContainer playerLayoutContainer, Runnable runnable) {
        playerLayoutContainer.onShowSmallWindow = runnable;
    }

    public static void setPkLayoutCheckTask(PlayerLayoutContainer playerLayoutContainer, Runnable runnable) {
        playerLayoutContainer.pkLayoutCheckTask = runnable;
    }

    /**
     * Forwards to the instance dpToPx; the PK animation end listener uses it to turn pkTop into
     * pixels.
     */
    public static int dpToPx(PlayerLayoutContainer playerLayoutContainer, double dp) {
        return playerLayoutContainer.dpToPx(dp);
    }

    public static void onBigWindowClicked(PlayerLayoutContainer playerLayoutContainer) {
        playerLayoutContainer.onBigWindowClicked();
    }

    public static boolean onSmallWindowTouch(PlayerLayoutContainer playerLayoutContainer, View view, MotionEvent motionEvent) {
        return playerLayoutContainer.onSmallWindowTouch(view, motionEvent);
    }

    public static boolean isWindowVideoOn(PlayerLayoutContainer playerLayoutContainer, boolean isBigWindow) {
        return playerLayoutContainer.isWindowVideoOn(isBigWindow);
    }

    public static void notifyLayoutAnimationEnd(PlayerLayoutContainer playerLayoutContainer, LayoutMode layoutMode) {
        playerLayoutContainer.notifyLayoutAnimationEnd(layoutMode);
    }

    public static void restorePrivateChatLayout(PlayerLayoutContainer playerLayoutContainer) {
        playerLayoutContainer.restorePrivateChatLayout();
    }

    public static void stopPrivateChatMonitor(PlayerLayoutContainer playerLayoutContainer) {
        playerLayoutContainer.stopPrivateChatMonitor();
    }

    // The small window may be wrapped in a CardView; return the outermost view.
    private View getActualSmallWindowContainer() {
        // clampX and clampY use this, so a drag is bounded by the outermost view's size, the card
        // when the window is wrapped in one.
        if (this.rightContainer != null && (this.rightContainer.getParent() instanceof CardView)) {
            return (View) this.rightContainer.getParent();
        }
        return this.rightContainer;
    }

    /**
     * Returns the container stored by the last constructor call, or null when none has been built.
     */
    public static PlayerLayoutContainer getCurrentInstance() {
        return instance;
    }

    // Shorter side of the real display, cached after the first lookup.
    private int getReliableScreenWidth() {
        // Once cached the value is reused for the life of the view, even across rotation; the PK
        // math in onLayout and onMeasure relies on it staying the same.
        if (this.cachedScreenWidth > 0) {
            return this.cachedScreenWidth;
        }
        int rawWidth;
        int rawHeight;
        try {
            DisplayMetrics display = new DisplayMetrics();
            ((WindowManager) getContext().getSystemService("window")).getDefaultDisplay().getRealMetrics(display);
            rawWidth = display.widthPixels;
            rawHeight = display.heightPixels;
        } catch (Exception e) {
            // Fallback when the window service lookup or getRealMetrics throws; resource metrics
            // may leave out system bars, so the result can be a little smaller.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            rawWidth = dm.widthPixels;
            rawHeight = dm.heightPixels;
        }
        // Taking the shorter side gives the portrait width in either orientation: a 2400x1080
        // display yields 1080.
        int effective = Math.min(rawWidth, rawHeight);
        // Values outside 1000 to 1600 are only logged; the value is cached and returned anyway.
        if (effective < 1000 || effective > 1600) {
            Logger.warn(NPStringFog.decode("")
                    + effective + ", raw: " + rawWidth + "" + rawHeight);
        }
        this.cachedScreenWidth = effective;
        Logger.info(""
                + effective + " (raw: " + rawWidth + "" + rawHeight + "");
        return effective;
    }

    // Raises video render views above their siblings, searching nested groups.
    public final void bringVideoViewsToFront(ViewGroup vg, String tag) {
        // Children are matched by simple class name containing TextureView, SurfaceView, VideoView
        // or RenderView; a match gets Z 10 and is moved to the end of the child list, and its own
        // children are not searched. Non-matching ViewGroups are searched recursively; any
        // exception ends the walk and is logged.
        if (vg == null) return;
        try {
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                String simpleName = child.getClass().getSimpleName();
                if (!simpleName.contains("TextureView") && !simpleName.contains("SurfaceView")
                        && !simpleName.contains("VideoView") && !simpleName.contains("RenderView")) {
                    if (child instanceof ViewGroup) {
                        bringVideoViewsToFront((ViewGroup) child, tag);
                    }
                } else {
                    // Z 10 lifts the view above siblings at the default elevation, and
                    // bringToFront also makes it last in drawing order among equal Z.
                    child.setZ(10.0f);
                    child.bringToFront();
                    Logger.info("PlayerLayoutContainer \ud83d\udd27 " + tag
                            + "" + simpleName + ""
                            + child.getZ());
                }
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + tag
                    + "" + e.getMessage());
        }
    }

    /**
     * Sends onLayoutModeChanged with the mode name and animated always false;
     * applyModeImmediately, updateLayout and the SINGLE re-apply in switchToMode call it.
     */
    public final void syncModeToDart(LayoutMode mode) {
        Map<String, Object> event = new HashMap<>();
        event.put("mode", mode.name());
        event.put("animated", Boolean.FALSE);
        EventCenter.getInstance().sendEvent("onLayoutModeChanged", event);
    }

    /**
     * Places the small window by layout params: size from the private-chat values, gravity
     * TOP|START, leftMargin = view width minus smallWindowWidth minus rightInset and topMargin =
     * marginTop. Positioning is skipped while the view has no width, yet scheduleFallback is still
     * posted so applyVideoLayout gets its turn.
     */
    public final void showSmallWindowFallback() {
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u964d\u7ea7\u65b9\u6848\uff1a\u6267\u884c\u663e\u793a\u5c0f\u7a97\u903b\u8f91");

            if (this.rightContainer != null) {
                int parentWidth = getWidth();
                if (parentWidth > 0) {
                    double w = this.smallWindowWidth;
                    double h = this.smallWindowHeight;
                    // Example: a 1080px wide view, a 300px window and a 30px inset give leftMargin
                    // 750.
                    int leftMargin = (int) (parentWidth - w - this.rightInset);
                    int topMargin = (int) this.marginTop;
                    ViewGroup.LayoutParams layoutParams = this.rightContainer.getLayoutParams();
                    // Existing FrameLayout params are reused so other fields keep their values;
                    // otherwise new params of the window size are made.
                    FrameLayout.LayoutParams flp = (layoutParams instanceof FrameLayout.LayoutParams)?
                            (FrameLayout.LayoutParams)layoutParams
                            :
                            new FrameLayout.LayoutParams((int)w, (int)h);
                    Logger.info(NPStringFog.decode("")
                            + leftMargin
                            + ", topMargin="
                            + topMargin);
                    flp.width = (int)w;
                    flp.height = (int)h;
                    flp.leftMargin = leftMargin;
                    flp.topMargin = topMargin;
                    flp.rightMargin = 0;
                    flp.bottomMargin = 0;
                    flp.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
                    // Translation is cleared because setX/setY from drags or presets live in
                    // translation and would otherwise add to the margins.
                    this.rightContainer.setTranslationX(0f);
                    this.rightContainer.setTranslationY(0f);
                    this.rightContainer.setLayoutParams(flp);
                    this.rightContainer.requestLayout();
                }
            }

            // Posted so scheduleFallback runs after the layout request above has been processed.
            this.rightContainer.post(() -> scheduleFallback());
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("")
                    + e.getMessage());
        }
    }

    /**
     * 远程视频Canvas就绪时，触发小窗显示逻辑
     */
    public void onRemoteCanvasReady() {
        Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u6536\u5230\u8fdc\u7a0b\u89c6\u9891Canvas\u5c31\u7eea\u901a\u77e5");
        // The flag is set before the check so the later show paths that test it see the canvas as
        // ready.
        this.remoteVideoCanvasReady = true;

        // The same conditions are tested again in showSmallWindowOnCanvasReady, because state can
        // change before the posted task runs.
        if (!this.smallWindowShown && this.smallWindowAllowedToShow &&
                this.smallWindowWidth > 0 && this.smallWindowHeight > 0) {
            Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u8fdc\u7a0b\u89c6\u9891Canvas\u5df2\u5c31\u7eea\uff0c\u89e6\u53d1\u964d\u7ea7\u65b9\u6848\u663e\u793a\u5c0f\u7a97");
            post(() -> showSmallWindowOnCanvasReady());
        }
    }

    /**
     * Depth-first search returning the first TextureView in child order; a child is tested before
     * its own children are searched. Returns null for a null group or when nothing matches.
     */
    public final TextureView findTextureView(ViewGroup vg) {
        if (vg == null) return null;
        try {
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (child instanceof TextureView) {
                    return (TextureView) child;
                }
                if (child instanceof ViewGroup) {
                    TextureView tv = findTextureView((ViewGroup) child);
                    if (tv != null) return tv;
                }
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("")
                    + e.getMessage());
        }
        return null;
    }

    // Puts the private-chat small window back in place and restores the mode if the player is in a private chat.
    public final void restorePrivateChatLayout() {
        // Does nothing until the container exists, the remote canvas is ready, showing is allowed
        // and both sizes are positive; the private-chat monitor calls this every 500ms.
        if (this.rightContainer == null) return;
        if (!this.remoteVideoCanvasReady) return;
        if (!this.smallWindowAllowedToShow) return;
        if (this.smallWindowWidth <= 0 || this.smallWindowHeight <= 0) return;

        // Position is restored only once the view has a width; the visibility and mode steps below
        // run regardless.
        int parentWidth = getWidth();
        if (parentWidth > 0) {
            double w = this.smallWindowWidth;
            double h = this.smallWindowHeight;
            // Target position uses the same formula as the other show paths: width 1080, window
            // 300, inset 30 gives left 750.
            int leftMargin = (int) (parentWidth - w - this.rightInset);
            int topMargin = (int) this.marginTop;

            ViewGroup.LayoutParams layoutParams = this.rightContainer.getLayoutParams();
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) layoutParams;

                float currentX = this.rightContainer.getX();
                float currentY = this.rightContainer.getY();
                // getX is layout left plus translation, so it reflects where the window really is;
                // differences up to 1px are ignored to avoid needless re-layout.
                boolean positionChanged = Math.abs(currentX - leftMargin) > 1 || Math.abs(currentY - topMargin) > 1;

                if (positionChanged) {
                    Logger.warn(NPStringFog.decode(""));
                    Logger.warn(NPStringFog.decode("")
                            + currentX
                            + ""
                            + currentY
                            + NPStringFog.decode("")
                            + leftMargin
                            + ""
                            + topMargin
                            + "");

                    flp.width = (int) w;
                    flp.height = (int) h;
                    flp.leftMargin = leftMargin;
                    flp.topMargin = topMargin;
                    flp.rightMargin = 0;
                    flp.bottomMargin = 0;
                    flp.gravity = android.view.Gravity.TOP | android.view.Gravity.START;

                    // Translation is reset so the margins set above alone decide the position.
                    this.rightContainer.setTranslationX(0f);
                    this.rightContainer.setTranslationY(0f);
                    this.rightContainer.setLayoutParams(flp);
                    this.rightContainer.requestLayout();

                    Logger.info(NPStringFog.decode(""));
                }
            }
        }

        // A hidden small window is made visible and opaque again while showing is still allowed.
        if (this.rightContainer.getVisibility() != View.VISIBLE && this.smallWindowAllowedToShow) {
            Logger.warn(NPStringFog.decode(""));
            this.rightContainer.setVisibility(View.VISIBLE);
            this.rightContainer.setAlpha(1.0f);
            this.rightContainer.bringToFront();
            Logger.info(NPStringFog.decode(""));
        }

        if (this.currentMode != LayoutMode.PRIVATE_CHAT) {
            PlayerManager pm = PlayerManager.getInstance();
            // With no PlayerManager the play state counts as 0, so the mode is not changed.
            int playMode = pm != null ? pm.getPlayState() : 0;

            // Play modes 7 and 8 are private chat and local preview.
            if (playMode == PlayMode.PRIVATE_CHAT.getValue() || playMode == PlayMode.LOCAL_PREVIEW.getValue()) {
                Logger.warn(NPStringFog.decode("")
                        + this.currentMode + "\uff09\uff0cplayMode=" + playMode
                        + "\uff0c\u6062\u590d\u4e3a\u79c1\u804a\u6a21\u5f0f");
                Logger.warn("PKV2-W: [PrivateChatMonitor] \ud83d\udd0d mCurrentMode\u53d8\u5316\u8ffd\u8e2a: " + this.currentMode
                        + NPStringFog.decode("")
                        + playMode + NPStringFog.decode(""));
                this.currentMode = LayoutMode.PRIVATE_CHAT;
                Logger.info(NPStringFog.decode(""));
            }
        }
    }

    // Avatar views of the left and right containers
    public ImageView bigAvatar;

    public String currentTag;
    public int currentState;
    /**
     * True from setLayoutMode until the animation ends or is cancelled. While it is set,
     * setPkLayoutParams and setPrivateChatLayoutParams skip their immediate updates and
     * restoreFullscreenLayout may skip its work.
     */
    public boolean animating = false;

    // PK mode height properties (passed from Flutter layer)
    public double pkTop = 0.0; // PK区域顶部位置（dp）
    public double pkHeight = 0.0; // PK区域高度（dp）
    /**
     * Set by setPkLayoutParams from height > 0, and by layoutDualPanes when it picks up cached
     * values from PlayerManager. The PK sizing code uses pkTop and pkHeight only while it is true.
     */
    public boolean hasCustomPkParams = false;
    /**
     * Small-window height in pixels, same rules as smallWindowWidth.
     */
    public double smallWindowHeight = 0.0;
    public volatile boolean layoutRequested = false;

    public Runnable animationEndRunnable = null;

    /**
     * Guards startPrivateChatMonitor against scheduling a second monitor; only
     * stopPrivateChatMonitor clears it.
     */
    public volatile boolean privateChatMonitorRunning = false;

    /**
     * Set after a drag ends; from then updateLayout and onLayout place the window at
     * customPositionX/Y instead of the computed corner.
     */
    public boolean customPosition = false;

    /**
     * 强制应用PK布局
     */
    public void applyPkLayout() {
        // Applies PK geometry without animation, but only with custom params and a pkHeight of at
        // least 200dp; a smaller height is refused and logged. Widths come from the cached short
        // screen side, so on a 1080px display each pane is 540px.
        if (!hasCustomPkParams || pkHeight <= 0) {
            Logger.warn(NPStringFog.decode(""));
            Logger.warn("PlayerLayoutContainer ⚠️   hasCustomPKParams: " + hasCustomPkParams);
            Logger.warn("PlayerLayoutContainer ⚠️   customPKHeight: " + pkHeight);
            Logger.warn("PlayerLayoutContainer 💡 等待Flutter层调用setPKLayoutParams");
            return;
        }
        // 200 is in dp like pkHeight, so at density 3 the smallest accepted pane is 600px tall.
        if (pkHeight < 200) {
            Logger.error("" + pkHeight + "");
            Logger.error("PlayerLayoutContainer 🚨 这可能是错误的参数，拒绝应用");
            return;
        }

        Logger.info(NPStringFog.decode("") + pkTop + "dp, height: " + pkHeight + "");
        Logger.info("PlayerLayoutContainer 🔥 强制应用PK布局");

        // Apply PK layout state
        // 使用可靠的方法获取屏幕宽度
        int partWidth = getReliableScreenWidth() / 2;

        // PK模式下使用固定高度，不使用MATCH_PARENT
        int containerHeight;
        if (hasCustomPkParams) {
            containerHeight = dpToPx(pkHeight);
        } else {
            containerHeight = getHeight();
        }

        // 顶部偏移
        int topPx;
        if (hasCustomPkParams) {
            topPx = dpToPx(pkTop);
        } else {
            topPx = 0;
        }
        Logger.info("PlayerLayoutContainer 🔥 应用参数 - width: " + partWidth + "px, height: " + containerHeight
                + "px, top: " + topPx + "");

        // 设置左容器
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        // The left pane gets a fixed height instead of MATCH_PARENT so only the PK band is
        // covered; X and Y are set through translation.
        leftParams.width = partWidth;
        leftParams.height = containerHeight; // 使用固定的PK高度，不使用MATCH_PARENT
        leftContainer.setLayoutParams(leftParams);
        // Example: pkTop 100dp at density 3 gives topPx 300, so both panes start 300px below the
        // top.
        leftContainer.setX(0);
        leftContainer.setY(topPx);

        // 设置右容器
        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        rightParams.width = partWidth;
        rightParams.height = containerHeight; // 使用固定的PK高度，不使用MATCH_PARENT
        rightContainer.setLayoutParams(rightParams);
        // The right pane starts where the left ends, so the two halves touch: X 540 on a 1080px
        // display.
        rightContainer.setX(partWidth);
        rightContainer.setY(topPx);

        rightContainer.setVisibility(View.VISIBLE);
        rightContainer.setAlpha(1f);

        Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + currentMode
                + NPStringFog.decode(""));
        currentMode = LayoutMode.PK_DUAL;

        // Removes a queued SINGLE check and layoutRunnable so they cannot undo the PK layout that
        // was just applied.
        cancelPendingTasks(); // cancel pending
        leftContainer.requestLayout();
        rightContainer.requestLayout();
        requestLayout();

        Logger.info("PlayerLayoutContainer 🔥 PK布局强制应用完成 - 左容器: " + partWidth + "" + containerHeight + "" + topPx
                + NPStringFog.decode("") + partWidth + "" + containerHeight + "" + partWidth + "" + topPx
                + NPStringFog.decode(""));

        // 执行延迟验证和修复
        if (pkLayoutCheckTask != null)
            removeCallbacks(pkLayoutCheckTask);
        // Check task run 100ms later: if the mode is still PK_DUAL it compares measured sizes with
        // the targets and, when a width differs, sets the params again and calls forceLayout on
        // both panes.
        pkLayoutCheckTask = new Runnable() {
            @Override
            public void run() {
                // The reference is cleared first so cancelAllCallbacks or a new applyPkLayout call
                // does not try to remove a task that has already run.
                pkLayoutCheckTask = null; // 执行后立即清理

                // 只在PK模式下才执行验证
                if (currentMode != LayoutMode.PK_DUAL) {
                    Logger.info("PlayerLayoutContainer 🛡️ [PK结束修复] PK验证跳过：当前已不是PK模式("
                            + currentMode + "");
                    return;
                }

                // 验证布局是否正确应用
                int actualLeftWidth = leftContainer.getWidth();
                int actualLeftHeight = leftContainer.getHeight();
                int actualRightWidth = rightContainer.getWidth();
                int actualRightHeight = rightContainer.getHeight();

                Logger.info("");
                Logger.info("" + actualLeftWidth
                        + "" + actualLeftHeight);
                Logger.info("" + actualRightWidth
                        + "" + actualRightHeight);
                Logger.info("PlayerLayoutContainer 🔍   期望尺寸: " + partWidth + "" + containerHeight);

                String separator = NPStringFog.decode("");
                // Size mismatches are only logged here; the rewrite below is triggered by a width
                // mismatch alone.
                if (actualLeftWidth != partWidth || actualLeftHeight != containerHeight) {
                    Logger.warn(NPStringFog.decode("") + partWidth + ""
                            + containerHeight + separator + actualLeftWidth + "" + actualLeftHeight);
                }
                if (actualRightWidth != partWidth || actualRightHeight != containerHeight) {
                    Logger.warn(NPStringFog.decode("") + partWidth + ""
                            + containerHeight + separator + actualRightWidth + "" + actualRightHeight);
                }

                // 如果宽度不正确，再次尝试使用LayoutParams修复
                if (actualLeftWidth != partWidth || actualRightWidth != partWidth) {
                    Logger.warn("");
                    ViewGroup.LayoutParams fixLeftParams = leftContainer.getLayoutParams();
                    fixLeftParams.width = partWidth;
                    fixLeftParams.height = containerHeight;
                    leftContainer.setLayoutParams(fixLeftParams);

                    ViewGroup.LayoutParams fixRightParams = rightContainer.getLayoutParams();
                    fixRightParams.width = partWidth;
                    fixRightParams.height = containerHeight;
                    rightContainer.setLayoutParams(fixRightParams);

                    // forceLayout marks the panes for layout on the next pass without requesting
                    // one itself; setLayoutParams above already requests it.
                    leftContainer.forceLayout();
                    rightContainer.forceLayout();
                    Logger.info(NPStringFog.decode(""));
                } else {
                    Logger.info(NPStringFog.decode(""));
                }

            }
        };
        // The delay lets at least one layout pass run before the measured sizes are compared.
        postDelayed(pkLayoutCheckTask, 100); // 延迟100ms执行验证
    }

    /**
     * Returns to a plain SINGLE state without animation: cancels the running animation, clears the
     * pending switch, fills the view with the left pane and hides the right one. PK params are
     * only logged, not cleared, so a later PK switch reuses them.
     */
    public void resetLayout() {
        Logger.info("");

        // 取消动画
        cancelAnimation();

        // 重置模式和PK状态
        currentMode = LayoutMode.SINGLE;
        // animating is cleared directly as well, so the reset state does not depend on what the
        // cancelled animation's listener does.
        animating = false;
        pendingMode = null;
        pendingAnimated = false;
        Logger.info(NPStringFog.decode("") + pkTop + ", customPKHeight: " + pkHeight);

        // First reset left container to full screen
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        // MATCH_PARENT rather than pixel sizes, so the pane follows later size changes of this
        // view.
        leftParams.width = LayoutParams.MATCH_PARENT;
        leftParams.height = LayoutParams.MATCH_PARENT;
        leftContainer.setLayoutParams(leftParams);
        leftContainer.setX(0);
        leftContainer.setY(0);
        leftContainer.setAlpha(1f);

        // 隐藏右容器
        rightContainer.setVisibility(View.GONE);
        // Alpha 0 as well as GONE, so a path that only sets VISIBLE again still shows nothing
        // until it restores alpha.
        rightContainer.setAlpha(0f);

        // 重置小窗显示标志，确保下次通话能正常显示
        smallWindowShown = false;
        // smallWindowShown is cleared above so the show paths treat the next private chat as a
        // first display.
        Logger.info("PlayerLayoutContainer 🔄 重置小窗显示标志，确保下次通话能正常显示");

        // 隐藏遮罩图片
        if (bigCover != null)
            bigCover.setVisibility(View.GONE);
        if (avatarImage != null)
            avatarImage.setVisibility(View.GONE);

        Logger.info(NPStringFog.decode(""));
    }

    /**
     * 设置头像
     */
    public final void setupAvatar(String position, String userName, String avatarUrl, int width, int height) {
        // Prepares one side's avatar: "left" selects bigAvatar, bigCover and leftContainer, any
        // other position the small-window views. The avatar is left GONE here; other steps decide
        // when it becomes visible.
        try {
            Logger.info("" + position
                    + ", name=" + userName + ", url=" + avatarUrl + ", size=" + width
                    + "" + height + "");

            // Any position other than "left", including null, selects the right-side views.
            final ImageView imageView = "left".equals(position) ? bigAvatar : smallAvatar;
            final ImageView coverView = "left".equals(position) ? bigCover : avatarImage;
            final FrameLayout container = "left".equals(position) ? leftContainer : rightContainer;

            if (imageView == null || container == null) {
                Logger.error("PlayerLayoutContainer 🔥 头像视图或容器为null，无法初始化");
                return;
            }

            // Kept GONE while it is re-parented and resized; the container itself is forced
            // visible and opaque.
            imageView.setVisibility(View.GONE);
            imageView.setAlpha(1f);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            container.setVisibility(View.VISIBLE);
            container.setAlpha(1f);
            // 重新添加到容器中
            if (imageView.getParent() != container) {
                // A view can have only one parent, so it is detached from any other container
                // before addView.
                if (imageView.getParent() != null) {
                    ((ViewGroup) imageView.getParent()).removeView(imageView);
                }
                container.addView(imageView);
                Logger.info("PlayerLayoutContainer 🔥 重新添加圆形头像到容器");
            }

            // 头像尺寸
            int avatarSize;
            // Left avatars are a fixed 120dp; right avatars are 60 percent of smallWindowWidth,
            // e.g. 180px for a 300px window, and 0 while no private-chat size is known.
            if ("left".equals(position) || "left".equals(position)) {
                // 左侧头像
                avatarSize = dpToPx(120);
            } else {
                // 右侧头像，按小窗宽度计算
                avatarSize = (int) (smallWindowWidth * 0.60f);
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    avatarSize,
                    avatarSize);
            params.gravity = Gravity.CENTER;
            imageView.setLayoutParams(params);

            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                loadAvatar(imageView, avatarUrl, userName, "left".equals(position));
            } else {
                // 使用昵称做颜色种子，确保不同主播颜色不同
                String colorSeed = (userName != null && !userName.isEmpty()) ? userName : "";
                // Colour fallback: hashCode of the name, low 24 bits kept as RGB and alpha forced
                // to opaque, so the same name always gets the same colour.
                int color = colorSeed.hashCode();
                int backgroundColor = 0xFF000000 | (color & 0xFFFFFF);
                // A hash whose low 24 bits are all zero would give pure black, e.g. a hash of
                // 0x12000000; it is replaced with grey.
                if (backgroundColor == 0xFF000000) {
                    backgroundColor = 0xFF666666; // 默认灰色
                }
                imageView.setBackgroundColor(backgroundColor);
                Logger.info("" + Integer.toHexString(backgroundColor)
                        + NPStringFog.decode("") + colorSeed + "");
            }

            // 遮罩图片设置为不可见
            if (coverView != null) {
                coverView.setVisibility(View.GONE);
            }

            try {

                // With no image yet the cover also gets a name-derived colour; without a name a
                // fixed seed is used.
                if (coverView.getDrawable() == null) {
                    int colorSeed = (userName != null ? userName.hashCode() : 0x666666);
                    int backgroundColor = 0xFF000000 | (colorSeed & 0xFFFFFF);
                    coverView.setBackgroundColor(backgroundColor);
                    Logger.info("" + Integer.toHexString(backgroundColor));
                }
                // 确保图层顺序正确
                coverView.setZ(1f);
                Logger.info("PlayerLayoutContainer 🔥 头像样式应用完成: " + position + NPStringFog.decode("")
                        + coverView.getZ());
            } catch (Exception e) {
                Logger.error("PlayerLayoutContainer 🔥 应用头像样式失败: " + e.getMessage());
            }

            // 强制刷新容器和图层
            container.requestLayout();
            container.invalidate();
            coverView.requestLayout();
            coverView.invalidate();

            Logger.info("PlayerLayoutContainer 🔥 头像视图初始化完成: " + position);
        } catch (Exception e) {
            Logger.error("" + e.getMessage());
        }
    }

    /**
     * 重启布局 - simply clear and restart
     */
    public void restartLayout() {
        // 简单的重置
        resetLayout();
    }

    /**
     * 更新右侧面板布局参数
     */
    public final void updateRightPanelLayout() {
        // Places and sizes the small window from the private-chat values by X/Y rather than
        // margins. Positioning needs a positive rightInset; when the view has no width yet, the
        // display width stands in so the window does not appear at the top-left corner.
        // applyLayoutWhenMeasured calls this while the view is still unmeasured.
        try {
            // 🎯 关键检查：只有private chat激活时才允许显示小窗
            if (!smallWindowAllowedToShow) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            Logger.warn(NPStringFog.decode(""));

            int containerWidth = getWidth();
            // Example: width 1080, window 300, inset 30 and marginTop 200 put the window at (750,
            // 200).
            if (containerWidth > 0 && smallWindowWidth > 0 && rightInset > 0) {
                // 计算右对齐位置
                float rightX = containerWidth - (float) smallWindowWidth - (float) rightInset;
                float topY = (float) marginTop;

                rightContainer.setX(rightX);
                rightContainer.setY(topY);

                Logger.info(NPStringFog.decode("") + rightX + "" + topY + "");
            } else if (containerWidth <= 0) {
                // 容器宽度为0时，以屏幕宽度预设位置，避免出现在左上角
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                // The display width is only an estimate before layout; onContainerLayoutChange
                // corrects X once the view gets its real size.
                if (smallWindowWidth > 0 && rightInset > 0) {
                    float presetX = screenWidth - (float) smallWindowWidth - (float) rightInset;
                    float presetY = (float) marginTop;

                    rightContainer.setX(presetX);
                    rightContainer.setY(presetY);

                    Logger.warn(NPStringFog.decode("") + presetX + "" + presetY + "");
                }
            }

            // 设置小窗尺寸
            if (smallWindowWidth > 0 && smallWindowHeight > 0) {
                // Size goes through LayoutParams while position went through X/Y, so the next
                // layout pass uses the new size without moving the window.
                ViewGroup.LayoutParams params = rightContainer.getLayoutParams();
                params.width = (int) smallWindowWidth;
                params.height = (int) smallWindowHeight;
                rightContainer.setLayoutParams(params);

                Logger.info(NPStringFog.decode("") + (int) smallWindowWidth + "" + (int) smallWindowHeight);

                rightContainer.setVisibility(View.VISIBLE);
                rightContainer.setAlpha(1f);
                rightContainer.bringToFront();

                // 通知管理器并延迟修复小窗布局
                VideoViewManager manager = VideoViewManager.getInstance();
                if (manager != null) {
                    manager.debugPrivateChatLayout();

                    Logger.info(NPStringFog.decode(""));
                    // The 200ms delay lets the size change lay out before repairPrivateChatLayout
                    // restores slot alpha and visibility.
                    rightContainer.postDelayed(() -> repairPrivateChatLayout(manager), 200L); // 200ms延迟验证
                    return;
                }
                Logger.error(NPStringFog.decode(""));
                return;
            }

            // 尺寸无效时隐藏小窗
            Logger.warn(NPStringFog.decode("") + smallWindowWidth + "" + smallWindowHeight + "");
            // Reached only when a size is not positive: the window is hidden but kept in layout
            // (INVISIBLE, alpha 0).
            rightContainer.setVisibility(View.INVISIBLE);
            rightContainer.setAlpha(0f);

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * 重置小窗显示标志
     */
    public void resetSmallWindowFlags() {
        // Clears only smallWindowShown; the allowed flag, canvas flag and the window's visibility
        // stay as they are, so the next show path treats the window as not yet shown.
        Logger.info("PKV2-FIX: [PrivateChat] 🔄 只重置isSmallWindowShown - 重置前: " + smallWindowShown
                + NPStringFog.decode("") + smallWindowAllowedToShow);
        smallWindowShown = false;
        // 注意：这里不重置isPrivateChatActive，只重置显示标志
        Logger.info(NPStringFog.decode(""));
    }

    /**
     * 将可见性常量转换为可读文本
     */
    public final String visibilityToString(int visibility) {
        // Maps VISIBLE, INVISIBLE and GONE to labels with their numeric values; anything else is
        // reported as UNKNOWN with its number.
        if (visibility != View.VISIBLE) {
            if (visibility != View.INVISIBLE) {
                if (visibility != View.GONE) {
                    return "UNKNOWN(" + visibility + "";
                }
                return "GONE(8)";
            }
            return "INVISIBLE(4)";
        }
        return "VISIBLE(0)";
    }
    public  int rightHeadHeight;

    /** 私聊是否激活 */
    public volatile boolean privateChatActive = false;

    /** 触摸起始的屏幕X坐标 */
    public float touchStartRawX = 0;
    /** 触摸起始时小窗口的X坐标 */
    public float windowStartX = 0;
    /** 触摸起始时小窗口的Y坐标 */
    public float windowStartY = 0;

    /** 拖拽后保存的小窗口X坐标 */
    public float customPositionX = -1;
    /**
     * The applyLayoutWhenMeasured retry posted by updateLayout; kept so a new retry or
     * cancelAllCallbacks can remove the old one.
     */
    public Runnable delayedShowTask = null;



    
    /**
     * 重置小窗显示状态
     */
    public void resetSmallWindow() {
        // Full reset of the small-window state: pending tasks first, then the three flags, then
        // the container is hidden.
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 重置小窗状态 - 重置前: isSmallWindowShown=" + smallWindowShown +
              ", isSmallWindowAllowedToShow=" + smallWindowAllowedToShow +
              ", isRemoteVideoCanvasReady=" + remoteVideoCanvasReady);
        
        // Callbacks are cancelled before the flags are cleared so a queued show or check cannot
        // run in between and show the window again.
        cancelAllCallbacks();
        
        // 重置状态变量
        smallWindowShown = false;
        smallWindowAllowedToShow = false;
        remoteVideoCanvasReady = false;
        
        // GONE with alpha 0 takes the window out of layout; the show paths set visibility and
        // alpha back explicitly.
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
        // Wired by setupBigClickToggle. Sends onViewHide with action toggleUIVisibility and the
        // current time; the container's own layout does not change.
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
    public void setAvatarInfo(String leftName, String leftAvatarUrl, String rightName, 
                             String rightAvatarUrl, int leftHeadWidth, int leftHeadHeight, int rightHeadWidth, int rightHeadHeight) {
        // Stores names, URLs and head sizes, updates both name labels, then rebuilds both avatars
        // through setupAvatar. Empty strings are turned into null first, so a missing value is
        // always passed the same way.
        Logger.info("PlayerLayoutContainer 🔧 设置头像信息 - 左侧: " + leftName + " (" + leftAvatarUrl + " " + leftHeadWidth + "" + leftHeadHeight + 
                NPStringFog.decode("") + rightName + " (" + rightAvatarUrl + " " + rightHeadWidth + "" + rightHeadHeight + "");
        
        try {
            // 1. 保存参数并更新文字显示
            this.leftName = leftName; 
            this.leftAvatarUrl = leftAvatarUrl;
            this.rightName = rightName; 
            this.rightAvatarUrl = rightAvatarUrl;
            this.leftHeadWidth = leftHeadWidth; 
            this.leftHeadHeight = leftHeadHeight; 
            this.rightHeadWidth= rightHeadWidth;
            this.rightHeadHeight = rightHeadHeight; 

            
            // 更新左侧文字内容
            if (bigName != null && leftName != null) {
                bigName.setText(leftName);
                Logger.info("PlayerLayoutContainer 🔤 设置左侧文字内容: " + leftName);
            }
            
            // 更新右侧文字内容
            if (rightNameText != null && rightName != null) {
                rightNameText.setText(rightName);
                Logger.info("PlayerLayoutContainer 🔤 设置右侧文字内容: " + rightName);
            }
            
            // 2. 空值保护处理
            String safeLeftName = (leftName != null && !leftName.isEmpty()) ? leftName : null;
            String safeLeftAvatarUrl = (leftAvatarUrl != null && !leftAvatarUrl.isEmpty()) ? leftAvatarUrl : null;
            String safeRightName = (rightName != null && !rightName.isEmpty()) ? rightName : null;
            String safeRightAvatarUrl = (rightAvatarUrl != null && !rightAvatarUrl.isEmpty()) ? rightAvatarUrl : null;
            
            // 3. 更新左侧头像视图
            setupAvatar("left", safeLeftName, safeLeftAvatarUrl, leftHeadWidth, leftHeadHeight);
            
            // 4. 更新右侧头像视图
            setupAvatar("right", safeRightName, safeRightAvatarUrl, rightHeadWidth, rightHeadHeight);
            
            // 5. 强制初始化视图
            Logger.info("PlayerLayoutContainer 🔥 已强制初始化左右两侧头像视图 - 左侧: " + safeLeftName + NPStringFog.decode("") + safeRightName);
            // Posted so onAvatarInitialized re-orders textures and re-applies video visibility
            // after the avatar views have been added and laid out.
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
        // Handles a tap that onSmallWindowTouch recognised. The swap is only asked for while the
        // controller reports an active private chat, but the onPrivateChatSmallWindowClicked event
        // is sent in either case.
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
        // Stores PK top and height in dp; a height of 0 or less turns custom PK params off. In
        // PK_DUAL with no animation running the params are applied at once, but only when the left
        // pane is already at or below the new top.
        Logger.info("PlayerLayoutContainer setPKLayoutParams - top: " + top + "dp, height: " + height + "");
        pkTop = top;
        pkHeight = height;
        hasCustomPkParams = height > 0;

        // 检查当前状态是否需要立即应用PK布局
        if (currentMode == LayoutMode.PK_DUAL && !animating) {
            // 检查当前Y坐标是否需要立即更新
            float currentY = leftContainer.getY();
            // Example: top 100dp at density 3 is 300px; a left pane at Y 300 or lower is re-laid
            // out now, one at Y 0 is left for the next PK layout.
            int configuredTopPx = dpToPx(top);

            Logger.info("PlayerLayoutContainer 🔥 setPKLayoutParams时检查 - 当前Y: " + currentY + NPStringFog.decode("") + configuredTopPx + "");

            // 如果当前Y坐标大于等于配置的顶部位置，直接应用布局
            if (currentY >= configuredTopPx) {
                Logger.info(NPStringFog.decode(""));
                // applyPkLayoutParams sets both panes' size and position from the stored values.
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
        // Drag-or-tap handler for the small window. Raw screen coordinates are used because the
        // view moves under the finger; view-relative coordinates would shift with it.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The window's starting X/Y is recorded so each move is applied as an offset from
                // where the gesture began.
                touchInProgress = true;
                touchStartRawX = event.getRawX();
                touchStartRawY = event.getRawY();
                windowStartX = v.getX();
                windowStartY = v.getY();
                Logger.debug("PlayerLayoutContainer 🎯 小窗口触摸开始 - X: " + touchStartRawX + "" + touchStartRawY);
                return true;
                
            case MotionEvent.ACTION_MOVE:
                if (!touchInProgress) {
                    return false;
                }

                // Example: down at raw (900, 300) with the window at (750, 200); a move to (850,
                // 500) puts it at (700, 400) before clamping.
                float deltaX = event.getRawX() - touchStartRawX;
                float deltaY = event.getRawY() - touchStartRawY;

                float newX = windowStartX + deltaX;
                float newY = windowStartY + deltaY;

                // 边界吸附
                float finalX = clampX(newX);
                // Clamping keeps the whole window inside this view; see clampX and clampY.
                float finalY = clampY(newY);
                
                v.setX(finalX);
                v.setY(finalY);

                return true;
                
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (!touchInProgress) {
                    return false;
                }

                // A gesture that ended less than 10px from its start on both axes counts as a tap;
                // anything larger is a drag and the final position is saved.
                float totalDeltaX = Math.abs(event.getRawX() - touchStartRawX);
                float totalDeltaY = Math.abs(event.getRawY() - touchStartRawY);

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
                    // The saved position survives later layouts: updateLayout and onLayout move
                    // the window back to it while customPosition is set.
                    customPositionX = v.getX();
                    customPositionY = v.getY();

                    Logger.info(NPStringFog.decode("") +
                          customPositionX + "," + customPositionY + NPStringFog.decode(""));
                }

                // The gesture is always consumed, so no separate click listener on the window
                // fires.
                touchInProgress = false;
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
        // Stores small-window size and margins in pixels, negatives clamped to 0. Valid sizes mark
        // the chat as active, allow showing and preset the window at the right corner. Then, in
        // order: a pending PRIVATE_CHAT switch is applied; otherwise a mode switch is made if the
        // player is in a private-chat or local-preview state; finally the layout is refreshed if
        // already in PRIVATE_CHAT.
        Logger.info("PlayerLayoutContainer setPrivateChatLayoutParams - smallW: " + smallW + "px, smallH: " + smallH +
            "px, rightViewTop: " + rightViewTop + "px, rightViewPos: " + rightViewPos + "");

        // 记录调用时的布局状态
        String modeLabel = NPStringFog.decode("");
        String modeText = String.valueOf(currentMode);
        String animatingLabel = NPStringFog.decode("");
        Logger.info(modeLabel + modeText + animatingLabel + animating + NPStringFog.decode("") + getWidth() + "" + getHeight());

        // Only the stored copies are clamped; the raw arguments are still used for the validity
        // checks and presets below.
        smallWindowWidth = smallW > 0 ? smallW : 0;
        smallWindowHeight = smallH > 0 ? smallH : 0;
        marginTop = rightViewTop > 0 ? rightViewTop : 0;
        rightInset = rightViewPos > 0 ? rightViewPos : 0;
        
        // Set even for zero sizes, so switchToMode stops deferring PRIVATE_CHAT once any
        // parameters have arrived.
        privateChatParamsReceived = true;

        if (smallW > 0 && smallH > 0) {
            Logger.info("");
            // 小窗口尺寸有效，更新私聊状态
            privateChatActive = true;
            // Start of the 5-second window in which switchToMode refuses to leave PRIVATE_CHAT.
            lastUpdateTime = System.currentTimeMillis();
            forceExit = false;
            smallWindowAllowedToShow = true;
            
            Logger.info(NPStringFog.decode(""));
            
            // 收到有效的私聊参数时，预设小窗的初始位置
            if (rightContainer != null) {
                // 获取容器宽度，如果为0则使用屏幕宽度
                int containerWidth = getWidth();
                // Before the first layout the display width stands in for the view width.
                if (containerWidth <= 0) {
                    // 如果容器宽度为0，使用屏幕宽度
                    containerWidth = getResources().getDisplayMetrics().widthPixels;
                    Logger.info("PlayerLayoutContainer 📐 容器宽度为0，使用屏幕宽度: " + containerWidth);
                }
                
                // 计算小窗位置：右侧
                float rightX = containerWidth - (float) smallW - (float) rightViewPos;
                float rightY = (float) rightViewTop;
                
                // Preset through X/Y so the window is already near its final corner when it is
                // first shown.
                rightContainer.setX(rightX);
                rightContainer.setY(rightY);
                
                Logger.info("PlayerLayoutContainer 📐 预设小窗口位置: (" +
                        rightX + "," + rightY  + ")");
            }
        }
        
        Logger.info(NPStringFog.decode("") + privateChatParamsReceived +
            ", isPrivateChatActive=" + privateChatActive );

        // 检查是否有待处理的模式切换
        if (pendingMode == LayoutMode.PRIVATE_CHAT && smallW > 0 && smallH > 0) {
                Logger.info("PlayerLayoutContainer 🎯 参数已设置，执行待处理的私聊模式切换");
                
                // 保存待处理模式，然后清除
                LayoutMode modeToApply = pendingMode;
                // The pending values are copied and cleared before switching, so switchToMode can
                // record a fresh pending mode if it still cannot apply it.
                boolean animatedToApply = pendingAnimated;
                pendingMode = null;
                pendingAnimated = false;
                
                // 执行模式切换
                switchToMode(modeToApply, animatedToApply);
                // Returns here: the pending switch itself lays the window out, so the checks below
                // are not needed.
                return;
            }
        
        // 检查播放状态，决定是否切换到私聊模式
        if (currentMode != LayoutMode.PRIVATE_CHAT && smallW > 0 && smallH > 0) {
            // 获取当前播放状态
            int playMode = 0;
            // The current play state decides whether valid parameters should pull the layout into
            // PRIVATE_CHAT.
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                playMode = playerManager.getPlayState();
            }
            
            // Only the private-chat and local-preview play states allow the switch; any other
            // state discards the size and margin values.
            if (playMode == PlayMode.PRIVATE_CHAT.getValue() || playMode == PlayMode.LOCAL_PREVIEW.getValue()) {
                Logger.warn("PlayerLayoutContainer 🔄 检测到有效私聊参数且playMode=" + playMode + "，切换到私聊模式");
                switchToMode(LayoutMode.PRIVATE_CHAT, false);
                return;
            } else {
                Logger.warn(NPStringFog.decode("") + playMode + "");
                
                // 非私聊播放状态，参数重置为0
                smallWindowWidth = 0;
                // With sizes zeroed, every show path that checks for a positive size does nothing
                // until new parameters arrive.
                smallWindowHeight = 0;
               marginTop = 0;
               rightInset = 0;
            }
        }
        
        // 如果当前已经是私聊模式，立即执行布局更新
        if (currentMode == LayoutMode.PRIVATE_CHAT && !animating) {
            Logger.info(NPStringFog.decode(""));
            
            // 确保小窗口在参数有效时可见
            if (rightContainer != null && rightContainer.getVisibility() == View.GONE &&  smallWindowWidth > 0 && smallWindowHeight > 0) {
                // A GONE window is switched to INVISIBLE so it takes part in layout again;
                // updateLayout decides when it becomes visible.
                Logger.info("PlayerLayoutContainer 🔧 小窗口之前被隐藏，现在参数有效，重新显示");
                rightContainer.setVisibility(android.view.View.INVISIBLE);
            }
            
            // updateLayout repositions the window and schedules the show steps.
            updateLayout();
        } else {
            Logger.info(NPStringFog.decode("") + currentMode + animatingLabel + animating);
        }
    }
    
    /**
     * 隐藏容器中的视频视图
     * TextureView使用透明度和setVisibility(INVISIBLE)隐藏，并移到容器最底层
     */
    public final void hideVideoViews(ViewGroup container) {
        // Hides video views in a container and its nested groups, matching by class name like
        // bringVideoViewsToFront. Non-matching ViewGroups are searched recursively; matches are
        // counted and the count is logged.
        String containerName = container == leftContainer ? "" : "";
        Logger.info("" + containerName + "容器中的视频视图");
        
        try {
            // 遍历容器中的所有视图
            int hiddenCount = 0; // 用于统计隐藏的视图数量
            
            // The child count is read on each pass, which stays correct because the re-insertion
            // below keeps the number of children the same.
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
                        // A TextureView gets alpha 0, INVISIBLE and Z 0 and is moved to index 0,
                        // so everything else in the container, such as an avatar or cover, draws
                        // over it.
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
                            // Removing index i and adding at 0 shifts indices 0 to i-1 up by one
                            // but leaves later children where they were, so the loop still reaches
                            // every child once.
                            container.addView(textureView, 0);
                            
                            Logger.info("PlayerLayoutContainer 🔥 已隐藏TextureView并移到底层，Flutter层封面将显示在上方");
                        } catch (Exception e) {
                            Logger.warn(NPStringFog.decode("") + e.getMessage());
                            // If moving the view fails it is at least made INVISIBLE.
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
    /**
     * Time of the last setVideoVisible call on the main thread, used to warn about calls closer
     * than 100ms.
     */
    public long lastSetVideoVisibleTime = 0L;
    public Runnable avatarRunnable = null;
    /**
     * The resetSingleLayout check posted by applyModeImmediately; cancelPendingTasks removes it
     * when a PK layout is applied.
     */
    public Runnable singleLayoutCheckTask = null;

    /**
     * 设置视频可见性和位置
     */
    public void setVideoVisible(boolean showLocal, boolean showRemote) {

        // Called off the main thread, it re-posts itself through updateVisibility and returns, so
        // the view work below always runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> updateVisibility(showLocal, showRemote));
            return;
        }
        //region ========== 快速调用检测与诊断 ==========

        PlayerManager pm = PlayerManager.getInstance();
        // In local-preview play state the call is ignored completely.
        if (pm != null && pm.getPlayState() == PlayMode.LOCAL_PREVIEW.getValue()) {
            Logger.info("");
            return;
        }
        long currentTime = System.currentTimeMillis();
        String currentState = "" + showLocal + NPStringFog.decode("") + showRemote;
        // Only for the warning below: two calls within 100ms are logged with both state pairs.
        long timeSinceLast = currentTime - lastSetVideoVisibleTime;

        // 两次调用间隔过短时输出警告
        if (lastSetVideoVisibleTime > 0 && timeSinceLast < 100) {
            Logger.warn(NPStringFog.decode("") + timeSinceLast + "");
            Logger.warn(NPStringFog.decode("") + lastVideoVisibleState + NPStringFog.decode("") + currentState);
        }
        lastSetVideoVisibleTime = currentTime;
        lastVideoVisibleState = currentState;
        Logger.info("PlayerLayoutContainer 🎥🔍 setVideoVisible调用 [时间:" + currentTime + NPStringFog.decode("") + showLocal + NPStringFog.decode("") + showRemote);
        Logger.info("PlayerLayoutContainer 🎥🔍 当前状态 - 视频位置右侧: " + videoPositionRight + NPStringFog.decode("") + currentMode);

        //endregion

        //region ========== 根据videoPositionRight确定显示位置 ==========

        boolean isLocalInBigWindow = videoPositionRight;
        // Maps local/remote to windows. Example: videoPositionRight false, showLocal true and
        // showRemote false make the large window show remote (false) and the small window show
        // local (true).
        boolean actualShowBig = isLocalInBigWindow ? showLocal : showRemote;
        boolean actualShowSmall = isLocalInBigWindow ? showRemote : showLocal;
        String bigWindowOwner = isLocalInBigWindow ? "本地(左侧大窗)" : "远程(左侧大窗)";
        String smallWindowOwner = isLocalInBigWindow ? "远程(右侧小窗)" : "本地(右侧小窗)";

        Logger.info("PlayerLayoutContainer 🎥 设置视频可见性 - " + bigWindowOwner + "" + actualShowBig + "" + smallWindowOwner + "" + actualShowSmall);

        //endregion

        //region ========== 检查实际摄像头或逻辑状态 ==========

        PrivateChatController privateChatController = PrivateChatController.getInstance();
        // Without a controller both cameras count as off, so both windows fall back to avatars
        // even if video was asked for.
        boolean isActuallyLocalOpen = false;
        boolean isActuallyRemoteOpen = false;
        if (privateChatController != null) {
            isActuallyRemoteOpen = privateChatController.isRemoteCameraEnabled();
            ChannelManager channelMgr = privateChatController.getChannelManager();
            if (channelMgr != null) {
                isActuallyLocalOpen = channelMgr.isCameraOn();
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
                // Video is shown only when asked for and the matching camera is really on;
                // otherwise the window shows an avatar.
                boolean showAgoraVideo = actualShowBig && (isLocalInBigWindow ? isActuallyLocalOpen : isActuallyRemoteOpen);
                if (showAgoraVideo) {
                    Logger.info("PlayerLayoutContainer 🎥 " + bigWindowOwner + NPStringFog.decode(""));
                    // The gradient background is removed so it does not show around the video.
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
                    Logger.info("" + leftName + ", URL: " + leftAvatarUrl + urlFlagSeparator + (bigAvatar != null));
                    // Video views are pushed to the back before the gradient and avatar are
                    // applied.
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
                        // Missing or zero-sized params would leave the avatar invisible, so they
                        // are replaced with 120dp centered.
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
                            // An avatar without a parent, for example after removeAllViews, is
                            // attached again with its params.
                            leftContainer.addView(bigAvatar, avatarParams);
                            Logger.warn(NPStringFog.decode(""));
                        }
                        // 加载大窗口头像
                        if (leftAvatarUrl != null && !leftAvatarUrl.isEmpty()) {
                            if (bigAvatar.getDrawable() == null) {
                                Logger.warn(NPStringFog.decode("") + leftAvatarUrl);
                                loadAvatar(bigAvatar, leftAvatarUrl, leftName, true);
                            } else {
                                bigAvatar.setBackgroundColor(Color.TRANSPARENT);
                                Logger.info(NPStringFog.decode(""));
                            }
                        } else {
                            // 使用默认头像颜色
                            String colorName = leftName != null && !leftName.isEmpty() ? leftName : "";
                            // Same name-derived colour rule as setupAvatar: RGB from the hash,
                            // opaque, black replaced with grey.
                            int defaultColor = colorName.hashCode() & 0x00FFFFFF | 0xFF000000;
                            if (defaultColor == 0xFF000000) defaultColor = 0xFF666666;
                            bigAvatar.setBackgroundColor(defaultColor);
                            Logger.info("PlayerLayoutContainer 🔥 设置默认头像颜色: " + Integer.toHexString(defaultColor) + colorNameSeparator + colorName + "");
                        }
                        // 显示大窗口圆形头像
                        bigAvatar.setVisibility(VISIBLE);
                        bigAvatar.bringToFront();
                        Logger.info("PlayerLayoutContainer 🎨 显示大窗口圆形头像 - 头像URL: " + leftAvatarUrl + urlNameSeparator + leftName);
                    } else {
                        Logger.error(NPStringFog.decode(""));
                        // 再次尝试创建头像
                        createAvatarViews();
                        if (bigAvatar != null) {
                            if (leftAvatarUrl != null && !leftAvatarUrl.isEmpty()) {
                                loadAvatar(bigAvatar, leftAvatarUrl, leftName, true);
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
                        // The label is detached and added again on every call, so it always ends
                        // up last in leftContainer, 80dp below center.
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
                    // Posted so updateLargeWindow finishes the large window after this layout
                    // pass.
                    leftContainer.post(() -> updateLargeWindow());
                }
            }
            // 处理rightContainer（小窗）
            if (rightContainer != null) {
                // Same rule for the small window, with the roles of the two cameras swapped.
                boolean showAgoraVideo = actualShowSmall && (isLocalInBigWindow ? isActuallyRemoteOpen : isActuallyLocalOpen);
                if (showAgoraVideo) {
                    Logger.info("PlayerLayoutContainer 🎥 " + smallWindowOwner + NPStringFog.decode(""));
                    // 清理旧的overlay（避免累积）
                    for (int i = rightContainer.getChildCount() - 1; i >= 0; i--) {
                        // Runs from the last child down so removeViewAt does not shift children
                        // that have not been checked yet.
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
                        // Only redraws the frame when smallWindowShown is already true; with false
                        // and false it adds no black background and does not change visibility.
                        applySmallWindowFrame(false, false);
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
                    Logger.info("" + rightName + ", URL: " + rightAvatarUrl + urlFlagSeparator + (smallAvatar != null));
                    // 小窗显示圆形头像
                    hideVideoViews(rightContainer);
                    // createAvatarViews makes both avatars again, not just the missing one.
                    if (smallAvatar == null) {
                        Logger.warn(NPStringFog.decode(""));
                        createAvatarViews();
                    }
                    // 确保smallAvatar可见且在正确的父容器中
                    if (smallAvatar != null) {
                        // 确保smallAvatar有正确的布局参数（基准大小的0.6倍，无效时用109dp）
                        FrameLayout.LayoutParams avatarParams = (FrameLayout.LayoutParams) smallAvatar.getLayoutParams();
                        if (avatarParams == null) {
                            // Example: 60 percent of a 300px window is 180px; with no window width
                            // the size falls back to 109dp.
                            int visibleSize = (int) (smallWindowWidth * 0.6f);
                            if (visibleSize <= 0) {
                                visibleSize = dpToPx(109);
                            }
                            avatarParams = new FrameLayout.LayoutParams(visibleSize, visibleSize);
                            avatarParams.gravity = Gravity.CENTER;
                            smallAvatar.setLayoutParams(avatarParams);
                            Logger.warn(NPStringFog.decode("") + visibleSize + "" + visibleSize + "");
                        } else if (avatarParams.width <= 0 || avatarParams.height <= 0) {
                            int visibleSize = (int) (smallWindowWidth * 0.6f);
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
                            // Inserting right after black_background, or at index 0 when there is
                            // none, keeps the avatar above the black fill.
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
                        if (rightAvatarUrl != null && !rightAvatarUrl.isEmpty()) {
                            if (smallAvatar.getDrawable() == null) {
                                Logger.warn(NPStringFog.decode("") + rightAvatarUrl);
                                loadAvatar(smallAvatar, rightAvatarUrl, rightName, false);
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
                        Logger.info("PlayerLayoutContainer 🎨 显示小窗口圆形头像 - 头像URL: " + rightAvatarUrl + urlNameSeparator + rightName);
                    } else {
                        Logger.error(NPStringFog.decode(""));
                        // 私聊模式：小窗已显示时应用白色边框
                        if (currentMode == LayoutMode.PRIVATE_CHAT) {
                            // No avatar exists at this point, so only the frame is applied, and
                            // only once the window is already shown.
                            if (smallWindowShown) {
                                Logger.warn(NPStringFog.decode(""));
                                applySmallWindowFrame(true, false);
                            } else {
                                Logger.warn(NPStringFog.decode(""));
                            }
                        }
                    }
                    // 小窗口边框：私聊模式根据smallWindowShown决定
                    if (currentMode == LayoutMode.PRIVATE_CHAT) {
                        if (smallWindowShown) {
                            applySmallWindowFrame(true, false);
                            Logger.info("PlayerLayoutContainer 🎨 私聊模式：小窗已显示，应用白色边框+黑色背景");
                        } else {
                            Logger.info(NPStringFog.decode(""));
                        }
                        if (smallAvatar != null && smallAvatar.getParent() == rightContainer) {
                            // 验证Z序：应该在black_background之后、border_overlay之前
                            int avatarIndex = rightContainer.indexOfChild(smallAvatar);
                            // The avatar must sit between black_background and border_overlay;
                            // outside that range it is re-inserted at the index the border had.
                            // Example: black at 0, border at 1, avatar at 2 becomes black, avatar,
                            // border.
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
                                if (rightAvatarUrl != null && !rightAvatarUrl.isEmpty()) {
                                    loadAvatar(smallAvatar, rightAvatarUrl, rightName, false);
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
                        // Outside PRIVATE_CHAT the small window gets no frame and no background.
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
                    // Posted so updateSmallWindow finishes sizing and layering after this pass.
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
    // 小头像尺寸的计算基准
    public double smallWidth = 0.0;

    /**
     * Builds the fixed view tree once: two containers, the two covers, both avatars and both name
     * labels. Order matters: covers are added before the avatars, so the avatars draw above them.
     */
    public final void setupViews() {
        // 1. 容器配置
        setBackgroundColor(Color.TRANSPARENT);

        // Children may draw outside this view's bounds, which the off-screen start position and
        // drags near the edge rely on.
        setClipChildren(false);
        setClipToPadding(false);
        Logger.info("PlayerLayoutContainer 🔧 已禁用子视图裁剪，允许小窗口超出边界显示");

        // 2. 左侧视频容器 (初始全屏)
        leftContainer = new FrameLayout(getContext());
        leftContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        leftContainer.setBackgroundColor(Color.TRANSPARENT);
        addView(leftContainer);

        // 3. 右侧视频容器 (小窗)
        rightContainer = new FrameLayout(getContext());
        // Width 0 keeps the right pane empty in size as well as hidden in state until a mode gives
        // it a width.
        FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);

        rightContainer.setLayoutParams(rightParams);
        rightContainer.setBackgroundColor(Color.TRANSPARENT);
        // 初始位置：屏幕右侧外部
        int currentScreenWidth = getResources().getDisplayMetrics().widthPixels;
        // Starting at X = display width keeps the pane just beyond the right edge until a mode
        // moves it in.
        rightContainer.setX(currentScreenWidth);
        rightContainer.setY(0);
        Logger.info(NPStringFog.decode("") + currentScreenWidth + NPStringFog.decode(""));
        rightContainer.setVisibility(GONE);
        addView(rightContainer);
        // The PK panes and the large/small window layouts are these two containers under other names
        leftPkContainer = largeWindowLayout = leftContainer;
        // These aliases are the same objects as the two containers, so code using leftPkContainer,
        // largeWindowLayout, rightPkContainer or smallWindowLayout changes the same panes.
        rightPkContainer = smallWindowLayout = rightContainer;


        // 4. 全屏模式的大背景
        bigCover = new ImageView(getContext());
        bigCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bigCover.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        bigCover.setClickable(false);
        bigCover.setFocusable(false);
        leftContainer.addView(bigCover);

        // 5. 小窗口模式的背景
        avatarImage = new ImageView(getContext());
        avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarImage.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        avatarImage.setClickable(false);  // 禁用头像ImageView的点击事件
        avatarImage.setFocusable(false);  // 禁用头像ImageView的焦点
        rightContainer.addView(avatarImage);

        // 6. 动态创建大小头像视图
        createAvatarViews();

        // bigName gets no parent here; setVideoVisible and updateLargeWindow attach it when there
        // is a name to show.
        bigName = new TextView(getContext());
        bigName.setTextColor(Color.WHITE);
        bigName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        bigName.setGravity(Gravity.CENTER);
        bigName.setVisibility(GONE);
        bigName.setClickable(false);  // 禁用昵称TextView的点击事件
        bigName.setFocusable(false);  // 禁用焦点

        // Initialize small name TextView used in small window layout
        rightNameText = new TextView(getContext());
        rightNameText.setTextColor(Color.WHITE);
        rightNameText.setGravity(Gravity.CENTER);
        rightNameText.setVisibility(GONE);
        rightNameText.setClickable(false);  // 禁用小窗昵称TextView的点击事件
        rightNameText.setFocusable(false);  // 禁用焦点
        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameParams.gravity = Gravity.CENTER;
        rightNameText.setLayoutParams(nameParams);
        rightContainer.addView(rightNameText);


        // Lets onContainerLayoutChange place the small window the first time this view gets a real
        // size.
        addOnLayoutChangeListener(this::onContainerLayoutChange);

    }


    /**
     * 设置头像模块
     */
    public final void setupAvatars() {
        // Resets both avatar sizes; updateLayout calls it on every full run, replacing any earlier
        // LayoutParams of the avatars.
        try {
            updateSmallAvatarSize();

            updateBigAvatarSize();
            Logger.info("PlayerLayoutContainer 🎨 头像定位设置完成");
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }


    /**
     * 通用环境就绪检查
     * 检查控制器判空、视频开关和本地摄像头状态
     */
    public final boolean isWindowVideoOn(boolean isBigWindow) {
        // Tells whether the given window should show video: the large window shows local video
        // when videoPositionRight is true and remote otherwise, the small window the opposite. No
        // controller, or an exception, gives false.
        try {
            // 1. 获取私聊控制器实例
            PrivateChatController privateChatController = PrivateChatController.getInstance();

            if (privateChatController == null) {
                Logger.warn(NPStringFog.decode(""));
                return false;
            }

            // 2. 检查视频开关
            boolean isRemoteCameraOn = privateChatController.isRemoteCameraEnabled();

            // 3. 检查本地摄像头状态
            ChannelManager channelManager = privateChatController.getChannelManager();
            boolean isLocalCameraOn;
            // A missing channel manager counts as camera on here, while setVideoVisible counts it
            // as off.
            if (channelManager != null) {
                isLocalCameraOn = channelManager.isCameraOn();
            } else {
                // 会话不存在时默认摄像头开启
                isLocalCameraOn = true;
            }

            // 4. 按窗口类型与 videoPositionRight 组合结果，大小窗口的判定相反
            if (isBigWindow) {
                return videoPositionRight ? isLocalCameraOn : isRemoteCameraOn;
            } else {
                return videoPositionRight ? isRemoteCameraOn : isLocalCameraOn;
            }

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
            return false;
        }
    }

    /**
     * 通用样式应用：去掉 padding 并做圆形裁剪
     *
     * @param avatar       目标 ImageView
     * @param isBigWindow  true: 大窗口, false: 小窗口
     */
    public final void applyAvatarStyle(ImageView avatar, boolean isBigWindow) {
        // Removes padding and clips the avatar to an oval computed from its current size, so the
        // image stays circular for any square size.
        try {
            avatar.setPadding(0, 0, 0, 0);

            // 开启圆形裁剪
            avatar.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The outline is recomputed from the view's size whenever it is requested, so
                    // a resized avatar stays round.
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            // clipToOutline makes the oval cut the drawn content, not just the shadow.
            avatar.setClipToOutline(true);

            if (isBigWindow) {
                Logger.info("PlayerLayoutContainer 🎨 应用大窗口头像样式：无padding，圆形裁剪");
            } else {
                Logger.info("PlayerLayoutContainer 🎨 应用小窗口头像样式：无padding，圆形裁剪");
            }

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * Posted by animateToPkMode when this view has no size yet; each retry posts another one until
     * a size exists.
     */
    public final void retryAnimateToPkMode() {
        animateToPkMode();
    }

    /**
     * Always 120dp square and centered, replacing any earlier params of bigAvatar.
     */
    public final void updateBigAvatarSize() {
        if (bigAvatar == null) return;
        int size = dpToPx(120.0);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        bigAvatar.setLayoutParams(params);
        Logger.info("PlayerLayoutContainer 🎨 大窗口头像设置: 尺寸=" + size + NPStringFog.decode(""));
    }

    /**
     * Sets the large window's click listener; updateLayout calls this each run, and each call
     * replaces the previous listener.
     */
    public final void setupBigClickToggle() {
        if (leftContainer == null) {
            Logger.error("PlayerLayoutContainer mLeftVideoContainer is null, cannot setup click to hide");
            return;
        }
        Logger.info("PlayerLayoutContainer 🎯 设置大窗口点击隐藏UI功能");
        leftContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.info("PlayerLayoutContainer 🎯 大窗口被点击，触发UI隐藏/显示切换");
                PlayerLayoutContainer.onBigWindowClicked(PlayerLayoutContainer.this);

            }
        });
    }

    /**
     * Only checks the container and logs: taps on the small window are detected inside
     * onSmallWindowTouch, so no extra listener is added.
     */
    public final void checkSmallSwapClick() {
        if (rightContainer == null) {
            Logger.error("PlayerLayoutContainer mRightVideoContainer is null, cannot setup click to swap");
            return;
        }
        Logger.info("PlayerLayoutContainer 🔄 小窗口点击交换功能已集成到拖动处理中，无需重复设置TouchListener");
    }

    /**
     * Installs the touch listener on rightContainer; it consumes whole gestures, which also covers
     * taps.
     */
    public final void setupSmallDrag() {
        if (rightContainer == null) {
            Logger.error("PlayerLayoutContainer mRightVideoContainer is null, cannot setup dragging");
            return;
        }
        Logger.info("PlayerLayoutContainer 🎯 设置小窗口拖动功能");
        rightContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return PlayerLayoutContainer.onSmallWindowTouch(PlayerLayoutContainer.this, v, event);
            }
        });
    }

    // === 动画监听器快捷方法 ===
    public final void onLeftWidthTick(ValueAnimator animator) {
        // Animator callbacks: each writes the animated integer into the pane's LayoutParams, and
        // setLayoutParams requests a layout so every frame is measured anew.
        ViewGroup.LayoutParams p = leftContainer.getLayoutParams();
        p.width = (Integer) animator.getAnimatedValue();
        leftContainer.setLayoutParams(p);
    }

    public final void onLeftHeightTick(ValueAnimator animator) {
        ViewGroup.LayoutParams p = leftContainer.getLayoutParams();
        p.height = (Integer) animator.getAnimatedValue();
        leftContainer.setLayoutParams(p);
    }

    /**
     * Same as onLeftWidthTick but also logs the width; animateToPkMode uses it.
     */
    public final void onLeftWidthAnimated(ValueAnimator animator) {
        ViewGroup.LayoutParams p = leftContainer.getLayoutParams();
        p.width = (Integer) animator.getAnimatedValue();
        leftContainer.setLayoutParams(p);
        Logger.debug("" + p.width);
    }

    public final void onLeftHeightAnimated(ValueAnimator animator) {
        ViewGroup.LayoutParams p = leftContainer.getLayoutParams();
        p.height = (Integer) animator.getAnimatedValue();
        leftContainer.setLayoutParams(p);
    }

    /**
     * Grows the right pane while pinning its right edge to the given width: X = screenWidth -
     * newWidth. Example: in a 1080px view a width of 270 gives X 810, and the final 540 gives X
     * 540.
     */
    public final void onRightWidthAnimated(int screenWidth, ValueAnimator animator) {
        int newWidth = (Integer) animator.getAnimatedValue();

        // 1. 改变宽度（通过 LayoutParams）
        ViewGroup.LayoutParams p = rightContainer.getLayoutParams();
        p.width = newWidth;
        rightContainer.setLayoutParams(p);

        // 2. 手动调整 X 坐标：new X = 屏幕宽度 - 新宽度，使小窗右边缘贴住屏幕右侧
        int newX = screenWidth - newWidth;
        rightContainer.setX(newX);


        Logger.debug("" + newWidth + NPStringFog.decode("") + newX);
    }

    /**
     * Sets the small avatar to 60 percent of smallWidth, truncated to whole pixels, e.g. 300 gives
     * 180.
     */
    public final void updateSmallAvatarSize() {
        if (smallAvatar == null) return;
        int size = (int) ((int) smallWidth * 0.6F);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        smallAvatar.setLayoutParams(params);
        Logger.info("PlayerLayoutContainer 🎨 小窗口头像设置: 尺寸=" + size + NPStringFog.decode(""));
    }

    public FrameLayout mainContainer;
    public ImageView primaryImageView;
    public ImageView secondaryImageView;
    public String layoutTag;
    public int layoutMode;
    public AnimatorSet switchAnimator;
    public volatile boolean layoutPending = false;
    public float touchStartX = 0.0F;
    public float touchStartY = 0.0F;
    public float aspectRatio = -1.0F;

    /**
     * Shows the small window for private chat in stages. Not allowed or no size: it is hidden.
     * Size not applied yet: it is hidden, resized, and the method runs again after layout. Already
     * shown with content: only alphas are restored. Otherwise the window is moved to its corner if
     * needed and shown through showPrivateChatContainer.
     */
    public void applyVideoLayout() {
        Logger.info("");
        Logger.info(smallWindowShown + "" + smallWindowAllowedToShow);

        // INVISIBLE with alpha 0 hides the window but keeps it in layout so it can appear without
        // a new measure.
        if (!smallWindowAllowedToShow) {
            Logger.warn(NPStringFog.decode(""));
            Logger.info(NPStringFog.decode(""));
            if (rightContainer != null) {
                rightContainer.setVisibility(View.INVISIBLE);
                rightContainer.setAlpha(0f);
            }
            return;
        }

        // 连麦中，显示小窗
        // 先检查并确保子窗口尺寸已正确应用
        int actualWidth = rightContainer.getWidth();
        int actualHeight = rightContainer.getHeight();
        // Pixel sizes are truncated to int; differences of up to 1px are treated as equal below.
        int expectedWidth = (int) smallWindowWidth;
        int expectedHeight = (int) smallWindowHeight;

        // 期望尺寸无效时隐藏小窗
        if (expectedWidth <= 0 || expectedHeight <= 0) {
            Logger.warn(NPStringFog.decode("") + expectedWidth + "" + expectedHeight + "");
            rightContainer.setVisibility(View.INVISIBLE);
            rightContainer.setAlpha(0f);
            return;
        }

        // 如果实际尺寸与期望尺寸不一致，需要先应用尺寸
        boolean sizeMismatch = Math.abs(actualWidth - expectedWidth) > 1 || Math.abs(actualHeight - expectedHeight) > 1;

        // Example: measured 0x0 against expected 300x400 is a mismatch, so the window is hidden,
        // resized, and the rest waits for layout.
        if (sizeMismatch) {
            Logger.info("" + actualWidth + "" + actualHeight + NPStringFog.decode("") + expectedWidth + "" + expectedHeight);

            // 先隐藏子窗口，等待布局完成后再显示
            Logger.info(NPStringFog.decode(""));
            rightContainer.setVisibility(View.INVISIBLE);
            rightContainer.setAlpha(0f);
            ViewGroup.LayoutParams sizeParams = rightContainer.getLayoutParams();
            sizeParams.width = expectedWidth;
            sizeParams.height = expectedHeight;
            rightContainer.setLayoutParams(sizeParams);

            // 使用 ViewTreeObserver 等待布局完成
            ViewTreeObserver viewTreeObserver = rightContainer.getViewTreeObserver();
            // A dead observer cannot take listeners; then the method carries on with the current
            // size.
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public int retryCount = 0;
                    // The listener accepts at most five extra layout passes with a wrong size; on
                    // the sixth it gives up and continues anyway.
                    private static final int MAX_RETRY = 5; // 最多重试5次

                    // 播放中且主流容器 alpha 未恢复时，恢复为 1 并触发首帧处理
                    public final void restoreMainSlotAlpha() {
                        // Run 100ms after the re-application: in private-chat play state, with a
                        // visible main slot and a visible small window, a main slot container
                        // below full alpha is set to 1 and onFirstFrameReceived is called on it.
                        try {
                            PlayerManager playerManager = PlayerManager.getInstance();
                            if (playerManager == null || playerManager.getPlayState() != PlayMode.PRIVATE_CHAT.getValue()) {
                                return;
                            }

                            VideoViewManager videoViewManager = VideoViewManager.getInstance();
                            if (videoViewManager == null) {
                                return;
                            }

                            VideoViewSlot mainSlot = videoViewManager.getMainSlot();
                            if (mainSlot == null || !mainSlot.isVisible()
                                    || PlayerLayoutContainer.getRightContainer(PlayerLayoutContainer.this).getVisibility() != View.VISIBLE) {
                                return;
                            }

                            float containerAlpha = mainSlot.getContainer().getAlpha();
                            if (containerAlpha < 1f) {
                                Logger.info("" + containerAlpha + NPStringFog.decode(""));
                                mainSlot.setContainerAlpha(1f);
                                mainSlot.onFirstFrameReceived();
                            }
                        } catch (Exception e) {
                            Logger.error(NPStringFog.decode("") + e.getMessage());
                        }
                    }

                    @Override
                    public void onGlobalLayout() {
                        // 检查布局是否完成（尺寸是否正确）
                        int currentWidth = PlayerLayoutContainer.getRightContainer(PlayerLayoutContainer.this).getWidth();
                        int currentHeight = PlayerLayoutContainer.getRightContainer(PlayerLayoutContainer.this).getHeight();
                        // Same 1px tolerance as the outer check.
                        boolean sizeCorrect = Math.abs(currentWidth - expectedWidth) <= 1 && Math.abs(currentHeight - expectedHeight) <= 1;

                        Logger.info("" + currentWidth + "" + currentHeight +
                              NPStringFog.decode("") + expectedWidth + "" + expectedHeight +
                              NPStringFog.decode("") + sizeCorrect + NPStringFog.decode("") + retryCount);

                        // 如果尺寸不正确且未达到最大重试次数，继续等待下一次布局
                        if (!sizeCorrect && retryCount < MAX_RETRY) {
                            // Counting wrong-size passes: callbacks 1 to 5 return here, callback 6
                            // falls through even if the size is still wrong.
                            retryCount++;
                            Logger.debug(NPStringFog.decode(""));
                            return;
                        }

                        // 移除监听器，避免重复回调
                        ViewTreeObserver vto = PlayerLayoutContainer.getRightContainer(PlayerLayoutContainer.this).getViewTreeObserver();
                        // Removed before applyVideoLayout runs again, so the re-entry cannot
                        // receive this callback a second time.
                        if (vto.isAlive()) {
                            vto.removeOnGlobalLayoutListener(this);
                        }

                        if (sizeCorrect) {
                            Logger.info(NPStringFog.decode(""));
                        } else {
                            Logger.warn(NPStringFog.decode(""));
                        }

                        // 布局完成，重新应用布局
                        applyVideoLayout();

                        // 延迟 100ms 检查主流容器 alpha
                        PlayerLayoutContainer.getRightContainer(PlayerLayoutContainer.this)
                                .postDelayed(() -> restoreMainSlotAlpha(), 100L);
                    }
                });

                // 请求布局以触发 ViewTreeObserver
                rightContainer.requestLayout();
                // The rest of the method runs from the listener once layout is done.
                return; // 等待布局完成，不继续执行后续代码
            }
        }

        // 检查小窗是否已有带标记的子视图
        boolean hasTaggedChild = false;
        // Looks for a child with a particular tag, which marks a window that already has its
        // content.
        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            Object tag = child.getTag();

            if (tag != null && "".equals(tag)) {
                hasTaggedChild = true;
                break;
            }
        }

        // 小窗已经显示过且有子视图，只恢复 alpha 和可见性，不重新添加视图
        if (smallWindowShown && hasTaggedChild && rightContainer.getVisibility() == View.VISIBLE) {
            // Already-shown path: nothing is added or moved, only alpha and visibility of the
            // slots are restored, and only in private-chat play state.
            Logger.debug(NPStringFog.decode(""));
            Logger.info("" + smallWindowShown + "" + hasTaggedChild +
                  "" + rightContainer.getVisibility());

            try {
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager == null) {
                    Logger.warn(NPStringFog.decode(""));
                    return;
                }

                int playState = playerManager.getPlayState();
                Logger.info("" + playState);

                // 只在播放状态为 7 时继续
                if (playState != PlayMode.PRIVATE_CHAT.getValue()) {
                    Logger.debug(NPStringFog.decode(""));
                    return;
                }

                VideoViewManager videoViewManager = VideoViewManager.getInstance();
                if (videoViewManager == null) {
                    Logger.warn(NPStringFog.decode(""));
                    return;
                }

                VideoViewSlot mainSlot = videoViewManager.getMainSlot();

                Logger.info("" + (mainSlot != null ? mainSlot.getSlotId() : ""));

                // 检查 mainSlot 是否有效
                if (mainSlot == null || !mainSlot.isVisible() || rightContainer.getVisibility() != View.VISIBLE) {
                    // A missing or hidden main slot, or a window that is not visible, ends the
                    // work here.
                    Logger.warn(NPStringFog.decode("") + (mainSlot != null ? "" : "") +
                          "" + (mainSlot != null ? mainSlot.isVisible() : "") +
                          "" + rightContainer.getVisibility());
                    return;
                }

                float rightContainerAlpha = rightContainer.getAlpha();
                float containerAlpha = mainSlot.getContainer().getAlpha();
                Logger.info("" + rightContainerAlpha +
                      NPStringFog.decode("") + containerAlpha);

                // 如果容器或小窗 alpha 小于 1，恢复为 1 并触发首帧处理
                if (containerAlpha < 1f || rightContainerAlpha < 1f) {
                    // Both the slot container and the window are brought to alpha 1 before
                    // onFirstFrameReceived is called, so the slot is drawn at once.
                    Logger.info("" + containerAlpha + "" +
                          (rightContainerAlpha < 1f ? NPStringFog.decode("") + rightContainerAlpha + "" : ""));

                    mainSlot.setContainerAlpha(1f);
                    if (rightContainerAlpha < 1f) {
                        rightContainer.setAlpha(1f);
                        Logger.info("" + rightContainerAlpha + "");
                    }
                    mainSlot.onFirstFrameReceived();
                } else {
                    Logger.info(NPStringFog.decode(""));
                }

                // 副流已收到第一帧时，确保其容器和 TextureView 可见
                try {
                    // The sub slot is handled only after its first frame and while it is visible;
                    // its container alpha, texture visibility and texture alpha are each restored
                    // separately.
                    VideoViewSlot subSlot = videoViewManager.getSubSlot();
                    if (subSlot == null || !subSlot.hasFirstFrame() || !subSlot.isVisible()) {
                        return;
                    }
                    float subContainerAlpha = subSlot.getContainer().getAlpha();
                    View tv = subSlot.ensureAndGetTextureView();
                    if (tv == null) {
                        return;
                    }
                    int tvVis = tv.getVisibility();
                    float tvAlpha = tv.getAlpha();
                    Logger.info("" + subContainerAlpha +
                          NPStringFog.decode("") + tvVis + "" + tvAlpha);

                    String restoreSuffix = NPStringFog.decode("");
                    boolean restored = false;
                    if (subContainerAlpha < 1f) {
                        Logger.warn("" + subContainerAlpha + restoreSuffix);
                        subSlot.setContainerAlpha(1f);
                        restored = true;
                    }
                    if (tvVis != View.VISIBLE) {
                        Logger.warn("");
                        tv.setVisibility(View.VISIBLE);
                        restored = true;
                    }
                    if (tvAlpha < 1f) {
                        Logger.warn("" + tvAlpha + restoreSuffix);
                        tv.setAlpha(1f);
                        restored = true;
                    }
                    if (restored) {
                        // 触发重新布局和重绘
                        tv.requestLayout();
                        // Layout and redraw are requested only when something was changed.
                        tv.invalidate();
                        Logger.info(NPStringFog.decode(""));
                    }
                } catch (Exception e) {
                    Logger.error(NPStringFog.decode("") + e.getMessage());
                }
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + e.getMessage());
            }
            return; // 已经显示过，不需要重新添加视图
        }

        // 标记为已显示但没有子视图时，重置状态
        if (smallWindowShown && !hasTaggedChild) {
            // A shown flag without content is stale, so it is cleared and the full display path
            // below runs.
            Logger.warn(NPStringFog.decode(""));
            smallWindowShown = false;
        }

        // 首次显示或需要重新初始化
        try {
            Logger.info("" + actualWidth + "" + actualHeight + "");
            Logger.info("");
            Logger.info("" + rightContainer.getLayoutParams().width + "" + rightContainer.getLayoutParams().height);
            Logger.info("" + rightContainer.getWidth() + "" + rightContainer.getHeight());
            Logger.info(NPStringFog.decode("") + rightContainer.getVisibility());
            Logger.info(NPStringFog.decode("") + rightContainer.getAlpha());
            Logger.info(NPStringFog.decode("") + rightContainer.getChildCount());

            PrivateChatController privateChatController = PrivateChatController.getInstance();
            ChannelManager channelManager;
            boolean usingFrontCamera;
            // The camera facing only chooses the frame style later; without a controller or
            // channel manager it counts as front.
            if (privateChatController != null && (channelManager = privateChatController.getChannelManager()) != null) {
                usingFrontCamera = channelManager.isFrontCamera();
            } else {
                usingFrontCamera = true;
            }
            Logger.info(NPStringFog.decode("") + (usingFrontCamera ? "" : ""));

            // 计算目标位置，位置不对时重置布局参数
            final int parentWidth = getWidth();
            // Set when layout params had to be changed, so showing waits for the new layout.
            boolean waitForLayout = false;
            if (parentWidth > 0 && rightContainer != null && smallWindowWidth > 0 && smallWindowHeight > 0) {
                // Same corner formula: width 1080, window 300, inset 30 and marginTop 200 give
                // margins (750, 200).
                int leftMargin = (int) (parentWidth - smallWindowWidth - rightInset);
                int topMargin = (int) marginTop;

                ViewGroup.LayoutParams layoutParams = rightContainer.getLayoutParams();
                FrameLayout.LayoutParams rightParams;
                if (layoutParams instanceof FrameLayout.LayoutParams) {
                    rightParams = (FrameLayout.LayoutParams) layoutParams;
                } else {
                    rightParams = new FrameLayout.LayoutParams((int) smallWindowWidth, (int) smallWindowHeight);
                }
                // 检查位置是否变化
                boolean paramsChanged = rightParams.leftMargin != leftMargin || rightParams.topMargin != topMargin;

                // Translation is read only for logging; the check below uses getX/getY, which
                // include it.
                float currentTx = rightContainer.getTranslationX();
                float currentTy = rightContainer.getTranslationY();

                float currentViewX = rightContainer.getX();
                float currentViewY = rightContainer.getY();

                Logger.info("");
                Logger.info(NPStringFog.decode("") + rightParams.leftMargin + "" + rightParams.topMargin);
                Logger.info(NPStringFog.decode("") + leftMargin + "" + topMargin);
                Logger.info(NPStringFog.decode("") + currentTx + "" + currentTy);
                Logger.info(NPStringFog.decode("") + currentViewX + "" + currentViewY);

                // The real position is compared as well, since a leftover translation can move the
                // window away from correct margins.
                boolean viewPositionNeedsFix = Math.abs(currentViewX - leftMargin) > 1 || Math.abs(currentViewY - topMargin) > 1;

                // 如果位置不对，需要重置
                if (paramsChanged || viewPositionNeedsFix) {
                    Logger.warn(NPStringFog.decode(""));
                    Logger.warn(NPStringFog.decode("") + currentViewX + "" + currentViewY +
                          NPStringFog.decode("") + leftMargin + "" + topMargin +
                          NPStringFog.decode("") + (smallWindowWidth > 0 ? "" : ""));

                    // Params are rewritten in full so no old rightMargin, bottomMargin or gravity
                    // can offset the window.
                    rightParams.width = (int) smallWindowWidth;
                    rightParams.height = (int) smallWindowHeight;
                    rightParams.leftMargin = leftMargin;
                    rightParams.topMargin = topMargin;
                    rightParams.rightMargin = 0;
                    rightParams.bottomMargin = 0;
                    rightParams.gravity = Gravity.TOP | Gravity.START;

                    // 清除所有可能影响位置的属性
                    rightContainer.setTranslationX(0);
                    // Zero translation lets the margins alone place the window.
                    rightContainer.setTranslationY(0);

                    rightContainer.setLayoutParams(rightParams);
                    // 触发重新布局
                    rightContainer.requestLayout();

                    Logger.info(NPStringFog.decode("") + leftMargin + "" + topMargin);
                    waitForLayout = true;
                } else {
                    Logger.debug(NPStringFog.decode("") + rightParams.leftMargin + "" + rightParams.topMargin + "");
                }
            }

            // A non-front camera gets a black background behind the window's content; see
            // showPrivateChatContainer.
            Runnable showRunnable = () -> showPrivateChatContainer(usingFrontCamera);

            // 如果布局参数被重置，需要等待布局完成
            if (waitForLayout) {
                Logger.info("");
                // Posted so the window appears after the new position has been laid out, not at
                // its old place.
                rightContainer.post(showRunnable);
            } else {
                showRunnable.run();
            }

        } catch (Exception e) {
            // On any failure the shown flag is cleared so the next attempt takes the full display
            // path.
            smallWindowShown = false;
            Logger.error(NPStringFog.decode("") + e.getMessage());
            e.printStackTrace();
        }
    }
    public long lastActionTime = 0L; // 私聊是否活跃
    public int retryCount = 0;
    /**
     * While true, switchToMode keeps PRIVATE_CHAT for 5 seconds after the last parameter update.
     */
    public volatile boolean remoteActive = false;


    // === 容器尺寸和位置管理 ===
    public final void applyContainerSize(int leftWidth, int leftHeight) {
        // Gives both panes the same size; posted by applyModeImmediately with half width and PK
        // height after an immediate PK switch. Params are only written when they differ, and a
        // layout is requested only if something changed.
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();

        // 同时处理左右容器的尺寸设置
        boolean sizeChanged = false;

        // 设置左容器尺寸
        if (leftParams.width != leftWidth || leftParams.height != leftHeight) {
            Logger.warn("" + leftParams.width + "" + leftParams.height + "" + leftWidth + "" + leftHeight);
            leftParams.width = leftWidth;
            leftParams.height = leftHeight;
            leftContainer.setLayoutParams(leftParams);
            sizeChanged = true;
        }

        // 设置右容器尺寸（与左容器相同）
        if (rightParams.width != leftWidth || rightParams.height != leftHeight) {
            Logger.warn("" + rightParams.width + "" + rightParams.height + "" + leftWidth + "" + leftHeight);
            rightParams.width = leftWidth;
            rightParams.height = leftHeight;
            rightContainer.setLayoutParams(rightParams);
            sizeChanged = true;
        }

        // 如果尺寸发生变化，触发重新布局
        if (sizeChanged) {
            // Both panes and this view are asked to re-layout so the new sizes are measured in one
            // pass.
            leftContainer.requestLayout();
            rightContainer.requestLayout();
            requestLayout();
            Logger.info("PKV2-LAYOUT: 🔧 容器尺寸已修复并触发重新布局");
        }

        // 验证布局应用后的实际位置
        Logger.info("PKV2-LAYOUT: 🔍 布局应用完成后的实际位置验证:");
        Logger.info(NPStringFog.decode("") +
                (int)leftContainer.getX() + "" + (int)leftContainer.getY() +
                " " + leftContainer.getWidth() + "" + leftContainer.getHeight() + "");
        Logger.info(NPStringFog.decode("") +
                (int)rightContainer.getX() + "" + (int)rightContainer.getY() +
                " " + rightContainer.getWidth() + "" + rightContainer.getHeight() + "");
        Logger.info(NPStringFog.decode("") +
                leftContainer.getVisibility());
        Logger.info(NPStringFog.decode("") +
                rightContainer.getVisibility());
    }

    // === 视频视图管理 ===
    public final void showVideoViews(ViewGroup container) {
        // Counterpart of hideVideoViews: matching views become visible, opaque, Z 10 and last in
        // order, except those whose class name carries either of two excluded markers.
        // Non-matching ViewGroups are searched recursively.
        String containerName = container == leftContainer ? "" : "";
        Logger.info("" + containerName +"容器中的视频视图");
        
        // 遍历容器中的所有子视图，找到视频视图
        int videoViewCount = 0;
        try {
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                String className = child.getClass().getSimpleName();
                
                // 识别视频视图（包括RTMP播放视图）
                if (className.contains("TextureView") || className.contains("SurfaceView") || 
                    className.contains("VideoView") || className.contains("RenderView")) {
                    
                    // 排除RTMP播放视图
                    boolean isRtmpPlayer = className.contains("TXCloud") || className.contains("CloudVideo");
                    // Excluded views are left exactly as they are.
                    if (isRtmpPlayer) {
                        Logger.debug("PlayerLayoutContainer 🔧 跳过RTMP播放视图: " + className + NPStringFog.decode(""));
                        continue;
                    }
                    
                    // 检查当前可见性状态
                    boolean wasVisible = child.getVisibility() == View.VISIBLE;
                    float wasAlpha = child.getAlpha();

                    Logger.info("" +
                        className + NPStringFog.decode("") + wasVisible + NPStringFog.decode("") + wasAlpha + "");
                    
                    // 设置视频视图为可见状态
                    child.setVisibility(View.VISIBLE);
                    child.setAlpha(1.0f);
                    child.bringToFront();
                    // Z 10 lifts the video above siblings at the default elevation, such as
                    // avatars and covers.
                    child.setZ(10.0f); // 设置更高的Z轴层级
                    Logger.info("PlayerLayoutContainer 🔧 视频画面层级设置: Z=10.0, alpha=1.0");

                    videoViewCount++;
                } else if (child instanceof ViewGroup) {
                    // 递归查找子容器中的视频视图
                    showVideoViews((ViewGroup) child);
                }
            }
            
            Logger.info("PlayerLayoutContainer 🔥📺 " + containerName + "容器显示完成 - 共显示了" + videoViewCount + "");
            
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    // === 单人模式静态布局修复 ===
    public final void resetSingleLayout() {
        // 仅在当前仍为SINGLE模式时执行验证
        if (currentMode != LayoutMode.SINGLE) {
            // Posted by applyModeImmediately for SINGLE; if the mode has changed by the time it
            // runs, it only clears its reference.
            Logger.info("PlayerLayoutContainer 🛡️ [闪现修复] SINGLE验证任务跳过: 当前模式已是 " + currentMode);
            singleLayoutCheckTask = null;
            return;
        }
        
        // Any X or Y other than 0 counts as an offset; translation is cleared too, since that is
        // where setX/setY values live.
        float x = leftContainer.getX();
        float y = leftContainer.getY();
        Logger.info("PlayerLayoutContainer 🔥 [SINGLE模式修复] 修复后 - X:" + x + "" + y + "" + leftContainer.getWidth() + "" + leftContainer.getHeight());
        
        // 检查是否存在偏移问题
        boolean needsFix = (x != 0 || y != 0);
        if (needsFix) {
            Logger.warn("");
            
            // 移除所有可能导致偏移的属性
            leftContainer.setX(0);
            leftContainer.setY(0);
            leftContainer.setTranslationX(0);
            leftContainer.setTranslationY(0);
            
            // 强制视图树刷新
            leftContainer.invalidate();
            leftContainer.requestLayout();
        }
        
        // Cleared on every path so cancelPendingTasks does not try to remove a task that has
        // already run.
        singleLayoutCheckTask = null;
    }

    /**
     * Starts a 500ms polling loop that calls restorePrivateChatLayout while pendingAnimated and
     * remoteVideoCanvasReady are both true, plus a one-shot task that stops the loop after 3
     * seconds if pendingAnimated is still set then.
     */
    public final void startPrivateChatMonitor() {
        if (privateChatMonitorRunning) {
            Logger.info(NPStringFog.decode(""));
            return;
        }
        // Set before posting so a second call in the meantime returns early.
        privateChatMonitorRunning = true;

        Logger.info(NPStringFog.decode(""));

        monitorTask = new Runnable() {
            @Override
            public void run() {
                if (PlayerLayoutContainer.isPendingAnimated(PlayerLayoutContainer.this)
                        && PlayerLayoutContainer.isRemoteVideoCanvasReady(PlayerLayoutContainer.this)) {
                    // 持续刷新私聊布局
                    PlayerLayoutContainer.restorePrivateChatLayout(PlayerLayoutContainer.this);

                    // 如果仍在私聊模式，继续监听
                    if (PlayerLayoutContainer.isPendingAnimated(PlayerLayoutContainer.this)) {
                        // Reposts itself only while pendingAnimated stays true; once it turns
                        // false the loop ends after this run.
                        PlayerLayoutContainer.getMainHandler(PlayerLayoutContainer.this).postDelayed(this, 500L);
                    }
                } else {
                    // 状态已变化，停止监听
                    Logger.info("PKV2-I: [PrivateChatMonitor] 🛑 监听已停止或私聊已结束，退出监听");
                }
            }
        };

        // 500ms后开始第一次检查
        mainHandler.postDelayed(monitorTask, 500L);

        // 3秒后更新布局状态
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example timeline: checks at 500, 1000, 1500, 2000 and 2500ms; at 3000ms this
                // task removes the next queued check if pendingAnimated is still true.
                if (PlayerLayoutContainer.isPendingAnimated(PlayerLayoutContainer.this)) {
                    Logger.info(NPStringFog.decode(""));
                    PlayerLayoutContainer.stopPrivateChatMonitor(PlayerLayoutContainer.this);
                    Logger.info(NPStringFog.decode(""));
                }
            }
        }, 3000L);
    }

    /**
     * Retry posted 100ms after updateLayout found the view unmeasured: with a size it runs
     * updateLayout again, without one it positions the window from display metrics through
     * updateRightPanelLayout.
     */
    public final void applyLayoutWhenMeasured() {
        int width = getWidth();
        int height = getHeight();

        if (width > 0 && height > 0) {
            Logger.info(NPStringFog.decode("") + width + "" + height + "");
            updateLayout();
        } else {
            Logger.error(NPStringFog.decode(""));
            updateRightPanelLayout();
        }

        // 清理延迟任务
        delayedShowTask = null;
    }

    /**
     * Only acts when the monitor is marked running; removes the queued check from mainHandler,
     * where it was posted.
     */
    public final void stopPrivateChatMonitor() {
        if (privateChatMonitorRunning) {
            privateChatMonitorRunning = false;
            Logger.info("PKV2-I: [PrivateChatMonitor] 🛑 停止小窗持续监听");
            if (monitorTask != null) {
                mainHandler.removeCallbacks(monitorTask);
                monitorTask = null;
            }
        }
    }

    /**
     * Posted 100ms after updateLayout. Shows the window only for an active private chat that has
     * not shown it yet; the controller's waiting flag is cleared first.
     */
    public final void showWindowAfterLayout(PrivateChatController chat) {
        if (chat.isPrivateChatActive() && !smallWindowShown) {
            Logger.info("PKV2-I: [PrivateChat] 🎬 布局完成后显示小窗");

            chat.setWaitingForSmallWindowFirstFrame(false);

            applyVideoLayout();
        } else {
            Logger.debug(NPStringFog.decode(""));
        }
    }

    /**
     * Runs showSmallWindowFallback only if the window has not been shown yet, showing is allowed
     * and both sizes are positive.
     */
    public final void showSmallWindowIfPending() {
        if (!smallWindowShown && smallWindowAllowedToShow && smallWindowWidth > 0.0 && smallWindowHeight > 0.0) {
            showSmallWindowFallback();
        }
    }

    /**
     * 根据模式切换布局
     */
    public void switchToMode(LayoutMode targetMode, boolean animated) {
        // Entry point for mode changes. Checks in order: PRIVATE_CHAT without parameters is
        // deferred; leaving PRIVATE_CHAT is refused for 5 seconds after the last update; a switch
        // to the current mode only re-checks SINGLE; a running animation is cancelled; a
        // zero-height view defers the switch. Then the mode is applied animated or at once.
        Logger.info("PlayerLayoutContainer switchToMode called - target: " + targetMode + ", animate: " + animated + ", current: " + currentMode);

        // 容器状态日志
        if (leftContainer != null) {
            Logger.info(NPStringFog.decode("") + targetMode + ", animate=" + animated +
                        ", leftContainer: size=" + leftContainer.getWidth() + "" + leftContainer.getHeight() +
                        "" + leftContainer.getX() + "" + leftContainer.getY() +
                        ", layoutParams=" + leftContainer.getLayoutParams().width + "" + leftContainer.getLayoutParams().height);
        }
        if (rightContainer != null) {
            Logger.info(NPStringFog.decode("") + rightContainer.getWidth() + "" + rightContainer.getHeight() +
                        ", visible=" + (rightContainer.getVisibility() == View.VISIBLE));
        }

        // The deferred switch is picked up by setPrivateChatLayoutParams when parameters arrive;
        // checkPrivateChatState only logs a warning after 1 second if they have not.
        if (targetMode == LayoutMode.PRIVATE_CHAT && !privateChatParamsReceived) {
            Logger.warn(NPStringFog.decode(""));
            // 缓存切换意图，延迟后再检查
            pendingMode = LayoutMode.PRIVATE_CHAT;
            pendingAnimated = animated;
            postDelayed(() -> checkPrivateChatState(), 1000L);
            return;
        }

        // 🔧 生命周期保护：防止私聊模式被意外清理
        if (currentMode == LayoutMode.PRIVATE_CHAT && remoteActive && targetMode != LayoutMode.PRIVATE_CHAT) {
            // 检查是否有强制退出标志
            if (!forceExit) {
                // Example: parameters updated 3 seconds ago while remoteActive is true and
                // forceExit is false, so the switch is refused; after 5 seconds it goes through
                // with a warning.
                long elapsed = System.currentTimeMillis() - lastUpdateTime;
                if (elapsed < 5000L) {  // 5秒内保护
                    Logger.warn(NPStringFog.decode("")
                            + elapsed + "");
                    return;
                } else {
                    Logger.warn(NPStringFog.decode("") + targetMode + NPStringFog.decode("") + elapsed + "");
                }
            }
        }

        // 防止无效切换
        if (currentMode == targetMode) {
            Logger.debug("PlayerLayoutContainer Already in target mode: " + targetMode);

            // SINGLE模式下检查左容器是否异常
            if (targetMode == LayoutMode.SINGLE) {
                // In SINGLE the left pane should fill the view; a pane narrower than 90 percent of
                // the view, or offset by more than 10px, is re-laid out.
                int leftWidth = leftContainer.getWidth();
                float x = leftContainer.getX();
                float y = leftContainer.getY();
                int totalWidth = getWidth();

                // 检查是否需要重新应用SINGLE模式布局
                boolean needReapply = (leftWidth > 0 && leftWidth < totalWidth * 0.9) || x > 10 || y > 10;

                // Example: a 540px pane in a 1080px view needs re-layout, unless the last real
                // switch began less than 800ms ago, which is treated as a room change still in
                // progress.
                if (needReapply) {
                    long timeSinceLastSwitch = System.currentTimeMillis() - lastSwitchStart;

                    // 800ms内认为可能是房间切换
                    boolean isRoomSwitching = timeSinceLastSwitch < 800L;

                    if (isRoomSwitching) {
                        Logger.info("" + timeSinceLastSwitch + "");
                        Logger.info("PlayerLayoutContainer 🛡️ 跳过SINGLE布局强制应用，等待正确的布局指令");
                        Logger.info("PlayerLayoutContainer 🛡️ 原因：从PK房间切到PK房间时，布局可能还是半屏，不应强制全屏");
                        return;
                    }

                    Logger.warn(NPStringFog.decode(""));
                    Logger.warn(NPStringFog.decode("") + leftWidth + "" +
                                leftContainer.getHeight() + "" + x + "" +
                                y + NPStringFog.decode("") + totalWidth);
                    // restoreFullscreenLayout resets the left pane, and the mode is then reported
                    // as SINGLE.
                    Logger.warn("PlayerLayoutContainer 🔥 强制重新应用SINGLE布局");
                    // 重新应用全屏布局
                    restoreFullscreenLayout();

                    // 通知布局模式变化
                    syncModeToDart(LayoutMode.SINGLE);
                } else {
                    Logger.debug(NPStringFog.decode(""));
                }
            }
            // Same-mode calls end here, before lastSwitchStart is updated, so the 800ms window
            // keeps measuring from the last real switch.
            return;
        }

        // 记录切换尝试
        lastSwitchStart = System.currentTimeMillis();

        // 取消进行中的动画
        if (animating) {
            // Cancelling runs the animation's end listener now, so its final sizes are written
            // before the new mode is applied.
            Logger.warn("PlayerLayoutContainer Animation in progress, canceling...");
            cancelAnimation();
        }

        // 检查布局是否就绪
        if (getHeight() == 0) {
            // Layout math needs a height; the switch is stored and onSizeChanged replays it
            // through applyPendingMode.
            Logger.warn("PlayerLayoutContainer Container height is 0, setting pending mode: " + targetMode);
            pendingMode = targetMode;
            pendingAnimated = animated;
            return;
        }

        // 应用切换
        if (animated) {
            // setLayoutMode animates PK_DUAL and treats every other mode as a return to SINGLE.
            setLayoutMode(targetMode);
        } else {
            // applyModeImmediately handles all three modes without animation.
            applyModeImmediately(targetMode);
        }
    }

    /**
     * Log prefix used by updateSideAvatar.
     */
    private static final String TAG = "PlayerLayoutContainer";

    public boolean isCustom = false;
    /**
     * Relayout task posted by restoreFullscreenLayout with the size the left pane had before it
     * was reset.
     */
    public Runnable pendingLayoutRunnable = null;
    /**
     * Removed at the start of restoreFullscreenLayout so a queued hide of the small window cannot
     * run after it.
     */
    public Runnable hideSmallWindowRunnable = null;

    /**
     * Sets an avatar and name from a map with keys position, avatarUrl, name and showAvatar. A
     * missing showAvatar counts as false; a value of the wrong type throws inside the try and is
     * only logged.
     */
    public void updateSideAvatar(Map<String, Object> params) {
        try {
            String position = (String) params.get("position");
            String avatarUrl = (String) params.get("avatarUrl");
            String name = (String) params.get("name");
            boolean showAvatar = (Boolean) params.getOrDefault("showAvatar", false);
            
            Logger.info(TAG + " 🎭 更新" + position + "" + avatarUrl + NPStringFog.decode("") + showAvatar);
            
            // 根据位置选择对应的头像和文字控件
            ImageView targetAvatar = "left".equals(position) ? bigCover : avatarImage;
            // Like setupAvatar, only "left" selects the large-window views; any other position
            // uses the small-window ones.
            TextView targetTextView = "left".equals(position) ? bigName : rightNameText;
            // Only exactly "right" gets small-window styling, so another non-left position gets
            // right-side views with large-window style.
            boolean isSmallWindow = "right".equals(position);
            
            if (targetAvatar == null || targetTextView == null) {
                Logger.warn(TAG + " " + position + "");
                return;
            }
            
            // With showAvatar false or no URL, both the image and the name are hidden.
            if (showAvatar && avatarUrl != null && !avatarUrl.isEmpty()) {
                // 加载头像（使用现有的loadAvatar逻辑）
                loadAvatar(targetAvatar, avatarUrl, name, "left".equals(position));
                // Shown at once; loadAvatar may still hide it when the asynchronous load finishes,
                // depending on mode and video.
                targetAvatar.setVisibility(VISIBLE);
                
                // 按窗口类型应用头像样式
                applyAvatarBackground(targetAvatar, isSmallWindow);
                
                // 设置文字
                if (name != null && !name.isEmpty()) {
                    targetTextView.setText(name);
                    targetTextView.setVisibility(VISIBLE);
                    
                    // 根据窗口类型设置不同的字体大小
                    if (isSmallWindow) {
                        // 小窗口使用小字体
                        targetTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
                        Logger.info(TAG + " 🔤 小窗口：设置文字内容 - " + name);
                    } else {
                        // 大窗口使用大字体
                        targetTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
                        Logger.info(TAG + " 🔤 大窗口：设置文字内容 - " + name);
                    }
                }
                
                Logger.info(TAG + " ✅ " + position + "侧头像显示完成: " + avatarUrl);
            } else {
                // 隐藏头像和文字
                targetAvatar.setVisibility(GONE);
                targetTextView.setVisibility(GONE);
                Logger.info(TAG + " ❌ " + position + "侧头像和文字已隐藏");
            }
            
        } catch (Exception e) {
            Logger.error(TAG + " 🎭 更新头像失败: " + e.getMessage());
        }
    }

    /**
     * Delayed check posted 500ms after updateLayout when the remote canvas was not ready; runs the
     * fallback show only if the window is still not shown and everything else allows it.
     */
    public final void checkSmallWindowDowngrade() {
        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 降级方案：延迟检查开始 - isSmallWindowShown=" + smallWindowShown
                + ", isSmallWindowAllowedToShow=" + smallWindowAllowedToShow
                + ", isRemoteVideoCanvasReady=" + remoteVideoCanvasReady
                + ", privateChatSmallW=" + smallWindowWidth
                + ", privateChatSmallH=" + smallWindowHeight);
        
        if (!smallWindowShown && smallWindowAllowedToShow && 
            smallWindowWidth > 0 && smallWindowHeight > 0) {
            Logger.warn(NPStringFog.decode(""));
            showSmallWindowFallback();
        } else {
            Logger.warn(NPStringFog.decode("") + smallWindowShown + 
                ", isSmallWindowAllowedToShow=" + smallWindowAllowedToShow + 
                ", privateChatSmallW=" + smallWindowWidth + 
                ", privateChatSmallH=" + smallWindowHeight);
        }
    }

    /**
     * Returns to full-screen SINGLE without animation: the left pane gets MATCH_PARENT and zero
     * margins at (0, 0), the right pane is hidden and moved to (0, 0), and a relayout task is
     * posted with the previous left size.
     */
    public void restoreFullscreenLayout() {
        // 取消可能存在的延迟隐藏小窗口任务
        if (hideSmallWindowRunnable != null) {
            // A queued hide task is dropped first so it cannot act on the layout being built.
            removeCallbacks(hideSmallWindowRunnable);
            Logger.info("");
            hideSmallWindowRunnable = null;
        }
        
        Logger.info(NPStringFog.decode("") + currentMode);
        
        // 检查当前状态
        if (leftContainer != null) {
            Logger.info(NPStringFog.decode("") + 
                leftContainer.getWidth() + "" + leftContainer.getHeight() + 
                "" + leftContainer.getX() + "" + leftContainer.getY() +
                ", layoutParams=" + leftContainer.getLayoutParams().width + "" + leftContainer.getLayoutParams().height);
        }

        long currentTime = System.currentTimeMillis();
        // Used with animating below: a running animation less than 800ms after the last switch
        // makes this call do nothing.
        long timeSinceLastSwitch = currentTime - lastModeSwitchTime;

        // 动画进行中且距上次切换不足800ms时跳过
        if (timeSinceLastSwitch < 800 && animating) {
            Logger.debug("" + timeSinceLastSwitch + NPStringFog.decode(""));
            Logger.info(NPStringFog.decode(""));
            return;
        }

        Logger.info("");

        // 同步mCurrentMode为SINGLE
        if (currentMode != LayoutMode.SINGLE) {
            // The mode becomes SINGLE directly here, without a mode event; callers such as
            // switchToMode send it themselves.
            Logger.info("PlayerLayoutContainer 🔥 模式状态同步更新: " + currentMode + " -> SINGLE");
            currentMode = LayoutMode.SINGLE;
        }

        // 记录切换前的状态
        float prevX = leftContainer.getX();
        // The size before the reset is captured so the posted relayout task can compare against
        // it.
        float prevY = leftContainer.getY();
        int prevWidth = leftContainer.getWidth();
        int prevHeight = leftContainer.getHeight();
        Logger.info("PlayerLayoutContainer 🔥 全屏恢复前状态: " + prevWidth + "" + prevHeight + 
            "" + prevX + "," + prevY + ")");

        // leftContainer铺满整个容器
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) leftContainer.getLayoutParams();
        // Margins are cleared as well, since a PK or private-chat layout may have left them set.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.topMargin = 0;
        params.leftMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = 0;
        params.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
        leftContainer.setLayoutParams(params);
        // X/Y 0 clears translation left by PK layouts, which position the panes with setX/setY.
        leftContainer.setX(0);
        leftContainer.setY(0);
        leftContainer.requestLayout();
        
        // 布局完成后再根据切换前的尺寸同步
        pendingLayoutRunnable = new FullscreenRelayoutTask(this, prevWidth, prevHeight);
        // Posted so it runs after the layout requested above.
        leftContainer.post(pendingLayoutRunnable);

        // 立即隐藏小窗口
        rightContainer.setVisibility(GONE);
        // X/Y 0 moves the hidden pane back to the layout origin and clears its translation.
        rightContainer.setX(0);
        rightContainer.setY(0);

        // 强制整个容器重新布局并重绘
        requestLayout();
        // invalidate redraws the whole view at once rather than waiting for the next layout.
        invalidate();
        
        Logger.info("PlayerLayoutContainer 🔥 全屏布局更新完成");
    }

    public final void refreshLayout() {
        applyVideoLayout();
    }

    /**
     * Switches to PK geometry at once from dp arguments: top defaults to 200dp and height to 300dp
     * when null, and width defaults to half the real display's shorter side. Both panes get the
     * same size; the right one starts at the left pane's width.
     */
    public void updateLayoutForPk(Double top, Double height, Double width) {
        Logger.info("PlayerLayoutContainer 🔥 更新布局为PK模式 - top: " + top + 
                 ", height: " + height + ", width: " + width);
        
        // 记录进入PK模式时的详细状态
        Logger.info("PKV2-LAYOUT-DEBUG: [updateLayoutForPK] top=" + top + ", height=" + height + ", width=" + width
                + ", currentMode=" + currentMode);
        
        // 同步mCurrentMode为PK_DUAL
        if (currentMode != LayoutMode.PK_DUAL) {
            Logger.info("" + currentMode + " → PK_DUAL");
            Logger.info("PlayerLayoutContainer 🔍 [MODE_TRACE] mCurrentMode变化: " + 
                currentMode + NPStringFog.decode(""));
            // The mode is set directly without a mode event.
            currentMode = LayoutMode.PK_DUAL;
        }
        
        // 取消待执行的任务
        cancelPendingTasks();
        
        // 转换px参数
        int topPx = dpToPx(top != null ? top : 200);
        // Example: density 3 with null top and height gives topPx 600 and heightPx 900.
        int heightPx = dpToPx(height != null ? height : 300);
        
        // 使用真实屏幕尺寸计算PK左侧宽度
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes system bars; on failure the resource metrics are used.
        try {
            WindowManager windowManager = (WindowManager) 
                getContext().getSystemService(android.content.Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        } catch (Exception e) {
            // 降级方案：使用getResources().getDisplayMetrics()
            metrics = getResources().getDisplayMetrics();
        }
        // Shorter side again, so a landscape 2400x1080 display still gives 1080.
        int screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        Logger.info("PlayerLayoutContainer [updateLayoutForPK] realMetrics: " + metrics.widthPixels + "" + metrics.heightPixels + ", screenWidth=" + screenWidth);
        
        // 检查容器宽度是否与屏幕宽度一致，不一致时仅记录日志
        int containerWidth = getWidth();
        // Width mismatches are only logged; the display width is used either way.
        if (containerWidth != screenWidth) {
            if (containerWidth > 0 && containerWidth <= screenWidth) {
                // 容器宽度小于屏幕宽度
                Logger.warn("PlayerLayoutContainer ⚠️ getWidth()=" + containerWidth + NPStringFog.decode("") + screenWidth + "");
            } else if (containerWidth > screenWidth) {
                // 容器宽度超过屏幕宽度
                Logger.warn("PlayerLayoutContainer ⚠️ getWidth()=" + containerWidth + NPStringFog.decode("") + screenWidth + "");
            } else {
                // 容器宽度尚未就绪
                Logger.warn(NPStringFog.decode("") + screenWidth + "");
            }
        }
        
        // PK模式：未指定宽度时左右各一半，使用screenWidth而不是getWidth()
        int finalLeftWidth = width != null ? dpToPx(width) : screenWidth / 2;
        // Example: no width and a 1080px short side give 540px panes.
        int finalHeight = heightPx;
        
        // 使用setX/setY进行位移
        leftContainer.getLayoutParams().width = finalLeftWidth;
        // The params are first edited in place and then set again below through setLayoutParams
        // with margins and gravity; the second step is what requests layout with the full set.
        leftContainer.getLayoutParams().height = finalHeight;
        leftContainer.setX(0);
        leftContainer.setY(topPx);
        leftContainer.requestLayout(); // 强制应用布局修改
        
        Logger.info("" + finalLeftWidth + "" + finalHeight + "" + topPx + ")");
        
        // Left容器设置
        FrameLayout.LayoutParams leftParams = (FrameLayout.LayoutParams) leftContainer.getLayoutParams();
        // Margins and gravity are reset so only X/Y translation places the pane.
        leftParams.width = finalLeftWidth;
        leftParams.height = finalHeight;
        leftParams.topMargin = 0;
        leftParams.leftMargin = 0;
        leftParams.gravity = android.view.Gravity.TOP | android.view.Gravity.START; // 明确设置gravity
        leftContainer.setLayoutParams(leftParams);
        
        // 使用setX/setY进行位移
        leftContainer.setX(0);      // 左侧
        leftContainer.setY(topPx);   // 指定顶部位置
        
        // Right容器设置，与Left同宽同高
        FrameLayout.LayoutParams rightParams = (FrameLayout.LayoutParams) rightContainer.getLayoutParams();
        // The right pane mirrors the left size.
        rightParams.width = finalLeftWidth;
        rightParams.height = finalHeight;
        rightParams.topMargin = 0;
        rightParams.rightMargin = 0;
        rightParams.gravity = android.view.Gravity.TOP | android.view.Gravity.START; // 明确设置gravity
        rightContainer.setLayoutParams(rightParams);
        
        // Right容器也使用setX/setY，从x=leftWidth开始
        rightContainer.setX(finalLeftWidth);
        // Right pane at (finalLeftWidth, topPx): with 540px panes and top 600 it starts at (540,
        // 600).
        rightContainer.setY(topPx);
        rightContainer.setVisibility(VISIBLE);
        
        Logger.info("" +
                topPx + ") " + finalLeftWidth + "" + finalHeight + NPStringFog.decode("") +
                finalLeftWidth + "," + topPx + ") " + finalLeftWidth + "" + finalHeight);
    }

    /**
     * Late fallback posted 1000ms after updateLayout: it acts only if the window has still not
     * been shown, clears the controller's waiting flag, puts the window in its corner by margins
     * and posts refreshLayout, which runs applyVideoLayout.
     */
    public final void applyPrivateChatLayout() {
        // 仅在小窗口尚未显示、允许显示且尺寸有效时显示小窗口
        if (!smallWindowShown && smallWindowAllowedToShow &&
            smallWindowWidth > 0 && smallWindowHeight > 0) {
            Logger.warn(NPStringFog.decode(""));

            // The waiting flag is cleared only for an active chat, so a finished chat is not
            // touched.
            PrivateChatController controller = PrivateChatController.getInstance();
            if (controller != null && controller.isPrivateChatActive()) {
                controller.setWaitingForSmallWindowFirstFrame(false);
            }

            // rightContainer是小窗口的容器
            if (rightContainer != null) {
                // Without a view width the corner cannot be computed, so positioning is skipped
                // but refreshLayout is still posted.
                int w = getWidth();
                if (w > 0) {
                    // 小窗宽度和高度
                    int smallW = (int) smallWindowWidth;
                    int smallH = (int) smallWindowHeight;

                    // 按右边距和上边距计算位置
                    int left = (int) (w - smallWindowWidth - rightInset);
                    int top = (int) marginTop;

                    // 使用FrameLayout.LayoutParams来设置rightContainer的位置
                    android.view.ViewGroup.LayoutParams params = rightContainer.getLayoutParams();
                    // Params of another type are replaced, because margins and gravity need
                    // FrameLayout params.
                    if (!(params instanceof FrameLayout.LayoutParams)) {
                        params = new FrameLayout.LayoutParams(smallW, smallH);
                    }
                    FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
                    
                    Logger.info(NPStringFog.decode("") + left + ", topMargin=" + top);
                    
                    frameParams.width = smallW;
                    frameParams.height = smallH;
                    frameParams.leftMargin = left;  // 使用计算出的left值
                    frameParams.topMargin = top;    // 使用计算出的top值
                    frameParams.rightMargin = 0;
                    frameParams.bottomMargin = 0;
                    
                    // 以左上角为基准，由边距控制位置
                    frameParams.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
                    
                    // 重置之前可能应用的平移偏移
                    rightContainer.setTranslationX(0);
                    rightContainer.setTranslationY(0);
                    
                    // Translation was cleared just before, so the new margins alone decide the
                    // corner.
                    rightContainer.setLayoutParams(frameParams);
                    
                    // 强制重新布局
                    rightContainer.requestLayout();
                }
            }

            // Posted so applyVideoLayout sees the new layout; it then finds the position already
            // correct.
            rightContainer.post(this::refreshLayout);
            return;
        }

        Logger.debug(NPStringFog.decode(""));
    }
    /**
     * Removed by cancelPendingTasks.
     */
    public Runnable layoutRunnable;

    /**
     * 强制左右水平平铺，支持 MATCH_PARENT（Java 层遍历所有子容器子视图强制填充）
     */
    public void layoutDualPanes() {
        // Off the main thread the work is posted as relayout and this call returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.debug(NPStringFog.decode("") + Thread.currentThread().getName());
            post(this::relayout);
            return;
        }

        // Only meaningful in PK_DUAL; in other modes the call is logged and ignored.
        if (currentMode != LayoutMode.PK_DUAL) {
            Logger.error(NPStringFog.decode("") + currentMode);
            return;
        }

        // 使用 DisplayMetrics 获取实际的屏幕尺寸
        DisplayMetrics dm = getResources().getDisplayMetrics();
        final int displayWidth = dm.widthPixels;
        final int displayHeight = dm.heightPixels;
        // Shorter display side, used when the view has no width yet.
        int fullWidth = Math.min(displayWidth, displayHeight);  // 兼容 landscape + portrait，正常应该相等

        if (displayWidth != fullWidth) {
            Logger.warn(NPStringFog.decode("") + displayWidth + NPStringFog.decode("") + displayHeight + NPStringFog.decode("") + fullWidth);
        }

        // 仍然保留容器宽度的校验（用于宽度计算）
        final int containerWidth = getWidth();
        // A positive view width always wins over the display width, so w is half of whatever this
        // view is: 1080 gives 540.
        if (containerWidth != fullWidth && containerWidth > 0) {
            Logger.warn("" + containerWidth + NPStringFog.decode("") + fullWidth + NPStringFog.decode(""));
            fullWidth = containerWidth;
        } else if (containerWidth == 0) {
            Logger.warn(NPStringFog.decode("") + fullWidth);
        } else {
            fullWidth = containerWidth;
        }

        // 左右平分（使用容器宽度，容器未布局时用屏幕宽度）
        final int w = fullWidth / 2;
        // Height and top come from the first of: cached PK params, PlayerManager's cached PK
        // values, or the full view height at Y 0.
        int h;
        int y;

        if (hasCustomPkParams && pkHeight > 0) {
            // === 使用缓存的 PK 数值 ===
            h = dpToPx(pkHeight);
            // Example: pkHeight 300dp and pkTop 100dp at density 3 give h 900 and y 300.
            y = dpToPx(pkTop);
            Logger.info("" + pkHeight + "" + pkTop + "");
        } else {
            // === 实时获取数值 ===
            PlayerManager player = PlayerManager.getInstance();
            // Without a PlayerManager both cached values count as null and the full-height
            // fallback is used.
            Double realTimeHeight = player != null ? player.getCachedPkHeight() : null;
            Double realTimeTop = player != null ? player.getCachedPkTop() : null;

            if (realTimeHeight != null && realTimeHeight > 0) {
                h = dpToPx(realTimeHeight);
                y = realTimeTop != null ? dpToPx(realTimeTop) : 0;

                Logger.info("" + realTimeHeight + "" + realTimeTop + "");

                // 缓存
                pkHeight = realTimeHeight;
                // Values from PlayerManager are cached here and hasCustomPkParams is set, so later
                // calls and onLayout use them too.
                pkTop = realTimeTop != null ? realTimeTop : 0.0;
                hasCustomPkParams = true;
            } else {
                // No PK values anywhere: the panes take the full view height.
                h = getHeight();
                Logger.debug(NPStringFog.decode("") + h + "");
                Logger.debug(NPStringFog.decode(""));
                y = 0;
            }
        }
        Logger.info("" + fullWidth + NPStringFog.decode("") + w + "" + h + NPStringFog.decode("") + y);

        // 校验左右容器宽高
        int leftWidth = leftContainer.getWidth();
        int leftHeight = leftContainer.getHeight();
        int rightWidth = rightContainer.getWidth();
        int rightHeight = rightContainer.getHeight();
        Logger.info("" + leftWidth + "" + leftHeight + NPStringFog.decode("") + rightWidth + "" + rightHeight);

        // 标记是否有任何修改
        boolean hasChange = false;

        // === 1. 先更新 left 容器的 LayoutParams ===
        ViewGroup.LayoutParams leftLp = leftContainer.getLayoutParams();
        boolean leftChanged = false;

        // Both the requested params and the measured size are checked; either being off by any
        // amount triggers the rewrite.
        if (leftLp.width != w || leftLp.height != h || leftWidth != w || leftHeight != h) {
            Logger.warn("");
            Logger.warn("" + leftLp.width + "" + leftLp.height);
            Logger.warn(NPStringFog.decode("") + leftWidth + "" + leftHeight);
            Logger.warn(NPStringFog.decode("") + w + "" + h);

            leftLp.width = w;
            leftLp.height = h;
            leftContainer.setLayoutParams(leftLp);
            leftChanged = true;
        }

        // 更新位置：left 从 (0, y) 开始
        if (leftContainer.getX() != 0 || leftContainer.getY() != y) {
            // Exact comparison: any offset of the left pane from (0, y) is corrected.
            Logger.warn("" + leftContainer.getX() + "" + leftContainer.getY() + "" + y + "");
            leftContainer.setX(0);
            leftContainer.setY(y);
            leftChanged = true;
        }

        if (leftChanged) {
            hasChange = true;
        }

        // === 2. 更新 right 容器的 LayoutParams ===
        ViewGroup.LayoutParams rightLp = rightContainer.getLayoutParams();
        boolean rightChanged = false;

        // Same check for the right pane, whose target position is (w, y).
        if (rightLp.width != w || rightLp.height != h || rightWidth != w || rightHeight != h) {
            Logger.warn("");
            Logger.warn("" + rightLp.width + "" + rightLp.height);
            Logger.warn(NPStringFog.decode("") + rightWidth + "" + rightHeight);
            Logger.warn(NPStringFog.decode("") + w + "" + h);

            rightLp.width = w;
            rightLp.height = h;
            rightContainer.setLayoutParams(rightLp);
            rightChanged = true;
        }

        // 更新位置：right 从 (w, y) 开始（紧邻 left）
        if (rightContainer.getX() != w || rightContainer.getY() != y) {
            Logger.warn("" + rightContainer.getX() + "" + rightContainer.getY() + "" + w + "" + y + "");
            rightContainer.setX(w);
            rightContainer.setY(y);
            rightChanged = true;
        }

        // A hidden right pane is made visible and opaque, because PK shows both panes.
        if (rightContainer.getVisibility() != View.VISIBLE) {
            Logger.warn("");
            rightContainer.setVisibility(View.VISIBLE);
            rightContainer.setAlpha(1f);
            rightChanged = true;
        }
        if (rightChanged) {
            hasChange = true;
        }

        // === 3. 强制左侧子视图填满 left 容器 ===
        for (int i = 0; i < leftContainer.getChildCount(); i++) {
            // Every child of both panes is forced to MATCH_PARENT and VISIBLE, including avatars
            // and name labels, so after this call they all fill the pane.
            View child = leftContainer.getChildAt(i);
            ViewGroup.LayoutParams childLp = child.getLayoutParams();
            boolean childChanged = false;
            if (childLp.width != FrameLayout.LayoutParams.MATCH_PARENT) {
                childLp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                childChanged = true;
            }
            if (childLp.height != FrameLayout.LayoutParams.MATCH_PARENT) {
                childLp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                childChanged = true;
            }
            if (childChanged) {
                child.setLayoutParams(childLp);
                Logger.warn("" + i + NPStringFog.decode(""));
                hasChange = true;
            }
            if (child.getVisibility() != View.VISIBLE) {
                child.setVisibility(View.VISIBLE);
                Logger.warn("" + i + NPStringFog.decode("") + child.getAlpha() + "");
                hasChange = true;
            }
        }

        // === 4. 强制右侧子视图填满 right 容器 ===
        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            ViewGroup.LayoutParams childLp = child.getLayoutParams();
            boolean childChanged = false;
            if (childLp.width != FrameLayout.LayoutParams.MATCH_PARENT) {
                childLp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                childChanged = true;
            }
            if (childLp.height != FrameLayout.LayoutParams.MATCH_PARENT) {
                childLp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                childChanged = true;
            }
            if (childChanged) {
                child.setLayoutParams(childLp);
                Logger.warn("" + i + NPStringFog.decode(""));
                hasChange = true;
            }
            if (child.getVisibility() != View.VISIBLE) {
                child.setVisibility(View.VISIBLE);
                Logger.warn("" + i + NPStringFog.decode("") + child.getAlpha() + "");
                hasChange = true;
            }
        }

        // === 5. 一次性刷新布局 ===
        if (hasChange) {
            // One layout and redraw request for all changes together.
            leftContainer.requestLayout();
            rightContainer.requestLayout();
            requestLayout();

            leftContainer.invalidate();
            rightContainer.invalidate();
            invalidate();

            Logger.info("");
            // 下一帧及延迟 100ms 后再次处理
            post(this::postLayoutSafe);
            // 100ms later applyPkLayoutSize repeats the size and child checks with the same w and
            // h, unless the mode has left PK_DUAL.
            postDelayed(() -> applyPkLayoutSize(w, h), 100L);
        }
        Logger.info(NPStringFog.decode("") + leftLp.width + "" + leftLp.height + "" + (int) leftContainer.getX() + "" + (int) leftContainer.getY() + NPStringFog.decode("") + rightLp.width + "" + rightLp.height + "" + (int) rightContainer.getX() + "" + (int) rightContainer.getY() + NPStringFog.decode("") + hasChange);
    }

    /**
     * 详细布局树日志，用于排查右侧容器覆盖左侧问题
     */
    public final void dumpLayoutState() {
        // Logs the small window's state and checks that it lies inside this view. It also brings
        // the window to front and sets its alpha to 1, so calling it changes the view.
        Logger.info(NPStringFog.decode(""));
        Logger.info(NPStringFog.decode("") + visibilityToString(leftContainer.getVisibility()));
        Logger.info(NPStringFog.decode("") + visibilityToString(rightContainer.getVisibility()));
        Logger.info(NPStringFog.decode("") + rightContainer.getWidth() + "" + rightContainer.getHeight() + "");
        Logger.info(NPStringFog.decode("") + rightContainer.getX() + "" + rightContainer.getY() + "");
        Logger.info(NPStringFog.decode("") + rightContainer.getChildCount());
        Logger.info(NPStringFog.decode("") + getWidth() + "" + getHeight() + "");
        Logger.info(NPStringFog.decode("") + rightContainer.getAlpha());
        Logger.info(NPStringFog.decode("") + rightContainer.getElevation());

        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            Logger.info(NPStringFog.decode("") + i + "" + child.getClass().getSimpleName() + NPStringFog.decode("") + visibilityToString(child.getVisibility()) + NPStringFog.decode("") + child.getWidth() + "" + child.getHeight() + NPStringFog.decode("") + child.getAlpha());
        }

        // Bounds hold when the window's left and top are not negative and its right and bottom
        // edges do not pass this view's width and height.
        boolean boundsOk = rightContainer.getX() >= 0 && rightContainer.getY() >= 0 && rightContainer.getX() + rightContainer.getWidth() <= getWidth() && rightContainer.getY() + rightContainer.getHeight() <= getHeight();
        Logger.info(NPStringFog.decode("") + boundsOk);
        if (!boundsOk) {
            Logger.warn(NPStringFog.decode(""));
        }

        // Applied whatever the bounds result is.
        rightContainer.bringToFront();
        rightContainer.setAlpha(1f);
        Logger.info("");
    }

    /**
     * 刷新双屏布局
     */
    public final void refreshDualPanes() {
        // Runs layoutDualPanes and then logs the view tree; posted by assignViewsToPkContainers.
        Logger.info("");
        layoutDualPanes(); // 强制重新布局
        dumpLayoutTree();
    }

    /**
     * 切换模式
     */
    public final void setLayoutMode(LayoutMode mode) {
        // Set before the start event so code reacting to it already sees an animation in progress.
        animating = true;     // ★ 标记动画开始
        // The start event carries the target mode and ANIMATION_DURATION.
        notifyLayoutAnimationStart(mode);

        // Only PK_DUAL has its own animation; SINGLE and PRIVATE_CHAT both run
        // animateResetToSingle, which ends in SINGLE.
        if (mode == LayoutMode.PK_DUAL) {
            animateToPkMode();
        } else {
            animateResetToSingle();
        }
    }
    public boolean animating2 = false;
    public Runnable pendingAction = null;
    public volatile boolean pendingSwitch = false;

    public long updateTime = 0L;

    /**
     * 私聊降级：恢复副槽位与主槽位的透明度和可见性
     */
    public final void applyPrivateChatFallback() {
        // Run 200ms after scheduleFallback, only in private-chat play state. Restores the sub
        // slot's container alpha when the slot and the small window are visible, then checks the
        // main slot's container and TextureView once it has a first frame.
        try {
            Logger.info("");
            PlayerManager playerManager = PlayerManager.getInstance();
            if (null == playerManager) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }
            int playState = playerManager.getPlayState();
            Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u964d\u7ea7\u65b9\u6848\uff1a\u5f53\u524d\u6a21\u5f0f=" + playState);

            // 只在模式 7 下执行降级
            if (playState != PlayMode.PRIVATE_CHAT.getValue()) {
                Logger.debug(NPStringFog.decode(""));
                return;
            }

            VideoViewManager viewManager = VideoViewManager.getInstance();
            if (null == viewManager) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            // 确保副槽位可见
            VideoViewSlot sideSlot = viewManager.normalizeSubSlot();
            // normalizeSubSlot supplies the slot whose container belongs in the small window.
            Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u964d\u7ea7\u65b9\u6848\uff1a\u526f\u69fd\u4f4d=" + (sideSlot != null ? sideSlot.getSlotId() : "null"));

            // A missing or hidden slot, or a window that is not visible, stops the work, since the
            // window cannot show anything yet.
            if (null == sideSlot || !sideSlot.isVisible() || rightContainer.getVisibility() != View.VISIBLE) {
                Logger.warn(NPStringFog.decode("") + (sideSlot != null ? "" : "null") + ", subSlot.isVisible()=" + (sideSlot != null ? sideSlot.isVisible() : "") + ", container.visibility=" + rightContainer.getVisibility());
                return;
            }

            float alpha = sideSlot.getContainer().getAlpha();
            Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u964d\u7ea7\u65b9\u6848\uff1a\u526f\u69fd\u4f4dalpha=" + alpha + NPStringFog.decode("") + (rightContainer.getVisibility() == View.VISIBLE));
            // Alpha below 1 means the slot was left waiting; it is made opaque and
            // onFirstFrameReceived is called on it.
            if (alpha < 1.0f) {
                Logger.info("" + alpha + "");
                sideSlot.setContainerAlpha(1.0f);
                sideSlot.onFirstFrameReceived();
            } else {
                Logger.info(NPStringFog.decode(""));
            }

            // 检查主槽位的容器与TextureView状态，异常时恢复
            try {
                VideoViewSlot mainSlot = viewManager.getMainSlot();
                // The main slot is checked only after its first frame and while it is visible.
                if (mainSlot != null && mainSlot.hasFirstFrame() && mainSlot.isVisible()) {
                    float mainAlpha = mainSlot.getContainer().getAlpha();
                    View mainTextureView = mainSlot.ensureAndGetTextureView();
                    if (mainTextureView != null) {
                        int textureVisibility = mainTextureView.getVisibility();
                        float textureAlpha = mainTextureView.getAlpha();

                        Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u964d\u7ea7\u65b9\u6848\uff1a\u68c0\u67e5\u4e3b\u69fd\u4f4d\u72b6\u6001 - \u5bb9\u5668alpha=" + mainAlpha + NPStringFog.decode("") + textureVisibility + ", TextureView alpha=" + textureAlpha);

                        String suffix = NPStringFog.decode("");
                        boolean needFix = false;
                        if (mainAlpha < 1.0f) {
                            Logger.warn("PKV2-FIX: [PrivateChat] \ud83d\udd27 \u964d\u7ea7\u65b9\u6848\uff1a\u4e3b\u69fd\u4f4d\u5bb9\u5668alpha < 1.0 (" + mainAlpha + suffix);
                            mainSlot.setContainerAlpha(1.0f);
                            needFix = true;
                        }
                        if (textureVisibility != View.VISIBLE) {
                            Logger.warn("PKV2-FIX: [PrivateChat] \ud83d\udd27 \u964d\u7ea7\u65b9\u6848\uff1a\u4e3b\u69fd\u4f4dTextureView\u4e0d\u53ef\u89c1\uff0c\u5f3a\u5236\u6062\u590d\u4e3aVISIBLE");
                            mainTextureView.setVisibility(View.VISIBLE);
                            needFix = true;
                        }
                        if (textureAlpha < 1.0f) {
                            Logger.warn("PKV2-FIX: [PrivateChat] \ud83d\udd27 \u964d\u7ea7\u65b9\u6848\uff1a\u4e3b\u69fd\u4f4dTextureView alpha < 1.0 (" + textureAlpha + suffix);
                            mainTextureView.setAlpha(1.0f);
                            needFix = true;
                        }

                        // Layout and redraw are requested only if something was restored.
                        if (needFix) {
                            // 强制刷新一次TextureView
                            mainTextureView.requestLayout();
                            mainTextureView.invalidate();
                            Logger.info(NPStringFog.decode(""));
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + e.getMessage());
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * 显示小窗后，延迟200ms执行私聊降级检查
     */
    public final void scheduleFallback() {
        // Runs applyVideoLayout now and applyPrivateChatFallback 200ms later, giving the show
        // steps time to lay out.
        Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u964d\u7ea7\u65b9\u6848\uff1a\u8c03\u7528showSmallWindowWithBorder()");

        applyVideoLayout();

        rightContainer.postDelayed(() -> {
            applyPrivateChatFallback();
        }, 200L);
    }

    /**
     * Animates into PK_DUAL over ANIMATION_DURATION: the left pane shrinks to half width and PK
     * height, the right pane grows from width 0 at the right edge and fades in. The end listener
     * writes the final sizes, moves the right pane to X = half width and posts layoutDualPanes.
     */
    public final void animateToPkMode() {
        // 在开始动画前，将模式更新为最终状态
        if (this.currentMode != LayoutMode.PK_DUAL) {
            Logger.info("" + this.currentMode + NPStringFog.decode(""));
            Logger.info("PlayerLayoutContainer \ud83d\udd0d [MODE_TRACE] mCurrentMode\u53d8\u5316: " + this.currentMode + NPStringFog.decode(""));
            // The mode is set before animating so onMeasure and onLayout already apply PK rules
            // during the animation.
            this.currentMode = LayoutMode.PK_DUAL;
        }

        // Drops a queued SINGLE check that could otherwise reset the left pane mid-animation.
        cancelPendingTasks();

        // 获取容器尺寸
        int containerWidth = getWidth();
        int containerHeight = getHeight();

        Logger.info("PlayerLayoutContainer Container size: " + containerWidth + "" + containerHeight + "");

        // 如果容器尺寸为0，延迟执行PK布局
        if (containerWidth == 0 || containerHeight == 0) {
            Logger.warn("PlayerLayoutContainer Container size is 0, delaying PK mode animation");
            // Retries on the next message until this view has a size; each retry runs the whole
            // method again.
            post(() -> retryAnimateToPkMode());
            return;
        }

        // hasCustomPkParams时使用指定区域高度，否则使用全高度
        int targetHeight = hasCustomPkParams ? dpToPx(pkHeight) : containerHeight;
        // Example: a 1080x1920 view with pkHeight 300dp and pkTop 100dp at density 3 gives panes
        // of 540x900 starting at Y 300.
        int halfWidth = containerWidth / 2;
        // Without custom params the panes use the full height and start at the top.
        int topPx = hasCustomPkParams ? dpToPx(pkTop) : 0;

        Logger.info("PlayerLayoutContainer PK mode target size for each video: " + halfWidth + "" + targetHeight + "");

        FrameLayout.LayoutParams leftParams = (FrameLayout.LayoutParams) leftContainer.getLayoutParams();

        // 🔥 闪现修复：动画前把左侧容器修正为PK模式的尺寸
        if (leftParams.width == LayoutParams.MATCH_PARENT || leftParams.width > halfWidth) {
            Logger.info("PlayerLayoutContainer \ud83d\udd25 [\u95ea\u73b0\u4fee\u590d] \u52a8\u753b\u524d\u4fee\u6b63\u5de6\u4fa7\u5bb9\u5668\u5c3a\u5bf8: " + leftParams.width + "" + leftParams.height + ""
                    + halfWidth + "" + targetHeight);

            // The left pane is cut to half size before the animation starts, so it does not flash
            // at full width.
            leftParams.width = halfWidth;
            leftParams.height = targetHeight;
            leftContainer.setLayoutParams(leftParams);
            leftContainer.setX(0);
            leftContainer.setY(topPx);
            leftContainer.requestLayout();
        }

        // Visible but at width 0, so nothing shows until the width animator grows it.
        rightContainer.setVisibility(VISIBLE);

        rightContainer.setAlpha(1f);

        // 创建动画集合
        AnimatorSet animatorSet = new AnimatorSet();

        // 左侧容器宽度动画
        ValueAnimator leftWidthAnimator = ValueAnimator.ofInt(containerWidth, halfWidth);
        // Width animates from the full view width to half; each tick rewrites the params.
        leftWidthAnimator.addUpdateListener(animation -> {
            this.onLeftWidthAnimated(animation);
        });

        // 左侧容器高度动画
        ValueAnimator leftHeightAnimator = ValueAnimator.ofInt(containerHeight, targetHeight);
        leftHeightAnimator.addUpdateListener(animation -> {
            this.onLeftHeightAnimated(animation);
        });

        // 左侧容器Y轴动画
        ObjectAnimator leftYAnimator = null;
        // The Y animator exists only with custom params and a positive top; otherwise the left
        // pane keeps its current Y.
        if (hasCustomPkParams && topPx > 0) {
            leftYAnimator = ObjectAnimator.ofFloat(leftContainer, "", 0f, topPx);
        }

        // 右侧容器宽度从0开始
        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        // Width 0 is the start value of the right width animator.
        rightParams.width = 0;
        rightContainer.setLayoutParams(rightParams);

        // 右侧容器宽度动画
        ValueAnimator rightWidthAnimator = ValueAnimator.ofInt(0, halfWidth);
        // onRightWidthAnimated keeps the right edge pinned at containerWidth while the width
        // grows, so the pane slides in from the right.
        rightWidthAnimator.addUpdateListener(animation -> {
            this.onRightWidthAnimated(containerWidth, animation);
        });

        // 设置高度
        ViewGroup.LayoutParams rightHeightParams = rightContainer.getLayoutParams();
        rightHeightParams.height = targetHeight;
        rightContainer.setLayoutParams(rightHeightParams);

        // 右侧容器初始位置：容器右边缘
        rightContainer.setX(containerWidth);
        // Y is set only for a positive custom top; otherwise the pane keeps its current Y.
        if (hasCustomPkParams && topPx > 0) {
            rightContainer.setY(topPx);
        }

        // 右侧容器透明度动画
        final ObjectAnimator rightAlphaAnimator = ObjectAnimator
                .ofFloat(rightContainer, "alpha", 0f, 1f);

        List<Animator> animators = new ArrayList<>();
        animators.add(leftWidthAnimator);
        animators.add(leftHeightAnimator);

        if (leftYAnimator != null) {
            animators.add(leftYAnimator);
        }

        animators.add(rightWidthAnimator);
        animators.add(rightAlphaAnimator);

        // 执行动画
        animatorSet.playTogether(animators);
        // All animators share the same duration and deceleration, so size, slide and fade stay in
        // step.
        animatorSet.setDuration(ANIMATION_DURATION); // 600ms动画时长
        animatorSet.setInterpolator(new DecelerateInterpolator(1.5f));

        // 动画完成监听器
        final AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {

            // Posted from onAnimationEnd so layoutDualPanes runs after the final sizes have been
            // laid out.
            public final void onLayoutDone() {
                // 动画完成后重新布局
                layoutDualPanes();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Only clears animating; the end callback that follows a cancel writes the final
                // sizes anyway.
                setAnimating(PlayerLayoutContainer.this, false);
            }

            // Android calls onAnimationEnd after onAnimationCancel too, so a cancelled PK
            // animation still ends in the full PK layout and sends the end event.
            @Override
            public void onAnimationEnd(Animator animation) {
                PlayerLayoutContainer container = PlayerLayoutContainer.this;

                setAnimating(container, false);

                Logger.info("PlayerLayoutContainer \ud83d\udd0d [MODE_TRACE] mCurrentMode\u53d8\u5316: " + getCurrentMode(container)
                        + NPStringFog.decode(""));

                // The mode is set again in case something changed it while the animation ran.
                setCurrentMode(container, LayoutMode.PK_DUAL);

                FrameLayout leftContainer = getLeftContainer(container);
                FrameLayout rightContainer = getRightContainer(container);

                // 强制设置最终尺寸
                ViewGroup.LayoutParams leftFinalParams = leftContainer.getLayoutParams();
                ViewGroup.LayoutParams rightFinalParams = rightContainer.getLayoutParams();

                // Final sizes are written explicitly because the last animated frame may not land
                // exactly on the target.
                leftFinalParams.width = halfWidth;
                leftFinalParams.height = targetHeight;
                leftContainer.setLayoutParams(leftFinalParams);

                rightFinalParams.width = halfWidth;
                rightFinalParams.height = targetHeight;
                rightContainer.setLayoutParams(rightFinalParams);

                // The right pane ends at X = half width, e.g. 540 in a 1080px view, next to the
                // left pane.
                rightContainer.setX(halfWidth);
                if (hasCustomPkParams(container) && getPkTop(container) > 0.0) {
                    rightContainer
                            .setY(dpToPx(container, getPkTop(container)));
                }

                rightContainer.setAlpha(1f);
                rightContainer.setVisibility(VISIBLE);

                // 重新布局
                rightContainer.requestLayout();
                leftContainer.requestLayout();
                container.requestLayout();

                // 使用 post() 延迟，确保布局计算完成后再重新布局
                container.post(() -> onLayoutDone());

                Logger.info("PlayerLayoutContainer PK animation completed - Left size: " +
                        leftContainer.getWidth() + "" + leftContainer.getHeight() + "px, " +
                        "Right size: " + rightContainer.getWidth() + "" + rightContainer.getHeight() + "px, " +
                        "Right visibility: "
                        + (rightContainer.getVisibility() == VISIBLE ? "VISIBLE" : "GONE"));

                // 输出子视图状态
                Logger.info("PlayerLayoutContainer \ud83d\udd0d Left container child count: " + leftContainer.getChildCount());
                Logger.info("PlayerLayoutContainer \ud83d\udd0d Right container child count: " + rightContainer.getChildCount());

                for (int j = 0; j < leftContainer.getChildCount(); j++) {
                    View child = leftContainer.getChildAt(j);
                    Logger.info("PlayerLayoutContainer \ud83d\udd0d Left child[" + j + "]: " + child.getClass().getSimpleName() +
                            ", visibility=" + child.getVisibility() +
                            ", alpha=" + child.getAlpha() +
                            ", size=" + child.getWidth() + "" + child.getHeight());
                }

                for (int j = 0; j < rightContainer.getChildCount(); j++) {
                    View child = rightContainer.getChildAt(j);
                    Logger.info("PlayerLayoutContainer \ud83d\udd0d Right child[" + j + "]: " + child.getClass().getSimpleName() +
                            ", visibility=" + child.getVisibility() +
                            ", alpha=" + child.getAlpha() +
                            ", size=" + child.getWidth() + "" + child.getHeight());
                }

                // Sends onLayoutAnimationEnd with PK_DUAL.
                notifyLayoutAnimationEnd(container, LayoutMode.PK_DUAL);
            }
        };

        // 添加监听器
        animatorSet.addListener(listener);
        this.animatorSet = animatorSet;
        // Stored before start so cancelAnimation can reach it.
        animatorSet.start();
    }
    public volatile boolean renderLocked = false;

    // Fallback repair for private chat: restores alpha/visibility of the sub and main slots.
    public final void repairPrivateChatLayout(VideoViewManager videoViewManager) {
        // Same restore as applyPrivateChatFallback, but with the manager passed in; runs 200ms
        // after updateRightPanelLayout and only in private-chat play state.
        try {
            Logger.info("");
            
            
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }
            
            int playState = playerManager.getPlayState();
            Logger.info("PKV2-DIAG: [PrivateChat] \uD83D\uDD0D \u4fdd\u5e95\u65b9\u6848\uff1a\u5f53\u524d\u6a21\u5f0f=" + playState);
            
            // Only the private chat play state (7) is repaired here
            if (playState != PlayMode.PRIVATE_CHAT.getValue()) {
                Logger.debug(NPStringFog.decode(""));
                return;
            }
            
            
            if (videoViewManager == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }
            
            
            // Slot and window must both be visible; otherwise the work stops.
            VideoViewSlot subSlot = videoViewManager.normalizeSubSlot();
            Logger.info("PKV2-DIAG: [PrivateChat] \uD83D\uDD0D \u4fdd\u5e95\u65b9\u6848\uff1a\u526f\u69fd\u4f4d=" + 
                       (subSlot != null ? subSlot.getSlotId() : "null"));
            
            if (subSlot == null || !subSlot.isVisible() || rightContainer.getVisibility() != View.VISIBLE) {
                Logger.warn(NPStringFog.decode("")
                          + (subSlot != null ? "" : "null")
                          + ", subSlot.isVisible()=" + (subSlot != null ? Boolean.valueOf(subSlot.isVisible()) : "")
                          + ", container.visibility=" + rightContainer.getVisibility());
                return;
            }
            
            
            float containerAlpha = rightContainer.getAlpha();
            float slotAlpha = subSlot.getContainer().getAlpha();
            Logger.info("PKV2-DIAG: [PrivateChat] \uD83D\uDD0D \u4fdd\u5e95\u65b9\u6848\uff1a\u5bb9\u5668alpha=" + containerAlpha + 
                       NPStringFog.decode("") + slotAlpha);
            
            // Only the slot container's alpha decides this step; the window's own alpha is logged
            // but not changed.
            if (slotAlpha < 1.0f) {
                Logger.info("" + slotAlpha + "");
                subSlot.setContainerAlpha(1.0f);
                
                
                subSlot.onFirstFrameReceived();
            } else {
                Logger.info(NPStringFog.decode(""));
            }
            
            
            try {
                VideoViewSlot mainSlot = videoViewManager.getMainSlot();
                // Main slot checks run only after its first frame and while visible; container
                // alpha, texture visibility and texture alpha are restored separately.
                if (mainSlot != null && mainSlot.hasFirstFrame() && mainSlot.isVisible()) {
                    float mainSlotAlpha = mainSlot.getContainer().getAlpha();
                    android.view.View mainTextureView = mainSlot.ensureAndGetTextureView();
                    if (mainTextureView != null) {
                        int mainTextureVisibility = mainTextureView.getVisibility();
                        float mainTextureAlpha = mainTextureView.getAlpha();
                        Logger.info("PKV2-DIAG: [PrivateChat] \uD83D\uDD0D \u4fdd\u5e95\u65b9\u6848\uff1a\u68c0\u67e5\u4e3b\u69fd\u4f4d\u72b6\u6001 - \u5bb9\u5668alpha=" + mainSlotAlpha + 
                                   NPStringFog.decode("") + mainTextureVisibility + 
                                   ", TextureView alpha=" + mainTextureAlpha);
                        
                        boolean needFlush = false;
                        if (mainSlotAlpha < 1.0f) {
                            Logger.warn("PKV2-FIX: [PrivateChat] \uD83D\uDD27 \u4fdd\u5e95\u65b9\u6848\uff1a\u4e3b\u69fd\u4f4d\u5bb9\u5668alpha < 1.0 (" + mainSlotAlpha + NPStringFog.decode(""));
                            mainSlot.setContainerAlpha(1.0f);
                            needFlush = true;
                        }
                        if (mainTextureVisibility != android.view.View.VISIBLE) {
                            Logger.warn("PKV2-FIX: [PrivateChat] \uD83D\uDD27 \u4fdd\u5e95\u65b9\u6848\uff1a\u4e3b\u69fd\u4f4dTextureView\u4e0d\u53ef\u89c1\uff0c\u5f3a\u5236\u6062\u590d\u4e3aVISIBLE");
                            mainTextureView.setVisibility(android.view.View.VISIBLE);
                            needFlush = true;
                        }
                        if (mainTextureAlpha < 1.0f) {
                            Logger.warn("PKV2-FIX: [PrivateChat] \uD83D\uDD27 \u4fdd\u5e95\u65b9\u6848\uff1a\u4e3b\u69fd\u4f4dTextureView alpha < 1.0 (" + mainTextureAlpha + NPStringFog.decode(""));
                            mainTextureView.setAlpha(1.0f);
                            needFlush = true;
                        }
                        
                        
                        if (needFlush) {
                            mainTextureView.requestLayout();
                            mainTextureView.invalidate();
                            Logger.info(NPStringFog.decode(""));
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + e.getMessage());
            }
            
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
            
        }
    }
    
    /**
     * Gives an avatar a solid background: black with a 15px corner radius for the small window, a
     * fixed opaque colour without rounding for the large one.
     */
    public final void applyAvatarBackground(android.widget.ImageView imageView, boolean isSmallWindow) {
        try {
            
            android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable();
            background.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            
            if (isSmallWindow) {
                
                
                // setCornerRadius takes pixels, so this corner does not scale with density.
                background.setCornerRadius(15.0f);
                background.setColor(0xFF000000);
                Logger.info("PlayerLayoutContainer \uD83C\uDFA8 \u5E94\u7528\u5C0F\u7A97\u53E3\u5934\u50CF\u6837\u5F0F\uFF1A\u9ED1\u8272\u80CC\u666F + 15px\u5706\u89D2\uFF08\u5339\u914D\u53C2\u8003\u7EC4\u4EF6\uFF09");
            } else {
                
                
                background.setColor(0xFF1F0934);
                Logger.info("PlayerLayoutContainer \uD83C\uDFA8 \u5E94\u7528\u5927\u7A97\u53E3\u5934\u50CF\u6837\u5F0F\uFF1A\u6DF1\u7D2B\u8272\u80CC\u666F");
            }
            
            imageView.setBackground(background);
        } catch (Exception e) {
            Logger.error("PlayerLayoutContainer \uD83C\uDFA8 \u5E94\u7528\u5934\u50CF\u6837\u5F0F\u5931\u8D25: " + e.getMessage());
        }
    }

    // Places the small window once the container first gets a real size
    public final void onContainerLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layout-change listener added in setupViews. It acts only on the first change from no
        // size to a real size, and then only in PRIVATE_CHAT with a known window width and a
        // positive rightInset.
        int width = right - left;
        int height = bottom - top;
        int oldWidth = oldRight - oldLeft;
        int oldHeight = oldBottom - oldTop;

        
        if ((oldWidth <= 0 || oldHeight <= 0) && width > 0 && height > 0) {
            Logger.info("" + oldWidth + "" + oldHeight + "" + width + "" + height);

            
            // Example: a first layout at 1080px width with a 300px window and a 30px inset moves
            // the window to X 750 at Y marginTop.
            if (currentMode == LayoutMode.PRIVATE_CHAT && smallWindowWidth > 0 && rightInset > 0) {
                float x = (float) width - (float) smallWindowWidth - (float) rightInset;
                float y = (float) marginTop;
                
                float currentX = rightContainer.getX();
                
                // Moved only when X is more than 1px off; Y is set along with it.
                if (Math.abs(currentX - x) > 1.0f) {
                    Logger.info("PKV2-I: [PrivateChat] \uD83D\uDCD0 \u4E8B\u4EF6\u9A71\u52A8\uFF1A\u5BB9\u5668\u5C3A\u5BF8\u5C31\u7EEA\uFF0C\u81EA\u52A8\u8BBE\u7F6E\u5C0F\u7A97\u53E3\u4F4D\u7F6E");
                    rightContainer.setX(x);
                    rightContainer.setY(y);
                    Logger.info(NPStringFog.decode("") + x + "," + y + ")");
                }
            }
        }
    }

    /**
     * Animates back to SINGLE over ANIMATION_DURATION: the left pane grows from its current size
     * to the full view and the right pane fades out. The end listener hides the right pane, resets
     * the left to MATCH_PARENT at (0, 0), sets SINGLE and sends the end event.
     */
    public final void animateResetToSingle() {
        int totalWidth = getWidth();
        int totalHeight = getHeight();
        AnimatorSet set = new AnimatorSet();

        
        ValueAnimator widthAnimator = ValueAnimator.ofInt(leftContainer.getWidth(), totalWidth);
        widthAnimator.addUpdateListener(this::onLeftWidthTick);

        ValueAnimator heightAnimator = ValueAnimator.ofInt(leftContainer.getHeight(), totalHeight);
        heightAnimator.addUpdateListener(this::onLeftHeightTick);

        set.playTogether(
            widthAnimator,
            heightAnimator,
            ObjectAnimator.ofFloat(rightContainer, "alpha", 1f, 0f)
        );

        set.setDuration(ANIMATION_DURATION);
        set.setInterpolator(new DecelerateInterpolator(1.5f));

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                
                PlayerLayoutContainer.getRightContainer(PlayerLayoutContainer.this).setVisibility(GONE);

                
                PlayerLayoutContainer.getLeftContainer(PlayerLayoutContainer.this).setX(0);
                PlayerLayoutContainer.getLeftContainer(PlayerLayoutContainer.this).setY(0);
                PlayerLayoutContainer.getLeftContainer(PlayerLayoutContainer.this).setTranslationX(0);
                PlayerLayoutContainer.getLeftContainer(PlayerLayoutContainer.this).setTranslationY(0);
                
                
                FrameLayout.LayoutParams layoutParams = 
                    (FrameLayout.LayoutParams) PlayerLayoutContainer.getLeftContainer(PlayerLayoutContainer.this).getLayoutParams();
                layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                layoutParams.topMargin = 0;
                layoutParams.leftMargin = 0;
                PlayerLayoutContainer.getLeftContainer(PlayerLayoutContainer.this).setLayoutParams(layoutParams);
                
                
                PlayerLayoutContainer.getLeftContainer(PlayerLayoutContainer.this).requestLayout();

                PlayerLayoutContainer.setAnimating(PlayerLayoutContainer.this, false);

                Logger.info("PlayerLayoutContainer \uD83D\uDD0D [MODE_TRACE] mCurrentMode\u53D8\u5316: "
                        + PlayerLayoutContainer.getCurrentMode(PlayerLayoutContainer.this)
                        + NPStringFog.decode(""));

                PlayerLayoutContainer.setCurrentMode(PlayerLayoutContainer.this, LayoutMode.SINGLE);
                PlayerLayoutContainer.notifyLayoutAnimationEnd(PlayerLayoutContainer.this, LayoutMode.SINGLE);

                Logger.info("PlayerLayoutContainer \uD83D\uDD25 [SINGLE\u52A8\u753B\u4FEE\u590D] \u52A8\u753B\u7ED3\u675F\uFF0C\u5E03\u5C40\u5DF2\u5B8C\u5168\u91CD\u7F6E");
            }
        });

        animatorSet = set;
        set.start();
    }

    public LayoutMode getCurrentMode() {
        return currentMode;
    }

    public FrameLayout getLeftVideoContainer() {
        return leftContainer;
    }

    public FrameLayout getRightVideoContainer() {
        return rightContainer;
    }

    public int getPKContainerHeight() {
        if (hasCustomPkParams && pkHeight > 0) {
            return dpToPx(pkHeight);
        }
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public int getPKContainerWidth() {
        int viewWidth = getWidth();
        if (viewWidth == 0) {
            // Not laid out yet: fall back to the screen's shorter side
            android.util.DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            viewWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        }
        return viewWidth / 2;
    }
    
    public final void applyModeImmediately(LayoutMode mode) {
        int width = getWidth();
        int height = getHeight();
        
        // PK模式下使用真实屏幕尺寸的短边作为容器宽度
        if (mode == LayoutMode.PK_DUAL) {
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                
                WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getRealMetrics(metrics);
                
                int realWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
                
                // 如果获取到的真实尺寸与测量值不一致，使用真实值
                if (width != realWidth && width > 0) {
                    Logger.warn( "PlayerLayoutContainer [applyModeImmediately] getWidth()=" + width
                            + NPStringFog.decode("") + realWidth
                            + NPStringFog.decode(""));
                    width = realWidth;
                } else if (width == 0) {
                    width = realWidth;
                }
            } catch (Exception e) {
                Logger.warn( NPStringFog.decode("") + e.getMessage());
            }
        }
        
        Logger.info("PlayerLayoutContainer applyModeImmediately - Container size: " + width + "" + height + "px, mode: " + mode);
        
        Logger.info("PKV2-LAYOUT-DEBUG: [applyModeImmediately] mode=" + mode + 
                 ", containerSize=" + width + "" + height + 
                 ", hasCustomPKParams=" + hasCustomPkParams);
        
        if (leftContainer != null) {
            Logger.info(NPStringFog.decode("") +
                    leftContainer.getWidth() + "" + leftContainer.getHeight() +
                    "" + leftContainer.getX() + "" + leftContainer.getY() +
                    ", translationX=" + leftContainer.getTranslationX() + 
                    ", translationY=" + leftContainer.getTranslationY());
        }
        
        if (mode == LayoutMode.PK_DUAL) {
            // 立即设置模式为PK_DUAL，确保动画过程中模式正确
            if (currentMode != LayoutMode.PK_DUAL) {
                Logger.info("" + currentMode + NPStringFog.decode(""));
                Logger.info("PlayerLayoutContainer \ud83d\udd0d [MODE_TRACE] mCurrentMode\u53d8\u5316: " + currentMode + NPStringFog.decode(""));
                currentMode = LayoutMode.PK_DUAL;
            }
            
            // 清理待处理任务，立即设置目标布局状态
            cancelPendingTasks();
            
            Logger.info("");
            Logger.info(NPStringFog.decode("") + width + "" + height + "");
            Logger.info(NPStringFog.decode("") + hasCustomPkParams);
            if (hasCustomPkParams) {
                Logger.info(NPStringFog.decode("") + pkTop + "");
                Logger.info(NPStringFog.decode("") + pkHeight + "");
                Logger.info(NPStringFog.decode("") + getContext().getResources().getDisplayMetrics().density);
            }
            
            int targetTop = hasCustomPkParams ? dpToPx(pkTop) : 0;
            int targetHeight = hasCustomPkParams ? dpToPx(pkHeight) : height;
            int halfWidth = width / 2;
            
            Logger.info(NPStringFog.decode("") + targetTop + "px, height: " + targetHeight + "");
            Logger.info(NPStringFog.decode("") + halfWidth + "");
            
            Logger.info("PlayerLayoutContainer PK_DUAL immediate mode - Target size: switchToMode called" + halfWidth + "" + targetHeight + "px, Target top: " + targetTop + "");
            
            // 左侧容器
            FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(halfWidth, targetHeight);
            leftContainer.setLayoutParams(leftParams);
            leftContainer.setX(0);
            leftContainer.setY(targetTop);
            leftContainer.setVisibility(VISIBLE);
            leftContainer.setAlpha(1.0f); // 确保透明度正确
            
            // 右侧容器：与左侧使用相同的尺寸和顶部位置
            FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(halfWidth, targetHeight);
            rightContainer.setLayoutParams(rightParams);
            rightContainer.setX(halfWidth);
            rightContainer.setY(targetTop);  //  与左侧完全一致
            rightContainer.setVisibility(VISIBLE);
            rightContainer.setAlpha(1.0f); // 确保透明度正确
            
            currentMode = LayoutMode.PK_DUAL;
            Logger.info("PlayerLayoutContainer \ud83d\udd25 [Android\u4fee\u590d] \u5f3a\u5236\u8bbe\u7f6e\u5f53\u524d\u6a21\u5f0f\u4e3a PK_DUAL");

            // 立即强制重新布局
            leftContainer.requestLayout();
            rightContainer.requestLayout();
            requestLayout();
            
            Logger.info("PlayerLayoutContainer PK_DUAL applied - Left: switchToMode called" + halfWidth + "" + targetHeight + 
                  "" + targetTop + "), Right: " + halfWidth + "" + targetHeight + 
                  "" + halfWidth + ", " + targetTop + ")");
            
            // 下一帧调整容器内部尺寸
            post(() -> {
                applyContainerSize(halfWidth, targetHeight);
            });
            
        } else if (mode == LayoutMode.PRIVATE_CHAT) {
            Logger.info(NPStringFog.decode(""));
            updateLayout();
            
        } else {
            // 使用 LayoutParams 重置布局，确保宽高正确
            Logger.info("");
            Logger.info("PlayerLayoutContainer \ud83d\udd25 [SINGLE\u6a21\u5f0f\u4fee\u590d] \u4fee\u590d\u524d - X:" + leftContainer.getX() + "" + leftContainer.getY() + 
                  "" + leftContainer.getWidth() + "" + leftContainer.getHeight());
            
            FrameLayout.LayoutParams params = 
                (FrameLayout.LayoutParams) leftContainer.getLayoutParams();
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            params.topMargin = 0;
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.bottomMargin = 0;
            params.gravity = Gravity.START | Gravity.TOP;
            leftContainer.setLayoutParams(params);
            
            leftContainer.setX(0);
            leftContainer.setY(0);
            leftContainer.setTranslationX(0.0f);
            leftContainer.setTranslationY(0.0f);
            leftContainer.requestLayout();  //  强制重新布局
            
            rightContainer.setVisibility(GONE);
            
            // 在下一帧重置单窗口布局
            this.singleLayoutCheckTask = () -> resetSingleLayout();
            this.post(this.singleLayoutCheckTask);
        }
        
        Logger.info("PlayerLayoutContainer \ud83d\udd0d [MODE_TRACE] mCurrentMode\u53d8\u5316: " + currentMode + "" + mode + NPStringFog.decode(""));
        currentMode = mode;
        
        // 通知布局模式已变化
        syncModeToDart(mode);
    }
    
    public final void showSmallWindowOnCanvasReady() {
        if (!smallWindowShown && smallWindowAllowedToShow && smallWindowWidth > 0 && smallWindowHeight > 0) {
            Logger.warn( NPStringFog.decode(""));
            showSmallWindowFallback();
        }
    }
    
    public final void applyPkLayoutParams() {
        if (!hasCustomPkParams) {
            Logger.warn( "PlayerLayoutContainer No custom PK params to apply");
            return;
        }
        
        Logger.info("PlayerLayoutContainer Applying PK layout params - top: " + pkTop + ", height: " + pkHeight);
        
        Logger.info("PlayerLayoutContainer \ud83d\udd25 \u5f53\u524dY\u4f4d\u7f6e: " + leftContainer.getY() + NPStringFog.decode("") + pkTop + NPStringFog.decode("") + currentMode);
        
        Logger.info("");
        
        // 宽度为0时使用屏幕宽度
        int width = getWidth();
        if (width == 0) {
            width = getResources().getDisplayMetrics().widthPixels;
            Logger.warn( NPStringFog.decode("") + width + "");
        }
        int halfWidth = width / 2;
        int heightPx = dpToPx(pkHeight);
        int topPx = dpToPx(pkTop);
        
        // 应用到两个容器
        ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
        leftParams.width = halfWidth;
        leftParams.height = heightPx;
        leftContainer.setLayoutParams(leftParams);
        leftContainer.setX(0);
        leftContainer.setY(topPx);
        
        ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
        rightParams.width = halfWidth;
        rightParams.height = heightPx;
        rightContainer.setLayoutParams(rightParams);
        rightContainer.setX(halfWidth);
        rightContainer.setY(topPx);
    }

    public final void onAvatarInitialized() {
        ensureTextureLayers();

        Logger.info("PlayerLayoutContainer \ud83d\udd27 \u5df2\u786e\u4fddTextureView\u5c42\u7ea7\u5728\u5934\u50cf\u4e4b\u4e0a");

        Logger.info("PlayerLayoutContainer \ud83d\udd25 \u5934\u50cf\u521d\u59cb\u5316\u5b8c\u6210\uff0c\u6839\u636e\u6444\u50cf\u5934\u72b6\u6001\u91cd\u65b0\u5e94\u7528\u89c6\u9891\u72b6\u6001");
        if (currentMode == LayoutMode.PRIVATE_CHAT) {
            // 读取连麦控制器的真实状态，缺省为可见
            boolean localVisible = true;
            boolean remoteVisible;
            
            PrivateChatController privateChatController = PrivateChatController.getInstance();
            if (privateChatController != null) {
                ChannelManager channelManager = privateChatController.getChannelManager();
                if (channelManager != null) {
                    localVisible = channelManager.isLocalCameraOn();
                }
                remoteVisible = privateChatController.isRemoteCameraEnabled();
            } else {
                remoteVisible = true;
            }
            
            setVideoVisible(localVisible, remoteVisible);
            Logger.info("PlayerLayoutContainer \ud83d\udd25 \u79c1\u804a\u6a21\u5f0f\uff1a\u6839\u636e\u5b9e\u9645\u72b6\u6001\u5e94\u7528\u89c6\u9891\u53ef\u89c1\u6027 - \u672c\u5730:" + localVisible + NPStringFog.decode("") + remoteVisible);
        }
    }

    /**
     * 手动应用待处理的模式
     */
    public void applyPendingMode() {
        if (this.pendingMode != null && getHeight() > 0) {
            Logger.info("PlayerLayoutContainer \ud83d\udd25 \u624b\u52a8\u5e94\u7528\u5f85\u5904\u7406\u7684\u6a21\u5f0f: " + this.pendingMode);
            
            // 保存待处理的模式和动画标志
            LayoutMode modeToApply = this.pendingMode;
            boolean animatedToApply = this.pendingAnimated;
            
            // 清除待处理状态
            this.pendingMode = null;
            this.pendingAnimated = false;
            
            switchToMode(modeToApply, animatedToApply);
            
        } else if (this.pendingMode != null) {
             Logger.warn( NPStringFog.decode("") + this.pendingMode + ", height: " + getHeight());
        } else {
             Logger.debug( NPStringFog.decode(""));
        }
    }
    
    public final void updateVisibility(boolean localVisible, boolean remoteVisible) {
        setVideoVisible(localVisible, remoteVisible);
    }
    public int index;


    public void updateLayout() {

        // PRIVATE_CHAT模式下尺寸无效时隐藏小窗并跳过布局
        if (currentMode == LayoutMode.PRIVATE_CHAT && (smallWindowWidth <= 0 || smallWindowHeight <= 0)) {
            Logger.warn(NPStringFog.decode("")
                    + smallWindowWidth + "" + smallWindowHeight
                    + "");
            // 确保小窗隐藏
            if (rightContainer != null) {
                rightContainer.setVisibility(View.INVISIBLE);
                rightContainer.setAlpha(0f);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                rightContainer.setX(metrics.widthPixels);
            }
            updatingLayout = false;
            return;
        }

        long now = System.currentTimeMillis();

        // 正在布局时跳过
        if (updatingLayout) {
            Logger.warn(NPStringFog.decode(""));
            return;
        }


        // 在SINGLE或PK_DUAL模式时检查播放器状态
        if (currentMode != LayoutMode.PRIVATE_CHAT && smallWindowWidth > 0 && smallWindowHeight > 0) {
            PlayerManager playerManager  = PlayerManager.getInstance();
            int playerState = playerManager !=null?playerManager.getPlayState():0;
            // 只有播放器状态为7或8时才切换到PRIVATE_CHAT模式
            if (playerState != PlayMode.PRIVATE_CHAT.getValue() && playerState != PlayMode.LOCAL_PREVIEW.getValue()) {
                Logger.warn(NPStringFog.decode("")
                        + playerState
                        + "");
                // 重置尺寸信息
                smallWindowWidth = 0;
                smallWindowHeight = 0;
                marginTop = 0;
                rightInset = 0;
                return;
            }
            Logger.warn(NPStringFog.decode("")
                    + currentMode + "" + playerState
                    + "");
            Logger.info("" + currentMode
                    + NPStringFog.decode("")
                    + playerState + "");
            currentMode = LayoutMode.PRIVATE_CHAT;
            layoutPending = true;
            // 初始化更新时间
            if (lastUpdateTime == 0) {
                lastUpdateTime = System.currentTimeMillis();
            }
        }


        // 只有第一次进入或者 width/height 没有变化时才进行保护
        boolean sizeChanged = (appliedSmallWidth != smallWindowWidth || appliedSmallHeight != smallWindowHeight);

        if (sizeChanged) {
            Logger.info("" + appliedSmallWidth + ""
                    + appliedSmallHeight + NPStringFog.decode("") + smallWindowWidth + "" + smallWindowHeight);
        }

        // 尺寸变化时，若小窗被移除则先重置为隐藏状态
        if (sizeChanged && smallWindowWidth > 0 && smallWindowHeight > 0) {
            if (rightContainer != null) {
                int visibility = rightContainer.getVisibility();
                if (visibility == View.GONE) {
                    // 小窗被移除，需要重新添加
                    Logger.warn("");
                    // 重置状态，让小窗重新显示
                    rightContainer.setVisibility(View.INVISIBLE);
                    rightContainer.setAlpha(0f);
                    Logger.info("");
                }
            }
        }

        if (!sizeChanged && now - lastLayoutUpdateTime < 50) {
            Logger.warn(NPStringFog.decode("")
                    + (now - lastLayoutUpdateTime) + NPStringFog.decode(""));
            return;
        }

        // 更新布局状态
        updatingLayout = true;
        lastLayoutUpdateTime = now;

        Logger.info("");
        // === 全屏主视图 ===
        int superWidth = getWidth();
        int superHeight = getHeight();
        Logger.info(NPStringFog.decode("") + superWidth
                + "" + superHeight + "");

        if (superWidth <= 0 || superHeight <= 0) {
            updatingLayout = false;
            Logger.warn(NPStringFog.decode(""));

            // 确保小窗隐藏
            if (rightContainer != null) {
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                rightContainer.setX(screenWidth);
                Logger.info(NPStringFog.decode("")
                        + screenWidth);
            }

            // 移除之前的延迟任务
            if (delayedShowTask != null) {
                removeCallbacks(delayedShowTask);
                Logger.info("");
            }

            // 延迟重试，直到父容器尺寸可用
            delayedShowTask = this::applyLayoutWhenMeasured;
            postDelayed(delayedShowTask, 100);
            return;
        }

        ViewGroup.LayoutParams parentLayoutParams = leftContainer.getLayoutParams();
        parentLayoutParams.width = superWidth;
        parentLayoutParams.height = superHeight;
        leftContainer.setLayoutParams(parentLayoutParams);
        leftContainer.setX(0);
        leftContainer.setY(0);
        leftContainer.setVisibility(View.VISIBLE);

        Logger.info(NPStringFog.decode("")
                + superWidth + "" + superHeight
                + NPStringFog.decode(""));

        // === 小窗尺寸 ===
        int smallWidth = (int) smallWindowWidth;
        int smallHeight = (int) smallWindowHeight;
        int marginTopPx = (int) marginTop;
        int marginRightPx = (int) rightInset;

        Logger.info(NPStringFog.decode("")
                + smallWidth + NPStringFog.decode("") + smallHeight + "");
        Logger.info(NPStringFog.decode("")
                + marginTopPx + NPStringFog.decode("") + marginRightPx + "");

        // 任意一个为0或者 尚未收到私聊参数就隐藏
        if (smallWidth <= 0 || smallHeight <= 0 || !privateChatParamsReceived) {
            updatingLayout = false;
            Logger.warn(NPStringFog.decode("")
                    + smallWidth + "" + smallHeight
                    + NPStringFog.decode("")
                    + privateChatParamsReceived + NPStringFog.decode(""));
            rightContainer.setVisibility(View.GONE);
            appliedSmallWidth = 0;
            appliedSmallHeight = 0;
            return;
        }

        // === 小窗FrameLayout布局参数 ===
        ViewGroup.LayoutParams raw = rightContainer.getLayoutParams();
        Logger.info("");

        Logger.info(NPStringFog.decode("")
                + raw.getClass().getSimpleName());
        Logger.info(NPStringFog.decode("")
                + raw.width + "" + raw.height);
        Logger.info("" + rightContainer.getWidth() + "" + rightContainer.getHeight());
        Logger.info(NPStringFog.decode("")
                + rightContainer.getVisibility() + NPStringFog.decode("") + rightContainer.getAlpha());
        Logger.info(NPStringFog.decode("")
                + rightContainer.getChildCount());

        // 参数：margins+gravity
        int toLeft = superWidth - smallWidth - marginRightPx;
        int toTop =marginTopPx;
        int toRight = 0;   // 不用right
        int toBottom = 0;  // 不用bottom

        // 如果小窗已显示，且尺寸没有变化，跳过隐藏
        if (!sizeChanged && smallWindowShown) {
            Logger.debug(NPStringFog.decode(""));
        } else {
            // 先隐藏小窗
            Logger.info("");
            rightContainer.setVisibility(View.INVISIBLE);
            if(sizeChanged){
                smallWindowShown = false;  // 重置小窗状态
                Logger.info("");
            }

        }

        // 复用或新建小窗布局参数
        FrameLayout.LayoutParams params;
        if (raw instanceof FrameLayout.LayoutParams) {
            params = (FrameLayout.LayoutParams) raw;
        } else {
            params = new FrameLayout.LayoutParams(smallWidth, smallHeight);
        }

        // 设置小窗尺寸和边距
        params.width = smallWidth;
        params.height = smallHeight;
        params.leftMargin = toLeft;
        params.topMargin = toTop;
        params.rightMargin = toRight;
        params.bottomMargin = toBottom;
        // 左上对齐
        params.gravity = Gravity.TOP | Gravity.START;

        // 重置小窗Translation
        rightContainer.setTranslationX(0);
        rightContainer.setTranslationY(0);

        rightContainer.setLayoutParams(params);

        Logger.info("" + smallWidth + "" + smallHeight
                + "" + toLeft + "" + toTop + "");

        if (!customPosition) {
            rightContainer.setX(toLeft);
            rightContainer.setY(toTop);
            Logger.info("" + toLeft + "" + toTop
                    + "");
        }else{
            // 使用拖动后的位置
            rightContainer.setX(customPositionX);
            rightContainer.setY(customPositionY);
            Logger.info(NPStringFog.decode("")
                    + customPositionX + "" + customPositionY + NPStringFog.decode("")
                    + toLeft + "" + toTop + "");
        }

        Logger.info(NPStringFog.decode(""));
        Logger.info(NPStringFog.decode(""));
        Logger.info(NPStringFog.decode("")
                + smallWidth + "" + smallHeight);
        Logger.info(NPStringFog.decode("")
                + toLeft + "" + toTop);
        Logger.info(NPStringFog.decode("")
                + params.width + "" + params.height);
        Logger.info("" + rightContainer.getWidth() + "" + rightContainer.getHeight());

        // 在measure之前设置alpha
        rightContainer.setAlpha(1f);

        // 强制测量子视图，确保Android布局系统知道准确尺寸
        int widthSpec = View.MeasureSpec.makeMeasureSpec(smallWidth, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(smallHeight, View.MeasureSpec.EXACTLY);

        // 测量并布局子视图
        rightContainer.measure(widthSpec, heightSpec);
        rightContainer.requestLayout();

        // 触发重新布局
        this.requestLayout();

        // 检查测量结果
        Logger.info(NPStringFog.decode(""));
        Logger.info(NPStringFog.decode("")
                + rightContainer.getMeasuredWidth() + "" + rightContainer.getMeasuredHeight());
        Logger.info(NPStringFog.decode("")
                + rightContainer.getWidth() + "" + rightContainer.getHeight());
        Logger.info("");

        PrivateChatController controller = PrivateChatController.getInstance();
        if (controller != null && controller.isPrivateChatActive()) {
            controller.setWaitingForSmallWindowFirstFrame(true);
            Logger.info(NPStringFog.decode(""));

            // 延迟显示小窗
            postDelayed(() -> showWindowAfterLayout(controller), 100);
        } else {
            Logger.warn(NPStringFog.decode(""));
            Logger.info("");

            if (!remoteVideoCanvasReady) {
                Logger.info(""
                        + remoteVideoCanvasReady);
                // 延迟处理小窗
                postDelayed(this::checkSmallWindowDowngrade, 500);
            } else {
                // 下一帧开始显示动画
                Logger.info("");
                post(this::showSmallWindowIfPending);
            }
        }

        postDelayed(this::applyPrivateChatLayout, 1000);



        // === 定位和布局显示 ===
        Logger.info(NPStringFog.decode("")
                + smallWidth + "" + smallHeight + "" + toLeft + "" + toTop
                + NPStringFog.decode(""));

        post(this::dumpLayoutState);
        // === 左右视图切换 ===
        setupAvatars();

        // === 小窗添加拖动功能 ===
        setupSmallDrag();

        // === 为大窗添加点击切换功能 ===
        setupBigClickToggle();

        // === 为小窗添加交换点击功能 ===
        checkSmallSwapClick();

        // === 保存小窗位置 ===
        windowStartX = rightContainer.getX();
        windowStartY = rightContainer.getY();
        Logger.info(NPStringFog.decode("")
                + superWidth + "" + superHeight + NPStringFog.decode("") + smallWidth + "" + smallHeight
                + NPStringFog.decode("") + toLeft + "" + toTop + "");
        // 保存本次应用的宽高，用于判断尺寸是否变化
        appliedSmallWidth = smallWidth;
        appliedSmallHeight = smallHeight;
        Logger.info("" + appliedSmallWidth + "" + appliedSmallHeight);

        startPrivateChatMonitor();

        // 小窗显示后切换模式
        if (currentMode != LayoutMode.PRIVATE_CHAT) {
            Logger.info("" + currentMode
                    + NPStringFog.decode(""));
            currentMode = LayoutMode.PRIVATE_CHAT;
            Logger.info("");
        }
        syncModeToDart(currentMode);

        Logger.info("");
        updatingLayout = false;
    }
    public Runnable delayedHideTask = null;

    /**
     * Shows the large window (leftContainer) with its avatar and name.
     */
    public final void updateLargeWindow() {
        if (leftContainer.getVisibility() != View.VISIBLE) {
            leftContainer.setVisibility(View.VISIBLE);
        }
        leftContainer.setAlpha(1f);

        leftContainer.setBackground(createGradientBackground());

        if (bigAvatar != null) {
            // Add the avatar to the container if it is not attached yet
            if (bigAvatar.getParent() == null) {
                FrameLayout.LayoutParams avatarLp = new FrameLayout.LayoutParams(
                    dpToPx(120), dpToPx(120)
                );
                avatarLp.gravity = Gravity.CENTER;
                leftContainer.addView(bigAvatar, avatarLp);
                Logger.warn(NPStringFog.decode(""));
            }

            // Make sure the avatar has a real size
            FrameLayout.LayoutParams avatarLp = (FrameLayout.LayoutParams) bigAvatar.getLayoutParams();
            if (avatarLp != null && (avatarLp.width <= 0 || avatarLp.height <= 0)) {
                avatarLp.width = avatarLp.height = dpToPx(120);
                avatarLp.gravity = Gravity.CENTER;
                bigAvatar.setLayoutParams(avatarLp);
            }

            // No image yet: load it, or fall back to a color derived from the name
            if (bigAvatar.getDrawable() == null) {
                if(leftAvatarUrl != null && !leftAvatarUrl.isEmpty()){
                    loadAvatar(bigAvatar, leftAvatarUrl, leftName, true);
                }else{
                    String safeLeftName = (leftName != null && !leftName.isEmpty()) ? leftName : "";
                    int color = (safeLeftName.hashCode() & 0x00FFFFFF) | 0xFF000000;
                    if (color == 0xFF000000) color = 0xFF666666;
                    bigAvatar.setBackgroundColor(color);
                    Logger.info("PlayerLayoutContainer \ud83d\udd25 post\u56de\u8c03\uff1a\u8bbe\u7f6e\u5927\u7a97\u53e3\u9ed8\u8ba4\u5934\u50cf\u989c\u8272: " +
                            Integer.toHexString(color) + NPStringFog.decode("") + safeLeftName + "");
                }
            } else {
                bigAvatar.setBackgroundColor(Color.TRANSPARENT);
            }

            bigAvatar.bringToFront();
            bigAvatar.setVisibility(View.VISIBLE);
            bigAvatar.setAlpha(1f);
            bigAvatar.requestLayout();
            bigAvatar.invalidate();
        } else {
            Logger.error(NPStringFog.decode(""));
        }

        // Create the name label lazily once there is a name to show
        if (bigName == null && leftName != null && !leftName.isEmpty()) {
            Logger.warn(NPStringFog.decode(""));
            bigName = new TextView(getContext());
            bigName.setTextColor(Color.WHITE);
            bigName.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
            bigName.setGravity(Gravity.CENTER);
            bigName.setShadowLayer(4, 2, 2, Color.BLACK);
        }

        if (bigName != null) {
            if (leftName != null && !leftName.isEmpty()) {
                if (bigName.getParent() == null) {
                    FrameLayout.LayoutParams nameLp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    nameLp.gravity = Gravity.CENTER;
                    nameLp.topMargin = dpToPx(80); // below the avatar
                    leftContainer.addView(bigName, nameLp);
                    Logger.warn(NPStringFog.decode(""));
                }

                bigName.setText(leftName);
                bigName.setVisibility(View.VISIBLE);

                bigName.bringToFront();
                bigName.setAlpha(1f);
                bigName.requestLayout();
                bigName.invalidate();
                Logger.info("PlayerLayoutContainer \ud83d\udd24 \u663e\u793a\u5927\u7a97\u53e3\u540d\u5b57: \"" + leftName + "");
            } else {
                bigName.setVisibility(View.GONE);
                Logger.warn(NPStringFog.decode(""));
            }
        }

        leftContainer.requestLayout();
        leftContainer.invalidate();

        Logger.info(NPStringFog.decode(""));
    }

    /**
     * Rounds the small window, optionally puts a black background behind its content
     * and draws a white border overlay on top.
     */
    public final void applySmallWindowFrame(boolean addBlackBackground, boolean forceVisible) {
        if (!smallWindowShown && !forceVisible) {
            Logger.debug(NPStringFog.decode(""));
            return;
        }
        try {
            float cornerRadius = dpToPx(10.0);
            rightContainer.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });
            rightContainer.setClipToOutline(true);

            // Drop the overlays left from an earlier call
            for (int i = rightContainer.getChildCount() - 1; i >= 0; i--) {
                Object tag = rightContainer.getChildAt(i).getTag();
                if (tag != null && ("border_overlay".equals(tag) || "black_background".equals(tag))) {
                    rightContainer.removeViewAt(i);
                    Logger.info(NPStringFog.decode("")
                            + tag);
                }
            }

            if (addBlackBackground) {
                View blackBackground = new View(rightContainer.getContext());
                blackBackground.setTag("black_background");
                blackBackground.setBackgroundColor(Color.BLACK);
                blackBackground.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                blackBackground.setClickable(false);
                blackBackground.setFocusable(false);
                rightContainer.addView(blackBackground, 0);
                Logger.info(NPStringFog.decode(""));
            }

            GradientDrawable border = new GradientDrawable();
            border.setCornerRadius(cornerRadius);
            border.setColor(Color.TRANSPARENT);
            int strokeWidth = dpToPx(2.0);
            border.setStroke(strokeWidth, Color.WHITE);
            View borderOverlay = new View(rightContainer.getContext());
            borderOverlay.setTag("border_overlay");
            borderOverlay.setBackground(border);
            borderOverlay.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            borderOverlay.setClickable(false);
            borderOverlay.setFocusable(false);
            rightContainer.addView(borderOverlay);

            // Size of the border: handed-in size, else the layout params, else a default
            int width;
            int height;
            if (smallWindowWidth > 0.0 && smallWindowHeight > 0.0) {
                width = (int) smallWindowWidth;
                height = (int) smallWindowHeight;
                Logger.info("PlayerLayoutContainer \ud83d\udcd0 \u4f7f\u7528\u79c1\u804a\u53c2\u6570\u5c3a\u5bf8: " + width + ""
                        + height);
            } else {
                ViewGroup.LayoutParams containerLp = rightContainer.getLayoutParams();
                if (containerLp != null && containerLp.width > 0 && containerLp.height > 0) {
                    width = containerLp.width;
                    height = containerLp.height;
                    Logger.info("PlayerLayoutContainer \ud83d\udcd0 \u4eceLayoutParams\u83b7\u53d6\u5c3a\u5bf8: " + width + ""
                            + height);
                } else {
                    width = dpToPx(93.0);
                    height = dpToPx(157.0);
                    Logger.warn(NPStringFog.decode("")
                            + width + "" + height);
                }
            }

            if (width > 0 && height > 0) {
                borderOverlay.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                borderOverlay.layout(0, 0, width, height);
                Logger.info(NPStringFog.decode("")
                        + borderOverlay.getWidth() + "" + borderOverlay.getHeight());
            } else {
                Logger.warn(NPStringFog.decode(""));
            }

            if (forceVisible) {
                rightContainer.setVisibility(View.VISIBLE);
                Logger.info(NPStringFog.decode(""));
            } else {
                Logger.info("PlayerLayoutContainer \ud83d\udd27 \u4fdd\u6301\u5f53\u524d\u53ef\u89c1\u6027\u72b6\u6001: "
                        + visibilityToString(rightContainer.getVisibility()));
            }
            Logger.info(NPStringFog.decode("")
                    + addBlackBackground + "" + cornerRadius + NPStringFog.decode("") + strokeWidth
                    + NPStringFog.decode("") + forceVisible + "");
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("")
                    + e.getMessage());
        }
    }

    /**
     * Shows the video view of the large window and the window itself.
     */
    public final void showContainerView() {
        View textureView = findTextureView(leftContainer);
        if (textureView != null) {
            textureView.setVisibility(View.VISIBLE);
            textureView.setAlpha(1f);
            textureView.setZ(10f);
            textureView.bringToFront();
            textureView.requestLayout();
            textureView.invalidate();

            Logger.info(NPStringFog.decode(""));
        } else {
            Logger.warn(NPStringFog.decode(""));
        }

        leftContainer.requestLayout();
        leftContainer.invalidate();

        if (leftContainer.getVisibility() != View.VISIBLE) {
            leftContainer.setVisibility(View.VISIBLE);
        }
        leftContainer.setAlpha(1f);
    }

    /**
     * Cancels the pending single-layout check and layout callbacks.
     */
    public final void cancelPendingTasks() {
        if (singleLayoutCheckTask != null) {
            removeCallbacks(singleLayoutCheckTask);
            Logger.info("");
            singleLayoutCheckTask = null;
        }
        if (layoutRunnable != null) {
            removeCallbacks(layoutRunnable);
            Logger.info("");
            layoutRunnable = null;
        }
    }

    /**
     * Prepares the large window's video views, then shows them on the next frame.
     */
    public final void scheduleShowContainer() {
        showVideoViews(leftContainer);
        leftContainer.post(this::showContainerView);
    }

    /**
     * Cancels the running animation, if any.
     */
    public final void cancelAnimation() {
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
    }

    /**
     * Updates the small window (rightContainer) and its avatar.
     */
    public final void updateSmallWindow() {
        Logger.info("PlayerLayoutContainer \ud83d\udd0d \u5bb9\u5668\u5f53\u524d\u53ef\u89c1\u6027: " + visibilityToString(rightContainer.getVisibility()) + NPStringFog.decode("") + smallWindowShown);

        if (smallWindowShown) {
            if (rightContainer.getVisibility() != View.VISIBLE) {
                rightContainer.setVisibility(View.VISIBLE);
            }
            rightContainer.setAlpha(1f);
            Logger.info(NPStringFog.decode(""));
        } else {
            Logger.info(NPStringFog.decode(""));
        }

        if (smallAvatar != null) {
            // Make sure the avatar has a real size: 60% of the window width, or a default
            FrameLayout.LayoutParams avatarLp = (FrameLayout.LayoutParams) smallAvatar.getLayoutParams();
            if (avatarLp != null && (avatarLp.width <= 0 || avatarLp.height <= 0)) {
                int miniWidth = (int) (smallWindowWidth *0.6f);
                miniWidth = (miniWidth>0)? miniWidth:dpToPx(109);
                avatarLp.width = miniWidth;
                               avatarLp.height = miniWidth;
                avatarLp.gravity = Gravity.CENTER;
                smallAvatar.setLayoutParams(avatarLp);
            }

            // No image yet: load it, or fall back to a color derived from the name
            if (smallAvatar.getDrawable() == null) {
                if (rightAvatarUrl != null && !rightAvatarUrl.isEmpty()) {
                    loadAvatar(smallAvatar, rightAvatarUrl, rightName,false);
                } else {
                    String safeRightName = (rightName != null && !rightName.isEmpty()) ? rightName : "";
                    int color = (safeRightName.hashCode() & 0x00FFFFFF) | 0xFF000000;
                    if (color == 0xFF000000) color = 0xFF666666;
                    smallAvatar.setBackgroundColor(color);
                    Logger.info("PlayerLayoutContainer \ud83d\udd25 post\u56de\u8c03\uff1a\u8bbe\u7f6e\u5c0f\u7a97\u53e3\u9ed8\u8ba4\u5934\u50cf\u989c\u8272: " + Integer.toHexString(color));

                }
            } else {
                smallAvatar.setBackgroundColor(Color.TRANSPARENT);
            }

            // Attach the avatar just above the black background, if there is one
            if (smallAvatar.getParent() == null) {
                int insertIndex = 0;
                for (int i = 0; i < rightContainer.getChildCount(); i++) {
                    View child = rightContainer.getChildAt(i);
                    Object tag = child.getTag();
                    if (tag != null && "black_background".equals(tag)) {
                        insertIndex = i + 1;
                        break;
                    }
                }

                FrameLayout.LayoutParams avatarLpForAdd = (avatarLp != null) ? avatarLp : new FrameLayout.LayoutParams(
                        dpToPx(109), dpToPx(109));
                avatarLpForAdd.gravity = Gravity.CENTER;
                rightContainer.addView(smallAvatar, insertIndex, avatarLpForAdd);
                Logger.warn(NPStringFog.decode("") + insertIndex);
            }

            // Keep the avatar between the black background and the border overlay
            int avatarIndex = rightContainer.indexOfChild(smallAvatar);
            int blackBgIndex = -1;
            int borderIndex = -1;

            for (int i = 0; i < rightContainer.getChildCount(); i++) {
                View child = rightContainer.getChildAt(i);
                Object tag = child.getTag();
                if (tag != null && "black_background".equals(tag)) {
                    blackBgIndex = i;
                } else if (tag != null && "border_overlay".equals(tag)) {
                    borderIndex = i;
                }
            }

            if (blackBgIndex >= 0 && borderIndex >= 0 && avatarIndex >= 0) {
                if (avatarIndex < blackBgIndex || avatarIndex > borderIndex) {
                    rightContainer.removeView(smallAvatar);
                    rightContainer.addView(smallAvatar, borderIndex);
                    Logger.info("PlayerLayoutContainer \ud83d\udd27 \u8c03\u6574\u5934\u50cf\u5c42\u7ea7\u5230\u7d22\u5f15: " + rightContainer.indexOfChild(smallAvatar));
                }
            }

            smallAvatar.setVisibility(View.VISIBLE);
            smallAvatar.setAlpha(1f);

            smallAvatar.requestLayout();
            smallAvatar.invalidate();
        }

        rightContainer.requestLayout();
        rightContainer.invalidate();
        Logger.info(NPStringFog.decode(""));
    }

    /**
     * Cancels all delayed tasks and logs how many were removed.
     */
    public void cancelAllCallbacks() {
        int cancelCount = 0;

        if (delayedShowTask != null) {
            removeCallbacks(delayedShowTask);
            delayedShowTask = null;
            cancelCount++;
        }

        if (delayedHideTask != null) {
            removeCallbacks(delayedHideTask);
            delayedHideTask = null;
            cancelCount++;
        }

        if (avatarRunnable != null) {
            removeCallbacks(avatarRunnable);
            avatarRunnable = null;
            cancelCount++;
        }

        if (pendingAction != null) {
            removeCallbacks(pendingAction);
            pendingAction = null;
            cancelCount++;
        }

        if (pkLayoutCheckTask != null) {
            removeCallbacks(pkLayoutCheckTask);
            pkLayoutCheckTask = null;
            cancelCount++;
        }

        if (cancelCount > 0) {
            Logger.info("PKV2-FIX: [PrivateChat] \ud83e\uddf9 \u5df2\u6e05\u7406 " + cancelCount + NPStringFog.decode(""));
        }
    }

    public long lastPkRelayoutTime = 0;
    
    public final void adjustZOrder() {
        View textureView = findTextureView(rightContainer);
        View borderView = null;
        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            Object tag = child.getTag();
            if (tag != null && "border_overlay".equals(tag)) {
                borderView = child;
                break;
            }
        }
        
        if (textureView != null) {
            textureView.setVisibility(View.VISIBLE);
            textureView.setAlpha(1f);
            
            if (borderView != null) {
                ViewParent textureParent = textureView.getParent();
                if (textureParent == rightContainer) {
                    int textureIndex = rightContainer.indexOfChild(textureView);
                    int borderIndex = rightContainer.indexOfChild(borderView);
                    
                    // Move the texture behind the border in child order
                    if (textureIndex >= 0 && textureIndex < borderIndex) {
                        rightContainer.removeView(textureView);
                        rightContainer.addView(textureView);
                        Logger.i("PlayerLayoutContainer \ud83d\udd27 调整TextureView顺序，确保在边框之后（索引: " + rightContainer.indexOfChild(textureView) + "");
                    }
                } else {
                    Logger.i("PlayerLayoutContainer \ud83d\udd27 TextureView在嵌套容器中，不调整顺序，只设置Z值");
                }
                
                textureView.setZ(5f);
                
                borderView.setZ(10f);
                
                Logger.i(NPStringFog.decode(""));
            } else {
                textureView.setZ(10f);
                ViewParent textureParent = textureView.getParent();
                if (textureParent == rightContainer) {
                    textureView.bringToFront();
                } else if (textureParent instanceof ViewGroup) {
                    ((ViewGroup) textureParent).bringChildToFront(textureView);
                }
                Logger.i(NPStringFog.decode(""));
            }
            
            textureView.requestLayout();
            textureView.invalidate();
            rightContainer.requestLayout();
            rightContainer.invalidate();
        } else {
            Logger.w(NPStringFog.decode(""));
            
            try {
                VideoViewManager videoManager = VideoViewManager.getInstance();
                if (videoManager != null) {
                    View managerTexture = videoManager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
                    if (managerTexture != null) {
                        Logger.i(NPStringFog.decode(""));
                        managerTexture.setVisibility(View.VISIBLE);
                        managerTexture.setAlpha(1f);
                        managerTexture.setZ(5f);
                        if (borderView != null) {
                            borderView.setZ(10f);
                        }
                        managerTexture.requestLayout();
                        managerTexture.invalidate();
                        rightContainer.requestLayout();
                        rightContainer.invalidate();
                    } else {
                        Logger.w(NPStringFog.decode(""));
                    }
                }
            } catch (Exception e) {
                Logger.e(NPStringFog.decode("") + e.getMessage());
            }
        }
    }
    
    
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelAnimation();
    }
    
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (currentMode == LayoutMode.PRIVATE_CHAT && customPosition && 
            rightContainer != null && customPositionX >= 0 && customPositionY >= 0) {
            float currentX = rightContainer.getX();
            float currentY = rightContainer.getY();
            
            if (Math.abs(currentX - customPositionX) > 1f || Math.abs(currentY - customPositionY) > 1f) {
                rightContainer.setX(customPositionX);
                rightContainer.setY(customPositionY);
                Logger.w(NPStringFog.decode("") +
                    currentX + "" + currentY + "" +
                    customPositionX + "" + customPositionY + "");
            }
        }
        
        if (currentMode == LayoutMode.PK_DUAL && hasCustomPkParams && leftContainer != null && rightContainer != null) {
            int expectedScreenWidth = getReliableScreenWidth();
            int halfScreenWidth = expectedScreenWidth / 2;
            dpToPx(pkTop);
            
            float leftX = leftContainer.getX();
            float rightX = rightContainer.getX();
            
            if (Math.abs(leftX - 0) > 2) {
                leftContainer.setX(0);
                Logger.d("PlayerLayoutContainer 🛡️ onLayout前置修复: 左侧X " + leftX + "");
            }
            
            if (Math.abs(rightX - halfScreenWidth) > 2) {
                int actualLeftWidth = leftContainer.getWidth();
                int targetRightX = (actualLeftWidth > 0) ? actualLeftWidth : halfScreenWidth;
                rightContainer.setX(targetRightX);
                Logger.d("PlayerLayoutContainer 🛡️ onLayout前置修复: 右侧X " + rightX + "" + targetRightX + 
                    NPStringFog.decode("") + actualLeftWidth + NPStringFog.decode("") + halfScreenWidth + "");
            }
        }
        
        super.onLayout(changed, left, top, right, bottom);

        if (currentMode == LayoutMode.PK_DUAL && hasCustomPkParams && leftContainer != null && rightContainer != null) {
            if (System.currentTimeMillis() - lastPkRelayoutTime < 500) return; // 防抖

            int expectedScreenWidth = getReliableScreenWidth();
            int halfScreenWidth = expectedScreenWidth / 2;
            int expectedPkHeight = dpToPx(pkHeight);
            int topMarginPx = dpToPx(pkTop);

            boolean needsRelayout = false;

            android.view.ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();

            int leftActualWidth = leftContainer.getWidth();
            int leftActualHeight = leftContainer.getHeight();
            float leftActualX = leftContainer.getX();
            float leftActualY = leftContainer.getY();
            
            if (leftActualWidth != halfScreenWidth || leftActualHeight != expectedPkHeight ||
                leftParams.width != halfScreenWidth || leftParams.height != expectedPkHeight) {
                Logger.w("" +
                    leftActualWidth + "" + leftActualHeight + " (LayoutParams: " +
                    leftParams.width + "" + leftParams.height + NPStringFog.decode("") +
                    halfScreenWidth + "" + expectedPkHeight);
                
                leftParams.width = halfScreenWidth;
                leftParams.height = expectedPkHeight;
                leftContainer.setLayoutParams(leftParams);
                leftContainer.setX(0);
                leftContainer.setY(topMarginPx);
                
                for (int i = 0; i < leftContainer.getChildCount(); i++) {
                    View child = leftContainer.getChildAt(i);
                    android.view.ViewGroup.LayoutParams childParams = child.getLayoutParams();
                    if (childParams != null) {
                        childParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                        childParams.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                        child.setLayoutParams(childParams);
                    }
                }
                
                needsRelayout = true;
            }
            
            if (Math.abs(leftActualY - topMarginPx) > 2) {
                Logger.w("" +
                    leftActualY + NPStringFog.decode("") + topMarginPx);
                leftContainer.setY(topMarginPx);
                needsRelayout = true;
            }
            

            if (Math.abs(leftActualX - 0) > 2) {
                Logger.w("" +
                    leftActualX + NPStringFog.decode(""));
                leftContainer.setX(0);
                needsRelayout = true;
            }

            android.view.ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();

            int rightActualWidth = rightContainer.getWidth();
            int rightActualHeight = rightContainer.getHeight();
            float rightActualX = rightContainer.getX();
            float rightActualY = rightContainer.getY();
            
            if (rightActualWidth != halfScreenWidth || rightActualHeight != expectedPkHeight ||
                rightParams.width != halfScreenWidth || rightParams.height != expectedPkHeight) {
                Logger.w("" +
                    rightActualWidth + "" + rightActualHeight + " (LayoutParams: " +
                    rightParams.width + "" + rightParams.height + NPStringFog.decode("") +
                    halfScreenWidth + "" + expectedPkHeight);
                

                rightParams.width = halfScreenWidth;
                rightParams.height = expectedPkHeight;
                rightContainer.setLayoutParams(rightParams);
                
                int actualLeftWidth = leftContainer.getWidth();
                int calculatedRightX = (actualLeftWidth > 0) ? actualLeftWidth : halfScreenWidth;
                rightContainer.setX(calculatedRightX);
                Logger.i("" +
                    calculatedRightX + NPStringFog.decode("") + actualLeftWidth + NPStringFog.decode("") + halfScreenWidth + "");
                rightContainer.setY(topMarginPx);
                
                for (int i = 0; i < rightContainer.getChildCount(); i++) {
                    View child = rightContainer.getChildAt(i);
                    android.view.ViewGroup.LayoutParams childParams = child.getLayoutParams();
                    if (childParams != null) {
                        childParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                        childParams.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                        child.setLayoutParams(childParams);
                    }
                }
                
                needsRelayout = true;
            }
            
            if (Math.abs(rightActualY - topMarginPx) > 2) {
                Logger.w("" +
                    rightActualY + NPStringFog.decode("") + topMarginPx);
                rightContainer.setY(topMarginPx);
                needsRelayout = true;
            }
            
            if (Math.abs(rightActualX - halfScreenWidth) > 2) {
                Logger.w("" +
                    rightActualX + NPStringFog.decode("") + halfScreenWidth);
                int actualLeftWidth = leftContainer.getWidth();
                if (actualLeftWidth > 0 && Math.abs(actualLeftWidth - halfScreenWidth) < 10) {
                    Logger.i("PlayerLayoutContainer \ud83d\udd27 使用左侧实际宽度作为右侧X坐标: " + actualLeftWidth + NPStringFog.decode("") + halfScreenWidth + "");
                    rightContainer.setX(actualLeftWidth);
                } else if (actualLeftWidth > 0) {
                    Logger.w("" +
                        actualLeftWidth + NPStringFog.decode("") + halfScreenWidth + NPStringFog.decode(""));
                    rightContainer.setX(actualLeftWidth);
                } else {
                    Logger.w("" +
                        halfScreenWidth);
                    rightContainer.setX(halfScreenWidth);
                }
                needsRelayout = true;
            }

            if (needsRelayout) {
                lastPkRelayoutTime = System.currentTimeMillis();
                leftContainer.requestLayout();
                rightContainer.requestLayout();
                Logger.i("PlayerLayoutContainer \ud83d\udd27 onLayout修复完成，已触发重新布局，开始500ms防抖保护");
            }
        }
    }
    
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (currentMode == LayoutMode.PK_DUAL && hasCustomPkParams && leftContainer != null && rightContainer != null) {
            int halfScreenWidth = getReliableScreenWidth() / 2;
            int expectedPkHeight = dpToPx(pkHeight);
            
            if (expectedPkHeight < dpToPx(200)) {
                Logger.e("PlayerLayoutContainer 🚨 onMeasure: PK高度异常 " + expectedPkHeight + "");
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            
            android.view.ViewGroup.LayoutParams leftParams = leftContainer.getLayoutParams();
            if (leftParams != null) {
                if (leftParams.width != halfScreenWidth || leftParams.height != expectedPkHeight) {
                    Logger.d("PlayerLayoutContainer 🔧 onMeasure修正左容器: " +
                        leftParams.width + "" + leftParams.height + "" +
                        halfScreenWidth + "" + expectedPkHeight);
                    leftParams.width = halfScreenWidth;
                    leftParams.height = expectedPkHeight;
                }
            }
            
            android.view.ViewGroup.LayoutParams rightParams = rightContainer.getLayoutParams();
            if (rightParams != null) {
                if (rightParams.width != halfScreenWidth || rightParams.height != expectedPkHeight) {
                    rightParams.width = halfScreenWidth;
                    rightParams.height = expectedPkHeight;
                }
            }
        }
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        Logger.i("PlayerLayoutContainer onSizeChanged - width: " + w + ", height: " + h);
        Logger.i("PKV2-LAYOUT-DEBUG: [onSizeChanged] " + oldw + "" + oldh + "" + w + "" + h +
            ", currentMode=" + currentMode + ", hasPendingMode=" + (pendingMode != null ? pendingMode.toString() : "null"));
        
        if (h > 0 && pendingMode != null) {
            Logger.i(NPStringFog.decode("") + pendingMode);
            applyPendingMode();
        }
    }

    public final float clampX(float x) {
        View smallWindow = getActualSmallWindowContainer();
        float maxX = getWidth() - smallWindow.getWidth();
        return Math.max(0, Math.min(x, maxX));
    }

    public final void showRightContainerWhenReady() {
        showVideoViews(rightContainer);
        
        rightContainer.post(() -> adjustZOrder());
        
        if (rightContainer.getVisibility() != VISIBLE) {
            View textureView = findTextureView(rightContainer);
            if (textureView != null && textureView.getVisibility() == VISIBLE) {
                rightContainer.setVisibility(VISIBLE);
                Logger.i("PlayerLayoutContainer 🎨 视频已准备好，显示右侧容器");
            } else {
                Logger.i("PlayerLayoutContainer 🔧 视频未准备好，保持容器当前状态: " + visibilityToString(rightContainer.getVisibility()));
            }
        }
    }

    public final float clampY(float y) {
        View smallWindow = getActualSmallWindowContainer();
        float maxY = getHeight() - smallWindow.getHeight();
        return Math.max(0, Math.min(y, maxY));
    }
    /**
     * 重置播放器视图：在播放中时恢复当前槽位和主播放器的透明度与可见性
     */
    public final void resetPlayerViews(VideoViewManager videoViewManager) {
        try {
            Logger.debug("");
            
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }
            
            int playState = playerManager.getPlayState();
            Logger.debug("" + playState);
            
            if (playState != PlayMode.PRIVATE_CHAT.getValue()) {
                Logger.info(NPStringFog.decode(""));
                return;
            }
            
            if (videoViewManager == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }
            
            // ========== 处理当前槽位 ==========
            VideoViewSlot subSlot = videoViewManager.normalizeSubSlot();
            Logger.debug("" + (subSlot != null ? subSlot.getSlotId() : ""));
            
            // 当前槽位和容器都可见时才继续
            boolean slotVisible = (subSlot != null && subSlot.isVisible());
            boolean containerIsVisible = (rightContainer.getVisibility() == View.VISIBLE);
            
            if (!slotVisible || !containerIsVisible) {
                Logger.warn(NPStringFog.decode("") + 
                      (subSlot != null ? "" : "") +
                      "" + (subSlot != null ? subSlot.isVisible() : "") +
                      "" + rightContainer.getVisibility());
                return;
            }
            
            // 关键检查：container alpha应该是1才能显示
            float containerAlpha = rightContainer.getAlpha();
            float slotAlpha = subSlot.getContainer().getAlpha();
            Logger.debug("" + containerAlpha + 
                  NPStringFog.decode("") + slotAlpha);
            
            // 只在alpha<1时恢复
            if (slotAlpha < 1.0f) {
                Logger.debug("" + slotAlpha + "");
                subSlot.setContainerAlpha(1.0f);
                subSlot.onFirstFrameReceived();
            } else {
                Logger.debug(NPStringFog.decode(""));
                // 什么都不做
            }
            
            // ========== 处理主播放器 ==========
            try {
                VideoViewSlot mainSlot = videoViewManager.getMainSlot();
                if (mainSlot != null && mainSlot.hasFirstFrame() && mainSlot.isVisible()) {
                    float mainAlpha = mainSlot.getContainer().getAlpha();
                    View textureView = mainSlot.ensureAndGetTextureView();
                    if (textureView == null) return;
                    
                    int textureVisibility = textureView.getVisibility();
                    float textureAlpha = textureView.getAlpha();
                    
                    Logger.debug("" + mainAlpha +
                          NPStringFog.decode("") + textureVisibility +
                          "" + textureAlpha);
                    
                    String suffix = NPStringFog.decode("");
                    // 只有在真正隐藏时才进行一次激活修复
                    boolean needFix = false;
                    
                    if (mainAlpha < 1.0f) {
                        Logger.warn("" + mainAlpha + suffix);
                        mainSlot.setContainerAlpha(1.0f);
                        needFix = true;
                    }
                    
                    if (textureVisibility != View.VISIBLE) {
                        Logger.warn("");
                        textureView.setVisibility(View.VISIBLE);
                        needFix = true;
                    }
                    
                    if (textureAlpha < 1.0f) {
                        Logger.warn("" + textureAlpha + suffix);
                        textureView.setAlpha(1.0f);
                        needFix = true;
                    }
                    
                    if (needFix) {
                        // 一次性修复：立即请求布局和重新绘制
                        textureView.requestLayout();
                        textureView.invalidate();
                        Logger.debug(NPStringFog.decode(""));
                    }
                }
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + e.getMessage());
            }
            
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }
    
    /**
     * 递归计算可见的TextureView数量
     */
    public final int countVisibleViews(ViewGroup group) {
        int count = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if ((child instanceof TextureView || child.getClass().getSimpleName().equals(""))
                    && child.getVisibility() == View.VISIBLE) {
                count++;
            } else if (child instanceof ViewGroup) {
                count += countVisibleViews((ViewGroup) child);
            }
        }
        return count;
    }

    public ImageView imageView;
    public float lastFraction = -1.0F;
    public Runnable animationRunnable = null;
    public Runnable resetRunnable = null;
    public Runnable checkRunnable = null;
    public Runnable restoreRunnable = null;

    public final void createAvatarViews() {

        // 大窗头像
        bigAvatar = new ImageView(getContext());
        bigAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bigAvatar.setClickable(false);
        bigAvatar.setFocusable(false);
        bigAvatar.setVisibility(View.GONE); // 默认隐藏
        
        // 小窗头像
        smallAvatar = new ImageView(getContext());
        smallAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        smallAvatar.setClickable(false);
        smallAvatar.setFocusable(false);
        smallAvatar.setVisibility(View.GONE); // 默认隐藏
        

        // 应用样式
        applyAvatarStyle(bigAvatar, true);
        applyAvatarStyle(smallAvatar, false);

        // 添加到容器
        leftContainer.addView(bigAvatar);
        rightContainer.addView(smallAvatar);

        Logger.info("PlayerLayoutContainer 🎨 头像视图创建完成");
    }

    /**
     * 私聊模式状态检查：待切换到PRIVATE_CHAT而尚未收到私聊参数时输出警告日志
     */
    public final void checkPrivateChatState() {
        if (pendingMode == LayoutMode.PRIVATE_CHAT && !privateChatParamsReceived) {
            Logger.warn(NPStringFog.decode(""));
        }
    }

    /**
     * 设置本地视频是否在右侧
     *
     * @param localAtRight true：本地在右侧（大窗）；false：本地在左侧（小窗）
     */
    public void setVideoPositionRight(boolean localAtRight) {
        this.videoPositionRight = localAtRight;

        Logger.info("" +
                (localAtRight ? "本地在右侧(大窗)" : "本地在左侧(小窗)"));
    }

    public final GradientDrawable createGradientBackground() {
        GradientDrawable gradient = new GradientDrawable();

        // 设置渐变颜色数组
        int[] colors = new int[]{
                0xCC5C73CC,  // 80% 透明度 + #5C73CC
                0xCC6B6BC9,  // 80% 透明度 + #6B6BC9
                0xCC8061CC   // 80% 透明度 + #8061CC
        };

        gradient.setColors(colors);
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);

        return gradient;
    }

// ========== 辅助方法 ==========

    public final void relayout() {
        layoutDualPanes();
    }

    public final void postLayoutSafe() {
        Logger.info("PlayerLayoutContainer 🛡️ [JNI-SAFE] PK布局操作已在当前帧完成，View状态稳定");

        postDelayed(() -> Logger.info(NPStringFog.decode("")), 50L);
    }

    /**
     * 日志辅助方法：输出左右容器的视图层级树
     * 仅用于调试
     */
    public final void dumpLayoutTree() {
        Logger.info(NPStringFog.decode(""));
        
        // 输出根容器信息
        Logger.info("PlayerLayoutContainer PlayerLayoutContainer: " + 
            getWidth() + "" + getHeight() + 
            "" + getY() +
            ", Visibility=" + getVisibility());
        
        // 输出左侧容器信息
        Logger.info("PlayerLayoutContainer └─ LeftVideoContainer: " + 
            leftContainer.getWidth() + "" + leftContainer.getHeight() +
            "" + leftContainer.getX() + "" + leftContainer.getY() +
            ", Visibility=" + leftContainer.getVisibility());
        
        // 列出左侧容器内的所有子View
        for (int i = 0; i < leftContainer.getChildCount(); i++) {
            View child = leftContainer.getChildAt(i);
            Logger.info("PlayerLayoutContainer    └─ Child[" + i + "" + 
                child.getClass().getSimpleName() + 
                " " + child.getWidth() + "" + child.getHeight() +
                ", Visibility=" + child.getVisibility());
        }
        
        // 输出右侧容器信息
        Logger.info("PlayerLayoutContainer └─ RightVideoContainer: " + 
            rightContainer.getWidth() + "" + rightContainer.getHeight() +
            "" + rightContainer.getX() + "" + rightContainer.getY() +
            ", Visibility=" + rightContainer.getVisibility());
        
        // 列出右侧容器内的所有子View
        for (int i = 0; i < rightContainer.getChildCount(); i++) {
            View child = rightContainer.getChildAt(i);
            Logger.info("PlayerLayoutContainer    └─ Child[" + i + "" + 
                child.getClass().getSimpleName() + 
                " " + child.getWidth() + "" + child.getHeight() +
                ", Visibility=" + child.getVisibility());
        }
        
        Logger.info("PlayerLayoutContainer ===========================");
    }

    public void layoutViews(View[] views) {
        assignViewsToPkContainers(views, null);
    }

    /**
     * 显示私聊模式容器（右侧）
     * 添加边框并提高显示优先级
     *
     * @param usingFrontCamera 摄像头状态（影响边框样式）
     */
    public final void showPrivateChatContainer(boolean usingFrontCamera) {
        Logger.info(NPStringFog.decode(""));

        // 显示右侧容器
        rightContainer.setVisibility(VISIBLE);
        Logger.info(NPStringFog.decode(""));

        // 应用边框样式
        applySmallWindowFrame(!usingFrontCamera, true);
        Logger.info(NPStringFog.decode(""));

        // 设置透明度为1
        rightContainer.setAlpha(1);
        Logger.info(NPStringFog.decode(""));

        // 将右侧容器置于最上层
        rightContainer.bringToFront();
        Logger.info("PKV2-I: [PrivateChat] 🎨 边框添加完成并显示(摄像头状态: " + (usingFrontCamera ? "" : "") + "");
        
        // 容器状态日志
        Logger.info("PKV2-DEBUG: [PrivateChat] 🔍 显示后容器状态:");
        Logger.info(NPStringFog.decode("") + rightContainer.getVisibility());
        Logger.info(NPStringFog.decode("") + rightContainer.getAlpha());
        Logger.info(NPStringFog.decode("") + 
                rightContainer.getWidth() + "" + rightContainer.getHeight());

        Logger.info(NPStringFog.decode(""));
        VideoViewManager manager = VideoViewManager.getInstance();
        if (manager != null) {
            try {
                // 确保副槽位的容器添加到右侧容器
                VideoViewSlot subSlot = manager.normalizeSubSlot();
                if (subSlot != null) {
                    View container = subSlot.getContainer();
                    if (container != null) {
                        ViewParent parent = container.getParent();
                        if (parent == rightContainer) {
                            Logger.info(NPStringFog.decode(""));
                        } else {
                            Logger.warn(NPStringFog.decode("") +
                                    (parent != null ? parent.getClass().getSimpleName() : "null"));
                            Logger.warn("PKV2-W: [PrivateChat] 🔧 开始确保副槽位容器添加到右侧容器");
                            
                            // 从旧父容器移除
                            if (parent != null && parent instanceof ViewGroup) {
                                ((ViewGroup) parent).removeView(container);
                                Logger.info("");
                            }
                            
                            // 添加到右侧容器
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            );
                            rightContainer.addView(container, params);
                            Logger.info(NPStringFog.decode(""));
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + 
                        e.getMessage());
            }
            
            Logger.info(NPStringFog.decode(""));
            manager.debugPrivateChatLayout();
            
            // 确保私聊TextureView在rightContainer中可见
            Logger.info(NPStringFog.decode(""));
            try {
                View privateChatView = manager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
                if (privateChatView != null) {
                    // 强制设置为可见
                    privateChatView.setVisibility(View.VISIBLE);
                    privateChatView.setAlpha(1f);
                    privateChatView.setZ(10f);
                    Logger.info(NPStringFog.decode(""));
                    
                    if (privateChatView.getParent() instanceof ViewGroup) {
                        ViewGroup privateChatContainer = 
                            (ViewGroup) privateChatView.getParent();
                        
                        // 强制设置Container为可见
                        privateChatContainer.setVisibility(View.VISIBLE);
                        privateChatContainer.setAlpha(1f);
                        Logger.info(NPStringFog.decode(""));
                        
                        // 检查Container的父容器是否正确
                        ViewParent containerParent = privateChatContainer.getParent();
                        if (containerParent != rightContainer) {
                            Logger.warn(NPStringFog.decode("") + 
                                  (containerParent != null ? containerParent.getClass().getSimpleName() : "null"));
                    
                            // 从旧父容器移除
                            if (containerParent != null && containerParent instanceof ViewGroup) {
                                ((ViewGroup) containerParent).removeView(privateChatContainer);
                            }
                            
                            // 添加到rightContainer
                            FrameLayout.LayoutParams params = 
                                new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT);
                            rightContainer.addView(privateChatContainer, params);
                            Logger.info(NPStringFog.decode(""));
                        }
                    
                    }
                }
            } catch (Exception e) {
                Logger.warn(NPStringFog.decode("") + 
                      e.getMessage());
            }
        } else {
            Logger.error(NPStringFog.decode(""));
        }

        // 显示后检查：私聊模式（状态 7）下恢复副槽位和主槽位的可见性与 alpha
        try {
            Logger.info("");
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.warn(NPStringFog.decode(""));
            } else {
                int playState = playerManager.getPlayState();
                Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：当前模式=" + playState);
                if (playState != PlayMode.PRIVATE_CHAT.getValue() || manager == null) {
                    Logger.debug(NPStringFog.decode(""));
                } else {
                    VideoViewSlot subSlot = manager.normalizeSubSlot();
                    Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：副槽位=" + (subSlot != null ? subSlot.getSlotId() : "null"));
                    if (subSlot == null || !subSlot.isVisible() || rightContainer.getVisibility() != View.VISIBLE) {
                        Logger.warn(NPStringFog.decode("") + (subSlot != null ? "" : "null") +
                                ", subSlot.isVisible()=" + (subSlot != null ? subSlot.isVisible() : "") +
                                ", container.visibility=" + rightContainer.getVisibility());
                    } else {
                        // 检查容器 alpha
                        float containerAlpha = rightContainer.getAlpha();
                        // 检查副槽位容器 alpha
                        float subSurfaceAlpha = subSlot.getContainer().getAlpha();
                        Logger.info("PKV2-DIAG: [PrivateChat] 🔍 showRunnable：容器alpha=" + containerAlpha + 
                                              NPStringFog.decode("") + subSurfaceAlpha);

                        // 小窗口容器显示后恢复副槽位alpha
                        if (subSurfaceAlpha < 1) {
                            Logger.info("PKV2-FIX: [PrivateChat] 🔧 小窗口容器已显示，恢复副槽位alpha: " + subSurfaceAlpha + "");
                            subSlot.setContainerAlpha(1);
                            subSlot.onFirstFrameReceived();
                        } else {
                            Logger.info(NPStringFog.decode(""));
                        }
                        
                        // 同时检查主槽位（大窗）的容器 alpha 和 TextureView
                        try {
                            VideoViewSlot mainSlot = manager.getMainSlot();
                            if (mainSlot != null && mainSlot.hasFirstFrame() && mainSlot.isVisible()) {
                                float mainSurfaceAlpha = mainSlot.getContainer().getAlpha();
                                View mainTextureView = mainSlot.ensureAndGetTextureView();
                                if (mainTextureView != null) {
                                    int mainVisibility = mainTextureView.getVisibility();
                                    float mainAlpha = mainTextureView.getAlpha();
                                    Logger.info("" + mainSurfaceAlpha + NPStringFog.decode("") + mainVisibility + ", TextureView alpha=" + mainAlpha);
                                    
                                    String suffix = NPStringFog.decode("");
                                    boolean needRecover = false;
                                    if (mainSurfaceAlpha < 1) {
                                        Logger.warn("PKV2-FIX: [PrivateChat] 🔧 showRunnable：主槽位容器alpha < 1.0 (" + mainSurfaceAlpha + suffix);
                                        mainSlot.setContainerAlpha(1);
                                        needRecover = true;
                                    }
                                    if (mainVisibility != View.VISIBLE) {
                                        Logger.warn("PKV2-FIX: [PrivateChat] 🔧 showRunnable：主槽位TextureView不可见，强制恢复为VISIBLE");
                                        mainTextureView.setVisibility(View.VISIBLE);
                                        needRecover = true;
                                    }
                                    if (mainAlpha < 1) {
                                        Logger.warn("PKV2-FIX: [PrivateChat] 🔧 showRunnable：主槽位TextureView alpha < 1.0 (" + mainAlpha + suffix);
                                        mainTextureView.setAlpha(1f);
                                        needRecover = true;
                                    }
                                    if (needRecover) {
                                        // 触发重新布局，确保主槽位正确显示
                                        mainTextureView.requestLayout();
                                        mainTextureView.invalidate();
                                        Logger.info(NPStringFog.decode(""));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.error(NPStringFog.decode("") + e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }

        smallWindowShown = true; // 标记已显示
        Logger.info(NPStringFog.decode(""));
        rightContainer.postDelayed(() -> resetPlayerViews(manager), 200L);
    }

    // 容器组件
    public FrameLayout leftPkContainer;
    public FrameLayout rightPkContainer;

    public String currentLabel;
    public int playerCount;

    // 当前布局状态
    public Runnable delayedRunnable = null;

    /**
     * 强制设置 PK 左右容器大小，并让容器中的子视图填满容器
     *
     * @param totalW 容器宽度（px）
     * @param totalH 容器高度（px）
     */
    public final void applyPkLayoutSize(int totalW, int totalH) {
        if (currentMode != LayoutMode.PK_DUAL) {
            Logger.info("PlayerLayoutContainer \ud83d\udd27 \u5ef6\u8fdf\u9a8c\u8bc1\u8df3\u8fc7\uff1a\u5f53\u524d\u6a21\u5f0f\u5df2\u4e0d\u662fPK_DUAL\uff0c\u5f53\u524d\u6a21\u5f0f=" + currentMode);
            return;
        }
        Logger.info("");
        String suffix = NPStringFog.decode("");

        // 让左侧容器中的所有子视图填满容器
        for (int i = 0; i < leftPkContainer.getChildCount(); i++) {
            View childView = leftPkContainer.getChildAt(i);
            ViewGroup.LayoutParams lp = childView.getLayoutParams();
            if (lp != null && (lp.width != LayoutParams.MATCH_PARENT || lp.height != LayoutParams.MATCH_PARENT)) {
                lp.width = LayoutParams.MATCH_PARENT;
                lp.height = LayoutParams.MATCH_PARENT;
                childView.setLayoutParams(lp);
                Logger.warn("" + i + suffix);
            }
        }

        // 让右侧容器中的所有子视图填满容器
        for (int i = 0; i < rightPkContainer.getChildCount(); i++) {
            View childView = rightPkContainer.getChildAt(i);
            ViewGroup.LayoutParams lp = childView.getLayoutParams();
            if (lp != null && (lp.width != LayoutParams.MATCH_PARENT || lp.height != LayoutParams.MATCH_PARENT)) {
                lp.width = LayoutParams.MATCH_PARENT;
                lp.height = LayoutParams.MATCH_PARENT;
                childView.setLayoutParams(lp);
                Logger.warn("" + i + suffix);
            }
        }

        // 强制设置左右容器大小
        ViewGroup.LayoutParams lLP = leftPkContainer.getLayoutParams();
        if (lLP.width != totalW || lLP.height != totalH) {
            lLP.width = totalW;
            lLP.height = totalH;
            leftPkContainer.setLayoutParams(lLP);
            leftPkContainer.requestLayout();
            Logger.warn("" + totalW + "" + totalH);
        }

        ViewGroup.LayoutParams rLP = rightPkContainer.getLayoutParams();
        if (rLP.width != totalW || rLP.height != totalH) {
            rLP.width = totalW;
            rLP.height = totalH;
            rightPkContainer.setLayoutParams(rLP);
            rightPkContainer.requestLayout();
            Logger.warn("" + totalW + "" + totalH);
        }
    }


    /**
     * 将播放器视图分配到PK容器中
     * @param playerViews 播放器视图数组（1个用于单人模式，2个用于PK/私聊模式）
     * @param layoutMode 布局模式（SINGLE=单人, PK_DUAL/PRIVATE_CHAT=双窗口）
     */
    public void assignViewsToPkContainers(View[] playerViews, LayoutMode layoutMode) {
        Logger.info("PlayerLayoutContainer \ud83c\udfaf \u5f00\u59cb\u5206\u914d\u89c6\u56fe\u69fd\u4f4d\u5230PK\u5bb9\u5668");
        
        // 记录头像与名字视图是否已存在
        boolean leftContainerHasAvatar = bigAvatar != null;
        boolean rightContainerHasAvatar = smallAvatar != null;
        boolean leftContainerHasName = bigName != null;
        
        // 判断是否需要重新附加视图（避免重复添加导致Surface销毁）
        boolean needReattachLeft = true;
        boolean needReattachRight = true;
        
        // 检查左侧容器：如果已经有播放器视图且就是传入的第一个视图，则跳过
        if (playerViews != null && playerViews.length >= 1 && playerViews[0] != null) {
            ViewGroup leftParent = (ViewGroup) playerViews[0].getParent();
            if (leftParent == leftPkContainer) {
                needReattachLeft = false;
                Logger.info("PlayerLayoutContainer \ud83c\udfaf \u5de6\u4fa7\u69fd\u4f4d\u5df2\u5728\u6b63\u786e\u4f4d\u7f6e\uff0c\u8df3\u8fc7\u79fb\u9664\u907f\u514dSurface\u9500\u6bc1");
            }
        }
        
        // 检查右侧容器：同样检查第二个视图
        if (playerViews != null && playerViews.length >= 2 && playerViews[1] != null) {
            ViewGroup rightParent = (ViewGroup) playerViews[1].getParent();
            if (rightParent == rightPkContainer) {
                needReattachRight = false;
                Logger.info("PlayerLayoutContainer \ud83c\udfaf \u53f3\u4fa7\u69fd\u4f4d\u5df2\u5728\u6b63\u786e\u4f4d\u7f6e\uff0c\u8df3\u8fc7\u79fb\u9664\u907f\u514dSurface\u9500\u6bc1");
                // 确保右侧容器可见
                if (rightPkContainer.getVisibility() != VISIBLE) {
                    Logger.warn("PlayerLayoutContainer \ud83d\udd27 \u53f3\u4fa7\u5bb9\u5668\u4e0d\u53ef\u89c1\uff0c\u7acb\u5373\u4fee\u590d: visibility=" + rightPkContainer.getVisibility());
                    rightPkContainer.setVisibility(VISIBLE);
                    rightPkContainer.setAlpha(1f);
                }
                
                // 确保右侧容器布局参数不为0
                int containerWidth = getWidth();
                ViewGroup.LayoutParams rLP = rightPkContainer.getLayoutParams();
                if (containerWidth > 0 && (rLP.width <= 0 || rightPkContainer.getWidth() == 0)) {
                    int halfWidth = containerWidth / 2;
                    int totalH = hasCustomPkParams ? dpToPx(pkHeight) : getHeight();
                    //  使用实时 pkTop 作为顶部对齐值
                    int top = hasCustomPkParams ? dpToPx(pkTop) : 0;
                    Logger.warn("" 
                            + rLP.width + ", actual=" + rightPkContainer.getWidth() 
                            + NPStringFog.decode("") + halfWidth + "" + totalH);
                    rLP.width = halfWidth;
                    rLP.height = totalH;
                    rightPkContainer.setLayoutParams(rLP);
                    rightPkContainer.setX(halfWidth);
                    rightPkContainer.setY(top);
                    rightPkContainer.requestLayout();
                }
            }
        }
        
        // 在移除容器中的视图之前，先保存头像和名字TextView的引用
        ImageView savedBigAvatar = leftContainerHasAvatar ? bigAvatar : null;
        ImageView savedSmallAvatar = rightContainerHasAvatar ? smallAvatar : null;
        TextView savedBigName = leftContainerHasName ? bigName : null;
        
        // 清除可能存在的播放器视图和头像（只在需要时执行，避免重复操作导致Surface销毁）
        if (needReattachLeft) {
            Logger.info("");
            leftPkContainer.removeAllViews();
        }
        if (needReattachRight) {
            Logger.info("");
            rightPkContainer.removeAllViews();
        }
        
        // 在移除容器中的视图后，重新添加保存的头像
        // 只有在需要重新附加视图时才重新添加头像
        if (needReattachLeft && savedBigAvatar != null && bigAvatar != null) {
            Logger.info("PlayerLayoutContainer \ud83d\udd27 \u91cd\u65b0\u6dfb\u52a0\u5927\u7a97\u53e3\u5934\u50cf\u5230\u5bb9\u5668");
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bigAvatar.getLayoutParams();
            if (lp == null) {
                int size = dpToPx(120);
                lp = new FrameLayout.LayoutParams(size, size);
                lp.gravity = android.view.Gravity.CENTER;
            }
            leftPkContainer.addView(bigAvatar, lp);
        } else if (needReattachLeft && currentMode == LayoutMode.PRIVATE_CHAT) {
            // 私聊模式下没有可重新添加的大窗口头像时，创建头像
            Logger.info("PlayerLayoutContainer \ud83d\udd27 \u79c1\u804a\u6a21\u5f0f\u9996\u6b21\u521b\u5efa\u5927\u7a97\u53e3\u5934\u50cf");
            createAvatarViews();
        }
        
        if (needReattachRight && savedSmallAvatar != null && smallAvatar != null) {
            Logger.info("PlayerLayoutContainer \ud83d\udd27 \u91cd\u65b0\u6dfb\u52a0\u5c0f\u7a97\u53e3\u5934\u50cf\u5230\u5bb9\u5668");
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) smallAvatar.getLayoutParams();
            if (lp == null) {
                // 小窗口头像为 smallWindowWidth 的 60%
                int newSmallAvatarSize = (int)(smallWindowWidth * 0.6f);
                if (newSmallAvatarSize <= 0) {
                    newSmallAvatarSize = dpToPx(109); // 如果smallWindowWidth無效，使用默認值
                }
                lp = new FrameLayout.LayoutParams(newSmallAvatarSize, newSmallAvatarSize);
                lp.gravity = android.view.Gravity.CENTER;
            }
            rightPkContainer.addView(smallAvatar, lp);
        } else if (needReattachRight && currentMode == LayoutMode.PRIVATE_CHAT) {
            if (smallAvatar == null) {
                Logger.info("PlayerLayoutContainer \ud83d\udd27 \u79c1\u804a\u6a21\u5f0f\u9996\u6b21\u521b\u5efa\u5c0f\u7a97\u53e3\u5934\u50cf");
                createAvatarViews();
            } else {
                // 头像对象存在但未添加到容器，重新添加
                Logger.info("PlayerLayoutContainer \ud83d\udd27 \u91cd\u65b0\u6dfb\u52a0\u5c0f\u7a97\u53e3\u5934\u50cf\u5230\u5bb9\u5668");
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dpToPx(109), dpToPx(109));
                lp.gravity = android.view.Gravity.CENTER;
                rightPkContainer.addView(smallAvatar, lp);
            }
        }
        
        // 重新添加保存的大窗口名字TextView
        // 注意：大窗口名字放在左侧容器，小窗口不显示名字
        if (needReattachLeft && savedBigName != null && bigName != null) {
            Logger.info("PlayerLayoutContainer \ud83d\udd27 \u91cd\u65b0\u6dfb\u52a0\u5927\u7a97\u53e3\u540d\u5b57TextView\u5230\u5bb9\u5668");
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bigName.getLayoutParams();
            if (lp == null) {
                lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
                lp.gravity = android.view.Gravity.CENTER;
                lp.topMargin = dpToPx(80);
            }
            leftPkContainer.addView(bigName, lp);
        }

        if (playerViews == null || playerViews.length == 0) {
            Logger.warn(NPStringFog.decode(""));
            return;
        }


        // 使用传入的模式，或者使用当前保存的模式（如果传入的模式是null）
        LayoutMode effectiveMode = (layoutMode != null) ? layoutMode : currentMode;
        Logger.info("PlayerLayoutContainer \ud83c\udfaf \u4f7f\u7528\u6a21\u5f0f: " + effectiveMode + NPStringFog.decode("") + currentMode + NPStringFog.decode("") + layoutMode + "");
        // PK双窗口模式或私聊模式：两个播放器视图直接平铺100%占满各自容器
        if (effectiveMode == LayoutMode.PK_DUAL ||
            effectiveMode == LayoutMode.PRIVATE_CHAT) {
            
            // 放入左侧容器，强制占满100%（只有在需要重新附加视图时才执行，避免Surface销毁）
            if (needReattachLeft && playerViews.length >= 1 && playerViews[0] != null) {
                // 先移除视图
                if (playerViews[0].getParent() != null) {
                    ((ViewGroup) playerViews[0].getParent()).removeView(playerViews[0]);
                }
                FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                );
                leftPkContainer.addView(playerViews[0], leftParams);
                Logger.info("");
            } else if (!needReattachLeft) {
                Logger.info(NPStringFog.decode(""));
            }

            // 放入右侧容器，强制占满100%（只有在需要重新附加视图时才执行，避免Surface销毁）
            if (needReattachRight && playerViews.length >= 2 && playerViews[1] != null) {
                // 先移除视图
                if (playerViews[1].getParent() != null) {
                    ((ViewGroup) playerViews[1].getParent()).removeView(playerViews[1]);
                }
                FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                );
                rightPkContainer.addView(playerViews[1], rightParams);
                Logger.info("");
            } else if (!needReattachRight) {
                Logger.info(NPStringFog.decode(""));
            }
        } else {
            // 单人模式：在左侧容器中显示单个播放器视图（只有在需要重新附加视图时才执行，避免Surface销毁）
            if (needReattachLeft && playerViews.length >= 1 && playerViews[0] != null) {
                // 先移除视图
                if (playerViews[0].getParent() != null) {
                    ((ViewGroup) playerViews[0].getParent()).removeView(playerViews[0]);
                }
                leftPkContainer.addView(playerViews[0]);
                Logger.info("PlayerLayoutContainer \ud83c\udfaf \u69fd\u4f4d0\u6dfb\u52a0\u5230\u5de6\u4fa7\u5bb9\u5668\uff08\u5355\u4eba\u6a21\u5f0f\uff09");
            } else if (!needReattachLeft) {
                Logger.info(NPStringFog.decode(""));
            }
        }

        Logger.info("PlayerLayoutContainer \ud83c\udfaf \u5206\u914d\u5b8c\u6210 - \u5de6\u4fa7\u5bb9\u5668\u5b50\u89c6\u56fe\u6570: " + leftPkContainer.getChildCount() + NPStringFog.decode("") + rightPkContainer.getChildCount());
        
        // 仅当PK模式且右侧视图未重新附加时检查右侧容器布局，避免影响单人模式
        if (effectiveMode == LayoutMode.PK_DUAL && !needReattachRight) {
            int containerWidth = getWidth();
            int rightContainerWidth = rightPkContainer.getWidth();
            
            // 如果容器已加载（有宽度），但右侧容器宽度为0，强制修复
            if (containerWidth > 0 && rightContainerWidth == 0) {
                Logger.warn("");
                // 立即执行修复，不使用 post
                int halfWidth = containerWidth / 2;
                int totalH = hasCustomPkParams ? dpToPx(pkHeight) : getHeight();
                //  使用实时 pkTop 作为顶部对齐值
                int top = hasCustomPkParams ? dpToPx(pkTop) : 0;
                
                ViewGroup.LayoutParams rLP = rightPkContainer.getLayoutParams();
                rLP.width = halfWidth;
                rLP.height = totalH;
                rightPkContainer.setLayoutParams(rLP);
                rightPkContainer.setX(halfWidth);
                rightPkContainer.setY(top);
                rightPkContainer.setVisibility(VISIBLE);
                rightPkContainer.setAlpha(1f);
                rightPkContainer.requestLayout();
                
                Logger.info("" + halfWidth + "" + totalH);
            }
        }
        
        // 单人模式交给单人布局处理
        if (effectiveMode != LayoutMode.PK_DUAL && effectiveMode != LayoutMode.PRIVATE_CHAT) {
            restoreFullscreenLayout();
            return;
        }

        // PK模式和私聊模式：添加子视图后立即重新应用布局参数
        // 无论 needReattach 是否为 true 都要执行，确保Surface尺寸正确
        Logger.info("PlayerLayoutContainer \ud83d\udd25 \u6dfb\u52a0\u5b50\u89c6\u56fe\u540e\uff0c\u7acb\u5373\u91cd\u65b0\u5f3a\u5236\u5e94\u7528\u5e03\u5c40\u53c2\u6570");
        // PK模式：使用固定的 width/2 和 pkHeight
        if (effectiveMode == LayoutMode.PK_DUAL && hasCustomPkParams) {
            int halfWidth = getWidth() / 2;
            int totalH = dpToPx(pkHeight);
            // 使用实时 pkTop 作为顶部对齐值
            int top = dpToPx(pkTop);
            
            // 左侧容器
            ViewGroup.LayoutParams lLP = leftPkContainer.getLayoutParams();
            lLP.width = halfWidth;
            lLP.height = totalH;
            leftPkContainer.setLayoutParams(lLP);
            leftPkContainer.setX(0);
            leftPkContainer.setY(top);
            
            // 右侧容器
            ViewGroup.LayoutParams rLP = rightPkContainer.getLayoutParams();
            rLP.width = halfWidth;
            rLP.height = totalH;
            rightPkContainer.setLayoutParams(rLP);
            rightPkContainer.setX(halfWidth);
            rightPkContainer.setY(top);
            
            leftPkContainer.requestLayout();
            rightPkContainer.requestLayout();
            Logger.info("PlayerLayoutContainer \ud83d\udd25 \u91cd\u65b0\u5f3a\u5236\u5e94\u7528\u5b8c\u6210 - \u5de6\u53f3\u5bb9\u5668: " + halfWidth + "" + totalH + "");
        }
        
        // 在下一帧刷新布局
        post(() -> {
            refreshDualPanes();
        });
    }
    
    // 子布局容器
    public FrameLayout largeWindowLayout;      // 大窗口布局
    public FrameLayout smallWindowLayout; // 小窗口布局
    public ImageView largeCoverView;
    public ImageView smallCoverView;
    public ImageView largeAvatarView;
    public ImageView smallAvatarView;
    public TextView largeNameView;
    public TextView smallNameView;
    
    public int screenWidth;
    public int screenHeight;
    
    // 动画属性相关
    public AnimatorSet layoutAnimatorSet;
    private static final long ANIMATION_DURATION = 600; // 0.6秒动画时长
    
    // 拖动相关变量
    public double dragX = 0.0;
    public double dragY = 0.0;
    public boolean isDragging = false; // 是否正在拖动

    
    public double marginX = 0.0;       // X边距
    public double marginY = 0.0;       // Y边距
    
    public volatile boolean timerActive = false;
    
    // 重置进行中标志
    public volatile boolean isResetting = false;
    
    public long privateChatEnterTime = 0L; // 私聊模式进入时间戳
    
    // 用户手动拖动标志
    public float fixedX = 0.0F; // 用户设置的固定X位置（绝对坐标px）
    public boolean userDragged = false;         // 用户是否手动拖动过位置
    
    // 记录用户拖动后的位置
    public float draggedY = -1.0F; // 用户拖动后固定的Y位置
    public float draggedX = -1.0F;
    
    /**
     * 加载头像（支持本地文件、颜色占位符）
     */
    public final void loadAvatar(final ImageView iv, final String url, final String nickname, final boolean isBigWindow) {
        try {
            Logger.info("" + url);
            
            // 设置ScaleType确保图片正确填充
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            // 检查本地文件
            if (url != null && !url.isEmpty()) {
                File file = new File(url);
                if (file.exists()) {
                    // 加载本地文件图片
                    Glide.with(iv.getContext())
                        .load(file)
                        .apply(RequestOptions.circleCropTransform())
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                applyDrawable(resource, transition);
                            }
                            
                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                Logger.warn("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 头像加载被清除: " + url);
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                Logger.error("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 头像加载失败: " + url);
                                // 显示基于昵称生成的颜色背景
                                int color = 0;
                                if (nickname != null) {
                                    color = nickname.hashCode();
                                } else {
                                    color = 0x666666;
                                }
                                color = color & 0xFFFFFF;
                                color = color | 0xFF000000;
                                iv.setBackgroundColor(color);
                                iv.setVisibility(View.VISIBLE); // 确保颜色占位符可见
                            }
                            
                            public void applyDrawable(Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                iv.setImageDrawable(resource);
                                // 设置透明背景，确保不显示颜色背景
                                iv.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                                Logger.info("PlayerLayoutContainer \uD83D\uDD25 头像图片加载成功，清除背景色");
                                
                                // ✅ LOCAL_PREVIEW模式检查：检查是否为LOCAL_PREVIEW模式
                                boolean shouldBeVisible = true;
                                PlayerManager playerManager = PlayerManager.getInstance();
                                if ((playerManager != null) && (playerManager.getPlayState() == PlayMode.LOCAL_PREVIEW.getValue())) {
                                    shouldBeVisible = false;
                                    Logger.info("PlayerLayoutContainer \uD83D\uDD25 LOCAL_PREVIEW模式-头像加载完成但保持隐藏");
                                } else if (PlayerLayoutContainer.getCurrentMode(PlayerLayoutContainer.this) == LayoutMode.PRIVATE_CHAT
                                        && PlayerLayoutContainer.shouldShowVideo(PlayerLayoutContainer.this, isBigWindow)) {
                                    // ✅ 私聊模式特殊处理：只有在私聊模式且有视频时才隐藏头像，否则显示头像
                                    shouldBeVisible = false;
                                    Logger.info("PlayerLayoutContainer \uD83D\uDD25 私聊模式-头像异步加载完成但视频应显示，隐藏头像: " + (isBigWindow ? "" : ""));
                                }
                                
                                if (!shouldBeVisible) {
                                    iv.setVisibility(View.GONE);
                                } else {
                                    // ✅ 确保头像正常显示
                                    iv.setVisibility(View.VISIBLE);
                                    iv.setAlpha(1.0f); // 确保完全不透明
                                    iv.bringToFront(); // 确保头像在最前面
                                    
                                    Logger.info("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 头像加载成功: " + url);
                                    Logger.info("PlayerLayoutContainer \uD83D\uDD0D ImageView验证: visibility=" + iv.getVisibility() + 
                                            ", alpha=" + iv.getAlpha() + 
                                            ", width=" + iv.getWidth() + ", height=" + iv.getHeight() +
                                            ", drawable=" + (iv.getDrawable() != null ? "" : "null"));
                                    
                                    // 强制父容器重新绘制，确保图片渲染到屏幕
                                    if (iv.getParent() instanceof ViewGroup) {
                                        ((ViewGroup) iv.getParent()).invalidate();
                                    }
                                }
                            }
                        });
                    return;
                } else {
                    Logger.warn("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 头像文件不存在: " + url);
                }
            }
            
            // 显示基于昵称生成的颜色背景（占位符）
            int color = 0;
            if (nickname != null && !nickname.isEmpty()) {
                color = nickname.hashCode();
            } else {
                color = 0x666666; // 默认灰色
            }
            color = color & 0xFFFFFF;
            color = color | 0xFF000000;
            
            iv.setBackgroundColor(color);
            Logger.info("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 使用颜色占位符: " + Integer.toHexString(color));
            
        } catch (Exception ex) {
            Logger.error("PlayerLayoutContainer \uD83D\uDDBC\uFE0F 头像加载失败: " + ex.getMessage());
        }
    }

    /**
     * 将dp单位转换为像素单位
     */
    public final int dpToPx(double dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int)(dp * density);
    }

    
    public final void dumpViewState(String source) {
        try {
            Logger.info("" + source + "):");
            String secondSeparator = NPStringFog.decode("");
            String firstSeparator = NPStringFog.decode("");
            if (largeWindowLayout != null) {
                int count = countVisibleViews(largeWindowLayout);
                boolean avatarVisible =  (largeAvatarView != null && largeAvatarView.getVisibility() == View.VISIBLE);
                boolean nameVisible =  (largeNameView != null && largeNameView.getVisibility() == View.VISIBLE);
                Logger.info("" + count + firstSeparator + avatarVisible + secondSeparator + nameVisible);
            }
            if (smallWindowLayout != null) {
                int count = countVisibleViews(smallWindowLayout);
                boolean avatarVisible =  (smallAvatarView != null && smallAvatarView.getVisibility() == View.VISIBLE);
                boolean nameVisible =  (smallNameView != null && smallNameView.getVisibility() == View.VISIBLE);
                Logger.info("" + count + firstSeparator + avatarVisible + secondSeparator + nameVisible);
            }
        } catch (Exception e) {
            Logger.warn("" + e.getMessage());
        }
    }
    
    /**
     * 重置所有状态
     */
    public void reset() {
        Logger.info("");
        
        stopPrivateChatMonitor();
        
        userDragged = false;
        draggedY = -1;
        draggedX = -1;
        Logger.info("PlayerLayoutContainer \uD83D\uDD04 已重置用户拖动标志和位置");
        
        // 标记重置进行中
        isResetting = true;
        smallWindowAllowedToShow = false;
        privateChatEnterTime = 0;
        
        dragX = 0;
        dragY = 0;
        marginX = 0;
        marginY = 0;
        isDragging = false;
        
        // 彻底清理小窗口的边框、圆角和所有UI元素
        if (smallWindowLayout != null) {
            Logger.info("PlayerLayoutContainer \uD83E\uDDF9 开始清理小窗口UI元素");
            
            // 清理overlay层（边框和黑色背景）
            for (int i = smallWindowLayout.getChildCount() - 1; i >= 0; i--) {
                View child = smallWindowLayout.getChildAt(i);
                Object tag = child.getTag();
                if (tag != null && ("border_overlay".equals(tag) || "black_background".equals(tag))) {
                    smallWindowLayout.removeViewAt(i);
                    Logger.info("PlayerLayoutContainer \uD83E\uDDF9 移除overlay: " + tag);
                }
            }
            
            // 清理背景、边框和圆角效果
            smallWindowLayout.setBackground(null);
            smallWindowLayout.setOutlineProvider(null);
            smallWindowLayout.setClipToOutline(false);
            Logger.info("PlayerLayoutContainer \uD83E\uDDF9 已清理小窗口边框和圆角样式");
            
            // 清理小窗口背景颜色
            smallWindowLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            Logger.info("PlayerLayoutContainer \uD83E\uDDF9 已清理小窗口背景色");
            if (smallAvatarView != null) {
                smallAvatarView.setVisibility(View.GONE);
                smallAvatarView.setImageDrawable(null);
                smallAvatarView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                Logger.info("PlayerLayoutContainer \uD83E\uDDF9 已清理小窗口头像");
            }
            if (smallNameView != null) {
                smallNameView.setVisibility(View.GONE);
                smallNameView.setText("");
                Logger.info("PlayerLayoutContainer \uD83E\uDDF9 已清理小窗口名字文本");
            }
            if (smallCoverView != null) {
                smallCoverView.setVisibility(View.GONE);
                smallCoverView.setImageDrawable(null);
                Logger.info("PlayerLayoutContainer \uD83E\uDDF9 已清理小窗口封面");
            }
            smallWindowLayout.setVisibility(View.GONE);
            // 小窗口已完全清理
            Logger.info(NPStringFog.decode(""));
        }
        
        // 彻底清理大窗口
        if (largeWindowLayout != null) {
            Logger.info("PlayerLayoutContainer \uD83E\uDDF9 开始清理大窗口UI元素");
            
            // 清理渐变背景
            largeWindowLayout.setBackground(null);
            Logger.info("PlayerLayoutContainer \uD83E\uDDF9 已移除大窗口渐变背景");
            
            // 清理大窗口背景颜色
            largeWindowLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            Logger.info("PlayerLayoutContainer \uD83E\uDDF9 已清理大窗口背景色");
            
            if (largeAvatarView != null) {
                largeAvatarView.setVisibility(View.GONE);
                largeAvatarView.setImageDrawable(null);
                largeAvatarView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                Logger.info("PlayerLayoutContainer \uD83E\uDDF9 已清理大窗口头像");
            }
            if (largeNameView != null) {
                largeNameView.setVisibility(View.GONE);
                largeNameView.setText("");
                Logger.info("PlayerLayoutContainer \uD83E\uDDF9 已清理大窗口名字文本");
            }
            if (largeCoverView != null) {
                largeCoverView.setVisibility(View.GONE);
                largeCoverView.setImageDrawable(null);
                Logger.info("PlayerLayoutContainer \uD83E\uDDF9 已清理大窗口封面");
            }
            // 大窗口已完全清理
            Logger.info(NPStringFog.decode(""));
        }
        
        // 清空标志位
        timerActive = false;
        
        // 切换到单人播放模式，确保大窗口布局正确
        switchToMode(LayoutMode.SINGLE, false);
        
        // 重置结束
        isResetting = false;
        
        Logger.info(NPStringFog.decode(""));
    }
    
    /**
     * 通知布局动画开始
     * @param mode 目标布局模式
     */
    public final void notifyLayoutAnimationStart(LayoutMode mode) {
        Map<String, Object> params = new HashMap<>();
        params.put("targetMode", mode.name());
        params.put("duration", ANIMATION_DURATION);
        EventCenter.getInstance().sendEvent("onLayoutAnimationStart", params);
    }
    
    /**
     * 通知布局动画结束
     * @param mode 当前布局模式
     */
    public final void notifyLayoutAnimationEnd(LayoutMode mode) {
        Map<String, Object> params = new HashMap<>();
        params.put("mode", mode.name());
        EventCenter.getInstance().sendEvent("onLayoutAnimationEnd", params);
    }
    
    
    /**
     * 确保TextureView层级正确
     */
    public final void ensureTextureLayers() {
        try {
            Logger.info("PlayerLayoutContainer \uD83D\uDD27 开始确保TextureView层级正确");
            bringVideoViewsToFront(largeWindowLayout, "");
            bringVideoViewsToFront(smallWindowLayout, "");
            Logger.info("PlayerLayoutContainer \uD83D\uDD27 TextureView层级确保完成");
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }
}
