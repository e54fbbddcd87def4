package app.player;

import android.content.Context;

import logging.Logger;

import rtmp.RtmpPlayer;
import app.video.PlayerVideoView;
import app.video.VideoViewManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import obfuse.NPStringFog;

import status.PlaybackStatus;

/**
 * Play状态Manager - 管理RTC和RTMP播放器
 */
public class PlayerManager extends BaseManager {

  // 播放器实例
  public Object rtcPlayer;
  public Object mainPlayer;
  public Object player2;
  public VideoViewManager videoViewManager;

  public PlayerVideoView currentVideoView;
  public Context context;
  public ChannelManager channelManager;

  public EventCenter config;
  public long lastActionTime = 0L;
  public int lastPlayMode = 0;

  public interface CleanupCallback {
    void onCleanupCompleted();
  }

  public int pendingPlayMode = -1;
  public int targetUid = 0;
  public int dstTargetRemoteUid = 0;
  public java.lang.Runnable pendingTask = null;
  public CleanupCallback callback = null;

  // 保护期状态
  public volatile boolean active = false;
  public volatile int errorCode = -1;
  public volatile long bufferedMs = 0L;
  public volatile String errorMessage = null;
  public final Object lock = new Object();

  // 房间切换状态追踪
  public volatile boolean roomSwitching = false;
  public volatile long roomSwitchTime = 0L;
  public volatile int currentRoomId = 0;

  public volatile long durationMs = 0L;
  public boolean flag = false;

  public Double cachedPosition = null;
  public Double cachedHeight = null;
  public java.lang.Double avgDelay = null;

  // 播放器缓存及其状态
  public final Map cache = new ConcurrentHashMap<>();
  public final Map playerStates = new ConcurrentHashMap<>();
  public int playMode = 0;

  public final void initRtcPlayer() {
    if (!cache.containsKey("rtc_player")) {
      rtcPlayer = channelManager; // 引用已有的 ChannelManager

      cache.put("rtc_player", channelManager);

      PlaybackStatus state = new PlaybackStatus("rtc_player", "");
      state.setState(PlaybackStatus.PlayerState.INITIALIZED);
      playerStates.put("rtc_player", state);

      Logger.debug("RTC player initialized");
    }
  }

  public void setVideoSize(Double width, Double height, java.lang.Double _avgDelay) {
    cachedPosition = width;
    cachedHeight = height;
    this.avgDelay = _avgDelay;
    Logger.info(NPStringFog.decode("") + width + ", height: " + height + ", width: " + _avgDelay);
  }

  public final void initRtmpPlayer(int playIndex) {
    String cacheKey = "rtmp_player_" + playIndex;
    boolean needCreate = !cache.containsKey(cacheKey);

    // 对 RTMP 播放器进行额外检查
    if (!needCreate) {
      if (playIndex == 1 && mainPlayer == null) {
        Logger.warn(NPStringFog.decode(""));
        cache.remove(cacheKey);
        playerStates.remove(cacheKey);
        needCreate = true;
      } else if (playIndex == 2 && player2 == null) {
        Logger.warn(NPStringFog.decode(""));
        cache.remove(cacheKey);
        playerStates.remove(cacheKey);
        needCreate = true;
      }
    }

    if (needCreate) {

      RtmpPlayer rtmpPlayer = new RtmpPlayer(context, cacheKey);

      if (playIndex == 1) {
        mainPlayer = rtmpPlayer;
      } else {
        player2 = rtmpPlayer;
      }

      cache.put(cacheKey, rtmpPlayer);


      PlaybackStatus state = new PlaybackStatus(cacheKey, "");
      state.setState(PlaybackStatus.PlayerState.INITIALIZED);
      playerStates.put(cacheKey, state);

      Logger.debug("RTMP player " + playIndex + " initialized");
    } else {
      Logger.debug("RTMP player " + playIndex + " already exists, skipping initialization");
    }
  }

