// Stand-in for Play services' com.google.android.gms.common.internal.GmsClient (with the members of its base
// BaseGmsClient that a client overrides): the base class of a remote service client. The remote service is not
// rebuilt: the subclass describes its service through these methods, and nothing here binds to it.
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

public abstract class GmsClient {
    /**
     * Every argument is ignored and nothing is bound here, while Play services' GmsClient keeps
     * them and binds to the service on connect().
     */
    public GmsClient(Context context, Looper looper, int serviceId, ClientSettings clientSettings,
                     ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
    }

    public abstract String getServiceDescriptor();

    public abstract String getStartServiceAction();

    public abstract boolean requiresSignIn();

    public abstract int getMinApkVersion();

    public abstract IInterface createServiceInterface(IBinder binder);

    public abstract Feature[] getApiFeatures();

    public abstract Bundle getGetServiceRequestExtraArgs();
}
