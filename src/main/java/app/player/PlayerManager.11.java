package app.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.logging.Logger;
import app.playback.PlaybackStatus;
import app.rtmp.RtmpPlayer;
import app.video.PlayerVideoView;
import app.video.VideoViewManager;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import obfuse.NPStringFog;

public class PlayerManager extends BasePlayer {

    public VideoViewManager videoViewManager;

    public EffectManager effectManager;

    public EventCenter config;

    public Context context;

    public Object mediaPlayer;

    public Object mainRtmpPlayer;

    public Object secondaryRtmpPlayer;

    public PlayerVideoView currentVideoView;

    public long lastActionTime = 0L;

    /**
     * 目标远端用户ID
     */
    public int dstTargetRemoteUid = 0;

    // 房间切换相关状态，可能被多个线程读写
    public volatile String roomId = null;
    public volatile boolean roomSwitching = false;
    public volatile long roomSwitchTime = 0L;

    // 外部传入的PK布局数值：位置、高度、宽度
    public Double cachedPosition = null;
    public Double cachedHeight = null;
    public Double avgDelay = null;

    public final Map players = new ConcurrentHashMap<>();

    public final Map remotePlayer = new ConcurrentHashMap<>();

    public int playMode = 0;

    /**
     * 更新视频布局
     *
     * @return 0 表示已处理或已跳过，1 表示失败
     */
    public int updateVideoLayout(boolean usePKLayout, boolean forceUpdate) {
        try {
            Logger.info(NPStringFog.decode("") + usePKLayout + ", forceUpdate: " + forceUpdate);
            Logger.info("PKV2-LAYOUT-DEBUG: [PlayerManager.updateVideoLayout] usePKLayout="+usePKLayout+", forceUpdate="+forceUpdate+", currentPlayMode="+playMode+""+isPkMode2(playMode)+", isRoomSwitch="+roomSwitching);


            int currentMode = getPlayState();
            boolean isPKMode = isPkMode2(currentMode);

            if (forceUpdate) {
                Logger.info("");
                Logger.info(NPStringFog.decode("") + currentMode + NPStringFog.decode("") + isPKMode + "");
                Logger.info(NPStringFog.decode("") + (usePKLayout ? NPStringFog.decode("") : ""));
                Logger.info(NPStringFog.decode(""));
            } else {
                if (roomSwitching) {
                    long switchingDuration = System.currentTimeMillis() - roomSwitchTime;
                    Logger.warn("" + usePKLayout + ", currentMode: " + currentMode + NPStringFog.decode("") + switchingDuration + "");
                    if (isPKMode && !usePKLayout) {
                        Logger.warn(NPStringFog.decode("") + currentMode);
                        return 0;
                    }
                } else if (isPKMode && !usePKLayout) {
                    Logger.warn(NPStringFog.decode("") + currentMode + NPStringFog.decode(""));
                    return 0;
                } else if (!isPKMode && usePKLayout && currentMode != 0) {
                    Logger.warn(NPStringFog.decode("") + currentMode + NPStringFog.decode(""));
                    Logger.warn("PKV2-W: [PlayerManager] 💡 提示：请确保在调用updateVideoLayout前，PlayMode已正确升级到PK模式");
                    Logger.warn("PKV2-W: [PlayerManager] 💡 可能原因：PK中断后重新发起PK时，PlayMode未正确升级");
                    return 0;
                }
            }

            if (currentVideoView == null) {
                Logger.warn(NPStringFog.decode(""));
                return 0;
            }

            PlayerLayoutContainer layoutContainer = currentVideoView.getLayoutContainer();
            if (layoutContainer == null) {
                Logger.warn(NPStringFog.decode(""));
                return 1;
            }

            if (usePKLayout) {
                if (cachedPosition != null && cachedHeight != null) {
                    Double statusBarHeight = cachedPosition;
                    Double pkHeight = cachedHeight;
                    Double pkWidth = avgDelay;

                    Logger.info(NPStringFog.decode("") + statusBarHeight + ", height: " + pkHeight + ", width: " + pkWidth);

                    layoutContainer.updateLayoutForPk(statusBarHeight, pkHeight, pkWidth);
                } else {
                    double statusBarHeight = getPkTopOffset();
                    double pkHeight = getDefaultPkHeight();
                    double pkWidth = getPkWidth();

                    Logger.warn(NPStringFog.decode("") + statusBarHeight + ", height: " + pkHeight + ", width: " + pkWidth);

                    layoutContainer.updateLayoutForPk(statusBarHeight, pkHeight, pkWidth);
                }

                if (forceUpdate && videoViewManager != null) {
                    PlayMode currentPlayMode = PlayMode.fromValue(currentMode);
                    if (currentPlayMode == null || !currentPlayMode.isPk()) {
                        currentPlayMode = PlayMode.RTC_RTC;
                    }
                    Logger.info(NPStringFog.decode("") + currentPlayMode);
                    videoViewManager.forceLayoutControl(currentPlayMode, currentPlayMode, "pk_game_exit_force_layout", true);
                }
            } else {
                Logger.info(NPStringFog.decode(""));

                if (layoutContainer.getLeftVideoContainer() != null) {
                    View leftContainer = layoutContainer.getLeftVideoContainer();
                    Logger.info(NPStringFog.decode("") + leftContainer.getWidth() + "" + leftContainer.getHeight() + "" + leftContainer.getX() + "" + leftContainer.getY());
                }

                layoutContainer.restoreFullscreenLayout();

                if (forceUpdate && videoViewManager != null) {
                    PlayMode targetMode;
                    if (currentMode == 1 || currentMode == 3 || currentMode == 6) {
                        targetMode = PlayMode.SINGLE_RTC;
                    } else if (currentMode == 2 || currentMode == 5 || currentMode == 4) {
                        targetMode = PlayMode.SINGLE_RTMP;
                    } else {
                        targetMode = PlayMode.SINGLE_RTMP;
                    }

                    Logger.info("PKV2-FIX: [PlayerManager] 🔥 强制更新VideoViewSlot布局 - 当前模式: " + currentMode + NPStringFog.decode("") + targetMode);
                    videoViewManager.forceLayoutControl(isPKMode ? PlayMode.fromValue(currentMode) : PlayMode.SINGLE_RTMP, targetMode, "pk_end_force_single_layout", true);

                    Logger.info(NPStringFog.decode(""));
                }
            }

            return 0;
        } catch (Exception e) {
            Logger.logException(NPStringFog.decode(""), e);
            return 1;
        }
    }

