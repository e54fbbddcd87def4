package com.example.flutter_player_kit_v2.layout;

import android.animation.AnimatorSet;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import logging.Logger;

import obfuse.NPStringFog;

/**
 * Player layout with a large window and a small window, each showing video or an avatar.
 */
public class PlayerLayoutContainer extends FrameLayout {
    public FrameLayout leftContainer, rightContainer;
    public ImageView bigAvatar, smallAvatar;
    public AnimatorSet animatorSet;
    // Small window size handed in from outside (width and height)
    public double baseSize = 0;
    public double pendingHeight = 0;
    public Runnable pendingAction = null;
    public volatile boolean smallWindowShown = false;
    public Runnable monitorTask = null;
    public volatile boolean isPaused = false;
    public boolean customPosition = false;
    public float dragStartX2 = -1;
    public Runnable delayedShowTask = null;
    public Runnable delayedHideTask = null;
    public Runnable avatarRunnable = null;
    public Runnable hideRunnable = null;

    public String coverUrl; // small window avatar image URL
    public String label; // large window avatar image URL
    public String leftName; // name shown in the large window
    public String rightName; // name used for the small window
    public TextView bigName; // name label of the large window

    public Runnable layoutRunnable = null;

    public Runnable onHideSmallWindow;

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
                if(label != null && !label.isEmpty()){
                    loadAvatar(bigAvatar, label, leftName, true);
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
            if (baseSize > 0.0 && pendingHeight > 0.0) {
                width = (int) baseSize;
                height = (int) pendingHeight;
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
                        + visibilityName(rightContainer.getVisibility()));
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
     * Cancels the pending hide and layout callbacks.
     */
    public final void cancelPendingTasks() {
        if (hideRunnable != null) {
            removeCallbacks(hideRunnable);
            Logger.info("");
            hideRunnable = null;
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
        Logger.info("PlayerLayoutContainer \ud83d\udd0d \u5bb9\u5668\u5f53\u524d\u53ef\u89c1\u6027: " + visibilityName(rightContainer.getVisibility()) + NPStringFog.decode("") + smallWindowShown);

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
                int miniWidth = (int) (baseSize *0.6f);
                miniWidth = (miniWidth>0)? miniWidth:dpToPx(109);
                avatarLp.width = miniWidth;
                               avatarLp.height = miniWidth;
                avatarLp.gravity = Gravity.CENTER;
                smallAvatar.setLayoutParams(avatarLp);
            }

            // No image yet: load it, or fall back to a color derived from the name
            if (smallAvatar.getDrawable() == null) {
                if (coverUrl != null && !coverUrl.isEmpty()) {
                    loadAvatar(smallAvatar, coverUrl, rightName,false);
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

        if (onHideSmallWindow != null) {
            removeCallbacks(onHideSmallWindow);
            onHideSmallWindow = null;
            cancelCount++;
        }

        if (cancelCount > 0) {
            Logger.info("PKV2-FIX: [PrivateChat] \ud83e\uddf9 \u5df2\u6e05\u7406 " + cancelCount + NPStringFog.decode(""));
        }
    }
}
