package app.player;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import app.log.Logger;
import app.video.VideoViewManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import obfuse.NPStringFog;

public class PlayerController {
    // ========== 核心状态 ==========

    // 当前位置（true=右侧，false=左侧）
    public boolean videoPositionRight = false;

    public String selfName = "";

    public String statusText = "";

    // ========== 重试状态追踪 ==========

    public int retryCount2 = 0;

    public int rightViewPos = 0;

    // ========== 用户标识 ==========

    // 本地用户UID
    public int selfUid = 0;

    // 目标用户UID
    public int remoteUid = 0;

    // ========== 远程流状态管理 ==========

    // true=等待小窗首帧事件，false=非等待状态
    public volatile boolean isPending = false;

    // 延迟显示相关变量
    public volatile boolean delayedShowPending = false;

    public android.os.Handler delayHandler = null;

    public Runnable delayedShowTask = null;

    // ========== App层状态管理 ==========

    public boolean remoteCameraEnabled = true;

    // 远程用户麦克风开关状态
    public boolean remoteAudioEnabled = true;

    public boolean autoSwap = true;

    public final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * 从 Map 参数中安全获取 int 值
     */
    public final int getIntOrDefault(Map map, String key, int defaultValue) {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return defaultValue;
    }

    /**
     * 事件中心桥接器
     */
    public EventCenter bridge;

    // 私聊是否激活
    public boolean started = false;

    // ==================== Surface 生命周期管理 ====================

