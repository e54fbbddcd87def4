package app;

import logging.Logger;

import io.flutter.plugin.common.MethodChannel;

import obfuse.NPStringFog;

public class ChannelResultHandler implements MethodChannel.Result {

    public ChannelResultHandler(LifecycleObserver lifecycleObserver) {
    }

    @Override
    public void success(Object r) {
        Logger.info(NPStringFog.decode(""));
    }

    @Override
    public void error(String s, String s1, Object o) {
        Logger.d(NPStringFog.decode("") + s1);
    }

    @Override
    public void notImplemented() {
        Logger.warn(NPStringFog.decode(""));
    }
}
