// Stand-in for the obfuscated base class of a Play-services-like remote service client (the sign-in
// client's GmsClient-style base). The sign-in service is not rebuilt: the subclass describes its service
// through these methods, and nothing here binds to it.
package t4;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import s4.ConnectionCallbacks;
import s4.ConnectionFailedListener;

public abstract class BaseServiceClient {
    public BaseServiceClient(Context context, Looper looper, int serviceId, ClientCallback callback,
                             ConnectionCallbacks connectionCallbacks, ConnectionFailedListener failedListener) {
    }

    public abstract String getServiceDescriptor();

    public abstract String getStartServiceAction();

    public abstract boolean requiresSignIn();

    public abstract int getMinApkVersion();

    public abstract IInterface createServiceInterface(IBinder binder);

    public abstract q4.ApiFeature[] getApiFeatures();

    public abstract Bundle getRequestExtraArgs();
}
