// Stand-in for the obfuscated client settings of a Play-services-like remote service client:
// the extra arguments sent with each request. This stand-in carries no settings.
package t4;

import android.os.Bundle;

public class ClientOptions {
    public Bundle toBundle() {
        return new Bundle();
    }
}
