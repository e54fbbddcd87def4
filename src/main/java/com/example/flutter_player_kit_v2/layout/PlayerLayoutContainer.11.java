package com.example.flutter_player_kit_v2.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import app.log.PKV2Logger;

import app.video.VideoViewManager;
import app.video.VideoViewSlot;

import obfuse.NPStringFog;
import app.player.PlayerManager;

public class PlayerLayoutContainer extends FrameLayout {
    public enum LayoutMode {
        SINGLE,
        PK_DUAL,
        PRIVATE_CHAT
    }

    public LayoutMode currentMode = LayoutMode.SINGLE;
    public FrameLayout leftContainer;
    public FrameLayout rightContainer;
    public String label;
    public double pkHeight = 0.0;
    public boolean pkActive = false;
    public double baseSize = 0.0;
    public double marginTop = 0.0;
    public double rightInset = 0.0;
    public volatile boolean smallWindowShown = false;
    public volatile boolean pendingLayout = false;
    public volatile boolean renderLocked = false;
    public volatile boolean exitLocked = false;
    public AnimatorSet animatorSet;
    public long lastUpdateTime = 0L;
    public float dragStartX = 0.0F;
    public float dimFactor = 0.0F;

    // Fallback repair for private chat: restores alpha/visibility of the sub and main slots.
    public final void repairPrivateChatLayout(VideoViewManager videoViewManager) {
        try {
            PKV2Logger.info("");
            
            
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                PKV2Logger.warn(NPStringFog.decode(""));
                return;
            }
            
            int currentMode = playerManager.getPlayState();
            PKV2Logger.info("PKV2-DIAG: [PrivateChat] \uD83D\uDD0D \u4fdd\u5e95\u65b9\u6848\uff1a\u5f53\u524d\u6a21\u5f0f=" + currentMode);
            
            // Only the private chat play state (7) is repaired here
            if (currentMode != 7) {
                PKV2Logger.debug(NPStringFog.decode(""));
                return;
            }
            
            
            if (videoViewManager == null) {
                PKV2Logger.warn(NPStringFog.decode(""));
                return;
            }
            
            
            VideoViewSlot subSlot = videoViewManager.normalizeSubSlot();
            PKV2Logger.info("PKV2-DIAG: [PrivateChat] \uD83D\uDD0D \u4fdd\u5e95\u65b9\u6848\uff1a\u526f\u69fd\u4f4d=" + 
                       (subSlot != null ? subSlot.getSlotId() : "null"));
            
            if (subSlot == null || !subSlot.isVisible() || rightContainer.getVisibility() != View.VISIBLE) {
                PKV2Logger.warn(NPStringFog.decode("")
                          + (subSlot != null ? "" : "null")
                          + ", subSlot.isVisible()=" + (subSlot != null ? (Object) Boolean.valueOf(subSlot.isVisible()) : "")
                          + ", container.visibility=" + rightContainer.getVisibility());
                return;
            }
            
            
            float containerAlpha = rightContainer.getAlpha();
            float slotAlpha = subSlot.getContainer().getAlpha();
            PKV2Logger.info("PKV2-DIAG: [PrivateChat] \uD83D\uDD0D \u4fdd\u5e95\u65b9\u6848\uff1a\u5bb9\u5668alpha=" + containerAlpha + 
                       NPStringFog.decode("") + slotAlpha);
            
            if (slotAlpha < 1.0f) {
                PKV2Logger.info("" + slotAlpha + "");
                subSlot.setContainerAlpha(1.0f);
                
                
                subSlot.onFirstFrameReceived();
            } else {
                PKV2Logger.info(NPStringFog.decode(""));
            }
            
            
            try {
                VideoViewSlot mainSlot = videoViewManager.getMainSlot();
                if (mainSlot != null && mainSlot.hasFirstFrame() && mainSlot.isVisible()) {
                    float mainSlotAlpha = mainSlot.getContainer().getAlpha();
                    android.view.View mainTextureView = mainSlot.ensureAndGetTextureView();
                    if (mainTextureView != null) {
                        int mainTextureVisibility = mainTextureView.getVisibility();
                        float mainTextureAlpha = mainTextureView.getAlpha();
                        PKV2Logger.info("PKV2-DIAG: [PrivateChat] \uD83D\uDD0D \u4fdd\u5e95\u65b9\u6848\uff1a\u68c0\u67e5\u4e3b\u69fd\u4f4d\u72b6\u6001 - \u5bb9\u5668alpha=" + mainSlotAlpha + 
                                   NPStringFog.decode("") + mainTextureVisibility + 
                                   ", TextureView alpha=" + mainTextureAlpha);
                        
                        boolean needFlush = false;
                        if (mainSlotAlpha < 1.0f) {
                            PKV2Logger.warn("PKV2-FIX: [PrivateChat] \uD83D\uDD27 \u4fdd\u5e95\u65b9\u6848\uff1a\u4e3b\u69fd\u4f4d\u5bb9\u5668alpha < 1.0 (" + mainSlotAlpha + NPStringFog.decode(""));
                            mainSlot.setContainerAlpha(1.0f);
                            needFlush = true;
                        }
                        if (mainTextureVisibility != android.view.View.VISIBLE) {
                            PKV2Logger.warn("PKV2-FIX: [PrivateChat] \uD83D\uDD27 \u4fdd\u5e95\u65b9\u6848\uff1a\u4e3b\u69fd\u4f4dTextureView\u4e0d\u53ef\u89c1\uff0c\u5f3a\u5236\u6062\u590d\u4e3aVISIBLE");
                            mainTextureView.setVisibility(android.view.View.VISIBLE);
                            needFlush = true;
                        }
                        if (mainTextureAlpha < 1.0f) {
                            PKV2Logger.warn("PKV2-FIX: [PrivateChat] \uD83D\uDD27 \u4fdd\u5e95\u65b9\u6848\uff1a\u4e3b\u69fd\u4f4dTextureView alpha < 1.0 (" + mainTextureAlpha + NPStringFog.decode(""));
                            mainTextureView.setAlpha(1.0f);
                            needFlush = true;
                        }
                        
                        
                        if (needFlush) {
                            mainTextureView.requestLayout();
                            mainTextureView.invalidate();
                            PKV2Logger.info(NPStringFog.decode(""));
                        }
                    }
                }
            } catch (Exception e) {
                PKV2Logger.error(NPStringFog.decode("") + e.getMessage());
            }
            
        } catch (Exception e) {
            PKV2Logger.error(NPStringFog.decode("") + e.getMessage());
            
        }
    }

    
    public final void applyAvatarStyle(android.widget.ImageView imageView, boolean isSmallWindow) {
        try {
            
            android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable();
            background.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            
            if (isSmallWindow) {
                
                
                background.setCornerRadius(15.0f);
                background.setColor(0xFF000000);
                PKV2Logger.info("PlayerLayoutContainer \uD83C\uDFA8 \u5E94\u7528\u5C0F\u7A97\u53E3\u5934\u50CF\u6837\u5F0F\uFF1A\u9ED1\u8272\u80CC\u666F + 15px\u5706\u89D2\uFF08\u5339\u914D\u53C2\u8003\u7EC4\u4EF6\uFF09");
            } else {
                
                
                background.setColor(0xFF1F0934);
                PKV2Logger.info("PlayerLayoutContainer \uD83C\uDFA8 \u5E94\u7528\u5927\u7A97\u53E3\u5934\u50CF\u6837\u5F0F\uFF1A\u6DF1\u7D2B\u8272\u80CC\u666F");
            }
            
            imageView.setBackground(background);
        } catch (Exception e) {
            PKV2Logger.error("PlayerLayoutContainer \uD83C\uDFA8 \u5E94\u7528\u5934\u50CF\u6837\u5F0F\u5931\u8D25: " + e.getMessage());
        }
    }

    // Places the small window once the container first gets a real size
    public final void onSubSlotLayout(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int width = right - left;
        int height = bottom - top;
        int oldWidth = oldRight - oldLeft;
        int oldHeight = oldBottom - oldTop;

        
        if ((oldWidth <= 0 || oldHeight <= 0) && width > 0 && height > 0) {
            PKV2Logger.info("" + oldWidth + "" + oldHeight + "" + width + "" + height);

            
            if (currentMode == LayoutMode.PRIVATE_CHAT && baseSize > 0 && rightInset > 0) {
                float x = (float) width - (float) baseSize - (float) rightInset;
                float y = (float) marginTop;
                
                float currentX = rightContainer.getX();
                
                if (Math.abs(currentX - x) > 1.0f) {
                    PKV2Logger.info("PKV2-I: [PrivateChat] \uD83D\uDCD0 \u4E8B\u4EF6\u9A71\u52A8\uFF1A\u5BB9\u5668\u5C3A\u5BF8\u5C31\u7EEA\uFF0C\u81EA\u52A8\u8BBE\u7F6E\u5C0F\u7A97\u53E3\u4F4D\u7F6E");
                    rightContainer.setX(x);
                    rightContainer.setY(y);
                    PKV2Logger.info(NPStringFog.decode("") + x + "," + y + ")");
                }
            }
        }
    }

    public final void animateResetToSingle() {
        int totalWidth = getWidth();
        int totalHeight = getHeight();
        AnimatorSet set = new AnimatorSet();

        
        ValueAnimator xAnimator = ValueAnimator.ofInt(leftContainer.getWidth(), totalWidth);
        xAnimator.addUpdateListener(this::onLeftWidthTick);

        ValueAnimator yAnimator = ValueAnimator.ofInt(leftContainer.getHeight(), totalHeight);
        yAnimator.addUpdateListener(this::onLeftHeightTick);

        set.playTogether(
            xAnimator,
            yAnimator,
            ObjectAnimator.ofFloat(rightContainer, "alpha", 1f, 0f)
        );

        set.setDuration(600);
        set.setInterpolator(new DecelerateInterpolator(1.5f));

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                
                PlayerLayoutContainer.getSmallWindowContainer(PlayerLayoutContainer.this).setVisibility(GONE);

                
                PlayerLayoutContainer.getFullScreenContainer(PlayerLayoutContainer.this).setX(0);
                PlayerLayoutContainer.getFullScreenContainer(PlayerLayoutContainer.this).setY(0);
                PlayerLayoutContainer.getFullScreenContainer(PlayerLayoutContainer.this).setTranslationX(0);
                PlayerLayoutContainer.getFullScreenContainer(PlayerLayoutContainer.this).setTranslationY(0);
                
                
                FrameLayout.LayoutParams layoutParams = 
                    (FrameLayout.LayoutParams) PlayerLayoutContainer.getFullScreenContainer(PlayerLayoutContainer.this).getLayoutParams();
                layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                layoutParams.topMargin = 0;
                layoutParams.leftMargin = 0;
                PlayerLayoutContainer.getFullScreenContainer(PlayerLayoutContainer.this).setLayoutParams(layoutParams);
                
                
                PlayerLayoutContainer.getFullScreenContainer(PlayerLayoutContainer.this).requestLayout();

                PlayerLayoutContainer.setSmallWindowEnabled(PlayerLayoutContainer.this, false);

                PKV2Logger.info("PlayerLayoutContainer \uD83D\uDD0D [MODE_TRACE] mCurrentMode\u53D8\u5316: "
                        + PlayerLayoutContainer.accessCurrentMode(PlayerLayoutContainer.this)
                        + NPStringFog.decode(""));

                PlayerLayoutContainer.setCurrentMode(PlayerLayoutContainer.this, LayoutMode.SINGLE);
                PlayerLayoutContainer.applyLayoutMode(PlayerLayoutContainer.this, LayoutMode.SINGLE);

                PKV2Logger.info("PlayerLayoutContainer \uD83D\uDD25 [SINGLE\u52A8\u753B\u4FEE\u590D] \u52A8\u753B\u7ED3\u675F\uFF0C\u5E03\u5C40\u5DF2\u5B8C\u5168\u91CD\u7F6E");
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
        if (pkActive && pkHeight > 0) {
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
}
