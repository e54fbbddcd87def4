/*
 * Bridges a Flutter MethodChannel named flutter_player_kit_v2 to native playback, RTC channel,
 * private chat, preview and effect controllers, and registers the platform view factory that hosts
 * the video surfaces. onAttachedToEngine builds the channel, resets the PlayerManager and
 * EventCenter singletons and hands the channel to EventCenter. onMethodCall then routes each
 * method name to a handler that checks its arguments, calls a singleton and replies with an
 * integer code, a map or a Flutter error. Most handlers need initialize to have succeeded first,
 * which the initialized flag records. Activity attach and detach callbacks feed the effect manager
 * and a lifecycle observer, while static fields expose the app context and a background flag to
 * other native code.
 */
package app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import com.example.flutter_player_kit_v2.service.RtmpPlaybackService;

import app.fresco.FrescoHelper;

import app.video.PlayerViewFactory;

import app.player.ChannelManager;
import app.player.EventCenter;
import app.player.FirstFrameManager;
import app.player.LayoutInterceptorHub;
import app.player.PlayMode;
import app.player.PlayerManager;
import app.player.PrivateChatController;

import app.state.PlaybackStatus;

import io.agora.rtc2.ChannelMediaOptions;
import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import obfuse.NPStringFog;

/**
 * FlutterPlayerKitV2 主插件类
 *
 * Flutter 与原生播放器之间的 MethodChannel 桥接层，
 * 负责 PlatformView 注册以及 Activity 生命周期集成。
 */

