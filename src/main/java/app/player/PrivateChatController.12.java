package app.player;

import android.view.View;

import app.video.VideoViewManager;
import app.video.VideoViewSlot;

import log.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import java.util.concurrent.atomic.AtomicBoolean;

import obfuse.NPStringFog;

public class PrivateChatController {

    public static volatile boolean debugLogging;
    public ChannelManager engine;


    public boolean videoPositionRight = false;
    public volatile CanvasState state = CanvasState.NOT_SET;


    public String selfName = "";
    public String selfAvatarUrl = "";

    public String targetName = "";

    public String statusText = "";

    public boolean connected = false;

    public int videoWidth = 0;

    public int videoHeight = 0;

    public int retryCount2 = 0;
    public int leftHeadHeight = 0;

    public int rightHeadWidth = 0;
    public int rightHeadHeight = 0;
    public int rightViewTop = 0;
    public int rightViewPos = 0;


    public String channelName = "";

    public String token = "";


    public int selfUid = 0;

    public int remoteUid = 0;
    public String callType = "";

    public boolean mirrorEnabled = true;

    public final AtomicBoolean running = new AtomicBoolean(false);

    public final void checkSurfaces() {
        Logger.info("" + videoPositionRight);

        if (engine == null || engine.getEngine() == null) {
            Logger.error(NPStringFog.decode(""));
            return;
        }

        try {
            VideoViewManager manager = VideoViewManager.getInstance();

            if (manager == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }


            android.view.TextureView mainView = manager.getMainTextureView();
            android.view.TextureView subView = manager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);

            if (mainView == null || subView == null) {

                Logger.error(NPStringFog.decode(""));

                return;
            }

            // Log the current state of both surfaces
            boolean mainAvailable = mainView.isAvailable();

            boolean subAvailable = subView.isAvailable();


            Logger.info("" + (mainAvailable ? "" : "") + NPStringFog.decode("") + (subAvailable ? "" : ""));
            Logger.info("" + mainView.getWidth() + "" + mainView.getHeight() +
                    NPStringFog.decode("") + subView.getWidth() + "" + subView.getHeight());

            if (mainAvailable && subAvailable) {

                Logger.info(NPStringFog.decode(""));
                // Both surfaces are ready: set up the canvases
                setupCanvas(manager);

            } else {

                Logger.warn(NPStringFog.decode(""));
                Logger.warn(NPStringFog.decode(""));

                // One or both surfaces are not ready yet: re-layout and wait for them
                waitForSurfaces(manager, mainView, subView);

            }

        } catch (Exception e) {

            Logger.error(NPStringFog.decode("") + e.getMessage());

        }
    }

    public final void resetState2() {
        selfName = "";
        selfAvatarUrl = "";
        targetName = "";
        statusText = "";

        channelName = "";
        token = "";
        selfUid = 0;
        remoteUid = 0;
        callType = "";

        connected = false;

        Logger.info("");

        retryCount2 = 0;
        leftHeadHeight = 0;
        rightHeadWidth = 0;
        rightHeadHeight = 0;
        videoWidth = 0;
        videoHeight = 0;
        rightViewTop = 0;
        rightViewPos = 0;

        Logger.info("");

        mirrorEnabled = true;


        Logger.info("");
    }

    public final void resumeVideo(boolean trigger) {
        try {
            Logger.info("");
            // Adjust the layout only when a player layout container exists
            PlayerLayoutContainer page = PlayerLayoutContainer.getCurrentInstance();
            if (page != null ) {
                if (targetName != null || statusText != null) {
                    Logger.info("" + targetName + NPStringFog.decode("") + statusText);
                    applyLayoutParams();
                }
            }

            // Refresh the video visibility
            setVideoVisibility(trigger, false);

            Logger.info(NPStringFog.decode("") + trigger + NPStringFog.decode(""));
        } catch (Exception e) {
            Logger.exception(NPStringFog.decode("") + e.getMessage(), e);
        }
    }

    public final void bindTextureView(android.view.TextureView texture) {
        try {
            Logger.info("");

            Logger.info(NPStringFog.decode("") + texture.getWidth() + "" + texture.getHeight());
            boolean isAvailable = texture.isAvailable();

            Logger.info(NPStringFog.decode("") + (isAvailable ? "" : ""));

            // The surface already exists: set up the canvas right away if it has a size
            if (isAvailable) {
                int width = texture.getWidth();
                int height = texture.getHeight();

                if (width != 0 && height != 0) {
                    setupLocalCanvas(texture, false);
                } else {
                    // Zero size: wait for the next layout pass
                    Logger.warn(NPStringFog.decode(""));

                    texture.addOnLayoutChangeListener(new android.view.View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(android.view.View v, int left, int top, int right, int bottom,
                                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            int newWidth = right - left;
                            int newHeight = bottom - top;

                            if (newWidth > 0 && newHeight > 0) {
                                Logger.info(NPStringFog.decode("") + newWidth + "" + newHeight);

                                // Remove the listener so it fires only once
                                texture.removeOnLayoutChangeListener(this);

                                Logger.info("");
                                callResetTexture(PrivateChatController.this, texture, false);
                            }
                        }
                    });
                }
            } else {
                // The surface is not available yet: wait for it through a SurfaceTextureListener
                Logger.warn(NPStringFog.decode(""));

                texture.setSurfaceTextureListener(new android.view.TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface,
                                                          int width, int height) {
                        Logger.info(NPStringFog.decode("") + width + "" + height);
                        Logger.info("" + texture.isAvailable() + NPStringFog.decode("") +
                                texture.getWidth() + "" + texture.getHeight());

                        if (!isEnabled(PrivateChatController.this)) {
                            Logger.warn(NPStringFog.decode(""));
                            texture.setSurfaceTextureListener(null);
                            return;
                        }

                        if (width != 0 && height != 0) {
                            // Remove the listener so it fires only once
                            texture.setSurfaceTextureListener(null);

                            Logger.info("");
                            callResetTexture(PrivateChatController.this, texture, false);
                        } else {
                            Logger.warn(NPStringFog.decode(""));
                        }
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface,
                                                            int width, int height) {
                        Logger.info("" + width + "" + height);

                        if (!isEnabled(PrivateChatController.this)) {
                            Logger.warn(NPStringFog.decode(""));
                            texture.setSurfaceTextureListener(null);
                            return;
                        }

                        // Reset the canvas once the view size matches the new surface size
                        if (width > 0 && height > 0) {
                            int currentWidth = texture.getWidth();
                            int currentHeight = texture.getHeight();

                            if (currentWidth != width || currentHeight != height) {
                                Logger.debug(NPStringFog.decode("") + width + "" + height +
                                        NPStringFog.decode("") + currentWidth + "" + currentHeight +
                                        NPStringFog.decode(""));
                            } else {

                                Logger.info(NPStringFog.decode("") + width + "" + height + NPStringFog.decode(""));
                                // Remove the listener so it fires only once
                                texture.setSurfaceTextureListener(null);

                                callResetTexture(PrivateChatController.this, texture, false);
                            }
                        }

                    }

                    @Override
                    public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) {
                        Logger.warn(NPStringFog.decode(""));
                        return true;
                    }
                });

                // The view already has a size: request a layout pass to get the surface created
                if (texture.getWidth() > 0 && texture.getHeight() > 0) {
                    Logger.info(NPStringFog.decode(""));
                    texture.post(() -> {
                        texture.requestLayout();
                        texture.invalidate();
                    });
                }
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
            e.printStackTrace();
        }
    }


    public void setupVideoCanvases() {
        Logger.info("");
        try {
            ChannelManager engine = this.engine;
            if (engine == null) {
                engine = ChannelManager.getInstance();
            }

            if (engine == null || engine.getEngine() == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            // Unbind the local view by passing a null view
            io.agora.rtc2.video.VideoCanvas local = new io.agora.rtc2.video.VideoCanvas(
                    null,
                    1,
                    0);
            engine.getEngine().setupLocalVideo(local);

            // Unbind the remote view as well
            if (remoteUid != 0) {
                io.agora.rtc2.video.VideoCanvas remote = new io.agora.rtc2.video.VideoCanvas(
                        null,
                        1,
                        remoteUid);
                engine.getEngine().setupRemoteVideo(remote);
            }

            Logger.info(NPStringFog.decode(""));
            debugLogging = true;
            Logger.info("");
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    public final void attachLocalView(View floatView) {
        VideoViewManager manager = VideoViewManager.getInstance();
        if (manager != null) {
            VideoViewSlot slot = manager.normalizeSubSlot();
            if (slot != null) {
                restoreSubSlotAlpha(slot, floatView);
            }
        }
    }
}
