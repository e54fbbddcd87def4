package app.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.TextureView;

import logging.Logger;

import rtmp.RtmpPlayer;
import app.video.PlayerVideoView;
import app.video.VideoViewManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import obfuse.NPStringFog;

import rtc.ChannelSession;
import rtc.PlaybackStatus;

public class PlayerManager extends BaseManager {
   public static class PendingJoin {
      public final String channelId;
      public final int uid;
      public final String token;
      public final ChannelSession.ClientRole role;

      public PendingJoin(String channelId, String token, int uid, ChannelSession.ClientRole role) {
         this.channelId = channelId;
         this.token = token;
         this.uid = uid;
         this.role = role;
      }
   }

   public interface CleanupCallback {
      void onCleanupCompleted();
   }
    public Context context;
    public EffectReporter config;
    public ChannelManager channelManager;
    public EffectManager effectManager;
    public VideoViewManager videoViewManager;
    public PlayerVideoView currentVideoView;
    public volatile boolean isJoiningSecondary = false;
    public volatile long joinStartTime = 0L;
    public volatile int cleanupState = 0;
    public volatile String pendingChannelId = null;
    public PendingJoin pendingJoin;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public List pendingRunnables = new ArrayList();
    public long lastStateChangeTime = 0L;
    public int lastPlayMode = 0;
    public int targetUid = 0;
    public int secondaryUid = 0;
    public Runnable pendingTask = null;
    public CleanupCallback cleanupCallback = null;
    public int pendingPlayMode = -1;
    public Object mainPlayer;
    public Object player2;
    public volatile boolean isSwitching = false;
    public volatile int switchTargetMode = -1;
    public volatile long switchStartTime = 0L;
    public volatile String switchChannelId = null;
    public final Object lock = new Object();
    public volatile boolean isReleasing = false;

    public volatile long lastActionTime = 0L;
    public volatile int currentRoomId = 0;
    public volatile int pendingRoomId = 0;
    public volatile long roomSwitchTime = 0L;
    public boolean isInitialized = false;
    public volatile boolean isCleaningUp = false;
    public volatile int retryCount = 0;

    public int lastLoggedPosition = 0;

    public Double cachedPosition = null;
    public Double cachedDuration = null;
    public Double avgDelay = null;

    public final Map cache = new ConcurrentHashMap();
    public final Map playerStates = new ConcurrentHashMap();

    public Object rtcPlayer;
    public int playMode = 0;

    public static PlayerManager getInstance() {
        return (PlayerManager) BaseManager.getOrCreate(PlayerManager.class, () -> {
            return new PlayerManager();
        });
    }

    public PlayerManager() {
        Logger.debug(NPStringFog.decode(""));
    }

    public static CleanupCallback cleanupCallbackOf(PlayerManager manager) {
        return manager.cleanupCallback;
    }

    public static int playModeOf(PlayerManager manager) {
        return manager.playMode;
    }

    public static PlayerVideoView videoViewOf(PlayerManager manager) {
        return manager.currentVideoView;
    }

    public static List pendingRunnablesOf(PlayerManager manager) {
        return manager.pendingRunnables;
    }

    public static void setCleanupCallback(PlayerManager manager, CleanupCallback callback) {
        manager.cleanupCallback = callback;
    }

    public static void setPendingTask(PlayerManager manager, Runnable task) {
        manager.pendingTask = task;
    }

    public static void setReleasing(PlayerManager manager, boolean releasing) {
        manager.isReleasing = releasing;
    }

    public static void runReleaseResources(PlayerManager manager) {
        manager.releaseResources();
    }

    public static ChannelManager channelManagerOf(PlayerManager manager) {
        return manager.getChannelManager();
    }

    public static int runResolveMode(PlayerManager manager, int value) {
        return manager.resolveMode(value);
    }

    public static void runUpdateLayout(PlayerManager manager, int first, int second) {
        manager.updateLayout(first, second);
    }

    public static void runRefreshState(PlayerManager manager) {
        manager.refreshState();
    }

    public static void runNotifyStateChanged(PlayerManager manager, boolean value) {
        manager.notifyStateChanged(value);
    }

    public static void runHandlePlayerEvent(PlayerManager manager, int first, int second) {
        manager.handlePlayerEvent(first, second);
    }

    public final double getHalfScreenWidth() {
        if (context == null) {
            return 207.0;
        }

        try {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            double totalWidth = displayMetrics.widthPixels / displayMetrics.density;
            double halfWidth = totalWidth / 2.0;
            Logger.debug(NPStringFog.decode("") + totalWidth + "" + halfWidth);
            return halfWidth;
        } catch (Exception e) {
            Logger.error(NPStringFog.decode(""), e);
            return 207.0;
        }
    }

    public final boolean isStartedState(int i) {
        return i == 1 || i == 3 || i == 4;
    }

    public final void attachVideoView() {
        Logger.info("");
        PlayerVideoView videoView = this.currentVideoView;
        if (videoView == null) {
            Logger.warn("");
            return;
        }
        if (channelManager == null) {
            Logger.warn("");
            return;
        }
        if (videoView.getTextureView() != null) {
            Logger.info("" + targetUid);
            getChannelManager().bindVideoView(this.currentVideoView.getTextureView(), true, targetUid);
            Logger.info("" + targetUid);
            return;
        }
        Logger.warn("");
    }

