package app;

import static org.junit.Assert.*;

import app.player.ChannelManager;
import app.player.PlayerManager;
import io.flutter.plugin.common.MethodCall;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    private PluginHost host;

    static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        host = new PluginHost();
        assertEquals(0, host.call("initialize", args("appId", "app")).value);
        host.createView(0, null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void explore() {
        System.out.println("setPlayMode " + host.call("setPlayMode", args("playMode", 1)));
        System.out.println("startPlay " + host.call("startPlay", args("params", args("playMode", 1, "channelId", "room1", "token", "t", "uid", 11, "targetUid", 99))));
        System.out.println("mode " + host.call("getCurrentPlayMode", null));
        System.out.println("state " + host.call("getPlayerState", args("playerId", "rtc_player")));
        ChannelManager cm = ChannelManager.getInstance();
        System.out.println("main " + cm.getMainChannelName() + " " + cm.isMainChannelReady());
        for (MethodCall e : host.events) System.out.println("EVENT " + e.method + " " + e.arguments);
    }
}
