/*
 * Defines a Play services client for one remote service on top of GmsClient. The constructor
 * passes the constant 270 and the connection callbacks to GmsClient and keeps the ClientOptions.
 * GmsClient then calls the overrides to get the service descriptor and start action, to require
 * sign-in, to check the minimum APK version, to wrap the returned binder in a proxy and to list
 * API features. The options travel as a Bundle in the extra args of the service request.
 */
package v4;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

import obfuse.NPStringFog;

import t4.ClientOptions;

public final class RemoteServiceClient extends GmsClient {
    public final ClientOptions clientOptions;

    public RemoteServiceClient(Context context, Looper looper, ClientSettings clientSettings, ClientOptions clientOptions, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, failedListener);
        this.clientOptions = clientOptions;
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
        // A null binder yields null rather than a proxy.
        if (binder == null) {
            return null;
        }
        // An interface already registered on the binder under the descriptor is reused only if it
        // is a RemoteServiceProxy. Otherwise the binder is wrapped in a new proxy.
        IInterface localInterface = binder.queryLocalInterface(NPStringFog.decode(""));
        if (localInterface != null && localInterface instanceof RemoteServiceProxy) {
            return localInterface;
        } else {
            return new RemoteServiceProxy(binder);
        }
    }

    @Override
    public final Feature[] getApiFeatures() {
        return b5.FeatureSets.DEFAULT;
    }

    @Override
    public final Bundle getGetServiceRequestExtraArgs() {
        // The bundle is rebuilt from clientOptions on each call and is not cached.
        return this.clientOptions.toBundle();
    }
}
