package com.mividex.esqrscanner.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class AssetBitmapLoader {
    private static final String TAG = "d";

    public static Bitmap loadAssetBitmap(String path) {
        // The path is resolved as a classpath resource under /assets/, e.g. "a.png" becomes
        // "/assets/a.png".
        path = "/assets/" + path;
        Bitmap bm = BitmapFactory.decodeStream(AssetBitmapLoader.class.getResourceAsStream(path));
        // A missing resource or undecodable image both give null, which is logged and returned.
        if (bm == null) {
            AppLog.error(TAG, "Load Pic " + path + " error");
            return null;
        }
        return bm;
    }
}
