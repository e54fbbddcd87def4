/*
 * Watches activity lifecycle events and forwards pause and resume to the plugin passed in at
 * construction. On pause it sets the plugin's background state, then posts a check to the main
 * looper that calls the plugin's stop handler only if the plugin reports being in the background
 * when the check runs. On resume it clears the background state and calls the plugin's resume
 * handler with a result that only logs. The other lifecycle callbacks do nothing.
 */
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
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override
    public void onActivityStarted(Activity activity) {}
    @Override
    public void onActivityStopped(Activity activity) {}
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {
        // The background state is set before the check is posted, so the deferred check reads the
        // state as it stands after this pause and any later resume.
        FlutterPlayerKitV2Plugin.applyBackgroundState(true);

        // Defer the stop handling to the main looper
        new Handler(Looper.getMainLooper()).post(this::stopIfInBackground);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        FlutterPlayerKitV2Plugin.applyBackgroundState(false);

        Logger.info(NPStringFog.decode(""));

        MethodChannel.Result dummyResult = new MethodChannel.Result() {
            @Override public void success(Object result) {Logger.info(NPStringFog.decode(""));}
            @Override public void error(String errorCode, String errorMessage, Object errorDetails) {Logger.d(NPStringFog.decode("")+errorMessage);}
            @Override public void notImplemented() {Logger.warn(NPStringFog.decode(""));}
        };

        // The call argument is null, and the inline result only logs, as ChannelResultHandler
        // does.
        plugin.onResume(null, dummyResult);
    }

    public final void stopIfInBackground() {
        if (FlutterPlayerKitV2Plugin.isInBackground()) {
            Logger.info(NPStringFog.decode(""));
            // The stop outcome goes to a ChannelResultHandler, which only logs it.
            plugin.onStop(null, new ChannelResultHandler(this));
        } else {
            Logger.warn(NPStringFog.decode(""));
        }
    }
}
