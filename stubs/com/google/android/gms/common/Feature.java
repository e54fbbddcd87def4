// Stand-in for Play services' com.google.android.gms.common.Feature, the API feature descriptor;
// only used as an array element type.
package com.google.android.gms.common;

public class Feature {
}
