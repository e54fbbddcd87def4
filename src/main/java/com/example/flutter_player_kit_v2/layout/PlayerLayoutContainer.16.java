package com.example.flutter_player_kit_v2.layout;
import android.animation.AnimatorSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import logging.Logger;

import app.video.VideoViewManager;
import app.video.VideoViewSlot;

import obfuse.NPStringFog;
import app.player.PlayerManager;

public class PlayerLayoutContainer extends FrameLayout {
    public FrameLayout rightContainer;
    public AnimatorSet animatorSet;
    public Runnable delayedHideTask = null;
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
            
            if (playState != 7) {
                Logger.info(NPStringFog.decode(""));
                return;
            }
            
            if (videoViewManager == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }
            
            // ========== 处理当前槽位 ==========
            VideoViewSlot currentSlot = videoViewManager.normalizeSubSlot();
            Logger.debug("" + (currentSlot != null ? currentSlot.getSlotId() : ""));
            
            // 当前槽位和容器都可见时才继续
            boolean bridgeHasFirstFrame = (currentSlot != null && currentSlot.isVisible2());
            boolean containerIsVisible = (rightContainer.getVisibility() == View.VISIBLE);
            
            if (!bridgeHasFirstFrame || !containerIsVisible) {
                Logger.warn(NPStringFog.decode("") + 
                      (currentSlot != null ? "" : "") +
                      "" + (currentSlot != null ? (Object) Boolean.valueOf(currentSlot.isVisible2()) : "") +
                      "" + rightContainer.getVisibility());
                return;
            }
            
            // 关键检查：container alpha应该是1才能显示
            float containerAlpha = rightContainer.getAlpha();
            float containerAlpha2 = currentSlot.getContainer().getAlpha();
            Logger.debug("" + containerAlpha + 
                  NPStringFog.decode("") + containerAlpha2);
            
            // 只在alpha<1时恢复
            if (containerAlpha2 < 1.0f) {
                Logger.debug("" + containerAlpha2 + "");
                currentSlot.setContainerAlpha(1.0f);
                currentSlot.onFirstFrameReceived2();
            } else {
                Logger.debug(NPStringFog.decode(""));
                // 什么都不做
            }
            
            // ========== 处理主播放器 ==========
            try {
                VideoViewSlot mainSlot = videoViewManager.getMainSlot();
                if (mainSlot != null && mainSlot.hasFirstFrame2() && mainSlot.isVisible2()) {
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
}
