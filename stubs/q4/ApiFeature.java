// Stand-in for the obfuscated API feature descriptor of a Play-services-like client API;
// only used as an array element type.
package q4;

public class ApiFeature {
}