    /**
     * PK布局默认高度(逻辑像素dp)
     */
    public final double getDefaultPkHeight() {
        return 580.0;
    }

    public final void initContext(Context context) {
        Logger.info(NPStringFog.decode(""));
    }

    /**
     * PK布局顶部偏移量(逻辑像素dp)：状态栏高度 + 143，异常时返回187.0
     */
    public final double getPkTopOffset() {
        double statusBarHeight;
        try {
            statusBarHeight = getStatusBarHeight();
        } catch (Exception e) {
            return 187.0;
        }
        return statusBarHeight + 143.0;
    }

    public void logPlayerList(List players) {
        if (players != null && !players.isEmpty()) {
            Logger.info(NPStringFog.decode("") + players);
            Logger.info(NPStringFog.decode(""));
        }
    }

    /**
     * PK布局视图宽度(逻辑像素dp)：屏幕半宽，异常时返回207.0
     */
    public final double getPkWidth() {
        try {
            return getHalfScreenWidth();
        } catch (Exception e) {
            return 207.0;
        }
    }

    /**
     * 重新绑定主频道RTMP播放器的CloudVideoView
     *
     * @param cloudVideoView 要绑定的CloudVideoView对象
     */
    public void rebindPrimaryRtmpPlayerView(com.tencent.rtmp.ui.TXCloudVideoView cloudVideoView) {
        try {
            Logger.info("PKV2-I: [Native] 🔥 === rebindPrimaryRtmpPlayerView 开始 ===");
            Logger.info("PKV2-I: [Native] 🔥 CloudVideoView: " + (cloudVideoView != null ? "" : "null"));
            Logger.info("PKV2-I: [Native] 🔥 rtmpPlayer1: " + (mainRtmpPlayer != null ? "" : "null"));
            Logger.info("PKV2-I: [Native] 🔥 当前播放模式: " + playMode);

            if (cloudVideoView == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            if (mainRtmpPlayer == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            // 类型检查
            if (!(mainRtmpPlayer instanceof RtmpPlayer)) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            RtmpPlayer rtmpAdapter = (RtmpPlayer) mainRtmpPlayer;
            Logger.info("" + rtmpAdapter.getPlayerState());

            // 检查CloudVideoView的可见性
            if (cloudVideoView.getVisibility() != android.view.View.VISIBLE) {
                Logger.warn(NPStringFog.decode(""));
                cloudVideoView.setVisibility(android.view.View.VISIBLE);
            }

            // 重新绑定到RTMP Player1的CloudVideoView
            Logger.info("PKV2-I: [Native] 🔥 调用setVideoOutput重新绑定主频道视图");
            rtmpAdapter.setVideoOutput(cloudVideoView);

            Logger.info(NPStringFog.decode(""));
        } catch (Exception e) {
            Logger.logException(NPStringFog.decode(""), e);
        }
    }

    public synchronized int getDstTargetRemoteUid() {
        Logger.debug("🔍 getDstTargetRemoteUid() 返回: " + dstTargetRemoteUid);
        return dstTargetRemoteUid;
    }

    /**
     * 重新绑定副频道RTMP播放器的CloudVideoView
     *
     * @param cloudVideoView 要绑定的CloudVideoView对象
     */
    public void rebindSecondaryRtmpPlayerView(com.tencent.rtmp.ui.TXCloudVideoView cloudVideoView) {
        try {
            Logger.info("PKV2-I: [Native] 🔥 === rebindSecondaryRtmpPlayerView 开始 ===");
            Logger.info("PKV2-I: [Native] 🔥 CloudVideoView: " + (cloudVideoView != null ? "" : "null"));
            Logger.info("PKV2-I: [Native] 🔥 rtmpPlayer2: " + (secondaryRtmpPlayer != null ? "" : "null"));
            Logger.info("PKV2-I: [Native] 🔥 当前播放模式: " + playMode);

            if (cloudVideoView == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            if (secondaryRtmpPlayer == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            // 类型检查
            if (!(secondaryRtmpPlayer instanceof RtmpPlayer)) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            RtmpPlayer rtmpAdapter = (RtmpPlayer) secondaryRtmpPlayer;
            Logger.info("" + rtmpAdapter.getPlayerState());

            // 检查CloudVideoView的可见性
            if (cloudVideoView.getVisibility() != android.view.View.VISIBLE) {
                Logger.warn(NPStringFog.decode(""));
                cloudVideoView.setVisibility(android.view.View.VISIBLE);
            }

            // 重新绑定到RTMP Player2的CloudVideoView
            Logger.info("PKV2-I: [Native] 🔥 调用setVideoOutput重新绑定视图");
            rtmpAdapter.setVideoOutput(cloudVideoView);

            Logger.info(NPStringFog.decode(""));
        } catch (Exception e) {
            Logger.logException(NPStringFog.decode(""), e);
        }
    }

    public EffectManager getLayoutHelper() {
        return effectManager;
    }

    /**
     * 应用容器布局，布局助手未就绪时200ms后重试
     */
    public final void applyContainerLayout() {
        try {
            PlayerVideoView videoView = getPlayer();
            if (videoView == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            EffectManager helper = getLayoutHelper();
            if (helper == null || !helper.isInitialized()) {
                Logger.warn(NPStringFog.decode(""));
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        processFrame(PlayerManager.this);
                    }
                };
                handler.postDelayed(runnable, 200);
                return;
            }

            Logger.info(NPStringFog.decode(""));

            View viewLayer = videoView.getView();

            if (viewLayer instanceof ViewGroup) {
                ViewGroup containerLayout = (ViewGroup) viewLayer;
                helper.applyLayout(containerLayout);
                Logger.info(NPStringFog.decode(""));
            } else {
                Logger.warn(NPStringFog.decode(""));
            }

        } catch (Exception e) {
            Logger.logException(NPStringFog.decode(""), e);
        }
    }

    /**
     * 关闭音频频道
     */
    public int stopChannel() {
        Logger.info("");
        try {
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.refreshRemoteMute();
                return 1;
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
        return 0;
    }

    public int getPlayModeValue() {
        VideoViewManager manager = videoViewManager;
        if (manager != null) {
            PlayMode mode = manager.getCurrentPlayMode();
            if (mode != null) {
                return mode.getValue();
            }
        }
        return 0;
    }

    public int setChannelUidByRole(String role, String value) {
        if (!isReady()) {
            return 3;
        }
        ChannelManager channelManager = getChannelManager();
        if (channelManager == null) {
            Logger.error("ChannelManager not available");
            return 3;
        }
        if ("main".equals(role)) {
            return channelManager.updateMainChannel(value);
        }
        if ("secondary".equals(role)) {
            return channelManager.updateSecondaryChannel(value);
        }
        return 2;
    }

    public PlaybackStatus getRemotePlayer(String role) {
        return (PlaybackStatus) remotePlayer.get(role);
    }

    public final void resetAllRtmpFirstFrameState() {
        Logger.info("🔄 [PlayerManager] resetAllRtmpFirstFrameState - 重置所有RTMP播放器首帧状态");
        Object primary = this.mainRtmpPlayer;
        if (primary != null && primary instanceof RtmpPlayer) {
            ((RtmpPlayer) primary).resetFirstFrameState();
        }
        Object secondary = this.secondaryRtmpPlayer;
        if (secondary != null && secondary instanceof RtmpPlayer) {
            ((RtmpPlayer) secondary).resetFirstFrameState();
        }
        Logger.info("🔄 [PlayerManager] resetAllRtmpFirstFrameState - 完成");
    }

    /**
     * 获取状态栏高度(逻辑像素)
     *
     * <p>dp = px ÷ density</p>
     *
     * @return 状态栏逻辑高度(dp单位),获取失败时返回默认值24.0
     */
    public final double getStatusBarHeight() {
        if (context == null) {
            return 24.0; // 默认值
        }
        try {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                int statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
                float density = context.getResources().getDisplayMetrics().density;
                double logicalHeight = statusBarHeight / density;
                Logger.debug(NPStringFog.decode("")+statusBarHeight+", logical: " + logicalHeight);
                return logicalHeight;
            }
            Logger.warn(NPStringFog.decode(""));
            return 24.0;
        } catch (Exception e) {
            Logger.logException(NPStringFog.decode(""), e);
            return 24.0;
        }
    }
}
