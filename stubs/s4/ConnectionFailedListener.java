// Stand-in for the obfuscated connection-failed listener of a Play-services-like client API;
// only passed through, no members are called.
package s4;

public interface ConnectionFailedListener {
}
