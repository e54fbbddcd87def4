// Stand-in for the obfuscated client callback of a Play-services-like remote service client;
// it is only passed through, no members are called.
package t4;

public interface ClientCallback {
}
