// Stand-in for Glide's com.bumptech.glide.request.RequestOptions (Glide is served only as an AAR
// whose androidx dependencies the registry lacks): only the circle-crop option is called.
package com.bumptech.glide.request;

public class RequestOptions {
    public final boolean circleCrop;

    private RequestOptions(boolean circleCrop) {
        this.circleCrop = circleCrop;
    }

    /**
     * Returns a new object on each call, where Glide hands back one shared instance.
     */
    public static RequestOptions circleCropTransform() {
        return new RequestOptions(true);
    }
}
