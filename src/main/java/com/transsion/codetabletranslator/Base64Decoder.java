package com.transsion.codetabletranslator;

import android.util.Base64;

/**
 * Decodes the Base64 key strings held by CodeTable.
 */
public class Base64Decoder {
    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
