// Stand-in for the obfuscated feature-set constants of Play services' client code.
package b5;

import com.google.android.gms.common.Feature;

public class FeatureSets {
    public static final Feature[] DEFAULT = new Feature[0];
}
