/*
 * Drives the plugin the way a Flutter engine and its activity would, inside a Robolectric test.
 * The constructor puts a Dart-side MethodChannel on the messenger's peer, so every call the plugin
 * sends to Dart is recorded in events and answered with success. It then attaches the plugin to
 * the engine binding and to a freshly set-up activity. Tests create the platform view, send calls
 * through call or send, and let queued main-thread work run with idle. close must come last, since
 * it disposes and detaches.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The Flutter host's part, and no more: attaches the plugin to a stand-in engine binding and an activity,
 * creates the platform view through the registered factory, sends method calls as Dart would and records
 * what comes back (results, and the events the plugin sends to Dart). Beside it, what a device does that
 * Robolectric does not: surfaces for TextureViews, other users of the RTC service, running the services the
 * plugin starts, and the app's Flutter assets.
 */
public class PluginHost {
    /**
     * Calls are routed by channel name, so this must equal the name the plugin gives its own
     * channel on the messenger, or the dart channel reaches no handler.
     */
    public static final String CHANNEL = "flutter_player_kit_v2";
    /**
     * createView looks the view factory up by this key in the registry the plugin received at
     * attach.
     */
    public static final String VIEW_TYPE = "flutter_player_video_view";

    /** What a method call answered: success value, error code, or "notImplemented". */
    public static final class Answer {
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;
        /**
         * Stays false while the plugin has not replied; send can return such an Answer when the
         * reply comes from work posted to the main looper.
         */
        public boolean answered;

        @Override
        public String toString() {
            // Checked in this order: not answered, then notImplemented, then error versus success
            // by errorCode alone; a success with a null value prints as "success null".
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
    /**
     * Synchronized because the plugin can add events while a test reads the list; iterating still
     * needs the list's own lock, which eventsNamed takes.
     */
    public final List<MethodCall> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Lives on the messenger's peer, so calls sent here reach the plugin's handler and calls the
     * plugin sends arrive at the handler set in the constructor.
     */
    public final MethodChannel dart = new MethodChannel(messenger.peer(), CHANNEL);
    /**
     * The plugin reads this field through the lambda given in the constructor, so assigning
     * another activity changes what the plugin sees from then on.
     */
    public Activity activity;
    public PlatformView view;
    /**
     * Keyed by service class name, so a repeated start reaches the controller already created
     * instead of building a second instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public PluginHost() {
        // Installed before the plugin attaches, so events the plugin sends while attaching are
        // recorded too.
        dart.setMethodCallHandler((call, result) -> {
            events.add(call);
            result.success(null);
        });
        // close builds its detach binding from the same application, messenger and registry, so
        // the plugin detaches from the objects it attached to.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(
                RuntimeEnvironment.getApplication(), messenger, registry));
        // setup() drives the activity through create, start and resume, so the plugin attaches to
        // an activity that is already in the foreground.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onAttachedToActivity(() -> activity);
        // Runs the work posted during attach before the first test call.
        idle();
    }

    /** Creates the platform view as the Flutter page does, and puts it on the activity's screen. */
    public PlatformView createView(int id, Map<String, Object> params) {
        view = registry.getFactory(VIEW_TYPE).create(activity, id, params);
        FrameLayout root = new FrameLayout(activity);
        // The fixed 1080 by 1920 size is what tests measure positions against; for example, a
        // small window 90 wide, 10 from the right edge, sits at x = 1080 - 90 - 10.
        root.addView(view.getView(), new FrameLayout.LayoutParams(1080, 1920));
        // Setting the content view attaches the view tree to the window, which attach-state
        // listeners and isAttachedToWindow depend on.
        activity.setContentView(root);
        idle();
        return view;
    }

    /**
     * By the time idle returns, replies posted to the main thread have usually filled the Answer;
     * send alone leaves them queued.
     */
    public Answer call(String method, Map<String, Object> args) {
        Answer answer = send(method, args);
        idle();
        return answer;
    }

    /** Sends a method call as Dart does and answers at once, before the main thread runs what the call posted. */
    public Answer send(String method, Map<String, Object> args) {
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
        return answer;
    }

    /** Lets the main thread run what the call posted (and what the engine stand-ins answered from their threads). */
    public void idle() {
        // Each of the five rounds lets background threads post for 20 ms of real time, then runs
        // what the main looper has due within the next 200 ms. Chains of posts that hop between
        // threads therefore settle in up to five hops, taking about 100 ms of real time and 1000
        // ms of looper time in all.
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
        // dispose runs first, so the stop requests it makes are picked up by runServices and those
        // services are destroyed before the plugin detaches.
        call("dispose", null);
        runServices();
        plugin.onDetachedFromActivity();
        plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(
                RuntimeEnvironment.getApplication(), messenger, registry));
        idle();
    }

