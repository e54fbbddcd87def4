package app.player;
import android.view.View;

import app.log.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.video.VideoCanvas;
import java.util.Map;

import obfuse.NPStringFog;

import app.FlutterPlayerKitV2Plugin;
import app.video.VideoViewManager;

public class PrivateChatController{

  // rtc manager
  public ChannelManager engine;

  // event manager for receiving rtc callback
  public EventCenter bridge;

  // start private chat flag
  public boolean started = false;

  // 本地视频小窗是否在右侧
  public boolean videoPositionRight = false;

  // track private chat start time
  public long privateChatStartTime = 0L;

  // 视频小窗尺寸
  public int customVideoWidth = 0;
  public int customVideoHeight = 0;

  public int remoteUid = 0;
  public String callType = "";  // track call type for audio routing

  // 停止状态锁，防止重复调用
  public volatile boolean isPrivateChatPaused = false;

  // 追踪远程用户是否已加入私聊频道
  public volatile boolean isRemoteUserJoined = false;

  // 远程用户摄像头是否开启
  public boolean remoteCameraEnabled = true;

  // 用户设置的本地视频开关状态
  public boolean localVideoEnabled = true;

  // 标记是否从预览模式切换到私聊模式
  public volatile boolean isFromPreviewMode = false;

  /**
   * start private chat
   */
  public int startPrivateChat(Map<String, Object> params) {
    Logger.info("" + params);

    clearPendingReset();

    // 提取远程用户ID
    Object targetUidObj = params.get("targetUid");
    if (targetUidObj != null) {
      try {
        remoteUid = Integer.parseInt(targetUidObj.toString());
        Logger.info(NPStringFog.decode("") + remoteUid + "");
      } catch (Exception e) {
        Logger.exception(NPStringFog.decode(""), e);
      }
    }

    // 重置远程用户加入状态
    isRemoteUserJoined = false;
    Logger.info("PKV2-FIX: [PrivateChat] 🔄 已重置远程用户加入状态");

    FlutterPlayerKitV2Plugin.forceForeground();
    Logger.info(NPStringFog.decode(""));

    try {
      // 检测是否从预览模式切换
      PlaybackController instance = PlaybackController.getInstance();
      int currentMode = instance != null ? instance.getMode() : 0;
      if (currentMode == 8) {  // 预览模式
        Logger.info("PKV2-I: [PrivateChat] 🔥 检测到从预览模式切换，设置标志，等待远程用户加入后迁移本地视频");
        isFromPreviewMode = true;
      } else {
        isFromPreviewMode = false;
      }
      
      // new parameters parsing
      applyCallParams(params);

      // engine and event manager check
      if (engine == null || bridge == null) {
        Logger.info("");

        // 尝试重新获取依赖项
        if (engine == null) {
          engine = ChannelManager.getInstance();
        }
        if (bridge == null) {
          bridge = EventCenter.getInstance();
        }

        // 再次检查
        if (engine == null || bridge == null) {
          Logger.error("" + (engine != null) +
              ", EventManager: " + (bridge != null));
          return 3;
        }

        Logger.info("✅ 成功获取所有依赖管理器实例");
      }

      // 根据通话类型设置默认音频路由
      if (engine != null && engine.getRtcEngine() != null) {
        boolean isVideoCall = "CALL_TYPE_VIDEO".equals(callType);
        engine.getRtcEngine().setDefaultAudioRoutetoSpeakerphone(isVideoCall);
        Logger.info("" + (isVideoCall ? "" : "") + 
               " - callType: " + callType);
      }

      // join private chat channel
      int result = joinChannel();
      if (result != 0) {
        Logger.error("" + result);
        return result;
      }

      startVideoSetup();

      // private chat flag
      started = true;

      // 记录私聊开始时间
      privateChatStartTime = System.currentTimeMillis();
      Logger.info("✅ 私聊开始成功，记录开始时间: " + privateChatStartTime);

      PlayerLayoutContainer layout = PlayerLayoutContainer.getCurrentInstance();
      if (layout != null) {
        layout.resetSmallWindowFlags();
        Logger.info(NPStringFog.decode(""));
        // 确保layout容器的视频位置状态与PrivateChatController同步
        layout.setVideoPositionRight(videoPositionRight);
      } else {
        Logger.warn(NPStringFog.decode(""));
      }

      notifyPrivateChatActive();

      return 0;

    } catch (Exception e) {
      Logger.exception("❌ 开始私聊失败", e);
      return 1;
    }
  }

