/*
 * Checks how RemoteServiceClient turns a service IBinder into a RemoteServiceProxy, and how that
 * proxy sends a RequestData. A null binder gives null, a binder whose local interface is a
 * RemoteServiceProxy gives that proxy, and any other binder is wrapped in a new one. writeRequest
 * transacts with code 1.
 */
package v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import t4.ClientOptions;
import t4.RequestData;

@RunWith(RobolectricTestRunner.class)
public class RemoteServiceClientTest {
    private final RemoteServiceClient client = new RemoteServiceClient(RuntimeEnvironment.getApplication(),
            Looper.getMainLooper(), null, new ClientOptions(), null, null);

    @Test
    public void createServiceInterfaceUsesLocalProxyElseWrapsBinder() {
        assertNull(client.createServiceInterface(null));

        Binder local = new Binder();
        RemoteServiceProxy localProxy = new RemoteServiceProxy(local);
        // attachInterface under the descriptor "" makes queryLocalInterface("") return the proxy,
        // which the client hands back unchanged.
        local.attachInterface(localProxy, "");
        assertSame(localProxy, client.createServiceInterface(local));

        Binder remote = new Binder();
        IInterface created = client.createServiceInterface(remote);
        assertEquals(RemoteServiceProxy.class, created.getClass());
        assertSame(remote, created.asBinder());

        Binder other = new Binder();
        // This local interface is not a RemoteServiceProxy, so the client ignores it and wraps the
        // binder anew.
        IInterface notAProxy = () -> other;
        other.attachInterface(notAProxy, "");
        IInterface wrapped = client.createServiceInterface(other);
        assertNotSame(notAProxy, wrapped);
        assertSame(other, wrapped.asBinder());
    }

    @Test
    public void writeRequestTransactsCodeOneWithTheRequest() {
        int[] seen = new int[3];
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Fails unless the proxy wrote the "" interface token; a local Binder runs
                // onTransact on the calling thread, so seen is filled by the time writeRequest
                // returns.
                data.enforceInterface("");
                seen[0] = code;
                seen[1] = data.readInt();
                seen[2] = 1;
                reply.writeNoException();
                return true;
            }
        };
        new RemoteServiceProxy(remote).writeRequest(new RequestData());
        assertEquals(1, seen[2]);
        assertEquals(1, seen[0]);
        assertEquals(1, seen[1]);
    }
}
