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

public class PlayerLayoutContainer extends FrameLayout {

    public enum LayoutMode {
        SINGLE,
        PK_DUAL,
        PRIVATE_CHAT
    }

    public static PlayerLayoutContainer instance;

    public FrameLayout leftContainer;
    public FrameLayout rightContainer;

    public ImageView bigCover;
    public ImageView smallAvatar;
    public ImageView avatarImage;
    public ImageView smallCover;

    public TextView bigName;
    public TextView rightNameText;

    public String label;
    public String coverUrl;
    public String leftName;
    public String rightName;

    public int leftOffsetX;
    public int slotCount;
    public int layoutHeight;
    public int layoutWidth;

    public AnimatorSet animatorSet;

    public LayoutMode currentMode = LayoutMode.SINGLE;
    public boolean smallWindowEnabled = false;
    public boolean animating = false;
    public long lastTapTime = 0L;
    public String debugTag = "";
    public double horizontalOffset = 0.0;
    public double verticalOffset = 0.0;
    public boolean canvasReady = false;

    public double baseSize = 0.0;
    public double smallHeight = 0.0;
    public double marginTop = 0.0;
    public double rightInset = 0.0;

    public boolean dragging = false;
    public volatile boolean dismissing = false;
    public long lastUpdateTime = 0L;
    public double startX = 0.0;
    public double startY = 0.0;
    public long lastSwitchStart = 0L;
    public long lastModeSwitchTime = 0L;
    public boolean dirty = false;
    public Runnable pendingRunnable = null;
    public long delayMillis = 0L;

    public volatile boolean smallWindowShown = false;
    public volatile boolean privateChatActive = false;
    public volatile boolean pendingLayout = false;

    public int cachedScreenWidth = 0;

    public volatile boolean remoteReady = false;
    public volatile boolean exitLocked = false;

    public long lastLayoutTime = 0L;
    public long lastCheckTime = 0L;
    public boolean layoutDirty = false;

    public float touchDownX = 0.0F;
    public float touchDownY = 0.0F;
    public float touchLastX = 0.0F;
    public float touchLastY = 0.0F;

    public LayoutMode pendingMode = null;
    public boolean modeSwitching = false;

    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public Runnable monitorRunnable = null;
    public volatile boolean layoutLocked = false;
    public boolean initialized = false;

    public float dragStartX = -1.0F;
    public float dragStartY = -1.0F;

    public Runnable pendingShowTask = null;
    public Runnable pendingHideTask = null;
    public Runnable fallbackTask = null;
    public Runnable monitorTask = null;

    public Runnable onShowSmallWindow = null;
    public Runnable onHideSmallWindow = null;

    public PlayerLayoutContainer(Context context) {
        super(context);
        instance = this;
        setupViews();
    }

    public static double getHorizontalOffset(PlayerLayoutContainer playerLayoutContainer) {
        return playerLayoutContainer.horizontalOffset;
    }

    public static boolean isCanvasReady(PlayerLayoutContainer playerLayoutContainer) {
        return playerLayoutContainer.canvasReady;
    }

    public static boolean isRemoteReady(PlayerLayoutContainer playerLayoutContainer) {
        return playerLayoutContainer.remoteReady;
    }

    public static LayoutMode getCurrentMode2(PlayerLayoutContainer playerLayoutContainer) {
        return playerLayoutContainer.currentMode;
    }

    public static boolean isLayoutLocked(PlayerLayoutContainer playerLayoutContainer) {
        return playerLayoutContainer.layoutLocked;
    }

    public static FrameLayout getFullScreenContainer(PlayerLayoutContainer playerLayoutContainer) {
        return playerLayoutContainer.leftContainer;
    }

    public static Handler getMainHandler(PlayerLayoutContainer playerLayoutContainer) {
        return playerLayoutContainer.mainHandler;
    }

    public static FrameLayout getSmallWindowContainer(PlayerLayoutContainer playerLayoutContainer) {
        return playerLayoutContainer.rightContainer;
    }

    public static void setCurrentMode(PlayerLayoutContainer playerLayoutContainer, LayoutMode layoutMode) {
        playerLayoutContainer.currentMode = layoutMode;
    }

    public static void setSmallWindowEnabled(PlayerLayoutContainer playerLayoutContainer, boolean z) {
        playerLayoutContainer.smallWindowEnabled = z;
    }

    public static void setOnShowSmallWindow(PlayerLayoutContainer playerLayoutContainer, Runnable runnable) {
        playerLayoutContainer.onShowSmallWindow = runnable;
    }

    public static void setOnHideSmallWindow(PlayerLayoutContainer playerLayoutContainer, Runnable runnable) {
        playerLayoutContainer.onHideSmallWindow = runnable;
    }

    public static int toPixels(PlayerLayoutContainer playerLayoutContainer, double d) {
        return playerLayoutContainer.dpToPx(d);
    }

    public static void refreshLayout(PlayerLayoutContainer playerLayoutContainer) {
        playerLayoutContainer.onBigWindowClicked();
    }

    public static boolean dispatchTouch(PlayerLayoutContainer playerLayoutContainer, View view, MotionEvent motionEvent) {
        return playerLayoutContainer.onSmallWindowTouch(view, motionEvent);
    }