    // Removes every scheduled runnable except the pending task.
    public final void clearPendingRunnables() {
        if (mainHandler != null && pendingRunnables != null) {
            Logger.info("" + pendingRunnables.size());
            Logger.info("" + (pendingTask == null));
            List removed = new ArrayList();
            for (Runnable runnable : (List<Runnable>) pendingRunnables) {
                if (runnable == pendingTask) {
                    Logger.info("");
                    continue;
                }
                mainHandler.removeCallbacks(runnable);
                removed.add(runnable);
            }
            pendingRunnables.removeAll(removed);
            Logger.info("" + removed.size() + NPStringFog.decode(""));
            Logger.info(NPStringFog.decode(""));
        }
    }

    public final boolean isStoppedState(int i) {
        return i == 2 || i == 4 || i == 5 || i == 6;
    }

    public final void reattachVideoView() {
        TextureView view = currentVideoView.getTextureView();
        if (view != null && channelManager != null) {
            getChannelManager().bindVideoView(currentVideoView.getTextureView(), true, targetUid);
            Logger.debug("" + targetUid);
            return;
        }
        Logger.warn("" + (currentVideoView.getTextureView() != null) + "" + (channelManager != null));
    }

    public boolean isVideoReady() {
        VideoViewManager manager = videoViewManager;
        if (manager != null) {
            return manager.isReady();
        }
        return false;
    }

    public boolean isSessionPlaying(int mode) {
        try {
            String modeKey = "" + mode;
            RtmpPlayer player = null;
            if (mode == 1) {
                player = (RtmpPlayer) mainPlayer;
            } else if (mode == 2) {
                player = (RtmpPlayer) player2;
            }

            String prefix = NPStringFog.decode("");
            if (player == null) {
                Logger.warn(prefix + mode + "");
                return false;
            }

            PlaybackStatus status = (PlaybackStatus) playerStates.get(modeKey);
            if (status == null) {
                Logger.warn(prefix + mode + "");
                return false;
            }

            PlaybackStatus.PlayerState playerState = status.getState();
            boolean isPlaying = (playerState == PlaybackStatus.PlayerState.PLAYING || playerState == PlaybackStatus.PlayerState.CONNECTING);
            Logger.debug(NPStringFog.decode("") + mode + "" + playerState + NPStringFog.decode("") + isPlaying);
            return isPlaying;
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + mode + "", e);
            return false;
        }
    }

    public final boolean isModeChanged(int newMode, int oldMode) {
        if (newMode == oldMode) {
            return false;
        } else if (newMode == 0 || oldMode == 0) {
            return true;
        }

        boolean wasPlaying = isStartedState(newMode);
        boolean isPlaying = isStartedState(oldMode);

        if (wasPlaying == isPlaying) {
            Logger.debug(NPStringFog.decode("") + (wasPlaying ? "" : "") + NPStringFog.decode(""));
            return false;
        } else {
            Logger.debug(NPStringFog.decode("") + (wasPlaying ? "" : "") + NPStringFog.decode(""));
            return true;
        }
    }

    // Logs large changes of the count, warns above 15000 and resets above 25000.
    public final void checkPosition() {
        try {
            int openFdCount = countOpenFileDescriptors();
            if (openFdCount < 0) {
                return;
            }

            if (Math.abs(openFdCount - lastLoggedPosition) > 1000 || openFdCount > 15000) {
                Logger.info(NPStringFog.decode("") + openFdCount);
                lastLoggedPosition = openFdCount;
            }

            if (openFdCount > 15000 && openFdCount <= 25000) {
                Logger.warn(NPStringFog.decode("") + openFdCount + "");
            }

            if (openFdCount > 25000) {
                Logger.critical("" + openFdCount + "");
                reset();
            }
        } catch (Exception e) {
            Logger.warn(NPStringFog.decode("") + e.getMessage());
        }
    }

    public boolean isCurrentPlayerActive() {
        try {
            int mode = playMode;
            if (mode != 3) {
                if (mode == 4 || mode == 5) {
                    Object player = this.player2;
                    boolean isActive = player != null && ((RtmpPlayer) player).isActive();
                    Logger.debug(NPStringFog.decode("") + (this.player2 != null) + NPStringFog.decode("") + isActive);
                    return isActive;
                }
                if (mode != 6) {
                    return false;
                }
            }
            ChannelManager manager = channelManager;
            return manager != null && manager.isConnected();
        } catch (Exception e) {
            Logger.error(NPStringFog.decode(""), e);
            return false;
        }
    }

    public final boolean checkExpectedState(int expectedMode, String eventName) {
        if (expectedMode == 0) {
            Logger.warn("" + eventName + NPStringFog.decode(""));
            return true;
        } else if (currentRoomId == 0) {
            Logger.info("" + eventName + NPStringFog.decode(""));
            return true;
        } else if (expectedMode != currentRoomId) {
            Logger.warn("" + eventName + NPStringFog.decode(""));
            Logger.warn(NPStringFog.decode("") + expectedMode);
            Logger.warn(NPStringFog.decode("") + currentRoomId);
            return false;
        } else {
            Logger.info("" + eventName + NPStringFog.decode("") + expectedMode + NPStringFog.decode(""));
            return true;
        }
    }
}
