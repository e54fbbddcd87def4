// Stand-in for the obfuscated feature-set constants of a Play-services-like client library.
package b5;

public class FeatureSets {
    public static final q4.ApiFeature[] DEFAULT = new q4.ApiFeature[0];
}