    public static boolean setAnimatedLayout(PlayerLayoutContainer playerLayoutContainer, boolean z) {
        return playerLayoutContainer.resolveFlag(z);
    }

    public static void applyLayoutMode(PlayerLayoutContainer playerLayoutContainer, LayoutMode layoutMode) {
        playerLayoutContainer.notifyLayoutAnimationEnd(layoutMode);
    }

    public static void refreshPrivateChatLayout(PlayerLayoutContainer playerLayoutContainer) {
        playerLayoutContainer.restorePrivateChatLayout();
    }

    public static void updateLayoutState(PlayerLayoutContainer playerLayoutContainer) {
        playerLayoutContainer.stopPrivateChatMonitor();
    }

    // The small window may be wrapped in a CardView; return the outermost view.
    private View getActualSmallWindowContainer() {
        if (this.rightContainer != null && (this.rightContainer.getParent() instanceof CardView)) {
            return (View) this.rightContainer.getParent();
        }
        return this.rightContainer;
    }

    public static PlayerLayoutContainer getCurrentInstance() {
        return instance;
    }

    // Shorter side of the real display, cached after the first lookup.
    private int getReliableScreenWidth() {
        if (this.cachedScreenWidth > 0) {
            return this.cachedScreenWidth;
        }
        int raw1;
        int raw2;
        try {
            DisplayMetrics display = new DisplayMetrics();
            ((WindowManager) getContext().getSystemService("window")).getDefaultDisplay().getRealMetrics(display);
            raw1 = display.widthPixels;
            raw2 = display.heightPixels;
        } catch (Exception e) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            raw1 = dm.widthPixels;
            raw2 = dm.heightPixels;
        }
        int effective = Math.min(raw1, raw2);
        if (effective < 1000 || effective > 1600) {
            Logger.warn(NPStringFog.decode("")
                    + effective + ", raw: " + raw1 + "" + raw2);
        }
        this.cachedScreenWidth = effective;
        Logger.info(""
                + effective + " (raw: " + raw1 + "" + raw2 + "");
        return effective;
    }

    // Raises video render views above their siblings, searching nested groups.
    public final void bringVideoViewsToFront(ViewGroup vg, String tag) {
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

    public final void syncModeToDart(LayoutMode mode) {
        Map<String, Object> event = new HashMap<>();
        event.put("mode", mode.name());
        event.put("animated", Boolean.FALSE);
        EventCenter.getInstance().sendEvent("onLayoutModeChanged", event);
    }

    public final void showSmallWindowFallback() {
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u964d\u7ea7\u65b9\u6848\uff1a\u6267\u884c\u663e\u793a\u5c0f\u7a97\u903b\u8f91");

            if (this.rightContainer != null) {
                int parentWidth = getWidth();
                if (parentWidth > 0) {
                    double w = this.baseSize;
                    double h = this.smallHeight;
                    double top = this.marginTop;
                    int leftMargin = (int) (parentWidth - w - this.rightInset);
                    int topMargin = (int) top;
                    ViewGroup.LayoutParams layoutParams = this.rightContainer.getLayoutParams();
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
                    this.rightContainer.setTranslationX(0f);
                    this.rightContainer.setTranslationY(0f);
                    this.rightContainer.setLayoutParams(flp);
                    this.rightContainer.requestLayout();
                }
            }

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
        this.pendingLayout = true;

        if (!this.smallWindowShown && this.privateChatActive &&
                this.baseSize > 0 && this.smallHeight > 0) {
            Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u8fdc\u7a0b\u89c6\u9891Canvas\u5df2\u5c31\u7eea\uff0c\u89e6\u53d1\u964d\u7ea7\u65b9\u6848\u663e\u793a\u5c0f\u7a97");
            post(() -> applyPendingSize());
        }
    }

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
        if (this.rightContainer == null) return;
        if (!this.remoteReady) return;
        if (!this.privateChatActive) return;
        if (this.baseSize <= 0 || this.smallHeight <= 0) return;

        int parentWidth = getWidth();
        if (parentWidth > 0) {
            double w = this.baseSize;
            double h = this.smallHeight;
            double top = this.marginTop;
            int leftMargin = (int) (parentWidth - w - this.rightInset);
            int topMargin = (int) top;

            ViewGroup.LayoutParams layoutParams = this.rightContainer.getLayoutParams();
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) layoutParams;

                float currentX = this.rightContainer.getX();
                float currentY = this.rightContainer.getY();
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

                    this.rightContainer.setTranslationX(0f);
                    this.rightContainer.setTranslationY(0f);
                    this.rightContainer.setLayoutParams(flp);
                    this.rightContainer.requestLayout();

                    Logger.info(NPStringFog.decode(""));
                }
            }
        }

        if (this.rightContainer.getVisibility() != View.VISIBLE && this.privateChatActive) {
            Logger.warn(NPStringFog.decode(""));
            this.rightContainer.setVisibility(View.VISIBLE);
            this.rightContainer.setAlpha(1.0f);
            this.rightContainer.bringToFront();
            Logger.info(NPStringFog.decode(""));
        }

        if (this.currentMode != LayoutMode.PRIVATE_CHAT) {
            PlayerManager pm = PlayerManager.getInstance();
            int playMode = pm != null ? pm.getPlayState() : 0;

            // Play modes 7 and 8 are private chat.
            if (playMode == 7 || playMode == 8) {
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
}
