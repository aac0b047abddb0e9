// Stand-in for jp.mixi compatibility library's MediaStoreCompat (not served): the one member the picker loaders call.
package jp.mixi.compatibility.android.provider;

import android.content.Context;
import android.content.pm.PackageManager;

public class MediaStoreCompat {

    public static boolean hasCameraFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
