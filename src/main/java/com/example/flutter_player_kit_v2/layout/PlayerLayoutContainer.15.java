package com.example.flutter_player_kit_v2.layout;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import log.Logger;

import obfuse.NPStringFog;

import app.player.PlayMode;

import app.video.VideoViewManager;

public class PlayerLayoutContainer extends FrameLayout {

    public FrameLayout leftContainer;
    public FrameLayout rightContainer;

    public enum LayoutMode {
        SINGLE, PK_DUAL, PRIVATE_CHAT
    }

    public LayoutMode currentMode = LayoutMode.SINGLE;
    public String label;
    
    public double pkTop = 0.0;
    public double pkHeight = 0.0;

    public boolean pkActive = false;

    public long downTime = 0;

    public LayoutMode pendingMode = null;
    public boolean layoutLocked = false;
    
    public volatile boolean isPaused = false;
    
    public boolean customPosition = false;
    
    public float dragStartX2 = -1f;
    public float dragStartY = -1f;
    
    public Runnable delayedShowTask = null;
    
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
            rightContainer != null && dragStartX2 >= 0 && dragStartY >= 0) {
            float currentX = rightContainer.getX();
            float currentY = rightContainer.getY();
            
            if (Math.abs(currentX - dragStartX2) > 1f || Math.abs(currentY - dragStartY) > 1f) {
                rightContainer.setX(dragStartX2);
                rightContainer.setY(dragStartY);
                Logger.w(NPStringFog.decode("") +
                    currentX + "" + currentY + "" +
                    dragStartX2 + "" + dragStartY + "");
            }
        }
        
        if (currentMode == LayoutMode.PK_DUAL && pkActive && leftContainer != null && rightContainer != null) {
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

        if (currentMode == LayoutMode.PK_DUAL && pkActive && leftContainer != null && rightContainer != null) {
            if (System.currentTimeMillis() - downTime < 500) return; // 防抖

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
                downTime = System.currentTimeMillis();
                leftContainer.requestLayout();
                rightContainer.requestLayout();
                Logger.i("PlayerLayoutContainer \ud83d\udd27 onLayout修复完成，已触发重新布局，开始500ms防抖保护");
            }
        }
    }
    
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (currentMode == LayoutMode.PK_DUAL && pkActive && leftContainer != null && rightContainer != null) {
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
                Logger.i("PlayerLayoutContainer 🔧 视频未准备好，保持容器当前状态: " + visibilityName(rightContainer.getVisibility()));
            }
        }
    }

    public final float clampY(float y) {
        View smallWindow = getActualSmallWindowContainer();
        float maxY = getHeight() - smallWindow.getHeight();
        return Math.max(0, Math.min(y, maxY));
    }
    
}
