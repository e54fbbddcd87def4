// Stand-in for the obfuscated API options of a Play services sign-in client: the extra arguments sent with
// each request (GmsClient.getGetServiceRequestExtraArgs). This stand-in carries no options.
package t4;

import android.os.Bundle;

public class ClientOptions {
    public Bundle toBundle() {
        return new Bundle();
    }
}
