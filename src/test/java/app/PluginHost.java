package app;

import android.app.Activity;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The Flutter host's part, and no more: attaches the plugin to a stand-in engine binding and an activity,
 * creates the platform view through the registered factory, sends method calls as Dart would and records
 * what comes back (results, and the events the plugin sends to Dart).
 */
public class PluginHost {
    public static final String CHANNEL = "flutter_player_kit_v2";
    public static final String VIEW_TYPE = "flutter_player_video_view";

    /** What a method call answered: success value, error code, or "notImplemented". */
    public static final class Answer {
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;
        public boolean answered;

        @Override
        public String toString() {
            if (!answered) {
                return "(no answer yet)";
            }
            if (notImplemented) {
                return "notImplemented";
            }
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success " + value;
        }
    }

    public final DartMessenger messenger = new DartMessenger();
    public final PlatformViewRegistry registry = new PlatformViewRegistry();
    public final FlutterPlayerKitV2Plugin plugin = new FlutterPlayerKitV2Plugin();
    public final List<MethodCall> events = Collections.synchronizedList(new ArrayList<>());
    public final MethodChannel dart = new MethodChannel(messenger.peer(), CHANNEL);
    public Activity activity;
    public PlatformView view;

    public PluginHost() {
        dart.setMethodCallHandler((call, result) -> {
            events.add(call);
            result.success(null);
        });
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(
                RuntimeEnvironment.getApplication(), messenger, registry));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onAttachedToActivity(() -> activity);
        idle();
    }

    /** Creates the platform view as the Flutter page does, and puts it on the activity's screen. */
    public PlatformView createView(int id, Map<String, Object> params) {
        view = registry.getFactory(VIEW_TYPE).create(activity, id, params);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view.getView(), new FrameLayout.LayoutParams(1080, 1920));
        activity.setContentView(root);
        idle();
        return view;
    }

    public Answer call(String method, Map<String, Object> args) {
        Answer answer = new Answer();
        dart.invokeMethod(method, args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer.answered = true;
                answer.value = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer.answered = true;
                answer.errorCode = errorCode;
                answer.errorMessage = errorMessage;
            }

            @Override
            public void notImplemented() {
                answer.answered = true;
                answer.notImplemented = true;
            }
        });
        idle();
        return answer;
    }

    /** Lets the main thread run what the call posted (and what the engine stand-ins answered from their threads). */
    public void idle() {
        for (int i = 0; i < 5; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
    }

    /** Ends the session as Flutter does when the page goes: dispose, then detach from the activity and the engine. */
    public void close() {
        call("dispose", null);
        plugin.onDetachedFromActivity();
        plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(
                RuntimeEnvironment.getApplication(), messenger, registry));
        idle();
    }

    public List<MethodCall> eventsNamed(String name) {
        List<MethodCall> named = new ArrayList<>();
        synchronized (events) {
            for (MethodCall e : events) {
                if (e.method.equals(name)) {
                    named.add(e);
                }
            }
        }
        return named;
    }
}