    public List<MethodCall> eventsNamed(String name) {
        List<MethodCall> named = new ArrayList<>();
        // A synchronizedList must be locked by hand while iterating, or a concurrent add can break
        // the loop.
        synchronized (events) {
            for (MethodCall e : events) {
                // Matches the exact method name; the result is a separate list in the order the
                // events arrived.
                if (e.method.equals(name)) {
                    named.add(e);
                }
            }
        }
        return named;
    }

    /** What the display does once a TextureView is drawn: gives it its SurfaceTexture and tells its listener. */
    public static void surfacesReady(View view) {
        // A TextureView that already has a surface is left alone, so calling this again never
        // replaces a surface a listener is already using.
        if (view instanceof TextureView && !((TextureView) view).isAvailable()) {
            TextureView textureView = (TextureView) view;
            SurfaceTexture surface = new SurfaceTexture(0);
            textureView.setSurfaceTexture(surface);
            if (textureView.getSurfaceTextureListener() != null) {
                textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 540, 960);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfacesReady(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Another user of the RTC service: its own engine joins the channel as a broadcaster with its camera on. */
    public static RtcEngine peer(String channel, int uid, IRtcEngineEventHandler handler) throws Exception {
        // The handler passed in hears this engine's own callbacks, which is how a test sees what
        // the other user observes.
        RtcEngine engine = RtcEngine.create(RuntimeEnvironment.getApplication(), "peer", handler);
        engine.enableVideo();
        ChannelMediaOptions options = new ChannelMediaOptions();
        options.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER;
        // A nonzero join code fails at once with the uid and channel in the message; on success
        // the caller owns the engine and must destroy it.
        int code = engine.joinChannel("t", channel, uid, options);
        if (code != 0) {
            throw new IllegalStateException("user " + uid + " could not join " + channel + ": " + code);
        }
        return engine;
    }

    /**
     * Creates and starts the services the plugin asked for, and destroys those it stopped, as Android does.
     * Answers what happened, with the foreground notification's title and text.
     */
    public List<String> runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<String> happened = new ArrayList<>();
        // Each getNextStartedService call takes the intent off the queue, so a later runServices
        // sees only starts made since.
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            try {
                // The first start creates the service by reflection on its class name; later
                // starts reuse it and only deliver another onStartCommand, as Android does for a
                // running service.
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no service " + name, e);
            }
            // Reads the notification last passed to startForeground; when null the entry has no
            // foreground part, otherwise it reads like "Name started in the foreground: Title /
            // Text".
            Notification shown = shadowOf(service.withIntent(intent).startCommand(0, 1).get()).getLastForegroundNotification();
            happened.add(name + " started" + (shown == null ? "" : " in the foreground: "
                    + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        // Stops are handled after all starts, so a service both started and stopped since the last
        // run is created and then destroyed. A stop for a service never created here adds no
        // entry.
        for (Intent intent = app.getNextStoppedService(); intent != null; intent = app.getNextStoppedService()) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
                happened.add(intent.getComponent().getClassName() + " destroyed");
            }
        }
        return happened;
    }

    /** Serves the files under a folder as the app's Flutter assets (Robolectric gives a Maven build no app assets). */
    public static void serveFlutterAssets(Path folder) throws Exception {
        File apk = File.createTempFile("flutter-assets", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
                Stream<Path> files = Files.walk(folder)) {
            // Only regular files are zipped. A file at folder/assets/licence/live.key becomes
            // entry assets/flutter_assets/assets/licence/live.key, so Flutter asset key
            // assets/licence/live.key resolves to it.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry("assets/flutter_assets/" + folder.relativize(file)));
                zip.write(Files.readAllBytes(file));
            }
        }
        // Runs after the try block has closed the zip, so the file is complete when the
        // AssetManager, reached by reflection, adds it as an asset path.
        AssetManager.class.getMethod("addAssetPath", String.class)
                .invoke(RuntimeEnvironment.getApplication().getAssets(), apk.getPath());
    }
}
