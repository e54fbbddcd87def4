// Stand-in for io.flutter.embedding.engine.loader.FlutterLoader (Flutter embedding, not to be had here):
// maps a Flutter asset name to its key in the APK's AssetManager (assets live under "flutter_assets/").
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    /**
     * The folder is fixed here, while Flutter can read another folder name from the app's
     * metadata.
     */
    private final String flutterAssetsDir = "flutter_assets";

    public String getLookupKeyForAsset(String asset) {
        return flutterAssetsDir + "/" + asset;
    }
}