public class FlutterPlayerKitV2Plugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Application context taken from the engine binding in onAttachedToEngine. Fresco setup, asset
     * copying, the files directory and the playback service all use it.
     */
    public Context context;
    /**
     * Set from the Activity binding and cleared on full detach. onAttachedToEngine may also fill
     * it when the base of the context is an Activity. registerLifecycleCallbacks and
     * unregisterLifecycleCallbacks both need it non-null to reach the Application.
     */
    public Activity activity; // Activity引用，用于VAP效果覆盖层
    /**
     * Static copy of the same context, published through getAppContext for native code that holds
     * no plugin instance. It is written on each engine attach.
     */
    public static Context appContext;
    /**
     * Volatile so that a write made on any thread is seen by readers on other threads. It only
     * records state; nothing in this class pauses playback because of it.
     */
    public static volatile boolean appInBackground = false;
    
    /**
     * 应用级生命周期监听器
     */
    public Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Created on each engine attach and set to null on engine detach. sendPlayerStateEvent calls
     * it directly, so that method must not run after onDetachedFromEngine.
     */
    public MethodChannel methodChannel;
    /**
     * Singleton reference taken in onAttachedToEngine. Many handlers use it without a null check
     * and rely on checkInitialized having passed.
     */
    public PlayerManager playerManager;
    /**
     * EventCenter singleton that carries events to Flutter. The channel is handed to it on engine
     * attach and again on every initialize.
     */
    public EventCenter eventCenter;
    /**
     * Gate read by checkInitialized. It becomes true only when PlayerManager.init returns 0, and
     * dispose and engine detach reset it, so initialize can run again after either.
     */
    public boolean initialized = false;

    /**
     * 强制设置为前台状态
     */
    public static void forceForeground() {
        // The flag is only cleared here, never set. The check keeps the log quiet when the app is
        // already marked foreground.
        if (appInBackground) {
            Logger.info("PKV2-I: [Android-Plugin] 🔄 强制设置为前台状态（用户主动操作）");
            appInBackground = false;
        }
    }

    /**
     * Returns null until onAttachedToEngine has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     *
     * @return true 表示应用在后台，false 表示在前台
     */
    public static boolean isInBackground() {
        return appInBackground;
    }

    /**
     * 向Flutter层报告当前RTC频道状态
     * @param mainJoined 主频道是否已加入
     * @param secondaryJoined 副频道是否已加入
     */
    public static void reportChannelState(boolean mainJoined, boolean secondaryJoined) {
        // 通过EventCenter报告频道状态变化
        EventCenter eventCenter = EventCenter.getInstance();
        // Static, so it can be called without a plugin instance. The event goes out only when the
        // EventCenter singleton is available; otherwise the state is dropped without notice. The
        // map carries both join flags plus a type tag and is sent under the event name
        // onChannelStateChanged.
        if (eventCenter != null) {
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("mainChannelJoined", mainJoined);
            eventData.put("secondaryChannelJoined", secondaryJoined);
            eventData.put("type", "channelStateChanged");
            eventCenter.sendEvent("onChannelStateChanged", eventData);
            Logger.info("Reported channel state - main: " + mainJoined + ", secondary: " + secondaryJoined);
        }
    }

    /**
     * 设置应用后台状态
     * @param isBackground true表示应用在后台，false表示在前台
     */
    public static void applyBackgroundState(boolean isBackground) {
        // A plain overwrite with no change check, so repeated calls with the same value each log.
        appInBackground = isBackground;
        Logger.info("PKV2-I: [Android-Plugin] 🔄 应用后台状态变更: " + (isBackground ? "" : ""));
    }

    /**
     * 强制停止副频道 - 用于 PK 快速结束
     */
    public final void forceStopSecondaryChannel(MethodCall call, Result result) {
        // Zero and non-zero codes both reach Flutter as success with the raw number, so the caller
        // has to inspect it. Only an exception becomes the FORCE_STOP_FAILED error.
        if (!checkInitialized(result)) return;

        Logger.info("");

        try {
            int stopResult = playerManager.forceStopSecondaryChannel();

            if (stopResult == 0) {
                Logger.info("🔥 [PK快速结束修复] ✅ 强制停止副频道成功");
                result.success(stopResult);
            } else {
                Logger.error("" + stopResult);
                result.success(stopResult);
            }
        } catch (Exception e) {
            Logger.error("", e);
            result.error("FORCE_STOP_FAILED", "Failed to force stop secondary channel: " + e.getMessage(), null);
        }
    }

    /**
     * Unlike most handlers this one skips checkInitialized and needs only the PlayerManager
     * reference, so it answers even before initialize and reports mode 0 when there is no manager.
     * The reply map holds the numeric mode and the text from getPlayModeDescription. For example,
     * mode 1 gives playMode 1 with description Single RTC.
     */
    public final void getCurrentPlayMode(MethodCall call, Result result) {
        // 获取当前PlayMode，用于Flutter端直接查询
        int currentPlayMode;
        if (playerManager != null) {
            currentPlayMode = playerManager.getPlayState();
            Logger.debug("Current play mode: " + currentPlayMode);
        } else {
            Logger.debug("Player not initialized, returning NONE mode");
            currentPlayMode = 0;
        }
        
        Map<String, Object> response = new HashMap<>();
        response.put("playMode", currentPlayMode);
        response.put("description", getPlayModeDescription(currentPlayMode));
        result.success(response);
    }
    
    /**
     * Looks up the snapshot by playerId in the manager's playerStates map and casts it to
     * PlaybackStatus. An unknown id yields PLAYER_NOT_FOUND rather than an empty map. currentState
     * is sent through toString, so Flutter receives its string form rather than an object.
     */
    public final void getPlayerState(MethodCall call, Result result) {
        if (!checkInitialized(result)) return;
        
        String playerId = call.argument("playerId");
        if (playerId == null) {
            result.error("INVALID_PARAMS", "Player ID is required", null);
            return;
        }
        
        Logger.debug("Getting player state: " + playerId);
        
        PlaybackStatus state = (PlaybackStatus) playerManager.playerStates.get(playerId);
        if (state != null) {
            Map<String, Object> stateInfo = new HashMap<>();
            stateInfo.put("playerId", state.getPlayerId());
            stateInfo.put("playerType", state.getPlayerType());
            stateInfo.put("currentState", state.getCurrentState().toString());
            stateInfo.put("hasFirstFrame", state.hasFirstFrame());
            stateInfo.put("stateChangeTime", state.getStateChangeTime());
            stateInfo.put("errorCode", state.getErrorCode());
            stateInfo.put("errorMessage", state.getErrorMessage());
            result.success(stateInfo);
        } else {
            result.error("PLAYER_NOT_FOUND", "Player not found: " + playerId, null);
        }
    }
    
    /**
     * Used only for the getCurrentPlayMode reply. Codes 1 and 2 get readable labels. Any code
     * outside 1 to 5, including 0 and the code 7 that setAudioRoute checks for private chat, falls
     * to Unknown.
     */
    public final String getPlayModeDescription(int playMode) {
        switch (playMode) {
            case 1: return "Single RTC";
            case 2: return "Single RTMP";
            case 3: return "";
            case 4: return "";
            case 5: return "";
            default: return "Unknown";
        }
    }

    /**
     * 立即停止所有音频播放
     */
    public final void immediatelyMuteAllAudio(MethodCall call, Result result) {
        // There is no checkInitialized gate, so this works even before initialize. RTC remote
        // audio is muted first and player audio second, and each step is skipped when its
        // singleton or manager is missing. Any exception turns into success code 1, never a
        // Flutter error.
        Logger.info("PKV2-FIX: [Plugin] 🔇 立即静音所有音频（离开房间时防止声音残留）");

        try {
            // 1. 静音RTC频道的所有远程音频
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                Logger.info("");
                channelManager.muteAllRemoteAudio(true);
            }

            // 2. 静音所有播放器的音频
            if (playerManager != null) {
                Logger.info("");
                playerManager.muteAudio(true);
            }

            Logger.info(NPStringFog.decode(""));

            result.success(0);
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage(), e);
            result.success(1);
        }
    }

    /**
     * A second call while initialized replies 4 and changes nothing. appId is mandatory. params
     * may be absent, in which case a new map is made. The order is fixed: Fresco setup, then the
     * channel hand-over to EventCenter, then PlayerManager.init. A non-zero init code is still
     * sent as success and leaves initialized false, so Flutter can retry.
     */
    public final void initialize(MethodCall call, Result result) {
        if (initialized) {
            Logger.warn("Plugin already initialized");
            result.success(4);
            return;
        }
        
        String appId = call.argument("appId");
        Map<String, Object> params = call.argument("params");
        
        if (appId == null || appId.isEmpty()) {
            Logger.error("Missing appId parameter");
            result.error("INVALID_PARAMS", "AppId is required", null);
            return;
        }

        Logger.info("Initializing plugin with appId: " + appId);
        
        // Ensure params includes appId
        if (params == null) {
            params = new HashMap<>();
        }
        // Writes into the argument map received from the call and replaces any appId key the
        // params already held. PlayerManager.init then finds the id inside params.
        params.put("appId", appId);

        // Initialize Fresco before PlayerManager
        if (!FrescoHelper.isInitialized()) {
            FrescoHelper.init(context);
            Logger.info("Fresco initialized in PKV2");
        } else {
            Logger.debug("Fresco already initialized, skipping");
        }
        
        // dispose 释放了 EventCenter，重新初始化时把通道再交给它
        eventCenter.setChannel(methodChannel);

        // Only code 0 marks the plugin initialized. Every other code is passed back unchanged at
        // the end.
        int initResult = playerManager.init(context, params);
        
        if (initResult == 0) {
            initialized = true;
            Logger.info("Plugin initialized successfully");
        } else {
            Logger.error("Plugin initialization failed: " + initResult);
        }
        
        result.success(initResult);
    }
    
    /**
     * An absent or empty list replies 2 without calling the manager. Otherwise the ids go to
     * logPlayerList and the reply is 0, whatever that call does.
     */
    public final void preloadRooms(MethodCall call, Result result) {
        if (!checkInitialized(result)) return;
        
        List<String> roomIds = call.argument("roomIds");
        if (roomIds == null || roomIds.isEmpty()) {
            Logger.warn("PKV2-W: [Preload] No room IDs provided");
            result.success(2);
            return;
        }
        
        Logger.info("PKV2-I: [Preload] Preloading rooms: " + roomIds);
        
        playerManager.logPlayerList(roomIds);
        result.success(0);
    }
    
    /**
     * Both arguments are required. The manager's return code from renewTokenByRole is passed
     * through unchanged as the reply.
     */
    public final void renewToken(MethodCall call, Result result) {
        if (!checkInitialized(result)) return;
        
        String channelType = call.argument("channelType");
        String token = call.argument("token");
        
        if (channelType == null || token == null) {
            result.error("INVALID_PARAMS", "Channel type and token are required", null);
            return;
        }
        
        Logger.info("Renewing token for channel: " + channelType);
        
        int retCode = playerManager.renewTokenByRole(channelType, token);
        result.success(retCode);
    }
    
    /**
     * 将 Flutter 端的资源路径解析为可访问的文件系统路径。
     *
     * <p>Flutter 的 asset 无法直接通过 File 访问，只能通过 AssetManager 读取，
     * 因此在这里将 asset 内容复制到应用内部存储目录下，返回最终的绝对路径字符串。
     *
     * <p>通过 MethodChannel 方法 `resolveLicenceAssetPath` 调用。
     */
    public final void resolveLicenceAssetPath(MethodCall call, Result result) {
        // There is no checkInitialized gate. A missing assetName or context gives a null reply,
        // and so does any failure while reading or writing. The Flutter asset name is first mapped
        // to its packaged lookup key, because AssetManager only knows that key.
        String assetPath = call.argument("assetName");
        if (assetPath == null || context == null) {
            result.success(null);
            return;
        }

        try {
            // 使用 FlutterInjector 解析 Flutter asset key
            String lookupKey = FlutterInjector.instance()
                .flutterLoader()
                .getLookupKeyForAsset(assetPath);

            InputStream inputStream = context.getAssets().open(lookupKey);

            // Copies go to a flutter_licence folder under the app's internal files directory. The
            // folder is created on first use.
            File destDir = new File(context.getFilesDir(), "flutter_licence");
            if (!destDir.exists()) {
                destDir.mkdirs();
            }

            // 从路径中提取文件名
            String fileName = assetPath;
            int lastSlash = assetPath.lastIndexOf('/');
            if (lastSlash >= 0) {
                fileName = assetPath.substring(lastSlash + 1);
            }

            File destFile = new File(destDir, fileName);
            // FileOutputStream truncates any earlier copy, so each call rewrites the file with the
            // current asset contents.
            FileOutputStream outputStream = new FileOutputStream(destFile);

            // Copies in 4096-byte chunks until read returns -1 at end of stream. Only bytesRead
            // bytes of each chunk are written, so a final partial chunk of 1000 bytes writes
            // exactly 1000.
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.close();
            inputStream.close();

            String resolvedPath = destFile.getAbsolutePath();
            Logger.info("Resolved licence asset path: " + resolvedPath);
            result.success(resolvedPath);
        } catch (Exception e) {
            Logger.error("Failed to resolve licence asset path: " + assetPath, e);
            result.success(null);
        }
    }

    /**
     * url and effectType are required. priority defaults to 0 and fullScreen to false, while
     * waterMaskName may stay null. An exception from the effect manager becomes EFFECT_ERROR with
     * its message, and so does a null task id. On success Flutter gets a map with the task id and
     * success true, and stopEffect later needs that id.
     */
    public final void playEffect(MethodCall call, Result result) {
        if (!checkInitialized(result)) return;

        String effectUrl = call.argument("url");
        String effectType = call.argument("effectType");
        Integer priority = call.argument("priority");
        Boolean fullScreen = call.argument("fullScreen");
        String waterMaskName = call.argument("waterMaskName");

        if (effectUrl == null || effectType == null) {
            result.error("INVALID_PARAMS", "URL and effect type are required", null);
            return;
        }

        // Default values
        if (priority == null) priority = 0;
        if (fullScreen == null) fullScreen = false;

        Logger.info("VAP-DEBUG: Playing effect: " + effectType + ", URL: " + effectUrl);
        Logger.info(NPStringFog.decode("") + priority + ", fullScreen: " + fullScreen + ", waterMask: " + (waterMaskName != null ? waterMaskName : ""));
        Logger.info(NPStringFog.decode("") + (playerManager != null));

        if (playerManager != null) {
            Logger.info(NPStringFog.decode("") + (playerManager.getEffectManager() != null));
        }

        String taskId;
        try {
            // The fourth argument is fixed at 1 and the last is null for every request coming from
            // Flutter.
            taskId = playerManager.getEffectManager().playEffect(
                effectUrl,
                effectType,
                priority,
                1,
                fullScreen,
                waterMaskName,
                null
            );
            Logger.info(NPStringFog.decode("") + taskId);
        } catch (Exception e) {
            Logger.error(NPStringFog.decode(""), e);
            result.error("EFFECT_ERROR", "Failed to call playEffect: " + e.getMessage(), null);
            return;
        }

        if (taskId != null) {
            Map<String, Object> response = new HashMap<>();
            response.put("taskId", taskId);
            response.put("success", true);
            result.success(response);
        } else {
            result.error("EFFECT_ERROR", "Failed to start effect", null);
        }
    }

    /**
     * Needs the taskId returned by playEffect. On the main thread the effect stops synchronously
     * before the reply of 0. An exception on that path propagates to onMethodCall, which answers
     * PLUGIN_ERROR.
     */
    public final void stopEffect(MethodCall call, Result result) {
        if (!checkInitialized(result)) return;

        String taskId = call.argument("taskId");
        if (taskId == null) {
            result.error("INVALID_PARAMS", "Task ID is required", null);
            return;
        }

        Logger.info("Stopping effect: " + taskId + NPStringFog.decode("") + Thread.currentThread().getName());

        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 已在主线程，直接调用 stopEffect
            playerManager.getEffectManager().stopEffect(taskId);
            
            result.success(0);
        } else {
            // 不在主线程，在主线程队列前端执行
            new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.info(NPStringFog.decode(""));
                        playerManager.getEffectManager().stopEffect(taskId);

                        result.success(0);
                    } catch (Exception e) {
                        Logger.error(NPStringFog.decode(""), e);
                        result.error("STOP_EFFECT_ERROR", "Failed to stop effect: " + e.getMessage(), null);
                    }
                }
            });
        }
    }
    
    /**
     * Replies 0 after the manager call. Exceptions are left for onMethodCall to report.
     */
    public final void stopAllEffects(MethodCall call, Result result) {
        if (!checkInitialized(result)) return;
        
        Logger.info("Stopping all effects");
        playerManager.getEffectManager().stopAllEffects();
        result.success(0);
    }
    
    /**
     * The type argument picks one of two branches. One joins an RTC secondary channel and needs
     * dstChannelId, dstToken and dstTargetUid, with uid optional. The other starts an RTMP
     * secondary stream and needs dstRtmpUrl and dstTargetUid. Any other type yields INVALID_TYPE.
     * The join or start return code is the reply, and exceptions from either branch become
     * UPDATE_FAILED.
     */
    public final void updateSecondaryChannel(MethodCall call, Result result) {
        if (!checkInitialized(result)) return;

        Logger.info(NPStringFog.decode(""));

        String channelType = call.argument("type");
        if (channelType == null) {
            result.error("INVALID_PARAMS", "Channel type is required", null);
            return;
        }

        try {
            if ("".equals(channelType)) {
                // RTC副频道参数
                String dstChannelId = call.argument("dstChannelId");
                String dstToken = call.argument("dstToken");
                Integer dstTargetUid = call.argument("dstTargetUid");
                Integer uid = call.argument("uid");

                if (dstChannelId == null || dstToken == null || dstTargetUid == null) {
                    result.error("INVALID_PARAMS", "RTC secondary channel requires dstChannelId, dstToken and dstTargetUid", null);
                    return;
                }

                // 如果没有提供uid，使用默认值0
                if (uid == null) {
                    uid = 0;
                }

                Logger.info(NPStringFog.decode("") + dstChannelId + ", targetUid: " + dstTargetUid + ", uid: " + uid);

                int joinResult = playerManager.joinSecondaryChannel(dstChannelId, dstToken, dstTargetUid, uid);
                result.success(joinResult);

            } else if ("".equals(channelType)) {
                // RTMP副频道参数
                String dstRtmpUrl = call.argument("dstRtmpUrl");
                Integer dstTargetUid = call.argument("dstTargetUid");

                if (dstRtmpUrl == null || dstTargetUid == null) {
                    result.error("INVALID_PARAMS", "RTMP secondary channel requires dstRtmpUrl and dstTargetUid", null);
                    return;
                }

                Logger.info(NPStringFog.decode("") + dstRtmpUrl);

                result.success(playerManager.startSecondaryChannel(dstRtmpUrl, dstTargetUid));

            } else {
                result.error("INVALID_TYPE", "Unknown channel type: " + channelType, null);
            }

        } catch (Exception e) {
            Logger.error(NPStringFog.decode(""), e);
            result.error("UPDATE_FAILED", "Failed to update secondary channel: " + e.getMessage(), null);
        }
    }

    /**
     * 房间切换清理，清理完成后异步回调 Flutter（结果只发送一次）
     */
    public final void cleanupForRoomSwitch(MethodCall call, Result result) {
        // The reply is asynchronous: this method returns once cleanup has started, and Flutter is
        // answered only from onCleanupCompleted. The AtomicBoolean lets only the first callback
        // reply, because compareAndSet flips false to true just once and later callbacks see true
        // and return.
        if (!checkInitialized(result)) return;

        Logger.info("");

        AtomicBoolean resultCalled = new AtomicBoolean(false);

        Logger.info("🧹 [CLEANUP] 调用 playerManager.cleanupForRoomSwitch");
        playerManager.cleanupForRoomSwitch(new PlayerManager.CleanupCallback() {
            @Override
            public void onCleanupCompleted() {
                Logger.info("🧹 [CLEANUP] ========== onCleanupCompleted 回调被触发 ==========");
                Logger.info("" + Thread.currentThread().getName());
                Logger.info("🧹 [CLEANUP] resultCalled当前值: " + resultCalled.get());
                Logger.info("🧹 [CLEANUP] Room switch cleanup completed, notifying Flutter");

                // 防止重复发送结果
                if (!resultCalled.compareAndSet(false, true)) {
                    Logger.warn("🧹 [CLEANUP] ❌ Result already called, skipping duplicate callback");
                    Logger.warn("🧹 [CLEANUP] resultCalled状态: " + resultCalled.get());
                    return;
                }

                Logger.info("🧹 [CLEANUP] ✅ resultCalled设置为true，准备发送result");

                try {
                    // Where the reply runs depends on context. A live Activity uses runOnUiThread,
                    // and a finishing or destroyed one falls back to a main-looper Handler. Any
                    // other Context replies on whatever thread ran the callback. The context field
                    // is assigned from getApplicationContext in onAttachedToEngine.
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        Logger.info("🧹 [CLEANUP] Context是Activity，检查状态");
                        Logger.info("🧹 [CLEANUP] Activity.isFinishing(): " + activity.isFinishing());
                        Logger.info("🧹 [CLEANUP] Activity.isDestroyed(): " + activity.isDestroyed());

                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            Logger.info("🧹 [CLEANUP] Activity状态正常，使用runOnUiThread");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.info("🧹 [CLEANUP] runOnUiThread Runnable执行，线程: "
                                            + Thread.currentThread().getName());
                                    try {
                                        Logger.info("🧹 [CLEANUP] 准备调用 result.success(SUCCESS) via runOnUiThread");
                                        result.success(0);
                                        Logger.info("🧹 [CLEANUP] ✅ Result sent successfully (runOnUiThread)");
                                    } catch (IllegalStateException e) {
                                        Logger.error("🧹 [CLEANUP] ❌ IllegalStateException via runOnUiThread: "
                                                + e.getMessage(), e);
                                    } catch (Exception e) {
                                        Logger.error("🧹 [CLEANUP] ❌ Failed to send result via runOnUiThread: "
                                                + e.getMessage(), e);
                                    }
                                }
                            });
                        } else {
                            Logger.warn("🧹 [CLEANUP] ⚠️ Activity is finishing/destroyed, cannot use runOnUiThread");
                            Logger.info("🧹 [CLEANUP] 使用Handler.post发送result");
                            // A Handler on the main looper still delivers when the Activity is
                            // going away, so the reply is not lost in that case.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.info("🧹 [CLEANUP] Handler.post Runnable执行，线程: "
                                            + Thread.currentThread().getName());
                                    try {
                                        Logger.info("🧹 [CLEANUP] 准备调用 result.success(SUCCESS) via Handler");
                                        result.success(0);
                                        Logger.info("🧹 [CLEANUP] ✅ Result sent successfully (Handler)");
                                    } catch (IllegalStateException e) {
                                        Logger.error("🧹 [CLEANUP] ❌ IllegalStateException via Handler: "
                                                + e.getMessage(), e);
                                    } catch (Exception e) {
                                        Logger.error("🧹 [CLEANUP] ❌ Failed to send result via Handler: "
                                                + e.getMessage(), e);
                                    }
                                }
                            });
                        }
                    } else {
                        Logger.info("🧹 [CLEANUP] Context不是Activity，直接调用result.success");
                        Logger.info("" + Thread.currentThread().getName());
                        Logger.info("🧹 [CLEANUP] 是否为主线程: "
                                + (Thread.currentThread() == Looper.getMainLooper().getThread()));
                        try {
                            Logger.info("🧹 [CLEANUP] 准备调用 result.success(SUCCESS) via direct call");
                            result.success(0);
                            Logger.info("🧹 [CLEANUP] ✅ Result sent successfully (direct call)");
                        } catch (IllegalStateException e) {
                            Logger.error("🧹 [CLEANUP] ❌ IllegalStateException via direct call: "
                                    + e.getMessage(), e);
                        } catch (Exception e) {
                            Logger.error("🧹 [CLEANUP] ❌ Exception via direct call: " + e.getMessage(), e);
                        }
                    }
                } catch (IllegalStateException e) {
                    Logger.error("🧹 [CLEANUP] ❌ Result already called (外层catch): " + e.getMessage(), e);
                    Logger.error("🧹 [CLEANUP] Stack trace: ", e);
                } catch (Exception e) {
                    Logger.error("🧹 [CLEANUP] ❌ Exception while sending result (外层catch): "
                            + e.getMessage(), e);
                    Logger.error("🧹 [CLEANUP] Stack trace: ", e);
                }

                Logger.info("🧹 [CLEANUP] ========== onCleanupCompleted 回调执行完成 ==========");
            }
        });

        Logger.info("🧹 [CLEANUP] cleanupForRoomSwitch调用完成，等待异步回调");
    }
    
    /**
     * The whole params map is required and handed to PlayerManager.startPlay. Its return code is
     * the reply.
     */
    public final void startPlay(MethodCall call, Result result) {
        if (!checkInitialized(result)) return;
        
        Map<String, Object> params = call.argument("params");
        if (params == null) {
            result.error("INVALID_PARAMS", "Play parameters are required", null);
            return;
        }

        Logger.info("Starting play with params: " + params.toString());
        
        int retCode = playerManager.startPlay(params);
        result.success(retCode);
    }
    
    /**
     * The route changes only in play mode 7 with a joined main channel. Any other mode, or an
     * unjoined main channel, is acknowledged with 0 and ignored. A missing RTC engine gives 3, the
     * engine call returns its own code, and exceptions give 1. For example, useSpeaker true in
     * mode 2 replies 0 and leaves the route unchanged.
     */
    public final void setAudioRoute(MethodCall call, Result result) {
        if (!checkInitialized(result)) return;

        // 从Flutter端获取扬声器选择状态
        Boolean useSpeaker = call.argument("useSpeaker");
        if (useSpeaker == null) {
            result.error("INVALID_PARAMS", "useSpeaker is required", null);
            return;
        }

        Logger.info(NPStringFog.decode("") + useSpeaker + " (" + (useSpeaker ? "" : "") + ")");

        ChannelManager channelManager = ChannelManager.getInstance();
        if (channelManager == null || channelManager.getEngine() == null) {
            Logger.error(NPStringFog.decode(""));
            result.success(3);
            return;
        }

        try {
            // 检查当前是否在私聊模式
            Integer currentPlayMode = playerManager != null ? playerManager.getPlayState() : null;
            boolean inPrivateChat = (currentPlayMode != null && currentPlayMode == 7);

            // A missing main channel counts as not joined.
            boolean mainChannelJoined = channelManager.getMainChannel() != null && channelManager.getMainChannel().isJoined();

            // 只在私聊模式下允许设置音频模式
            if (!inPrivateChat) {
                Logger.warn(NPStringFog.decode("") + currentPlayMode
                    + NPStringFog.decode(""));
                result.success(0);
                return;
            }

            // 主频道未加入时不设置路由
            if (!mainChannelJoined) {
                Logger.warn(NPStringFog.decode(""));
                result.success(0);
                return;
            }

            // 设置音频输出路由
            Logger.info(NPStringFog.decode(""));
            // In the RTC engine API, true routes audio to the loudspeaker and false routes it away
            // from it. A return of 0 means the engine accepted the change.
            int setResult = channelManager.getEngine().setEnableSpeakerphone(useSpeaker);

            if (setResult == 0) {
                Logger.info(NPStringFog.decode("") + (useSpeaker ? "" : ""));
            } else {
                Logger.error(NPStringFog.decode("") + setResult);
                Logger.error(NPStringFog.decode("") + currentPlayMode);
                Logger.error(NPStringFog.decode("") + (mainChannelJoined ? "" : ""));
                Logger.error("PKV2-E: [Plugin]   - RTC Engine: " + (channelManager.getEngine() != null ? "" : "null"));
            }

            result.success(setResult);
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage(), e);
            result.success(1); // 返回通用错误码
        }
    }
    
    /**
     * 私聊功能处理器：启动私聊通道
     */
    public final void startPrivateChat(MethodCall call, Result result) {
        // The entire argument map, not a nested key, is the parameter set handed to
        // PrivateChatController.startPrivateChat. Its code becomes the reply.
        if (!checkInitialized(result)) return;
        
        Map<String, Object> params = call.arguments();
        
        if (params == null) {
            result.error("INVALID_PARAMS", "Private chat parameters are required", null);
            return;
        }
        
        Logger.info("Starting private chat with params: " + params.toString());
        
        // 使用PrivateChatManager启动私聊
        PrivateChatController privateChatManager = PrivateChatController.getInstance();
        int retCode = privateChatManager.startPrivateChat(params);
        result.success(retCode);
    }
    
    /**
     * No arguments are read. The controller's code is returned as it is.
     */
    public final void stopPrivateChat(MethodCall call, Result result) {
        if (!checkInitialized(result)) return;
        
        Logger.info("Stopping private chat");
        
        // 使用PrivateChatManager停止私聊
        PrivateChatController privateChatManager = PrivateChatController.getInstance();
        int retCode = privateChatManager.stopPrivateChat();
        result.success(retCode);
    }
    
    /**
     * 清除冷却保护（由 Flutter 主动调用，用于页面切换等场景）
     */
    public final void clearCooldownProtection(MethodCall call, Result result) {
        // Skips checkInitialized and reads the PlayerManager singleton directly rather than the
        // field, so it can be called at any time. A missing reason is logged as unknown. The reply
        // is 0 unless clearProtection throws.
        String reason = call.argument("reason");
        if (reason == null) {
            reason = "unknown";
        }
        
        Logger.warn(NPStringFog.decode("") + reason);
        
        // 调用 PlayerManager.clearProtection()
        PlayerManager pm = PlayerManager.getInstance();
        if (pm != null) {
            pm.clearProtection(reason);
        }
        
        result.success(0);
    }
    
    /**
     * 将播放状态变化事件发送给Flutter层，用于恢复机制
     */
    public final void sendPlayerStateEvent(Map<String, Object> eventData) {
        // Sends onPlayerStateEvent straight over the method channel instead of through
        // EventCenter. reportLostPlayers posts it on the main looper because channel calls belong
        // on the platform thread.
        methodChannel.invokeMethod("onPlayerStateEvent", eventData);
        Logger.info(NPStringFog.decode(""));
    }

    /**
     * 清除PK布局缓存
     */
    public final void clearPKLayoutCache(MethodCall call, Result result) {
        // Delegates to resetCachedState. Success replies 0, and an exception becomes code 1 rather
        // than a Flutter error.
        if (!checkInitialized(result)) return;
        
        Logger.info(NPStringFog.decode(""));
        
        try {
            playerManager.resetCachedState();
            
            Logger.info(NPStringFog.decode(""));
            
            result.success(0);
        } catch (Exception e) {
            Logger.error(NPStringFog.decode(""), e);
            result.success(1);
        }
    }
    
    /**
     * Teardown runs in a fixed order. RTMP players stop first. Remote RTC audio is muted before
     * forceLeaveAll, so nothing is heard while leaving. Playback is then stopped and its state
     * reset. The reply is 0 whatever each step returns; only an exception reaches Flutter, through
     * onMethodCall.
     */
    public final void forceLeaveAllChannels(MethodCall call, Result result) {
        if (!checkInitialized(result)) return;

        Logger.info("Force leaving all channels");
        Logger.warn("PKV2-FIX: [ForceLeave] 🔥 强制停止所有RTMP播放器（防止切后台恢复）");

        // 强制停止所有RTMP播放器
        playerManager.forceStopRtmpPlayers();

        // 无条件离开RTC频道
        ChannelManager channelManager = ChannelManager.getInstance();
        if (channelManager != null) {
            Logger.warn("PKV2-FIX: [ForceLeave] 🔥 无条件离开 RTC 频道（不检查 isJoined 状态）");
            channelManager.muteAllRemoteAudio(true);
            channelManager.forceLeaveAll();
        }

        playerManager.stopPlaying();
        playerManager.resetPlaybackState();
        result.success(0);
    }

    /**
     * 停止本地相机预览
     */
    public final void stopLocalPreview(MethodCall call, Result result) {
        // Returns the ChannelManager's code. It replies NOT_INITIALIZED when that singleton is
        // absent, even though the plugin itself passed checkInitialized.
        if (!checkInitialized(result)) return;
        
        Logger.info("PKV2-I: [Preview] Stopping local camera preview");
        
        ChannelManager channelManager = ChannelManager.getInstance();
        if (channelManager != null) {
            int retCode = channelManager.stopLocalPreview();
            Logger.info("PKV2-I: [Preview] Local preview stopped with result: " + retCode);
            result.success(retCode);
        } else {
            Logger.error("PKV2-E: [Preview] ChannelManager not initialized");
            result.error("NOT_INITIALIZED", "ChannelManager not initialized", null);
        }
    }
    
    /**
     * 切换摄像头
     */
    public final void switchCamera(MethodCall call, Result result) {
        // Goes through PrivateChatController, not ChannelManager, and replies with its code.
        if (!checkInitialized(result)) return;
        
        Logger.info("PKV2-I: [PrivateChat] Switching camera");
        
        PrivateChatController pcm = PrivateChatController.getInstance();
        int retCode = pcm.switchCamera();
        result.success(retCode);
    }
    
    /**
     * 设置镜像状态
     */
    public final void setPrivateChatMirror(MethodCall call, Result result) {
        // isMirror is passed unchanged to setMirrorEnabled. The log line describes the effect as
        // the reverse of the flag.
        if (!checkInitialized(result)) return;
        
        Boolean isMirror = call.argument("isMirror");
        if (isMirror == null) {
            result.error("INVALID_PARAMS", "isMirror is required", null);
            return;
        }
        
        // 反转逻辑：Flutter传递isMirror=true时，实际禁用镜像效果
        Logger.info("PKV2-I: [PrivateChat] Setting mirror - isMirror: " + isMirror + " (inverted logic: actual " + (isMirror ? "DISABLED" : "ENABLED") + ")");
        
        PrivateChatController pcm = PrivateChatController.getInstance();
        int retCode = pcm.setMirrorEnabled(isMirror);
        result.success(retCode);
    }
    
    /**
     * 设置私聊视频参数（统一接口）
     */
    public final void setPrivateChatVideoArgs(MethodCall call, Result result) {
        // Takes the whole argument map and hands it to applyPrivateChatParams. A null controller
        // yields MANAGER_NULL, and an exception yields SET_ARGS_FAILED with the message as
        // details. Success is 0, since no result from applyPrivateChatParams is used.
        if (!checkInitialized(result)) return;
        
        Map<String, Object> videoArgs = call.arguments();
        
        if (videoArgs == null) {
            result.error("INVALID_PARAMS", "Video args is required", null);
            return;
        }
        
        Logger.info(NPStringFog.decode("") + videoArgs.toString());
        
        try {
            PrivateChatController pcm = PrivateChatController.getInstance();
            if (pcm != null) {
                pcm.applyPrivateChatParams(videoArgs);
                Logger.info(NPStringFog.decode(""));
                result.success(0);
            } else {
                Logger.warn(NPStringFog.decode(""));
                result.error("MANAGER_NULL", "PrivateChatManager is null", null);
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
            result.error("SET_ARGS_FAILED", "Failed to set private chat video args", e.getMessage());
        }
    }
    
    /**
     * 开启/关闭视频流
     */
    public final void enablePrivateChatVideo(MethodCall call, Result result) {
        // The flag key is enabled. It targets the local video of the private chat controller,
        // unlike enableLocalPreviewVideo, which goes through ChannelManager.
        if (!checkInitialized(result)) return;

        Boolean enable = call.argument("enabled");
        if (enable == null) {
            result.error("INVALID_PARAMS", "Video enabled flag is required", null);
            return;
        }

        Logger.info("PKV2-I: [PrivateChat] Enabling private chat video: " + enable);

        PrivateChatController pcm = PrivateChatController.getInstance();
        int retCode = pcm.setLocalVideoEnabled(enable);
        result.success(retCode);
    }

    /**
     * 开启/关闭本地预览视频流
     */
    public final void enableLocalPreviewVideo(MethodCall call, Result result) {
        // The ChannelManager singleton is used here without a null check. An absent instance
        // raises an exception that onMethodCall turns into PLUGIN_ERROR.
        if (!checkInitialized(result)) return;

        Boolean enable = call.argument("enabled");
        if (enable == null) {
            result.error("INVALID_PARAMS", "Video enabled flag is required", null);
            return;
        }

        Logger.info("PKV2-I: [Preview] Enabling local preview video: " + enable);

        ChannelManager cm = ChannelManager.getInstance();
        int retCode = cm.setLocalVideoEnabled(enable);
        result.success(retCode);
    }

    /**
     * 开启/关闭本地预览音频流
     */
    public final void enableLocalPreviewAudio(MethodCall call, Result result) {
        // Same pattern as enableLocalPreviewVideo for the audio side of ChannelManager, with the
        // same enabled key and a pass-through code.
        if (!checkInitialized(result)) return;

        Boolean enable = call.argument("enabled");
        if (enable == null) {
            result.error("INVALID_PARAMS", "Audio enabled flag is required", null);
            return;
        }

        Logger.info("PKV2-I: [Preview] Enabling local preview audio: " + enable);

        ChannelManager cm = ChannelManager.getInstance();
        int retCode = cm.setLocalAudioEnabled(enable);
        result.success(retCode);
    }

    /**
     * 开启/关闭私聊音频流
     */
    public final void enablePrivateChatAudio(MethodCall call, Result result) {
        // Same pattern on PrivateChatController.setLocalAudioEnabled, with its code as the reply.
        if (!checkInitialized(result)) return;

        Boolean enable = call.argument("enabled");
        if (enable == null) {
            result.error("INVALID_PARAMS", "Audio enabled flag is required", null);
            return;
        }

        Logger.info("PKV2-I: [PrivateChat] Enabling private chat audio: " + enable);

        PrivateChatController pcm = PrivateChatController.getInstance();
        int retCode = pcm.setLocalAudioEnabled(enable);
        result.success(retCode);
    }

    /**
     * 关闭/开启远端音频流
     */
    public final void muteRemoteAudioStream(MethodCall call, Result result) {
        // Both uid and muted are required. The mute applies to that one remote user through
        // ChannelManager, unlike immediatelyMuteAllAudio, which covers every remote stream.
        if (!checkInitialized(result)) return;

        Integer uid = call.argument("uid");
        Boolean muted = call.argument("muted");

        if (uid == null || muted == null) {
            result.error("INVALID_PARAMS", "UID and muted flag are required", null);
            return;
        }

        Logger.info("PKV2-I: [Plugin] Mute remote audio stream - UID: " + uid + ", Muted: " + muted);

        ChannelManager cm = ChannelManager.getInstance();
        int retCode = cm.muteRemoteAudio(uid, muted);
        Logger.info("PKV2-I: [Plugin] Mute remote audio stream result: " + retCode);
        result.success(retCode);
    }

    /**
     * 通知房间切换
     */
    public final void notifyRoomSwitch(MethodCall call, Result result) {
        // isNext defaults to false when absent. Errors from switchToVideo are logged and
        // swallowed, so once roomId passes the null check Flutter gets 0.
        if (!checkInitialized(result)) return;

        String currentRoomId = call.argument("roomId");
        Boolean isNext = call.argument("isNext");
        
        if (currentRoomId == null) {
            result.error("INVALID_PARAMS", "房间ID不能为空", null);
            return;
        }
        
        Logger.info("" + currentRoomId + ", isNext=" + isNext);
        
        try {
            playerManager.switchToVideo(currentRoomId, isNext != null ? isNext : false);
            Logger.info(NPStringFog.decode("") + currentRoomId);
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
        
        result.success(0);
    }
    
    /**
     * 更新当前房间ID
     */
    public final void updateCurrentRoomId(MethodCall call, Result result) {
        // Here roomId must be an integer, whereas notifyRoomSwitch reads it as a string. A value
        // of the wrong type fails the typed read and surfaces as PLUGIN_ERROR from onMethodCall.
        if (!checkInitialized(result)) return;
        
        Integer roomId = call.argument("roomId");
        if (roomId == null) {
            result.error("INVALID_PARAMS", "房间ID不能为空", null);
            return;
        }
        
        Logger.info("PKV2-ROOM: [Plugin] 🏠 收到更新房间ID请求: " + roomId);
        
        playerManager.setRoomId(roomId);
        
        result.success(0);
    }
    
    /**
     * 切换私聊视频位置
     */
    public final void switchPrivateChatVideoPosition(MethodCall call, Result result) {
        // No arguments are read. toggleSwap is called and 0 is returned.
        if (!checkInitialized(result)) return;
        
        Logger.info("Switching private chat video position");
        
        PrivateChatController pcm = PrivateChatController.getInstance();
        pcm.toggleSwap();
        result.success(0);
    }
    
    /**
     * 设置私聊视频可见性
     */
    public final void setPrivateChatVideoVisible(MethodCall call, Result result) {
        // Both flags are required and are applied together in one setVideoVisibility call.
        if (!checkInitialized(result)) return;
        
        Boolean isLocalVisible = call.argument("isLocalVisible");
        Boolean isRemoteVisible = call.argument("isRemoteVisible");
        
        if (isLocalVisible == null || isRemoteVisible == null) {
            result.error("INVALID_PARAMS", "Local and remote visibility flags are required", null);
            return;
        }
        
        Logger.info("Setting private chat video visible - local: " + isLocalVisible + ", remote: " + isRemoteVisible);
        
        PrivateChatController pcm = PrivateChatController.getInstance();
        pcm.setVideoVisibility(isLocalVisible, isRemoteVisible);
        result.success(0);
    }
    
    /**
     * 设置私聊头像信息
     * 
     * @param call Flutter方法调用，包含头像信息
     * @param result Flutter结果回调
     */
    public final void setPrivateChatAvatarInfo(MethodCall call, Result result) {
        // The whole argument map is the avatar info. The reply is 0 once it is handed to the
        // controller.
        if (!checkInitialized(result)) return;
        
        Map<String, Object> avatarInfo = call.arguments();
        
        if (avatarInfo == null) {
            result.error("INVALID_PARAMS", "Avatar info is required", null);
            return;
        }
        
        Logger.info("Setting private chat avatar info: " + avatarInfo.toString());
        
        // 使用PrivateChatManager设置头像信息
        PrivateChatController privateChatManager = PrivateChatController.getInstance();
        privateChatManager.setAvatarInfo(avatarInfo);
        result.success(0);
    }
    
    /**
     * 开始本地预览
     */
    public final void startLocalPreview(MethodCall call, Result result) {
        // Counterpart of stopLocalPreview, with the same NOT_INITIALIZED path when ChannelManager
        // is absent.
        if (!checkInitialized(result)) return;
        
        Logger.info("PKV2-I: [Preview] Starting local camera preview");
        
        ChannelManager channelManager = ChannelManager.getInstance();
        if (channelManager != null) {
            int retCode = channelManager.startLocalPreview();
            Logger.info("PKV2-I: [Preview] Local preview started with result: " + retCode);
            result.success(retCode);
        } else {
            Logger.error("PKV2-E: [Preview] ChannelManager not initialized");
            result.error("NOT_INITIALIZED", "ChannelManager not initialized", null);
        }
    }
    
    /**
     * forceClearProtection is optional and counts only when explicitly true. Each reply is sent
     * inside its own try. A Result that was already answered is then logged rather than throwing
     * back into onMethodCall, which would try to answer again.
     */
    public final void setPlayMode(MethodCall call, Result result) {
        if (!checkInitialized(result)) return;
        
        Integer playMode = call.argument("playMode");
        if (playMode == null) {
            result.error("INVALID_PARAMS", "Play mode is required", null);
            return;
        }
        
        Boolean forceClearProtection = call.argument("forceClearProtection");
        boolean shouldClearProtection = forceClearProtection != null && forceClearProtection;
        
        Logger.info("Setting play mode: " + playMode + ", forceClearProtection: " + shouldClearProtection);
        
        try {
            // 设置播放模式
            int retCode = playerManager.setPlayModeWithClear(playMode, shouldClearProtection);
            Logger.info("🔥 setPlayMode returned: " + retCode);
            
            // 安全发送结果，避免重复调用
            try {
                // retCode comes straight from setPlayModeWithClear, so non-zero codes also reach
                // Flutter as success.
                result.success(retCode);
                Logger.info("🔥 Result sent successfully: " + retCode);
            } catch (IllegalStateException e) {
                Logger.error("🔥 Result already called in handleSetPlayMode: " + e.getMessage(), e);
            } catch (Exception e) {
                Logger.error("🔥 Exception while sending result in handleSetPlayMode: " + e.getMessage(), e);
            }
        } catch (Exception e) {
            Logger.error("🔥 Exception in setPlayMode: " + e.getMessage(), e);
            try {
                result.error("SET_PLAY_MODE_ERROR", "Failed to set play mode: " + e.getMessage(), null);
            } catch (IllegalStateException ex) {
                Logger.error("🔥 Result already called when handling exception: " + ex.getMessage(), ex);
            } catch (Exception ex) {
                Logger.error("🔥 Exception while sending error result: " + ex.getMessage(), ex);
            }
        }
    }
    
    /**
     * Applies the single or PK layout in steps. usePKLayout must be present, and
     * LayoutInterceptorHub may veto. Unless forceUpdate is true, two guards drop play_mode_sync
     * requests that contradict the current mode. Then the target uid and PK geometry are cached
     * and the manager lays out the views. Vetoed and dropped requests still reply 0, the same as
     * success.
     */
    public final void updateVideoLayout(MethodCall call, Result result) {
        if (!checkInitialized(result)) return;
        
        Boolean usePKLayout = call.argument("usePKLayout");
        // This local String named context hides the Context field for the rest of the method. It
        // holds the caller's tag, which the guards below search for play_mode_sync.
        String context = call.argument("context");
        Double pkTop = call.argument("pkTop");
        Double pkHeight = call.argument("pkHeight");
        Double pkWidth = call.argument("pkWidth");
        Boolean cacheParams = call.argument("cacheParams");
        Boolean forceUpdate = call.argument("forceUpdate");
        
        // 调试：记录完整的updateVideoLayout调用参数
        Logger.info("PKV2-LAYOUT-DEBUG: [Plugin.handleUpdateVideoLayout] usePKLayout=" + usePKLayout +
                    ", context=" + context +
                    ", pkTop=" + pkTop +
                    ", pkHeight=" + pkHeight +
                    ", forceUpdate=" + forceUpdate +
                    ", currentPlayMode=" + playerManager.getPlayState());
        
        if (usePKLayout == null) {
            result.error("INVALID_ARGUMENT", "usePKLayout is required", null);
            return;
        }

        // 拦截器检查
        Map<String, Object> callArgs = (Map<String, Object>) call.arguments;
        LayoutInterceptorHub.InterceptResult interceptResult =
            LayoutInterceptorHub.getInstance().intercept("updateVideoLayout", callArgs);
        if (!interceptResult.isAllowed()) {
            Logger.warn("🛡️ [Native] LayoutInterceptor 阻止 updateVideoLayout: " + interceptResult.reason);
            result.success(0);
            return;
        }
        
        Logger.info(NPStringFog.decode("") + usePKLayout + ", context: " + context + 
                   ", cacheParams: " + cacheParams + ", forceUpdate: " + forceUpdate);
        
        // The mode is read once here and used by both guards. Later changes are picked up only by
        // the posted binding check.
        int currentPlayMode = playerManager.getPlayState();
        boolean isPKMode = isPkPlayMode(currentPlayMode);
        
        // 强制布局更新模式 - 跳过所有验证逻辑
        if (forceUpdate != null && forceUpdate) {
            Logger.info("PKV2-FORCE: [Native] 🚀 强制布局更新请求，跳过所有验证");
            Logger.info("PKV2-FORCE: [Native]   - context: " + context);
            Logger.info(NPStringFog.decode("") + currentPlayMode);
            Logger.info(NPStringFog.decode("") + (usePKLayout ? NPStringFog.decode("") : ""));
        } else {
            // 验证模式冲突，防止 play_mode_sync 的单点布局覆盖PK模式
            if (!usePKLayout && isPKMode && context != null && context.contains("play_mode_sync")) {
                // For example, in mode 5 a play_mode_sync call asking for the single layout is
                // dropped with 0. The same request with another context, or with forceUpdate true,
                // goes through.
                Logger.warn(NPStringFog.decode("") + currentPlayMode + NPStringFog.decode("") + context);
                result.success(0); // 返回成功但不执行布局更新
                return;
            }
            
            // 验证单点模式冲突，防止 play_mode_sync 的PK布局覆盖单点播放
            if (usePKLayout && !isPKMode && currentPlayMode != 0) {
                // A play_mode_sync request for the PK layout is dropped while a non-PK mode such
                // as 1 or 2 is playing. Mode 0 is exempt, so with nothing playing the PK layout
                // can still be applied.
                if (context != null && context.contains("play_mode_sync")) {
                    Logger.warn(NPStringFog.decode("") + currentPlayMode + NPStringFog.decode("") + context);
                    result.success(0); // 返回成功但不执行布局更新
                    return;
                }
            }
        }
        
        Integer dstTargetUid = call.argument("dstTargetUid");
        // Only positive uids are stored. 0 or a negative value leaves the earlier target
        // untouched.
        if (dstTargetUid != null && dstTargetUid > 0) {
            playerManager.setDstTargetRemoteUid(dstTargetUid);
        }
        
        // 缓存参数（如果需要）
        if (cacheParams != null && cacheParams && pkTop != null && pkHeight != null) {
            // Caching needs cacheParams true plus top and height. Width may be null and is cached
            // as null. switchLayoutMode reads these cached values later for PK_DUAL.
            Logger.info(NPStringFog.decode("") + pkTop + ", height: " + pkHeight + ", width: " + pkWidth);
            playerManager.cachePkLayout(pkTop, pkHeight, pkWidth);
        }
        
        // 更新布局
        int retCode;
        if (forceUpdate != null && forceUpdate) {
            // The flag passed to the manager equals forceUpdate, so forced requests also skip any
            // checks the manager applies.
            retCode = playerManager.updateVideoLayout(usePKLayout, true); // 强制更新
        } else {
            retCode = playerManager.updateVideoLayout(usePKLayout, false); // 常规更新
        }
        
        if (retCode == 0) {
            // On success the binding event is posted rather than sent inline, so it runs after
            // this method has replied. A non-zero code sends no binding event.
            Handler postHandler = new Handler(Looper.getMainLooper());
            // 在主线程重新检查播放模式并发送视图绑定事件
            postHandler.post(() -> checkModeAndSendViewBinding(usePKLayout, postHandler));
        }
        
        result.success(retCode);
    }

    /**
     * Reads the mode again at post time, since it may have changed after updateVideoLayout. During
     * a room switch, mode 0 is sent as it is. A PK request whose mode is not yet PK is checked
     * once more after 100 ms through recheckModeAndSendViewBinding on the same Handler. Any other
     * case sends the current mode straight away.
     */
    public final void checkModeAndSendViewBinding(Boolean usePKLayout, Handler postHandler) {
        int playMode = playerManager.getPlayState();
        
        // 房间切换中且playMode=0时，跳过恢复逻辑
        boolean isRoomSwitching = playerManager.isRoomSwitching();
        if (isRoomSwitching && playMode == 0) {
            Logger.warn("PKV2-LAYOUT: 🔄 房间切换中，playMode=0 是正确的，跳过PK布局保护");
            sendViewBindingEvent(playMode, playerManager);
            return;
        }
        
        if (usePKLayout && !isPkPlayMode(playMode)) {
            Logger.warn("" + playMode + "");
            postHandler.postDelayed(() -> recheckModeAndSendViewBinding(usePKLayout), 100);
        } else {
            // 保护PK模式，但只在不是房间切换时才恢复
            if (playMode == 0 && usePKLayout && !isRoomSwitching) {
                playMode = 5;
                Logger.warn("" + playMode);
            }
            sendViewBindingEvent(playMode, playerManager);
        }
    }

    /**
     * Codes 3 to 6 count as PK; 0, 1, 2, 7 and 8 do not. forceLayoutRefresh uses PlayMode.isPkMode
     * instead of this helper.
     */
    public final boolean isPkPlayMode(int playMode) {
        return playMode == 3 ||
               playMode == 4 ||
               playMode == 5 ||
               playMode == 6;
    }

    /**
     * 延迟 200ms 重新排布 PK 双屏容器
     */
    public final void refreshContainerDelayed() {
        // The container is looked up now and captured, and layoutDualPanes runs 200 ms later on
        // the main looper. If the player or container is missing, nothing is scheduled. The
        // delayed task has its own catch, because the outer try has already ended when it runs.
        try {
            if (playerManager.getPlayer() == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }
            PlayerLayoutContainer container = playerManager.getPlayer().getLayoutContainer();
            if (container == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    container.layoutDualPanes();
                    Logger.info(NPStringFog.decode(""));
                } catch (Exception e) {
                    Logger.error(NPStringFog.decode("") + e.getMessage(), e);
                }
            }, 200);
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage(), e);
        }
    }

    /**
     * Runs once, with no further retries. If the mode is still 0 and no room switch is under way,
     * a PK request is reported as mode 5; any other mode is sent unchanged. For example, with mode
     * 0, no switch and usePKLayout true, the event carries playMode 5 and viewType both.
     */
    public final void recheckModeAndSendViewBinding(Boolean usePKLayout) {
        int retryPlayMode = playerManager.getPlayState();
        Logger.info("PKV2-LAYOUT: 🔧 重新检查后的播放模式: " + retryPlayMode);
        
        // 房间切换中且playMode=0时，跳过恢复逻辑
        boolean isRoomSwitching = playerManager.isRoomSwitching();
        if (isRoomSwitching && retryPlayMode == 0) {
            Logger.warn("PKV2-LAYOUT: 🔄 延迟检查时仍在房间切换中，playMode=0 是正确的，跳过PK布局保护");
            sendViewBindingEvent(retryPlayMode, playerManager);
            return;
        }
        
        if (retryPlayMode == 0 && usePKLayout && !isRoomSwitching) {
            retryPlayMode = 5;
            Logger.warn("" + retryPlayMode);
        }
        sendViewBindingEvent(retryPlayMode, playerManager);
    }

    /**
     * Takes the sizes in pixels from the live PlayerLayoutContainer. PK modes get half the
     * container width per pane and the full height, so a 1080 by 2296 container gives 540 by 2296.
     * An odd width such as 1081 still gives 540 through integer division. Other modes get the full
     * width. With no container, a fixed 1080 by 2296 is used. viewType is main for modes 1 and 2,
     * both for 3 to 6, and unknown otherwise.
     */
    public final void sendViewBindingEvent(int playMode, PlayerManager playerManager) {
        Map<String, Object> layoutParams = new HashMap<>();
        
        // 动态获取当前容器的实际尺寸
        View parentView = PlayerLayoutContainer.getCurrentInstance();
        if (parentView != null && isPkPlayMode(playMode)) {
            // PK模式：双屏布局，每个屏幕宽度 = 容器宽度 / 2
            int halfWidth = parentView.getWidth() / 2;
            int height = parentView.getHeight();
            int fullWidth = parentView.getWidth();
            layoutParams.put("width", halfWidth);
            layoutParams.put("height", height);
            layoutParams.put("", 0.0);
            layoutParams.put("", 0.0);
            Logger.info("" + halfWidth + "" + height + NPStringFog.decode("") + fullWidth + "" + height + ")");
        } else if (parentView != null) {
            // 单屏布局使用全宽
            int width = parentView.getWidth();
            int height = parentView.getHeight();
            layoutParams.put("width", width);
            layoutParams.put("height", height);
            layoutParams.put("", 0.0);
            layoutParams.put("", 0.0);
            Logger.info("" + width + "" + height);
        } else {
            // 默认值（如果无法获取父容器尺寸）
            layoutParams.put("width", 1080);
            layoutParams.put("height", 2296);
            layoutParams.put("", 0.0);
            layoutParams.put("", 0.0);
            Logger.warn(NPStringFog.decode(""));
        }
        
        // 根据 playMode 确定 viewType
        String viewType;
        switch (playMode) {
            case 1:
            case 2:
                viewType = "main";
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                viewType = "both";
                break;
            default:
                viewType = "unknown";
        }
        
        // 事件通过 EventCenter 发送给 Flutter
        Logger.info("PKV2-I: [FlutterPlayerKitV2Plugin] 🎯 布局更新完成，发送视图绑定事件 - playMode: " + playMode + ", viewType: " + viewType);
        // Sent only when the EventCenter singleton exists; otherwise the computed layout is
        // discarded.
        EventCenter eventCenter = EventCenter.getInstance();
        if (eventCenter != null) {
            eventCenter.dispatchViewBinding(playMode, viewType, layoutParams);
        }
    }
    
    /**
     * Needs no initialization. A missing flag replies 2 and leaves the stored state unchanged.
     */
    public final void setBackgroundState(MethodCall call, Result result) {
        Boolean isBackground = call.argument("isBackground");
        
        if (isBackground != null) {
            applyBackgroundState(isBackground);
            Logger.info(NPStringFog.decode("") + isBackground);
            result.success(0);
        } else {
            Logger.warn(NPStringFog.decode(""));
            result.success(2);
        }
    }

    /**
     * Forwards the flag to the FirstFrameManager singleton and replies 0.
     */
    public final void setAnimatingState(MethodCall call, Result result) {
        if (!checkInitialized(result)) return;

        Boolean isAnimating = call.argument("isAnimating");
        if (isAnimating == null) {
            result.error("INVALID_ARGUMENT", "isAnimating is required", null);
            return;
        }

        Logger.info("Setting animating state: " + isAnimating);
        FirstFrameManager.getInstance().setAnimating(isAnimating);
        result.success(0);
    }
    
    /**
     * 网络恢复：恢复RTMP播放器，RTC模式下刷新RTC通道
     */
    public final void onNetworkRestored(MethodCall call, Result result) {
        // Recovers RTMP players first. Then, only in modes 1, 3, 4 and 6, it refreshes RTC remote
        // mute state. resumeCount is the sum, so 2 recovered players and 1 refresh give 3, and
        // modes 2 and 5 report rtcRefreshCount 0. Exceptions reply 1 instead of a map, so Flutter
        // has to accept both reply types.
        if (!checkInitialized(result)) return;
        
        Logger.info("");
        
        try {
            // 1. 恢复RTMP播放器
            int rtmpResumeCount = playerManager.recoverAfterNetwork();
            Logger.info("" + rtmpResumeCount + NPStringFog.decode(""));

            // 2. RTC模式需要刷新RTC通道
            int playMode = playerManager.getPlayState();
            int rtcRefreshCount = 0;
            
            if (playMode == 1 || 
                playMode == 3 ||
                playMode == 4 ||
                playMode == 6) {
                
                Logger.info("🌐 [Android-Plugin] 当前是RTC模式(playMode=" + playMode + NPStringFog.decode(""));
                
                rtcRefreshCount = playerManager.refreshRemoteMute();
                Logger.info("" + rtcRefreshCount + NPStringFog.decode(""));
            }
            
            Logger.info("" + rtmpResumeCount + NPStringFog.decode("") + rtcRefreshCount);
            
            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            response.put("resumeCount", rtmpResumeCount + rtcRefreshCount);
            response.put("rtmpResumeCount", rtmpResumeCount);
            response.put("rtcRefreshCount", rtcRefreshCount);
            response.put("timestamp", System.currentTimeMillis());
            
            result.success(response);
        } catch (Exception e) {
            Logger.error("" + e.getMessage(), e);
            result.success(1);
        }
    }
    
    /**
     * 立即暂停所有播放视频流
     */
    public final void pausePlay(MethodCall call, Result result) {
        // Pausing goes through muteAllPlayers, whose code is the reply. An exception gives 1.
        if (!checkInitialized(result)) return;

        Logger.info(NPStringFog.decode(""));

        try {
            int retCode = playerManager.muteAllPlayers();
            Logger.info(NPStringFog.decode("") + retCode);
            result.success(retCode);
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage(), e);
            result.success(1);
        }
    }

    /**
     * 立即恢复所有播放视频流
     */
    public final void resumePlay(MethodCall call, Result result) {
        // Counterpart of pausePlay through resumeAll, with the same reply of 1 on exception.
        if (!checkInitialized(result)) return;

        Logger.info(NPStringFog.decode(""));

        try {
            int retCode = playerManager.resumeAll();
            Logger.info(NPStringFog.decode("") + retCode);
            result.success(retCode);
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage(), e);
            result.success(1);
        }
    }

    /**
     * 原生 Activity/Fragment 生命周期已恢复（onResume）
     */
    public final void onResume(MethodCall call, Result result) {
        // 应用进入前台
        applyBackgroundState(false);

        // The background flag is cleared before checkInitialized, so the app is marked foreground
        // even when the plugin is not initialized. After that the steps are ordered: lost-player
        // check, PK relayout, the mode 8 and mode 7 early exits, local video restore, and view
        // visibility.
        Logger.info(NPStringFog.decode(""));
        if (!checkInitialized(result)) return;

        try {
            ChannelManager cm = ChannelManager.getInstance();
            // PlayerManager is used without a null check because checkInitialized passed.
            // ChannelManager may be null, and each use below checks it.
            int playMode = playerManager.getPlayState();

            Logger.info(NPStringFog.decode("") + playMode);

            // 1. 检测播放器是否丢失，并上报
            if (playMode == 5) {
                // Modes 5, 4 and 6 all run the same lost-player check. In mode 5,
                // reportLostPlayers also checks the second session.
                Logger.info(NPStringFog.decode(""));
                reportLostPlayers();
            } else if (playMode == 4 || playMode == 6) {
                Logger.info(NPStringFog.decode(""));
                reportLostPlayers();
            }

            // PK模式下触发容器位置刷新
            boolean isPKActive = isPkPlayMode(playMode);

            if (isPKActive) {
                Logger.info("");
                // PK modes run the dual-pane layout again 200 ms later through
                // refreshContainerDelayed.
                refreshContainerDelayed();
            }

            // 2. 后台预览模式特殊处理
            if (playMode == 8) {
                // 只恢复摄像头预览，视图保持可见
                Logger.info("PKV2-I: [Android-Plugin] 🔥 预览模式前台恢复 - 只恢复摄像头，视图保持可见");

                // Mode 8 restarts only the camera preview and then returns, so the video re-enable
                // and view visibility steps below are skipped.
                if (cm != null && cm.getEngine() != null) {
                    cm.getEngine().startPreview();
                    Logger.info(NPStringFog.decode(""));
                }

                Logger.info(NPStringFog.decode(""));
                result.success(0);
                return;
            }

            // 私聊模式：重新绑定视频Canvas，视频未开启时直接返回
            if (playMode == 7) {
                PrivateChatController pcm = PrivateChatController.getInstance();
                if (pcm != null) {
                    // localVideoEnabled is read before resumeFromBackground runs, so the early
                    // return uses the state from before the rebind.
                    boolean videoEnabled = pcm.localVideoEnabled;
                    Logger.info(NPStringFog.decode("") + videoEnabled);
                    Logger.info("PKV2-I: [Android-Plugin] 🔄 调用onResumeFromBackground进行视频Canvas重新绑定");
                    pcm.resumeFromBackground();
                    if (!videoEnabled) {
                        Logger.info(NPStringFog.decode(""));
                        result.success(0);
                        return;
                    }
                    Logger.info(NPStringFog.decode(""));
                }
            }

            // 3. 恢复本地视频和相机
            if (cm != null && cm.getEngine() != null) {
                // Enables local video and unmutes the local stream that onStop muted. This runs in
                // every mode except 8. In mode 7 it runs only when local video was enabled or the
                // controller is absent.
                cm.getEngine().enableLocalVideo(true);
                cm.getEngine().muteLocalVideoStream(false);

                // 私聊模式下确保摄像头和麦克风持续发布
                if (playMode == 7) {
                    try {
                        // A fresh ChannelMediaOptions sets only the two publish fields. A failure
                        // here is logged and does not change the reply.
                        ChannelMediaOptions options = new ChannelMediaOptions();
                        options.publishCameraTrack = true;
                        options.publishMicrophoneTrack = true;
                        cm.getEngine().updateChannelMediaOptions(options);
                        Logger.info("");
                    } catch (Exception e) {
                        Logger.warn(NPStringFog.decode("") + e.getMessage());
                    }
                }
            }

            // 4. 恢复所有播放器视图为 VISIBLE
            if (playerManager.getPlayer() != null) {
                // All four views are made visible without conditions, which undoes any GONE set by
                // onStop.
                View mainView = playerManager.getPlayer().getMainView();
                View mainSideView = playerManager.getPlayer().getMainSideView();

                if (mainView != null) {
                    mainView.setVisibility(View.VISIBLE);
                    Logger.info(NPStringFog.decode(""));
                }
                if (mainSideView != null) {
                    mainSideView.setVisibility(View.VISIBLE);
                    Logger.info(NPStringFog.decode(""));
                }

                View subView = playerManager.getPlayer().getSubView();
                View subSideView = playerManager.getPlayer().getSubSideView();

                if (subView != null) {
                    subView.setVisibility(View.VISIBLE);
                    Logger.info(NPStringFog.decode(""));
                }
                if (subSideView != null) {
                    subSideView.setVisibility(View.VISIBLE);
                    Logger.info(NPStringFog.decode(""));
                }
            }

            result.success(0);
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage(), e);
            result.success(1); // 返回通用错误码
        }
    }
    

    /**
     * Activity/Fragment 生命周期已停止（onStop）
     * 
     * 后台预览模式只停止摄像头预览，保持视图可见；
     * 其他场景在后台播放服务未运行时隐藏视图
     */
    public final void onStop(MethodCall call, Result result) {
        // Mode 8 stops only the camera preview and returns, keeping the views and the local
        // stream. In other modes, each of the four player views is set to GONE unless the RTMP
        // playback service is running. The local video stream is muted in every case, even with
        // the service running. Exceptions reply 1, and the background flag is not changed here.
        Logger.info(NPStringFog.decode(""));
        if (!checkInitialized(result)) return;
        
        try {
            int playMode = playerManager.getPlayState();
            Logger.info(NPStringFog.decode("") + playMode);
            
            // 后台预览模式特殊处理
            if (playMode == 8) {
                Logger.info("");
                
                // In this mode only the preview stops. The local stream is not muted, unlike the
                // path below.
                ChannelManager cm = ChannelManager.getInstance();
                if (cm != null && cm.getEngine() != null) {
                    // 只停止摄像头预览，不停止视频流
                    cm.getEngine().stopPreview();
                    Logger.info(NPStringFog.decode(""));
                }
                
                // 视图保持可见，不执行后续的视图隐藏逻辑
                result.success(0);
                return;
            }
            
            if (playerManager.getPlayer() != null) {
                View mainView = playerManager.getPlayer().getMainView();
                View mainSideView = playerManager.getPlayer().getMainSideView();
                
                if (mainView != null) {
                    // The service state is read once per view, so a service that stops partway
                    // through can leave some views hidden and others visible.
                    if (RtmpPlaybackService.isRunning()) {
                        Logger.info(NPStringFog.decode(""));
                    } else {
                        mainView.setVisibility(View.GONE);
                        Logger.info(NPStringFog.decode(""));
                    }
                }
                if (mainSideView != null) {
                    if (RtmpPlaybackService.isRunning()) {
                        Logger.info(NPStringFog.decode(""));
                    } else {
                        mainSideView.setVisibility(View.GONE);
                        Logger.info(NPStringFog.decode(""));
                    }
                }
                
                View subView = playerManager.getPlayer().getSubView();
                View subSideView = playerManager.getPlayer().getSubSideView();
                
                if (subView != null) {
                    if (RtmpPlaybackService.isRunning()) {
                        Logger.info(NPStringFog.decode(""));
                    } else {
                        subView.setVisibility(View.GONE);
                        Logger.info(NPStringFog.decode(""));
                    }
                }
                if (subSideView != null) {
                    if (RtmpPlaybackService.isRunning()) {
                        Logger.info(NPStringFog.decode(""));
                    } else {
                        subSideView.setVisibility(View.GONE);
                        Logger.info(NPStringFog.decode(""));
                    }
                }
            }

            ChannelManager cm = ChannelManager.getInstance();

            if (cm != null && cm.getEngine() != null) {
                // 停止本地视频推流
                cm.getEngine().muteLocalVideoStream(true);

                Logger.info(NPStringFog.decode(""));
            }
            
            result.success(0); // 成功
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage(), e);
            result.success(1); // 返回通用错误码
        }
    }
    
    /**
     * 单点模式下强制刷新布局到全屏
     */
    public final void forceLayoutRefresh(MethodCall call, Result result) {
        // Uses PlayMode.isPkMode rather than isPkPlayMode. Only non-PK modes call
        // forceVideoLayout(false); PK modes just report. The reply map includes the mode and a
        // timestamp in milliseconds since the epoch, and failures reply 1.
        if (!checkInitialized(result)) return;

        Logger.warn("");

        try {
            // 1. 检查当前播放模式
            int currentPlayMode = playerManager.getPlayState();
            boolean isPKMode = PlayMode.isPkMode(currentPlayMode);

            Logger.warn("🔧 [Android-Plugin] 当前播放模式: " + currentPlayMode + NPStringFog.decode("") + isPKMode);

            // 2. 只在单点模式下触发强制刷新
            if (!isPKMode) {
                playerManager.forceVideoLayout(false);
                Logger.warn("🔧 [Android-Plugin] ✅ 已触发PlayerManager强制刷新布局到全屏");
            } else {
                Logger.warn("🔧 [Android-Plugin] 当前是PK模式，跳过强制刷新");
            }

            // 3. 返回当前状态
            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            response.put("currentPlayMode", currentPlayMode);
            response.put("", isPKMode);
            response.put("timestamp", System.currentTimeMillis());

            result.success(response);
        } catch (Exception e) {
            Logger.error("" + e.getMessage(), e);
            result.success(1); // 返回通用错误码
        }
    }

    // ActivityAware 生命周期方法 - 用于 VAP 效果覆盖层
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // The effect manager receives the Activity only if PlayerManager already exists.
        // registerLifecycleCallbacks needs activity set, so it comes after the assignment.
        Logger.info("VAP-DEBUG: Plugin attached to Activity: " + binding.getActivity().getClass().getName());
        this.activity = binding.getActivity();
        
        // 将 Activity 传递给 PlayerLayoutHelper，用于 VAP 效果覆盖层
        if (playerManager != null && playerManager.getEffectManager() != null) {
            playerManager.getEffectManager().attachActivity(this.activity);
        }
        
        // 注册应用生命周期监听器以实现自动前后台检测
        registerLifecycleCallbacks();
    }
    
    @Override
    public void onDetachedFromActivity() {
        // Callbacks are unregistered before activity is cleared. unregisterLifecycleCallbacks
        // reaches the Application through activity and does nothing once it is null.
        Logger.info("VAP-DEBUG: Plugin detached from Activity");
        
        // 注销生命周期监听器
        unregisterLifecycleCallbacks();
        
        this.activity = null;
        
        // 清理 PlayerLayoutHelper 中的 activity 引用
        if (playerManager != null && playerManager.getEffectManager() != null) {
            playerManager.getEffectManager().attachActivity(null);
        }
    }
    
    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // Lifecycle callbacks are not registered again here. The ones from the first attach stay
        // in place, because the config-change detach leaves them alone.
        Logger.info("VAP-DEBUG: Plugin reattached to Activity after config changes");
        this.activity = binding.getActivity();
        
        // 重新连接 PlayerLayoutHelper
        if (playerManager != null && playerManager.getEffectManager() != null) {
            playerManager.getEffectManager().attachActivity(this.activity);
        }
    }
    
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Nothing is released, so activity keeps pointing at the old Activity until the reattach
        // replaces it.
        Logger.info("VAP-DEBUG: Plugin detached from Activity for config changes");
        // 短暂分离，不需要清理引用
    }
    
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Logger.info("FlutterPlayerKitV2Plugin attached to engine");
        
        // context and appContext both come from the binding's application context.
        context = binding.getApplicationContext();
        appContext = context;
        // The channel name has to match the Dart side. Setting the handler here makes this
        // instance receive every call on that channel.
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "flutter_player_kit_v2");
        methodChannel.setMethodCallHandler(this);
        
        // 初始化日志控制器
        Logger.init(context, false);
        
        // 启动日志系统
        Logger.start();
        
        // 初始化PlayerManager和EventCenter
        playerManager = PlayerManager.getInstance();
        eventCenter = EventCenter.getInstance();
        
        // 确保单例状态被重置
        if (playerManager.isInitialized()) {
            // The singletons outlive an engine, so state left by an earlier engine in the same
            // process is released and the playback service stopped before this plugin uses them.
            // EventCenter gets the same treatment below.
            Logger.warn("");
            RtmpPlaybackService.stop(context);
            playerManager.release();
        }
        
        if (eventCenter.isInitialized()) {
            Logger.warn("");
            eventCenter.release();
        }
        

        // 处理Context类型，尝试拿到Activity
        if (context instanceof ContextWrapper) {
            // Tries to recover an Activity from the base of the context. When one is found it is
            // stored in activity, which otherwise stays null until onAttachedToActivity.
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base instanceof Activity) {
                activity = (Activity) base;
                Logger.info(NPStringFog.decode("") + activity.getClass().getName());
            } else {
                Logger.warn(NPStringFog.decode("") + base.getClass().getName());
            }
        } else {
                Logger.warn(NPStringFog.decode("") + context.getClass().getName());
        }

        // 设置EventCenter
        eventCenter.setChannel(methodChannel);
        
        // 注册PlatformView工厂
        binding.getPlatformViewRegistry().registerViewFactory(
            "flutter_player_video_view", 
            new PlayerViewFactory(playerManager)
        );
        
        Logger.info("FlutterPlayerKitV2Plugin setup completed");
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Releases what dispose releases and also detaches and drops the channel. No call can
        // reach this instance afterwards, and a fresh engine attach is needed before initialize
        // can run.
        Logger.info("FlutterPlayerKitV2Plugin detached from engine");
        
        // 停止前台服务
        if (context != null) {
            RtmpPlaybackService.stop(context);
        }

        // 清理资源
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
            methodChannel = null;
        }

        if (playerManager != null) {
            playerManager.release();
        }

        if (eventCenter != null) {
            eventCenter.release();
        }

        // 重置状态
        initialized = false;
        
        Logger.info("FlutterPlayerKitV2Plugin cleanup completed");
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Every handler receives the same Result. An exception thrown synchronously inside a
        // handler is answered here as PLUGIN_ERROR, with the message and the exception text. Work
        // posted for later, such as stopEffect off the main thread and cleanupForRoomSwitch, is
        // outside this catch.
        Logger.debug("Method called: " + call.method);

        try {
            switch (call.method) {
                case "initialize":
                    initialize(call, result);
                    break;
                case "setPlayMode":
                    setPlayMode(call, result);
                    break;
                case "startPlay":
                    startPlay(call, result);
                    break;
                case "stopPlay":
                    stopPlay(call, result);
                    break;
                case "notifyRoomSwitch":
                    notifyRoomSwitch(call, result);
                    break;
                case "updateCurrentRoomId":
                    updateCurrentRoomId(call, result);
                    break;
                case "cleanupForRoomSwitch":
                    cleanupForRoomSwitch(call, result);
                    break;
                case "clearPKLayoutCache":
                    clearPKLayoutCache(call, result);
                    break;
                case "forceLeaveAllChannels":
                    forceLeaveAllChannels(call, result);
                    break;
                case "preloadRooms":
                    preloadRooms(call, result);
                    break;

                case "renewToken":
                    renewToken(call, result);
                    break;
                case "playEffect":
                    playEffect(call, result);
                    break;
                case "stopEffect":
                    stopEffect(call, result);
                    break;
                case "stopAllEffects":
                    stopAllEffects(call, result);
                    break;
                case "updateSecondaryChannel":
                    updateSecondaryChannel(call, result);
                    break;
                case "forceStopSecondaryChannel":
                    forceStopSecondaryChannel(call, result);
                    break;
                case "getPlayerState":
                    getPlayerState(call, result);
                    break;
                case "getCurrentPlayMode":
                    getCurrentPlayMode(call, result);
                    break;
                case "switchLayoutMode":
                    switchLayoutMode(call, result);
                    break;
                case "setAnimatingState":
                    setAnimatingState(call, result);
                    break;
                case "updateVideoLayout":
                    updateVideoLayout(call, result);
                    break;
                case "dispose":
                    dispose(call, result);
                    break;
                // 私聊
                case "startPrivateChat":
                    startPrivateChat(call, result);
                    break;
                case "stopPrivateChat":
                    stopPrivateChat(call, result);
                    break;
                case "clearCooldownProtection":
                    clearCooldownProtection(call, result);
                    break;
                case "switchPrivateChatVideoPosition":
                    switchPrivateChatVideoPosition(call, result);
                    break;
                case "setPrivateChatAvatarInfo":
                    setPrivateChatAvatarInfo(call, result);
                    break;
                case "setPrivateChatVideoArgs":
                    setPrivateChatVideoArgs(call, result);
                    break;
                case "setPrivateChatVideoVisible":
                    setPrivateChatVideoVisible(call, result);
                    break;
                case "startLocalPreview":
                    startLocalPreview(call, result);
                    break;
                case "stopLocalPreview":
                    stopLocalPreview(call, result);
                    break;
                case "switchCamera":
                    switchCamera(call, result);
                    break;
                case "setPrivateChatMirror":
                    setPrivateChatMirror(call, result);
                    break;
                case "enablePrivateChatVideo":
                    enablePrivateChatVideo(call, result);
                    break;
                case "enableLocalPreviewVideo":
                    enableLocalPreviewVideo(call, result);
                    break;
                case "enableLocalPreviewAudio":
                    enableLocalPreviewAudio(call, result);
                    break;
                case "enablePrivateChatAudio":
                    enablePrivateChatAudio(call, result);
                    break;
                case "muteRemoteAudioStream":
                    muteRemoteAudioStream(call, result);
                    break;
                case "immediatelyMuteAllAudio":
                    immediatelyMuteAllAudio(call, result);
                    break;
                case "setAudioRoute":
                    setAudioRoute(call, result);
                    break;
                case "pausePlay":
                    pausePlay(call, result);
                    break;
                case "resumePlay":
                    resumePlay(call, result);
                    break;
                case "onResume":
                    // Activity/Fragment 前台恢复
                    onResume(call, result);
                    break;
                case "onStop":
                    onStop(call, result);
                    break;
                case "setBackgroundState":
                    setBackgroundState(call, result);
                    break;
                case "onNetworkRestored":
                    // 网络恢复
                    onNetworkRestored(call, result);
                    break;
                case "onNetworkDisconnected":
                    // 网络断开
                    onNetworkDisconnected(call, result);
                    break;
                case "forceLayoutRefresh":
                    forceLayoutRefresh(call, result);
                    break;
                case "resolveLicenceAssetPath":
                    resolveLicenceAssetPath(call, result);
                    break;
                case "setLoggingEnabled":
                    // Handled inline and replies null. The flag goes to Logger as received, absent
                    // values included.
                    Boolean enableDevLogs = call.argument("enabled");
                    Logger.setLoggingEnabled(enableDevLogs);
                    result.success(null);
                    break;
                case "enableBackgroundPlayback":
                    enableBackgroundPlayback(result);
                    break;
                case "disableBackgroundPlayback":
                    disableBackgroundPlayback(result);
                    break;
                default:
                    Logger.warn("Unknown method: " + call.method);
                    // Unknown names get notImplemented, which the Dart side sees as a
                    // MissingPluginException.
                    result.notImplemented();
                    break;
            }
        } catch (Exception e) {
            Logger.error("Exception handling method call: " + call.method, e);
            result.error("PLUGIN_ERROR", "Exception: " + e.getMessage(), e.toString());
        }
    }
    
    /**
     * 检查插件是否已初始化
     */
    public final boolean checkInitialized(Result result) {
        // Sends NOT_INITIALIZED itself, so callers must return as soon as it yields false, or the
        // Result would be answered twice.
        if (!initialized) {
            Logger.error("Plugin not initialized");
            result.error("NOT_INITIALIZED", "Plugin must be initialized first", null);
            return false;
        }
        return true;
    }
    
    /**
     * 处理停止播放请求
     */
    public final void stopPlay(MethodCall call, Result result) {
        // Calls only stopPlaying and returns its code, without the other steps of
        // forceLeaveAllChannels.
        if (!checkInitialized(result)) return;

        Logger.info(NPStringFog.decode(""));

        int stopResult = playerManager.stopPlaying();
        Logger.info(NPStringFog.decode(""));

        result.success(stopResult);
    }
    
    /**
     * 处理切换布局模式请求
     * 从 Flutter 端接收布局模式切换请求，调用 PlayerLayoutContainer 的对应方法
     */
    public final void switchLayoutMode(MethodCall call, Result result) {
        // targetMode is required, and animate is only logged, with true shown when absent. After
        // the interceptor, PK_DUAL in any letter case applies the PK geometry cached by
        // updateVideoLayout again, and any other value restores fullscreen. A missing container or
        // an exception is logged and the reply is still 0.
        if (!checkInitialized(result)) return;

        String targetMode = call.argument("targetMode");
        Boolean animate = call.argument("animate");
        if (targetMode == null) {
            result.error("INVALID_ARGUMENT", "targetMode is required", null);
            return;
        }
        // 拦截器检查
        Map<String, Object> callArgs = (Map<String, Object>) call.arguments;
        LayoutInterceptorHub.InterceptResult interceptResult =
            LayoutInterceptorHub.getInstance().intercept("switchLayoutMode", callArgs);
        if (!interceptResult.isAllowed()) {
            Logger.warn("🛡️ [Native] LayoutInterceptor 阻止 switchLayoutMode: " + interceptResult.reason);
            result.success(0);
            return;
        }
        Logger.info("Switching layout mode to: " + targetMode + ", animate: " + (animate != null ? animate : true));
        try {
            PlayerLayoutContainer container = null;
            if (playerManager != null && playerManager.getPlayer() != null) {
                container = playerManager.getPlayer().getLayoutContainer();
            }
            if (container != null) {
                if ("PK_DUAL".equalsIgnoreCase(targetMode)) {
                    // 切到 PK 时，重新应用此前缓存的 PK 布局参数
                    Double pkTop = playerManager.getCachedPkTop();
                    Double pkHeight = playerManager.getCachedPkHeight();
                    Double pkWidth = playerManager.getCachedPkWidth();
                    Logger.info(NPStringFog.decode("") + pkTop + ", pkHeight=" + pkHeight + ", pkWidth=" + pkWidth);
                    container.updateLayoutForPk(pkTop, pkHeight, pkWidth);
                } else {

                    Logger.info(NPStringFog.decode(""));
                    container.restoreFullscreenLayout();
                }
            } else {
                Logger.warn(NPStringFog.decode(""));
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage(), e);
        }
        result.success(0);
    }
    
    /**
     * 关闭后台播放模式
     * 停止前台服务
     */
    public final void disableBackgroundPlayback(Result result) {
        // Stops the RtmpPlaybackService. It replies 1 only when no context has been attached yet.
        if (context != null) {
            RtmpPlaybackService.stop(context);

            Logger.info(NPStringFog.decode(""));
            
            result.success(0); // 成功
        } else {
            Logger.warn(NPStringFog.decode(""));
            result.success(1); // 返回通用错误码
        }
    }
    
    /**
     * dispose 方法实现 - 清理插件资源
     * 当 Flutter 调用 dispose 方法时执行
     */
    public final void dispose(MethodCall call, Result result) {
        // Releases the same resources as engine detach but keeps methodChannel and its handler, so
        // Flutter can call initialize again. initialize then hands the channel back to
        // EventCenter.
        Logger.info("Disposing plugin resources");
        
        // 停止前台服务
        if (context != null) {
            RtmpPlaybackService.stop(context);
        }
        
        // 清理 playerManager 资源
        if (playerManager != null) {
            playerManager.release();
        }
        
        // 清理 eventCenter 资源
        if (eventCenter != null) {
            eventCenter.release();
        }
        
        // 重置初始化状态
        initialized = false;
        
        // 返回成功
        result.success(0);
    }
    
    /**
     * 从应用注销生命周期监听器
     */
    public final void unregisterLifecycleCallbacks() {
        // Needs activity to reach the Application. lifecycleCallbacks is set to null only after a
        // successful unregister, so a failure leaves it set and registerLifecycleCallbacks will
        // then decline to register again.
        if (activity != null && lifecycleCallbacks != null) {
            try {
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                lifecycleCallbacks = null;
                Logger.info(NPStringFog.decode(""));
            } catch (Exception e) {
                Logger.error(NPStringFog.decode("") + e.getMessage(), e);
            }
        }
    }
    
    /**
     * 启用后台播放模式
     * 启动前台服务保持应用活跃
     */
    public final void enableBackgroundPlayback(Result result) {
        // Starts the RtmpPlaybackService, whose running state onStop checks before hiding views.
        // It replies 1 when context is null.
        if (context != null) {
            // 启动前台服务
            RtmpPlaybackService.start(context);
            Logger.info(NPStringFog.decode(""));
            result.success(0); // 成功
        } else {
            Logger.warn(NPStringFog.decode(""));
            result.success(1); // 返回通用错误码
        }
    }

    /**
     * Counterpart of onNetworkRestored for RTMP. It pauses active players and reports how many,
     * without touching RTC channels. Failures reply 1 instead of the map.
     */
    public final void onNetworkDisconnected(MethodCall call, Result result) {
        if (!checkInitialized(result)) return;
        
        Logger.warn("🌐 [Android-Plugin] 收到网络断开通知，暂停RTMP播放器并保留最后一帧");
        
        try {
            // 暂停所有RTMP播放器（保留最后一帧）
            int pauseCount = playerManager.pauseActivePlayers();

            Logger.info("🌐 [Android-Plugin] 网络断开处理完成，已暂停 " + pauseCount + NPStringFog.decode(""));
            
            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            response.put("pauseCount", pauseCount);
            response.put("timestamp", System.currentTimeMillis());
            
            result.success(response);
        } catch (Exception e) {
            Logger.error("🌐 [Android-Plugin] 网络断开处理异常: " + e.getMessage(), e);
            result.success(1); // 返回通用错误码
        }
    }

    /**
     * 检查播放器是否仍在运行，丢失时向 Flutter 上报
     */
    public final void reportLostPlayers() {
        // Checks session 1, and session 2 as well in mode 5. An event is posted when the main
        // session stopped, or in mode 5 when either stopped. Outside mode 5 the secondary flag
        // stays false, so a lost main player in mode 4 also reports secondaryPlayerLost true. For
        // example, mode 5 with main running and PK stopped gives mainPlayerLost false and
        // secondaryPlayerLost true.
        try {
            int currentPlayMode = playerManager.getPlayState();
            Logger.info(NPStringFog.decode("") + currentPlayMode);

            boolean mainPlayerRunning = playerManager.isSessionPlaying(1);  // 1 = 主会话
            Logger.info(NPStringFog.decode("") + (mainPlayerRunning ? "" : ""));

            boolean secondaryPlayerRunning = false;
            if (currentPlayMode == 5) {
                secondaryPlayerRunning = playerManager.isSessionPlaying(2);  // 2 = PK会话
                Logger.info(NPStringFog.decode("") + (secondaryPlayerRunning ? "" : ""));
            }

            if (mainPlayerRunning && (currentPlayMode != 5 || secondaryPlayerRunning)) {
                Logger.info(NPStringFog.decode(""));
            } else {
                Logger.warn(NPStringFog.decode(""));
                Logger.warn(NPStringFog.decode("") + !mainPlayerRunning);
                if (currentPlayMode == 5) {
                    Logger.warn(NPStringFog.decode("") + !secondaryPlayerRunning);
                }

                Map<String, Object> eventData = new HashMap<>();
                eventData.put("eventType", "player_state_lost");
                eventData.put("playMode", currentPlayMode);
                eventData.put("mainPlayerLost", !mainPlayerRunning);
                eventData.put("secondaryPlayerLost", !secondaryPlayerRunning);
                eventData.put("timestamp", System.currentTimeMillis());

                // 在主线程中发送事件
                try {
                    // Posted to the main looper because sendPlayerStateEvent calls invokeMethod on
                    // the channel directly.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        sendPlayerStateEvent(eventData);
                    });
                } catch (Exception e) {
                    Logger.error(NPStringFog.decode("") + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage(), e);
        }
    }

    /**
     * 注册应用生命周期监听器以实现自动前后台检测
     */
    public final void registerLifecycleCallbacks() {
        // Needs an Activity to reach the Application. It registers at most one observer and skips
        // when one is already held. LifecycleObserver receives this plugin instance.
        if (activity == null) {
            Logger.warn(NPStringFog.decode(""));
            return;
        }
        
        if (lifecycleCallbacks != null) {
            Logger.warn(NPStringFog.decode(""));
            return;
        }
        
        try {
            lifecycleCallbacks = new LifecycleObserver(this);
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
            Logger.info(NPStringFog.decode(""));
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage(), e);
        }
    }
}