  /** 设置播放模式 */
  public int setPlayMode(int newMode) {

    Logger.info("Setting play mode: " + newMode);
    
    // PKV2-LAYOUT-DEBUG: 播放模式切换起点日志
    Logger.info("PKV2-LAYOUT-DEBUG: [PlayerManager.setPlayMode] " + playMode + "" + newMode + 
        ", isRoomSwitch=" + roomSwitching + 
        ", videoView=" + (currentVideoView != null ? "bound" : "null"));
    
    // PKV2-LAYOUT-DEBUG: 打印当前容器状态
    if (currentVideoView != null && currentVideoView.getLayoutContainer() != null) {
      com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer container = 
          currentVideoView.getLayoutContainer();
      Logger.info("PKV2-LAYOUT-DEBUG: [PlayerManager.setPlayMode] containerMode=" + 
          container.getCurrentMode());
      
      if (container.getLeftVideoContainer() != null) {
        android.view.View leftContainer = container.getLeftVideoContainer();
        Logger.info("PKV2-LAYOUT-DEBUG: [PlayerManager.setPlayMode] leftContainer: " + 
            "size=" + leftContainer.getWidth() + "" + leftContainer.getHeight() +
            ", pos=(" + leftContainer.getX() + "," + leftContainer.getY() + ")");
      }
    }

    // 如果当前正在进行房间切换，记录setPlayMode调用的时机
    boolean wasRoomSwitchInProgress = roomSwitching;
    if (wasRoomSwitchInProgress) {
      Logger.info(
          "PKV2-FIX: [PlayerManager] 🔄 检测到房间切换中的setPlayMode调用");
    }

    int previousMode = playMode;

    if (previousMode == 7 && newMode == 8) {
      Logger.warn(NPStringFog.decode(""));
      Logger.warn("PKV2-FIX: [PlayerManager]   oldMode=7, newMode=8");
      Logger.warn(NPStringFog.decode(""));

      PrivateChatController privateController = PrivateChatController.getInstance();
      if (privateController != null) {
        privateController.resetState();
        Logger.info(NPStringFog.decode(""));
      } else {
        Logger.error(NPStringFog.decode(""));
      }
    }

    // 模式切换时清理首帧状态
    if (isModeChanged(previousMode, newMode)) {
      resetAllRtmpFirstFrameState();
      Logger.info(
          "PKV2-FIX: [PlayerManager] 🔄 首帧清理: "
              + previousMode
              + ""
              + newMode
              + "");
    } else {
      Logger.warn(
          "PKV2-FIX: [PlayerManager] 🛡️ 跳过首帧清理: "
              + previousMode
              + ""
              + newMode
              + "（主频道继续播放）");
    }

    checkPosition();

    if (newMode == 0 && playMode != 0) {
      long timeSinceLastAction = System.currentTimeMillis() - lastActionTime;

      // 房间切换后跳过频率控制
      if (roomSwitching) {
        Logger.warn(NPStringFog.decode(""));
      } else if (timeSinceLastAction < 300L) {
        Logger.warn(
            NPStringFog.decode("")
                + timeSinceLastAction
                + NPStringFog.decode("")
                + playMode);

        Logger.warn(NPStringFog.decode(""));
        return 0;
      }
    }

    if (newMode != 0) {
      lastActionTime = System.currentTimeMillis();
    }

    // 保护期检查
    synchronized (lock) {
      if (newMode == 0 && active) {
        Logger.info(
            NPStringFog.decode("")
                + errorMessage);
        resetSession();
      } else if (active && !isPkMode2(newMode)) {
        long now = System.currentTimeMillis();
        if (bufferedMs > now) {
          Logger.error(
              NPStringFog.decode("")
                  + bufferedMs
                  + NPStringFog.decode("")
                  + now
                  + NPStringFog.decode(""));
          resetSession();
        } else {

          long remaining = now - bufferedMs;
          if (remaining < 3000L) {

            if (isPkMode2(playMode) && (newMode == 1 || newMode == 2)) {
              Logger.warn(
                  NPStringFog.decode("")
                      + playMode
                      + " -> "
                      + newMode
                      + "），可能是旧事件导致 - 剩余保护时间: "
                      + (3000L - remaining)
                      + NPStringFog.decode("")
                      + errorMessage);
            } else {
              Logger.warn(
                  NPStringFog.decode("")
                      + errorCode
                      + NPStringFog.decode("")
                      + newMode
                      + NPStringFog.decode("")
                      + (3000L - remaining)
                      + NPStringFog.decode("")
                      + errorMessage);
            }
            return 0;
          } else {

            Logger.info(
                NPStringFog.decode("")
                    + errorMessage);
            resetSession();
          }
        }
      }
    }

    if (playMode == newMode) {
      Logger.debug("Play mode already set to: " + newMode);

      // 防抖机制：阻止重复的PlayMode设置调用（但房间切换后的调用除外）
      if (!roomSwitching) {
        Logger.info(
            "🔥 阻止重复的PlayMode设置: "
                + newMode
                + "，避免不必要的清理操作");
        return 0;
      } else {
        long switchingDuration = System.currentTimeMillis() - roomSwitchTime;
        Logger.info(
            "🔥 检测到房间切换后的相同PlayMode设置 - PlayMode: "
                + newMode
                + NPStringFog.decode("")
                + switchingDuration
                + "");
        // 房间切换结束，清除标志
        roomSwitching = false;

        Logger.info(
            "");
        Logger.info(
            "");
      }
    }

    // 检查是否需要异步清理
    boolean needsCleanup = canSwitchMode(previousMode, newMode);
    
    // 智能升级检测
    Logger.error(
        "🚨🚨🚨 SMART_UPGRADE_CHECK: oldMode=" + previousMode + ", newMode=" + newMode + 
        ", isSmartUpgrade=" + !needsCleanup);
    
    if (!needsCleanup) {
      Logger.error(
          "🚨🚨🚨 PKV2-SMART: [PlayerManager] ⚡ 检测到智能升级，跳过所有清理操作！");
    } else {
      Logger.error("🚨🚨🚨 将执行常规清理操作");
    }

    playMode = newMode;
    Logger.info(NPStringFog.decode("") + previousMode + " -> " + playMode);

    if (isPkMode2(newMode)) {
      beginSwitch(newMode);
    }

    EventCenter eventCenter = config;
    if (eventCenter != null) {
      eventCenter.onPlayModeChanged(newMode);
      Logger.info(NPStringFog.decode("") + newMode);
    }

    if (needsCleanup && canSwitchMode(previousMode, newMode)) {
      Logger.info(
          "" + previousMode + NPStringFog.decode("") + newMode + "，执行异步清理");

      pendingPlayMode = newMode;
      Logger.info(
          "" + pendingPlayMode + "");

      // 启动异步清理，在清理完成后再应用布局和视图
      cleanupForRoomSwitch(
          new CleanupCallback() {
            @Override
            public void onCleanupCompleted() {
              Logger.info(
                  "🧹 异步清理完成，应用布局和视图更改: " + newMode);

              Logger.info(
                  ""
                      + newMode);

              int result = getTrackCountFor(PlayerManager.this, newMode);
              if (result == 0) {
                Logger.info(NPStringFog.decode(""));
              } else {
                Logger.error(NPStringFog.decode("") + result);
              }

              // 通知VideoView更新布局
              if (getVideoSource(PlayerManager.this) != null) {
                Logger.info("" + newMode + NPStringFog.decode(""));
                getVideoSource(PlayerManager.this).setPlayMode(newMode);
                Logger.info(NPStringFog.decode(""));
              } else {
                Logger.warn(NPStringFog.decode(""));
              }

              updatePosition(
                  PlayerManager.this,
                  (getPlaybackState(PlayerManager.this) == newMode
                      ? 0
                      : getPlaybackState(PlayerManager.this)),
                  newMode);
            }
          });

      return 0; // 异步清理将在完成后处理视图更新和播放器设置
    } else if (!needsCleanup) {
      // 智能升级
      Logger.info(
          NPStringFog.decode("")
              + previousMode
              + " -> "
              + newMode);

      // 智能降级检测
      boolean isSmartDowngrade = isSmartDowngrade(previousMode, newMode);

      // 只在非智能降级场景且是房间切换或初始化时重置副槽位首帧状态
      if (!isSmartDowngrade && (wasRoomSwitchInProgress || previousMode == 0) && videoViewManager != null) {
        Logger.info(
            "");
        Logger.info(
            "PKV2-FIX: [PlayerManager]   - wasRoomSwitchInProgress="
                + wasRoomSwitchInProgress);
        Logger.info(
            "PKV2-FIX: [PlayerManager]   - oldPlayMode="
                + previousMode
                + NPStringFog.decode(""));
        Logger.info(
            "PKV2-FIX: [PlayerManager]   - isSmartDowngrade=" + isSmartDowngrade);

        Logger.info("PKV2-FIX: [PlayerManager] 🔧 只重置副槽位首帧状态（保护主频道）");

        videoViewManager.resetSecondaryFirstFrame();
      } else if (isSmartDowngrade) {
        Logger.info("PKV2-FIX: [PlayerManager] 🛡️ 智能降级场景，跳过首帧状态重置（主播放器继续运行）");
        Logger.info(
            "PKV2-FIX: [PlayerManager]   - oldPlayMode="
                + previousMode
                + ", newPlayMode="
                + newMode);
      }

      pendingPlayMode = newMode;
      Logger.info(
          "" + newMode + "");
      onModeTransition(previousMode, newMode);
    } else if (previousMode != 0) {
      Logger.info(
          "" + previousMode + " -> " + newMode + "");
      onModeTransition(previousMode, newMode);
    } else {
      Logger.info(
          "🚀 初始设置模式为 " + newMode + "");
    }

    lastPlayMode = newMode;
    handleState(newMode);

    // 更新VideoView布局
    if (currentVideoView != null) {
      Logger.info("Notifying VideoView to update layout for mode: " + newMode);

      currentVideoView.setPlayMode(newMode);
    } else {
      Logger.warn("VideoView not bound, layout will be set when VideoView is created");
    }

    int result = applyPlayMode(newMode);

    if (result == 0) {
      notifyPlayModeChanged(previousMode, newMode);
    }

    return result;
  }

