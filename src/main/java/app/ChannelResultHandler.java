/*
 * Receives the outcome of a channel call and only logs it: success and not-implemented each log a
 * fixed message, and error logs with the error message appended. The constructor ignores its
 * observer argument.
 */
package app;

import logging.Logger;

import io.flutter.plugin.common.MethodChannel;

import obfuse.NPStringFog;

public class ChannelResultHandler implements MethodChannel.Result {

    public ChannelResultHandler(LifecycleObserver lifecycleObserver) {
    }

    @Override
    public void success(Object result) {
        Logger.info(NPStringFog.decode(""));
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        Logger.d(NPStringFog.decode("") + errorMessage);
    }

    @Override
    public void notImplemented() {
        Logger.warn(NPStringFog.decode(""));
    }
}