    /**
     * 等待两个 Surface 就绪后设置 Canvas，未就绪时每 300ms 检查一次，最多 3 次
     *
     * @param videoView VideoViewManager实例
     */
    public final void waitForSurfaces(VideoViewManager videoView, TextureView mainTV, TextureView subTV) {
        // 准备完成计数器（0=未完成, 1=至少一个完成, 2=全部完成）
        AtomicInteger readyCount = new AtomicInteger(0);
        AtomicBoolean proceeded = new AtomicBoolean(false);

        Runnable setup = () -> notifyReady(proceeded, readyCount, videoView);

        if (!mainTV.isAvailable()) {
            mainTV.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
                    if (!isEnabled(PlayerController.this)) {
                        Logger.warn(NPStringFog.decode(""));
                        mainTV.setSurfaceTextureListener(null);
                        return;
                    }
                    Logger.info(NPStringFog.decode("") + w + "" + h + ")");
                    Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udcca \u4e3b\u7a97\u53e3Surface\u56de\u8c03\u89e6\u53d1\uff0c\u5f53\u524d\u51c6\u5907\u6570: "
                            + (readyCount.get() + 1) + "/2");
                    mainTV.setSurfaceTextureListener(null);
                    if (readyCount.incrementAndGet() >= 2) {
                        Logger.info("PKV2-DIAG: [PrivateChat] \ud83c\udfaf \u6240\u6709Surface\u5df2\u5c31\u7eea\uff0c\u89e6\u53d1Canvas\u8bbe\u7f6e");
                        setup.run();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture s) {

                }
            });
        } else {
            readyCount.incrementAndGet();
        }

        if (!subTV.isAvailable()) {
            subTV.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
                    if (!isEnabled(PlayerController.this)) {
                        Logger.warn(NPStringFog.decode(""));
                        subTV.setSurfaceTextureListener(null);
                        return;
                    }
                    Logger.info(NPStringFog.decode("") + w + "" + h + ")");
                    Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udcca \u5c0f\u7a97\u53e3Surface\u56de\u8c03\u89e6\u53d1\uff0c\u5f53\u524d\u51c6\u5907\u6570: "
                            + (readyCount.get() + 1) + "/2");
                    subTV.setSurfaceTextureListener(null);
                    if (readyCount.incrementAndGet() >= 2) {
                        Logger.info("PKV2-DIAG: [PrivateChat] \ud83c\udfaf \u6240\u6709Surface\u5df2\u5c31\u7eea\uff0c\u89e6\u53d1Canvas\u8bbe\u7f6e");
                        setup.run();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture s) {

                }
            });
        } else {
            readyCount.incrementAndGet();
        }

        if (readyCount.get() >= 2) {
            setup.run();
            return;
        }

        java.util.concurrent.atomic.AtomicInteger retryCount = new java.util.concurrent.atomic.AtomicInteger(0);
        final Runnable[] checkRunnable = new Runnable[1];
        checkRunnable[0] = new Runnable() {
            @Override
            public void run() {
                if (!isEnabled(PlayerController.this)) {
                    Logger.warn(NPStringFog.decode(""));
                    if (proceeded.compareAndSet(false, true)) {
                        mainTV.setSurfaceTextureListener(null);
                        subTV.setSurfaceTextureListener(null);
                    }
                    return;
                }

                int count = retryCount.incrementAndGet();
                Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd04 Surface\u7b49\u5f85\u68c0\u67e5 (" + count
                        + "/3" + NPStringFog.decode("") + readyCount.get() + "/2");

                if (readyCount.get() >= 2) {
                    if (proceeded.compareAndSet(false, true)) {
                        Logger.info(NPStringFog.decode("") + count + "");
                        callDetachLayout(PlayerController.this, videoView);
                    }
                    return;
                }

                if (count < 3) {
                    Logger.info(NPStringFog.decode(""));
                    new Handler(Looper.getMainLooper()).postDelayed(checkRunnable[0], 300L);
                } else {
                    if (proceeded.compareAndSet(false, true)) {
                        Logger.warn(NPStringFog.decode(""));
                        Logger.warn("" + readyCount.get() + "/2");
                        Logger.warn(NPStringFog.decode("") + (mainTV.isAvailable() ? "" : "") + NPStringFog.decode("") + (subTV.isAvailable() ? "" : ""));
                        Logger.warn(NPStringFog.decode(""));
                        mainTV.setSurfaceTextureListener(null);
                        subTV.setSurfaceTextureListener(null);
                        callDetachLayout(PlayerController.this, videoView);
                    }
                }
            }
        };

        new Handler(Looper.getMainLooper()).postDelayed(checkRunnable[0], 300L);
    }

    /**
     * 通知准备完成并设置Canvas
     */
    public final void notifyReady(AtomicBoolean proceeded, AtomicInteger readyCount, VideoViewManager videoView) {
        if (proceeded.compareAndSet(false, true)) {
            Logger.info(NPStringFog.decode(""));
            Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udcca \u51c6\u5907\u5b8c\u6210\u6570\u91cf: " + readyCount.get() + "/2");
            new Handler(Looper.getMainLooper()).post(() -> scheduleCanvasSetup(videoView));
        }
    }

    // ========== 音视频控制 ==========

    /**
     * 通过事件中心发送音频开关事件
     *
     * @param uid    目标用户ID
     * @param enable 是否启用
     */
    public final void setAudioStream(int uid, boolean enable) {
        try {
            String audioAction = enable ? "startAudio" : "stopAudio";
            Logger.info("" + audioAction + " UID=" + uid);

            // 通过 EventCenter 发送音频控制事件
            EventCenter.getInstance().sendEvent(audioAction, uid);
        } catch (Exception e) {
            Logger.error(NPStringFog.decode(""), e);
        }
    }

    /**
     * 从 Map 参数中安全获取 String 值
     */
    public final String getStringOrDefault(Map map, String key, String defaultValue) {
        Object v = map.get(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    /**
     * 通过事件中心发送视频开关事件
     */
    public final void setVideoStream(int uid, boolean enable) {
        try {
            String videoAction = enable ? "startTarVideo" : "stopTarVideo";
            Logger.info("" + videoAction + " UID=" + uid);

            // 通过 EventCenter 发送视频控制事件
            EventCenter.getInstance().sendEvent(videoAction, uid);
        } catch (Exception e) {
            Logger.error(NPStringFog.decode(""), e);
        }
    }

    public final String visibilityName(int vis) {
        switch (vis) {
            case View.VISIBLE:
                return "VISIBLE(0)";
            case View.INVISIBLE:
                return "INVISIBLE(4)";
            case View.GONE:
                return "GONE(8)";
        }
        return "UNKNOWN(" + vis + ")";
    }

    public final void notifyPrivateChatActive() {
        if (bridge != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("isActive", Boolean.TRUE);
            data.put("selfUid", selfUid);
            data.put("targetUid", remoteUid);
            bridge.sendEvent("onPrivateChatStateChanged", data);
        }
    }

    /**
     * 处理首帧事件：小窗首帧到达时显示小窗，主窗 playMode 7 首帧时延迟 500ms 处理
     */
    public final void handleFirstFrameEvent(Object event) {
        Logger.info("PKV2-I: [PrivateChat] \ud83d\udd0d handleFirstFrameEvent \u88ab\u8c03\u7528 - isPrivateChatActive: " + started
                + ", waitingForSmallWindowFirstFrame: " + isPending);
        if (!started) {
            Logger.warn(NPStringFog.decode(""));
            return;
        }
        if (!isPending) {
            Logger.warn(NPStringFog.decode(""));
            return;
        }
        try {
            if (event instanceof Map) {
                Map<?, ?> data = (Map<?, ?>) event;
                String channelType = (String) data.get("channelType");
                String position = (String) data.get("position");
                Object playModeValue = data.get("playMode");
                Integer playMode;
                if (playModeValue instanceof Integer) {
                    playMode = (Integer) playModeValue;
                } else if (playModeValue instanceof Number) {
                    playMode = ((Number) playModeValue).intValue();
                } else {
                    playMode = null;
                }
                Logger.info(NPStringFog.decode("")
                        + channelType + ", position: " + position + ", playMode: " + playMode);
                if ("secondary".equals(channelType)) {
                    Logger.info(NPStringFog.decode(""));
                } else if ("right".equals(position) || "bottom".equals(position)) {
                    if (playMode == null || playMode.intValue() != 7) {
                        return;
                    }
                    Logger.info(NPStringFog.decode(""));
                } else {
                    if (playMode != null && playMode.intValue() == 7 && "main".equals(channelType)) {
                        if (delayedShowPending) {
                            Logger.debug(NPStringFog.decode(""));
                            return;
                        }
                        Logger.info(NPStringFog.decode(""));
                        delayedShowPending = true;
                        delayHandler = new Handler(Looper.getMainLooper());
                        Runnable task = delayedShowTask = () -> runDelayedShow();
                        delayHandler.postDelayed(task, 500L);
                    }
                    return;
                }
                Logger.info("PKV2-I: [PrivateChat] \ud83c\udfac \u6536\u5230\u5c0f\u7a97\u9996\u5e27\u4e8b\u4ef6\uff0c\u73b0\u5728\u663e\u793a\u5c0f\u7a97");
                beforeShowSmallWindow();
                isPending = false;
                new Handler(Looper.getMainLooper()).post(() -> showSmallWindow());
                return;
            }
            Logger.warn(NPStringFog.decode("")
                    + (event != null ? event.getClass().getName() : "null"));
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage(), e);
        }
    }

    public final void notifyPrivateChatInactive() {
        if (bridge != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("isActive", Boolean.FALSE);
            bridge.sendEvent("onPrivateChatStateChanged", data);
        }
    }

    public boolean isLocalAudioEnabled() {
        return autoSwap;
    }

    public final void notifyPositionSwitched() {
        if (bridge != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("isRight", videoPositionRight);
            bridge.sendEvent("onPrivateChatPositionSwitched", data);
        }
    }

    public boolean isPrivateChatActive() {
        return this.started;
    }

    /**
     * 远程用户音频状态变化：0=STOPPED，1=STARTING，2=DECODING
     */
    public void onRemoteAudioStateChanged(int uid, int state, int reason) {
        if (uid != remoteUid) {
            return;
        }
        Logger.info("" + uid + ", State: " + state + ", Reason: " + reason);
        Logger.info("PKV2-I: [PrivateChat] \ud83d\udd0d \u5f53\u524disRemoteAudioEnabled\u72b6\u6001: " + remoteAudioEnabled);
        boolean enabled = remoteAudioEnabled;
        if (state == 0) {
            Logger.info("PKV2-I: [PrivateChat] \ud83d\udeab \u8fdc\u7a0b\u7528\u6237\u5173\u95ed\u4e86\u9ea6\u514b\u98ce (state=STOPPED, reason="
                    + reason + ")");
            enabled = false;
        } else if (state == 1) {
            Logger.info("PKV2-I: [PrivateChat] \ud83c\udfa4 \u8fdc\u7a0b\u7528\u6237\u97f3\u9891\u542f\u52a8\u4e2d (state=STARTING, reason="
                    + reason + ")");
            enabled = true;
        } else if (state == 2) {
            Logger.info("PKV2-I: [PrivateChat] \ud83d\udd0a \u8fdc\u7a0b\u7528\u6237\u97f3\u9891\u6b63\u5728\u64ad\u653e (state=DECODING, reason="
                    + reason + ")");
            enabled = true;
        }
        Logger.info(new StringBuilder().append("PKV2-I: [PrivateChat] \ud83d\udd0d \u65b0\u72b6\u6001: ").append(enabled)
                .append(NPStringFog.decode("")).append(remoteAudioEnabled)
                .append(NPStringFog.decode("")).append(enabled != remoteAudioEnabled).toString());
        if (enabled != remoteAudioEnabled) {
            remoteAudioEnabled = enabled;
            Logger.info(NPStringFog.decode("") + remoteAudioEnabled);
            setAudioStream(uid, enabled);
            return;
        }
        Logger.warn(NPStringFog.decode("") + remoteAudioEnabled + ")");
    }

    public boolean isVideoEnabled() {
        return remoteCameraEnabled;
    }
}
