// Stand-in for the obfuscated connection callbacks of a Play-services-like client API;
// only passed through, no members are called.
package s4;

public interface ConnectionCallbacks {
}
