/*
 * Wraps a remote binder to send requests: writeRequest obtains a parcel, writes the RequestData
 * into it as a Parcelable, and sends it with transaction code 1.
 */
package v4;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import b5.BinderProxy;
import b5.ParcelHelper;

import obfuse.NPStringFog;

import t4.RequestData;

public final class RemoteServiceProxy extends BinderProxy implements IInterface {
    public RemoteServiceProxy(IBinder remote) {
        super(remote, NPStringFog.decode(""));
    }

    public final void writeRequest(RequestData request) {
        Parcel writer = obtainParcel();
        ParcelHelper.writeParcelable(writer, request);

        transact(1, writer);
    }
}
