package v4;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import obfuse.NPStringFog;

import s4.ConnectionCallbacks;
import s4.ConnectionFailedListener;

import t4.BaseServiceClient;
import t4.ClientCallback;
import t4.ClientOptions;

public final class RemoteServiceClient extends BaseServiceClient {
    public final ClientOptions clientSettings;

    public RemoteServiceClient(Context context, Looper looper, ClientCallback callback, ClientOptions clientSettings, ConnectionCallbacks connectionCallbacks, ConnectionFailedListener failedListener) {
        super(context, looper, 270, callback, connectionCallbacks, failedListener);
        this.clientSettings = clientSettings;
    }

    @Override
    public final String getServiceDescriptor() {
        return NPStringFog.decode("");
    }

    @Override
    public final String getStartServiceAction() {
        return NPStringFog.decode("");
    }

    @Override
    public final boolean requiresSignIn() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    public final IInterface createServiceInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface ii = binder.queryLocalInterface(NPStringFog.decode(""));
        if ((ii != null) && ((ii instanceof RemoteServiceProxy))) {
            return (RemoteServiceProxy) ii;
        } else {
            return new RemoteServiceProxy(binder);
        }
    }

    @Override
    public final q4.ApiFeature[] getApiFeatures() {
        return b5.FeatureSets.DEFAULT;
    }

    @Override
    public final Bundle getRequestExtraArgs() {
        return this.clientSettings.toBundle();
    }
}