  /**
   * control local video
   *
   * @param enabled whether to enable local video
   * @return operation result
   */
  public int setLocalVideoEnabled(boolean enabled) {
    Logger.info(NPStringFog.decode("") + enabled);

    // 记录用户的视频开关设置
    localVideoEnabled = enabled;
    Logger.info("PKV2-I: [PrivateChat] 💾 本地视频状态已记录: " + enabled);

    ChannelManager currentEngine = this.engine;
    if (currentEngine == null) {
      currentEngine = ChannelManager.getInstance();
    }

    if (currentEngine != null) {
      // 保存用户的视频设置到预览状态
      currentEngine.saveVideoEnabled(enabled);
      Logger.info("[PrivateChat] 💾 用户视频设置已保存到预览状态: " + enabled);
      
      try {
        if (currentEngine.getRtcEngine() != null) {
          Logger.info("[PrivateChat] 📹 RTC引擎存在，设置本地视频: " + enabled);
          
          int state;
          if (enabled) {
            Logger.info("PKV2-I: [PrivateChat] 🔄 恢复摄像头，只更新本地视频Canvas，不重新设置布局");
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager != null) {
              if (videoPositionRight) {
                updateLocalCanvasRight(videoViewManager);
              } else {
                updateLocalCanvas(videoViewManager, true);
              }
            } else {
              Logger.warn(NPStringFog.decode(""));
              configureCanvas();
            }

            boolean isInBackground = FlutterPlayerKitV2Plugin.isInBackground();
            state = 0;
            if (isInBackground) {
              Logger.info("PKV2-I: [PrivateChat] 🛡️ 应用在后台，跳过视频发布恢复");
            } else {
              // 强制恢复本地推流
              Logger.info("PKV2-I: [PrivateChat] 🔄 强制恢复本地推流状态（无论对方状态如何）");
              
              // Step 1: 恢复本地视频采集和推流 - enableLocalVideo + startPreview
              Logger.info("PKV2-I: [PrivateChat] 📹 Step1: 启用视频采集 - enableLocalVideo(true)结果: " + currentEngine.getRtcEngine().enableLocalVideo(true));
              Logger.info("PKV2-I: [PrivateChat] 🎥 Step2: 启动预览 - startPreview结果: " + currentEngine.getRtcEngine().startPreview());
              
              // Step 2: 恢复频道选项 - 发布视频和音频流
              boolean inChannel = currentEngine.isInChannel();
              Logger.info("PKV2-I: [PrivateChat] 🔍 Step3: 检查频道状态 - 已加入: " + inChannel);
              
              if (inChannel) {
                ChannelMediaOptions options = new ChannelMediaOptions();
                options.publishCameraTrack = true;
                options.publishMicrophoneTrack = true;
                state = currentEngine.getRtcEngine().updateChannelMediaOptions(options);
                Logger.info("PKV2-I: [PrivateChat] 📡 Step4: 更新频道选项 - updateChannelMediaOptions(publishCameraTrack=true, publishMicrophoneTrack=true)结果: " + state);
                
                // 确保本地视频流取消静音
                state = currentEngine.getRtcEngine().muteLocalVideoStream(false);
                Logger.info("" + state);
              } else {
                Logger.warn(NPStringFog.decode(""));
              }
            }
          } else {
            // 摄像头关闭：使用 muteLocalVideoStream(true) 暂停推流
            state = currentEngine.getRtcEngine().muteLocalVideoStream(true);
            Logger.info("" + state);
            if (state == 0) {
              // 停止预览
              state = currentEngine.getRtcEngine().stopPreview();
              Logger.info("" + state);
            }
          }
          
          Logger.info("PKV2-I: [PrivateChat] 📹 视频开关设置完成，结果: " + state + 
                  (state == 0 ? NPStringFog.decode("") : NPStringFog.decode("")));

          if (state == 0) {
            // 刷新UI显示状态：启用时显示本地视频，禁用时显示头像
            Logger.info(NPStringFog.decode("") + (enabled ? "" : ""));
            PlayerLayoutContainer layout = PlayerLayoutContainer.getCurrentInstance();
            Logger.info("" + (layout != null ? "" : "null"));

            if (layout != null) {
              Logger.info("PKV2-I: [PrivateChat] 🎭 当前布局模式: " + layout.getCurrentMode());
              Logger.info("PKV2-I: [PrivateChat] 💡 用户摄像头状态: " + (enabled ? "" : ""));

              // 用户关闭摄像头：显示头像背景；用户开启摄像头：显示视频画面
              Logger.info("PKV2-I: [PrivateChat] 🎯 开始更新UI显示状态 - " + (enabled ? "显示视频画面" : "显示头像背景"));
              Logger.info("");
              Logger.info("PKV2-I: [PrivateChat] 📱 更新本地视频显示: " + (enabled ? "" : ""));
              setVideoVisibility(enabled, remoteCameraEnabled);
              Logger.info(NPStringFog.decode(""));
              return state;
            }
            Logger.warn(NPStringFog.decode(""));
            setVideoVisibility(enabled, true);
            return state;
          }
          Logger.error(NPStringFog.decode("") + state);
          return state;
        } else {
          Logger.error(NPStringFog.decode(""));
          return 1;
        }
      } catch (Exception e) {
        Logger.error(NPStringFog.decode("") + e.getMessage());
        return 1;
      }
    }

