package app.player;

import android.view.View;

import app.log.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import app.video.VideoViewManager;
import app.video.VideoViewSlot;
import java.util.concurrent.atomic.AtomicBoolean;

import obfuse.NPStringFog;

public class PrivateChatController {

    public ChannelManager engine;
    public boolean started = false;
    public boolean videoPositionRight = false;
    public long startTime = 0L;

    public volatile CanvasState state = CanvasState.NOT_SET;
    public volatile int retryCount = 0;

    public String selfName = "";

    public String statusText = "";

    /**
     * 视频流尺寸
     */
    public int videoWidth = 0;
    public int videoHeight = 0;

    public int retryCount2 = 0;
    public int rightViewTop = 0;
    public int rightViewPos = 0;

    public final void syncLayout() {
        //  先获取所有所需的值
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - lastActionTime;

        boolean shouldBlock = false;

        // 检查1: 已在小窗口中且在防抖时间内
        if (isShowingSmallWindow) {
            shouldBlock = false;
            try {
                VideoViewManager vm = VideoViewManager.getInstance();
                if (vm != null) {
                    VideoViewSlot subSlot = vm.normalizeSubSlot();
                    if (subSlot != null && subSlot.isVisible2()) {
                        float alpha = subSlot.getContainer().getAlpha();

                        if (alpha < 0.1f) {
                            shouldBlock = true;
                            Logger.warn(NPStringFog.decode("") + alpha + "");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + e.getMessage());
            }

            if (!shouldBlock && timeDiff < 100) {
                Logger.warn(NPStringFog.decode("") + timeDiff + NPStringFog.decode(""));
                return;
            }
        }

        // ✅ Step 2: 设置状态标志
        isShowingSmallWindow = true;
        lastActionTime = currentTime;

        Logger.info("" + (shouldBlock ? "" : ""));

        try {
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container == null) {
                Logger.warn(NPStringFog.decode(""));
                isShowingSmallWindow = false;
                return;
            }

            if (videoWidth > 0 && videoHeight > 0) {
                Logger.info("" + videoWidth + "" + videoHeight);

                int oldLeft = rightViewTop;
                int oldTop = rightViewPos;

                container.setPrivateChatLayoutParams(
                        videoWidth,
                        videoHeight,
                        oldLeft,
                        oldTop
                );

                View rightView = container.getRightVideoContainer();
                if (rightView == null) {
                    Logger.warn(NPStringFog.decode(""));
                    return;
                }

                // 获取实际显示尺寸
                int actualContainerWidth = rightView.getWidth();
                int actualContainerHeight = rightView.getHeight();

                final int expectedWidth = videoWidth;
                final int expectedHeight = videoHeight;

                Logger.info("" + actualContainerWidth + "" + actualContainerHeight + NPStringFog.decode("") + expectedWidth + "" + expectedHeight);

                // 检查实际尺寸是否接近预期
                boolean sizeMatched = (actualContainerWidth == expectedWidth && actualContainerHeight == expectedHeight) ||
                        (actualContainerWidth > 0 && actualContainerHeight > 0 &&
                                Math.abs(actualContainerWidth - expectedWidth) < 10 &&
                                Math.abs(actualContainerHeight - expectedHeight) < 10);

                // ✅ 条件判断：如果实际尺寸已经准备好且接近预期，直接应用 videoLayout
                if (actualContainerWidth > 0 && actualContainerHeight > 0) {
                    if (sizeMatched) {
                        Logger.info(NPStringFog.decode("") + actualContainerWidth + "" + actualContainerHeight + "");

                        container.applyVideoLayout();

                        rightView.postDelayed(() -> {
                            attachLocalView(rightView);
                        }, 100);

                        return;

                    } else {
                        Logger.warn(NPStringFog.decode("") +
                                actualContainerWidth + "" + actualContainerHeight +
                                NPStringFog.decode("") + expectedWidth + "" + expectedHeight + "");

                        updateLayout();

                        rightView.post(() -> {
                            showSmallWindow(rightView, container);
                        });
                        return;
                    }
                }

                // ✅ 尺寸还没准备好，使用 GlobalLayoutListener 等待
                Logger.info(NPStringFog.decode(""));

                android.view.ViewTreeObserver vto = rightView.getViewTreeObserver();
                if (!vto.isAlive()) {
                    Logger.warn(NPStringFog.decode(""));
                    new android.os.Handler(android.os.Looper.getMainLooper())
                            .postDelayed(() -> retrySyncLayout(), 100);
                    return;
                }

                vto.addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        android.view.ViewTreeObserver vto = rightView.getViewTreeObserver();
                        if (vto.isAlive()) {
                            vto.removeOnGlobalLayoutListener(this);
                        }

                        // 获取实际显示尺寸
                        int actualWidth = rightView.getWidth();
                        int actualHeight = rightView.getHeight();

                        Logger.info("" + actualWidth + "" + actualHeight + NPStringFog.decode("") + expectedWidth + "" + expectedHeight);

                        // 检查实际尺寸是否接近预期
                        boolean sizeMatched = (actualWidth == expectedWidth && actualHeight == expectedHeight) ||
                                (actualWidth > 0 && actualHeight > 0 &&
                                        Math.abs(actualWidth - expectedWidth) < 10 &&
                                        Math.abs(actualHeight - expectedHeight) < 10);

                        if (actualWidth > 0 && actualHeight > 0) {
                            if (sizeMatched) {
                                Logger.info(NPStringFog.decode("") + actualWidth + "" + actualHeight + "");

                                container.applyVideoLayout();

                                rightView.postDelayed(() -> {
                                    retryApplyView(rightView);

                                }, 100);
                            } else {
                                Logger.warn(NPStringFog.decode("") + actualWidth + "" + actualHeight +
                                        NPStringFog.decode("") + expectedWidth + "" + expectedHeight + "");

                                callScheduleSwap(PrivateChatController.this);

                                rightView.post(() -> {
                                    applyViewAfterLayout(rightView, container);
                                });
                            }
                        } else {
                            Logger.warn(NPStringFog.decode(""));
                        }
                    }

                    public final void applyViewAfterLayout(View rightView, PlayerLayoutContainer container) {
                        int w = rightView.getWidth();
                        int h = rightView.getHeight();

                        if (w > 0 && h > 0) {
                            Logger.info(NPStringFog.decode("") + w + "" + h + "");

                            container.applyVideoLayout();

                            final View finalView = rightView;
                            rightView.postDelayed(() -> {
                                retryApplyView(finalView);
                            }, 100);
                        } else {
                            Logger.warn(NPStringFog.decode(""));
                        }
                    }

                    public final void retryApplyView(View rightView) {
                        VideoViewManager vm = VideoViewManager.getInstance();
                        if (vm != null) {
                            VideoViewSlot subSlot = vm.normalizeSubSlot();
                            if (subSlot != null) {
                                callApplyView(PrivateChatController.this, subSlot, rightView);
                            }
                        }
                    }

                });

                new android.os.Handler(android.os.Looper.getMainLooper())
                        .postDelayed(() -> {
                            ensureLayoutApplied(rightView, container);
                        }, 1000);

            } else {
                Logger.warn(NPStringFog.decode("") + videoWidth + "" + videoHeight + "");
            }

        } catch (Exception e) {
            Logger.exception(NPStringFog.decode("") + e.getMessage(), e);

            try {
                PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                if (container != null) {
                    if (videoWidth > 0 && videoHeight > 0) {
                        Logger.info("" + videoWidth + "" + videoHeight + "");

                        updateLayout();

                        Logger.info("");

                        configureCanvas();
                        container.applyVideoLayout();

                    } else {
                        Logger.warn(NPStringFog.decode("") + videoWidth + "" + videoHeight + "");
                    }
                }
            } catch (Exception innerE) {
                Logger.exception(NPStringFog.decode("") + innerE.getMessage(), innerE);
            }

        } finally {
            isShowingSmallWindow = false;
            Logger.info("");
        }
    }

    public volatile boolean isShowingSmallWindow = false;

    public long lastActionTime = 0L;

    /**
     * 控制本地音频开关
     * @param enabled true：开启音频，false：关闭音频
     * @return 操作结果码：0表示成功，非0表示失败
     */
    public int setLocalAudioEnabled(boolean enabled) {
        Logger.info(NPStringFog.decode("") + enabled);

        ChannelManager manager = this.engine;
        if (manager == null) {
            manager = ChannelManager.getInstance();
        }

        if (manager != null) {
            manager.setVideoEnabled(enabled);

            Logger.info("" + enabled);

            try {
                if (manager.getEngine() != null) {
                    Logger.info("" + enabled);

                    int result = manager.getEngine().enableLocalAudio(enabled);
                    Logger.info("" + result);

                    if (result == 0) {
                        Logger.info(NPStringFog.decode("") + enabled);
                    } else {
                        Logger.error(NPStringFog.decode("") + result);
                    }

                    return result;
                } else {
                    Logger.error(NPStringFog.decode(""));
                    return 1;
                }
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + e.getMessage());
                return 1;
            }
        } else {
            Logger.error(NPStringFog.decode(""));
            return 1;
        }
    }

    public final AtomicBoolean canvasBound = new AtomicBoolean(false);

    public final void retrySyncLayout() {
        syncLayout();
    }

    public int maxHeight = 720;
    public int frameRate = 15;

}
