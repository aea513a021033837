package com.mividex.esqrscanner.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class AssetBitmapLoader {
    private static final String TAG = "d";

    public static Bitmap loadAssetBitmap(String path) {
        // The path is resolved as a classpath resource under /assets/, e.g. "a.png" becomes
        // "/assets/a.png".
        path = "/assets/" + path;
        Bitmap bm;
        try (InputStream in = AssetBitmapLoader.class.getResourceAsStream(path)) {
            bm = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            bm = null;
        }
        // A missing resource, an undecodable image or a failed close all give null, which is logged
        // and returned.
        if (bm == null) {
            AppLog.error(TAG, "Load Pic " + path + " error");
            return null;
        }
        return bm;
    }
}