    Logger.error(NPStringFog.decode(""));
    return 1;
  }

  /**
   * 本地视频容器不可见时，确保已应用正确的私聊小窗布局
   */
  public final void ensureLayoutApplied(View localVideoContainer, PlayerLayoutContainer layoutManager) {
    if (localVideoContainer.getVisibility() != View.VISIBLE) {
      Logger.warn(NPStringFog.decode(""));

      // 先应用我们计算的布局到容器
      if (customVideoWidth > 0 && customVideoHeight > 0) {
        Logger.info("PKV2-I: [PrivateChat] 🔧 保底机制：确保私聊布局已应用（小窗尺寸: " +
            customVideoWidth + "" + customVideoHeight + "");
        applyPrivateChatLayout();

        Logger.info("");
        configureCanvas();

        if (remoteUid == 0) {
          Logger.info("");
          try {
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager != null && videoViewManager.getVideoContainer() != null) {
              if (engine != null && engine.getRtcEngine() != null) {
                VideoCanvas remoteVideoCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
                engine.getRtcEngine().setupRemoteVideo(remoteVideoCanvas);
                Logger.info(NPStringFog.decode(""));
              }
            }
          } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
          }
        }

        // 然后触发布局更新，让布局容器应用我们设置的参数
        Logger.info("");
        layoutManager.applyVideoLayout();
      } else {
        Logger.warn(NPStringFog.decode("") +
            customVideoWidth + "" + customVideoHeight +
            "），跳过显示，等待参数设置完成");
      }
    }
  }

  /**
   * stop private chat
   */
  public int stopPrivateChat() {
    Logger.info("");

    // 防止重复调用
    if (isPrivateChatPaused) {
      Logger.warn(NPStringFog.decode(""));
      return 0; // 返回成功
    }

    // 设置正在停止的标志
    isPrivateChatPaused = true;
    Logger.info("PKV2-FIX: [PrivateChat] 🔒 已设置停止状态锁，开始清理流程");

    try {

      return endPrivateChat();

    } finally {
      // 确保无论成功还是失败都重置标志
      isPrivateChatPaused = false;
      Logger.info("PKV2-FIX: [PrivateChat] 🔓 已释放停止状态锁");
    }
  }
}
