/*
 * Creates a native PlayerVideoView each time Flutter embeds a view of this factory's type. It
 * hands the view the context, the view id Flutter assigned and the creation arguments.
 */
package app.video;

import android.content.Context;

import app.player.PlayerManager;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * 视图类型 flutter_player_video_view 的工厂：为 Flutter 页面创建 PlayerVideoView
 */
public class PlayerViewFactory extends PlatformViewFactory {

    public final PlayerManager playerManager;

    public PlayerViewFactory(PlayerManager playerManager) {
        this.playerManager = playerManager;
    }

    @Override
    @SuppressWarnings("unchecked")
    public PlatformView create(Context context, int viewId, Object args) {
        return new PlayerVideoView(context, viewId, (Map<String, Object>) args);
    }
}
