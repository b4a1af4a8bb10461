package com.transsion.codetabletranslator;

import android.util.Base64;

import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

/**
 * Wraps the table's AES key with the server's RSA public key.
 */
public class RsaUtils {
    /**
     * @return the encrypted bytes of data's UTF-8 text, in Base64
     */
    public static String encrypt(String data, RSAPublicKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.DEFAULT);
    }
}
