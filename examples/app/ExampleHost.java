/*
 * Drives the plugin under Robolectric from a script of method calls and prints what comes back.
 * Each non-comment line is either a plugin call, sent through PluginHost, or a peer line, handled
 * by peerLine with its own RtcEngine. After every line the loop does the device's work in a fixed
 * order: surfaces, services, then idling the main looper. Only then does it print the events Dart
 * would have received, what the peers saw and any change in visible video views. The event list
 * and the peers' sightings are shared with callbacks and are drained once per line.
 */
package app;

import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.flutter.plugin.common.MethodCall;

/**
 * The start: runs the plugin under Robolectric as the Flutter host would, sends the method calls read from
 * the file named by -Dcalls (one a line: the method name, then its arguments as a JSON object) and prints
 * each result and each event that the plugin sends to Dart. It also does a device's part: after each line the
 * TextureViews on screen get their surfaces, services the plugin started run (or are destroyed when stopped),
 * and the files under flutter_assets/ beside the calls file are the app's Flutter assets. Lines
 * {@code @peer {"channelId": ..., "uid": ...}} and {@code @peerLeave {...}} stand for another user of the RTC
 * service joining the channel as a broadcaster with the camera on, and leaving it; what that user sees of the
 * others is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        // Relative paths resolve against the working directory, so the default only works when run
        // from the project root.
        Path file = Paths.get(System.getProperty("calls", "examples/calls.jsonl"));
        // Optional: without a flutter_assets directory beside the calls file, no assets are
        // served.
        if (Files.isDirectory(file.resolveSibling("flutter_assets"))) {
            PluginHost.serveFlutterAssets(file.resolveSibling("flutter_assets"));
        }
        PluginHost host = new PluginHost();
        // View id 0 with empty creation params; the created view is printed once so a wrong
        // platform view class shows up before any call runs.
        host.createView(0, new HashMap<>());
        System.out.println("view " + PluginHost.VIEW_TYPE + " created: " + host.view.getClass().getName());
        // The decor view is the root both for giving TextureViews their surfaces and for counting
        // visible video.
        View screen = host.activity.getWindow().getDecorView();
        Map<String, RtcEngine> peers = new HashMap<>();
        // Peer engines add to this list from their event callbacks while the loop reads it, so it
        // is a synchronized list and is drained under its own lock below.
        List<String> peersSaw = Collections.synchronizedList(new ArrayList<>());
        // Number of host.events entries already printed; each pass prints only the tail past this
        // index.
        int printed = 0;
        // Starts at -1, which no count can equal, so the first pass always prints the screen
        // count, even when it is 0.
        int shown = -1;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Splits at the first space only, so the JSON may itself contain spaces: `joinChannel
            // {"uid": 3}` gives method joinChannel and args {uid=3}, while `release` gives args
            // null.
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            // A malformed JSON object throws here and ends the whole run.
            Map<String, Object> args = space < 0 ? null : toMap(new JSONObject(line.substring(space + 1)));
            System.out.println("> " + method + " " + (args == null ? "" : args));
            // Lines whose first word starts with @ never reach the plugin.
            if (method.startsWith("@")) {
                peerLine(method, args, peers, peersSaw);
            } else {
                System.out.println("< " + host.call(method, args));
            }
            // Surfaces come first so views created by this line can render before services run and
            // the looper is idled.
            PluginHost.surfacesReady(screen);
            for (String service : host.runServices()) {
                System.out.println("  service " + service);
            }
            // Idling runs the posted main-thread work, such as events sent through a Handler, so
            // they show up in host.events before it is read.
            host.idle();
            // A snapshot is taken first so the subList bounds stay fixed while printing, even if
            // more events arrive.
            List<MethodCall> events = new ArrayList<>(host.events);
            for (MethodCall event : events.subList(printed, events.size())) {
                System.out.println("  event " + event.method + " " + event.arguments);
            }
            printed = events.size();
            synchronized (peersSaw) {
                for (String seen : peersSaw) {
                    System.out.println("  " + seen);
                }
                peersSaw.clear();
            }
            // Printed only when the count changes, to keep the output short.
            int nowShown = shownVideo(screen);
            if (nowShown != shown) {
                shown = nowShown;
                System.out.println("  screen: " + shown + " video views shown");
            }
        }
        // Peers still in the channel at the end of the script are destroyed without leaving first.
        for (RtcEngine peer : peers.values()) {
            peer.destroy();
        }
    }

    /** Another user of the RTC service: @peer joins a channel, @peerLeave leaves it. */
    private static void peerLine(String form, Map<String, Object> args, Map<String, RtcEngine> peers,
            List<String> peersSaw) throws Exception {
        String channel = (String) args.get("channelId");
        int uid = ((Number) args.get("uid")).intValue();
        // Peers are keyed by uid and channel, for example uid 7 in channel room gives 7@room, so
        // the same uid can be a peer in two channels.
        String key = uid + "@" + channel;
        if (form.equals("@peer")) {
            // The handler only records sightings; ExampleHost prints and clears them after the
            // line's other output.
            peers.put(key, PluginHost.peer(channel, uid, new IRtcEngineEventHandler() {
                @Override
                public void onUserJoined(int other, int elapsed) {
                    peersSaw.add("peer " + key + " sees user " + other + " join");
                }

                @Override
                public void onUserOffline(int other, int reason) {
                    peersSaw.add("peer " + key + " sees user " + other + " leave");
                }
            }));
        } else if (form.equals("@peerLeave") && peers.containsKey(key)) {
            RtcEngine peer = peers.remove(key);
            // Leaves the channel before destroying, so the plugin's side can see this user go
            // offline.
            peer.leaveChannel();
            peer.destroy();
        } else {
            System.out.println("< no such line form or peer: " + form + " " + key);
        }
    }

    /** How many TextureViews (video) are shown on screen. */
    private static int shownVideo(View view) {
        // A TextureView counts only when isShown, meaning it and all its ancestors are visible and
        // attached; its children are never examined.
        if (view instanceof TextureView) {
            return view.isShown() ? 1 : 0;
        }
        int shown = 0;
        // Depth-first over the hierarchy; a view that is neither a TextureView nor a ViewGroup
        // fails the loop test at once and counts 0. For a root holding one visible and one GONE
        // TextureView the result is 1.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown += shownVideo(((ViewGroup) view).getChildAt(i));
        }
        return shown;
    }

    /**
     * Converts JSON into the plain maps and lists that a Flutter MethodCall carries, nested
     * objects included.
     */
    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws Exception {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // JSON null becomes Java null; strings, booleans and numbers are passed through as the
        // parser typed them.
        return value == JSONObject.NULL ? null : value;
    }
}