  public boolean isPendingRoomSwitch() {
    return flag;
  }

  /**
   * setPlayMode 带强制清除控制
   * 
   * @param mode 播放模式
   * @param autoClearRemote 是否强制清除
   * @return 设置结果码
   */
  public int setPlayModeWithClear(int mode, boolean autoClearRemote) {
    if (autoClearRemote) {
      Logger.warn("");
      LayoutStateMachine.getInstance()
          .forceClear("setPlayMode_forceClear", false);
    }
    return setPlayMode(mode);
  }

  public boolean isMainRtmpPlaying() {
    try {
      if (mainPlayer != null && mainPlayer instanceof RtmpPlayer) {
        RtmpPlayer player = (RtmpPlayer) mainPlayer;
        boolean isPlaying = player.isPlaying();
        Logger.debug("PKV2-I: [PlayerManager] 🔍 主 RTMP 播放器状态: " + (isPlaying ? "" : ""));
        return isPlaying;
      }
    } catch (Exception e) {
      Logger.error(NPStringFog.decode("") + e.getMessage());
    }
    return false;
  }

  /** 设置目标远端UID */
  public void setTargetRemoteUid(int uid) {
    targetUid = uid;
    Logger.info("Target remote UID updated to: " + uid);
  }

  /** 智能降级判断 */
  public final boolean isSmartDowngrade(int previousMode, int newPlayMode) {
    return isPkMode2(previousMode) && isPkMode(newPlayMode);
  }
}
