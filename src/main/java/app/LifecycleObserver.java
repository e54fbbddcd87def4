package app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import logging.Logger;

import io.flutter.plugin.common.MethodChannel;

import obfuse.NPStringFog;

public class LifecycleObserver implements Application.ActivityLifecycleCallbacks {

    public final FlutterPlayerKitV2Plugin plugin;

    public LifecycleObserver(FlutterPlayerKitV2Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onActivityCreated(Activity a, Bundle b) {}
    @Override
    public void onActivityStarted(Activity a) {}
    @Override
    public void onActivityStopped(Activity a) {}
    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override
    public void onActivityDestroyed(Activity a) {}

    @Override
    public void onActivityPaused(Activity a) {
        FlutterPlayerKitV2Plugin.applyBackgroundState(true);

        // Defer the stop handling to the main looper
        new Handler(Looper.getMainLooper()).post(this::retryInit);
    }

    @Override
    public void onActivityResumed(Activity a) {
        FlutterPlayerKitV2Plugin.applyBackgroundState(false);

        Logger.info(NPStringFog.decode(""));

        MethodChannel.Result dummyResult = new MethodChannel.Result() {
            @Override public void success(Object r) {Logger.info(NPStringFog.decode(""));}
            @Override public void error(String c, String m, Object d) {Logger.d(NPStringFog.decode("")+m);}
            @Override public void notImplemented() {Logger.warn(NPStringFog.decode(""));}
        };

        plugin.onResume(null, dummyResult);
    }

    public final void retryInit() {
        boolean inBg = FlutterPlayerKitV2Plugin.isInBackground();
        if (inBg) {
            Logger.info(NPStringFog.decode(""));
            plugin.onStop(null, new ChannelResultHandler(this));
        } else {
            Logger.warn(NPStringFog.decode(""));
        }
    }
}
