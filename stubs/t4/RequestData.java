// Stand-in for the obfuscated request of a Play services sign-in client, written into a parcel
// for the remote service. This stand-in carries no fields, so it writes nothing of its own.
package t4;

import android.os.Parcel;
import android.os.Parcelable;

public class RequestData implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
