/*
 * Builds fixed lists of ZXing barcode formats once, in a static initializer. They are five retail
 * product formats, a one-dimensional list made of those five plus four more (nine in all), and
 * one-entry QR code and Data Matrix lists. Only the QR list is public.
 */
package com.mividex.esqrscanner.decode;

import com.google.zxing.BarcodeFormat;

import java.util.Vector;

public final class DecodeFormats {

    private static Vector productFormats;
    private static Vector oneDFormats;
    public static final Vector qrCodeFormats;
    private static Vector dataMatrixFormats;

    static {
        productFormats = new Vector(5);
        productFormats.add(BarcodeFormat.UPC_A);
        productFormats.add(BarcodeFormat.UPC_E);
        productFormats.add(BarcodeFormat.EAN_13);
        productFormats.add(BarcodeFormat.EAN_8);
        productFormats.add(BarcodeFormat.RSS_14);
        // The capacity of 5 + 4 = 9 matches the entries added below, so this Vector does not grow.
        oneDFormats = new Vector(productFormats.size() + 4);
        oneDFormats.addAll(productFormats);
        oneDFormats.add(BarcodeFormat.CODE_39);
        oneDFormats.add(BarcodeFormat.CODE_93);
        oneDFormats.add(BarcodeFormat.CODE_128);
        oneDFormats.add(BarcodeFormat.ITF);
        qrCodeFormats = new Vector(1);
        qrCodeFormats.add(BarcodeFormat.QR_CODE);
        dataMatrixFormats = new Vector(1);
        dataMatrixFormats.add(BarcodeFormat.DATA_MATRIX);
    }
}
