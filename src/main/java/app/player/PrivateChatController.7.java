package app.player;

import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import app.log.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import app.video.VideoViewManager;
import app.video.VideoViewSlot;

import obfuse.NPStringFog;

public class PrivateChatController {

    public ChannelManager engine;

    public EventCenter bridge;

    public boolean videoPositionRight = false;

    public boolean modeFlag = false;

    public volatile CanvasState state = CanvasState.NOT_SET;

    public String statusText = "";

    public int retryCount2 = 0;

    public int maxHeight = 720;

    public volatile boolean _isShowingSmallWindow = false;

    /**
     * 将私聊视频画面挂到右侧视频容器中，并绑定私聊 TextureView。
     */
    public final void attachPrivateChatVideo(VideoViewManager manager, boolean skipContainerCheck) {
        String separator = NPStringFog.decode("");
        try {
            Logger.info(""
                    + skipContainerCheck + "");
            PlayerLayoutContainer currentInstance = PlayerLayoutContainer.getCurrentInstance();
            if (!skipContainerCheck) {
                if (currentInstance != null) {
                    View rightVideoContainer = currentInstance.getRightVideoContainer();
                    if (rightVideoContainer != null) {
                        int width = rightVideoContainer.getWidth();
                        int height = rightVideoContainer.getHeight();
                        int visibility = rightVideoContainer.getVisibility();
                        if (width > 0 && height > 0 && visibility == View.VISIBLE) {
                            Logger.info("");
                        } else {
                            Logger.info("");
                            handleRightContainerUnavailable();
                        }
                    } else {
                        Logger.info("");
                        handleRightContainerUnavailable();
                    }
                } else {
                    Logger.info("");
                    handleRightContainerUnavailable();
                }
            } else {
                Logger.info("");
            }

            // 把副屏槽位的视图移入右侧容器
            if (currentInstance != null) {
                try {
                    VideoViewSlot slot = manager.normalizeSubSlot();
                    if (slot != null) {
                        View slotView = slot.getView();
                        if (slotView != null) {
                            FrameLayout rightVideoContainer = currentInstance.getRightVideoContainer();
                            ViewParent parent = slotView.getParent();
                            boolean attached = parent == rightVideoContainer;
                            if (!attached && rightVideoContainer != null) {
                                Logger.warn(NPStringFog.decode("")
                                        + (parent != null ? parent.getClass().getSimpleName() : ""));
                                Logger.warn("");
                                if (parent instanceof ViewGroup) {
                                    ((ViewGroup) parent).removeView(slotView);
                                    Logger.info("");
                                }
                                rightVideoContainer.addView(slotView, new FrameLayout.LayoutParams(-1, -1));
                                Logger.info(NPStringFog.decode(""));
                                rightVideoContainer.post(() -> {
                                    rightVideoContainer.requestLayout();
                                    Logger.info(NPStringFog.decode(""));
                                });
                            } else if (attached) {
                                Logger.info(NPStringFog.decode(""));
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error(NPStringFog.decode("")
                            + e.getMessage());
                }
            }

            TextureView textureView = manager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
            if (textureView != null) {
                Logger.info("");
                Logger.info("" + textureView.hashCode());
                Logger.info(NPStringFog.decode("")
                        + textureView.getWidth() + "" + textureView.getHeight());
                Logger.info(NPStringFog.decode("")
                        + visibilityToString(textureView.getVisibility()));
                ViewParent parent = textureView.getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup wrapper = (ViewGroup) parent;
                    Logger.info(""
                            + wrapper.getClass().getSimpleName() + NPStringFog.decode("")
                            + visibilityToString(wrapper.getVisibility()) + NPStringFog.decode("") + wrapper.getWidth()
                            + "" + wrapper.getHeight());
                    ViewParent wrapperParent = wrapper.getParent();
                    if (currentInstance != null) {
                        ViewGroup rightVideoContainer = currentInstance.getRightVideoContainer();
                        if (wrapperParent != rightVideoContainer && rightVideoContainer != null) {
                            Logger.warn(NPStringFog.decode("")
                                    + (wrapperParent != null ? wrapperParent.getClass().getSimpleName() : ""));
                            if (wrapperParent instanceof ViewGroup) {
                                ((ViewGroup) wrapperParent).removeView(wrapper);
                            }
                            rightVideoContainer.addView(wrapper, new FrameLayout.LayoutParams(-1, -1));
                            Logger.info(NPStringFog.decode(""));
                        }
                    }
                }
                if (currentInstance != null) {
                    View rightVideoContainer = currentInstance.getRightVideoContainer();
                    if (rightVideoContainer != null) {
                        int width = rightVideoContainer.getWidth();
                        int height = rightVideoContainer.getHeight();
                        int visibility = rightVideoContainer.getVisibility();
                        Logger.info(""
                                + visibilityToString(visibility) + NPStringFog.decode("") + width + "" + height);
                        if (width > 0 && height > 0 && visibility == View.VISIBLE) {
                            Logger.info(NPStringFog.decode(""));
                        } else {
                            Logger.info(NPStringFog.decode(""));
                        }
                    }
                }
                // 尚未完成布局：等布局完成后再绑定，并延迟复查一次
                if (textureView.getWidth() == 0 || textureView.getHeight() == 0) {
                    Logger.warn(NPStringFog.decode(""));
                    Logger.info(NPStringFog.decode(""));
                    textureView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                int oldTop, int oldRight, int oldBottom) {
                            int newWidth = right - left;
                            int newHeight = bottom - top;
                            Logger.info(NPStringFog.decode("")
                                    + newWidth + "" + newHeight);
                            if (newWidth > 0 && newHeight > 0) {
                                Logger.info(NPStringFog.decode("")
                                        + newWidth + "" + newHeight);
                                textureView.removeOnLayoutChangeListener(this);
                                Logger.info(NPStringFog.decode(""));
                                PrivateChatController.rebindTextureView(PrivateChatController.this, textureView);
                            }
                        }
                    });
                    new Handler(Looper.getMainLooper()).postDelayed(() -> ensureLaidOut(textureView), 500L);
                    return;
                }
                bindTextureView(textureView);
                // 画面透明时恢复为不透明
                try {
                    PlaybackManager playbackManager = PlaybackManager.getInstance();
                    if (playbackManager != null && playbackManager.getState() == 7) {
                        VideoViewSlot slot = manager.normalizeSubSlot();
                        if (slot != null && slot.isVisible2()) {
                            float alpha = slot.getView().getAlpha();
                            if (alpha < 1.0F) {
                                Logger.info(""
                                        + alpha + "");
                                slot.setAlpha(1.0F);
                                slot.refresh();
                                if (currentInstance != null) {
                                    View rightVideoContainer = currentInstance.getRightVideoContainer();
                                    if (rightVideoContainer != null) {
                                        float containerAlpha = rightVideoContainer.getAlpha();
                                        if (containerAlpha < 1.0F) {
                                            rightVideoContainer.setAlpha(1.0F);
                                            Logger.info(""
                                                    + containerAlpha + "");
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error(NPStringFog.decode("")
                            + e.getMessage());
                }
            } else {
                Logger.error(NPStringFog.decode(""));
                Logger.error(NPStringFog.decode(""));
            }
            if (textureView != null) {
                boolean available = textureView.isAvailable();
                int visibility = textureView.getVisibility();
                float alpha = textureView.getAlpha();
                Logger.info(NPStringFog.decode(""));
                Logger.info(""
                        + available + separator + textureView.getWidth() + "" + textureView.getHeight()
                        + NPStringFog.decode("") + visibilityToString(visibility) + "" + alpha);
                ViewParent parent = textureView.getParent();
                if (parent instanceof View) {
                    View parentView = (View) parent;
                    Logger.info(""
                            + visibilityToString(parentView.getVisibility()) + "" + parentView.getAlpha() + separator
                            + parentView.getWidth() + "" + parentView.getHeight());
                }
                if (!available) {
                    Logger.warn(NPStringFog.decode(""));
                }
                if (visibility != View.VISIBLE) {
                    Logger.warn(NPStringFog.decode("")
                            + visibilityToString(visibility));
                }
                if (alpha < 1.0F) {
                    Logger.warn(NPStringFog.decode("")
                            + alpha);
                }
                Logger.info(NPStringFog.decode(""));
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("")
                    + e.getMessage());
            e.printStackTrace();
        }
    }

    public final void ensureLaidOut(TextureView view) {
        if (view.getWidth() != 0 && view.getHeight() != 0) {
            return; // 已完成布局
        }
        Logger.warn(NPStringFog.decode(""));
        bindTextureView(view);
    }
}
