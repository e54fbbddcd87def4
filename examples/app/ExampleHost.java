package app;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;

/**
 * The start: runs the plugin under Robolectric as the Flutter host would, sends the method calls read from
 * the file named by -Dcalls (one a line: the method name, then its arguments as a JSON object) and prints
 * each result and each event that the plugin sends to Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls", "examples/calls.jsonl");
        PluginHost host = new PluginHost();
        host.createView(0, new HashMap<>());
        System.out.println("view " + PluginHost.VIEW_TYPE + " created: " + host.view.getClass().getName());
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            Map<String, Object> args = space < 0 ? null : toMap(new JSONObject(line.substring(space + 1)));
            System.out.println("> " + method + " " + (args == null ? "" : args));
            System.out.println("< " + host.call(method, args));
            List<MethodCall> events = new ArrayList<>(host.events);
            for (MethodCall event : events.subList(printed, events.size())) {
                System.out.println("  event " + event.method + " " + event.arguments);
            }
            printed = events.size();
        }
    }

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
        return value == JSONObject.NULL ? null : value;
    }
}
