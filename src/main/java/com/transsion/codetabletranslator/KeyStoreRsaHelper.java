/*
 * Stores the code table's AES key string in SharedPreferences, encrypted with an RSA key pair that
 * the Android Keystore holds under the alias KEYSTORE_AES_CODE_TABLE. The constructor loads the
 * keystore and creates the pair once, recording this in the hasGenRsaKey preference. encryptAesKey
 * and decryptAesKey then use the public and private halves with RSA/ECB/PKCS1Padding. Both methods
 * lock on the instance and report failure by returning false or an empty string.
 */
package com.transsion.codetabletranslator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class KeyStoreRsaHelper {
    private Context context;
    /**
     * Stays null if getInstance throws, and then both key methods fail into their catch blocks.
     */
    private KeyStore keyStore;

    public KeyStoreRsaHelper(Context context) {
        this.context = context;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            //生成RSA秘钥对
            SharedPreferences preferences = this.context.getSharedPreferences("codeTableTranslator", Context.MODE_PRIVATE);
            // The flag is written only after generation succeeds, so if generation throws, the
            // next construction tries again.
            if (!preferences.getBoolean("hasGenRsaKey", false))
                generateRsaKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void generateRsaKey() throws Exception {
        KeyPairGenerator kpg;
        // From API 23, KeyGenParameterSpec allows PKCS#1 padding for both encryption and
        // decryption. Older versions use KeyPairGeneratorSpec, which needs a certificate subject,
        // a serial number and a validity window, here 30 years from now.
        if (Build.VERSION.SDK_INT >= 23) {
            kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            kpg.initialize(new KeyGenParameterSpec.Builder("KEYSTORE_AES_CODE_TABLE", KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build());
            kpg.generateKeyPair();
        } else {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 30);
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias("KEYSTORE_AES_CODE_TABLE")
                    .setSubject(new X500Principal("CN=KEYSTORE_AES_CODE_TABLE"))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
            kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            kpg.initialize(spec);
            kpg.generateKeyPair();
        }
        SharedPreferences preferences = context.getSharedPreferences("codeTableTranslator", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("hasGenRsaKey", true);
        editor.apply();
    }

    /**
     * 用RSA公钥加密AES秘钥
     *
     * @return boolean 加密结果
     */
    public boolean encryptAesKey(String aesKey) {
        try {
            synchronized (this) {
                // The 16-character key string is decoded as Base64 rather than taken as raw text:
                // 16 characters times 6 bits gives 12 bytes, and those bytes are what RSA
                // encrypts.
                byte[] keyBytes = Base64.decode(aesKey, Base64.DEFAULT);
                // The public key is read from the certificate that the keystore created with the
                // pair.
                PublicKey rsaPublicKey = keyStore.getCertificate("KEYSTORE_AES_CODE_TABLE").getPublicKey();
                Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                inputCipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
                byte[] secret = inputCipher.doFinal(keyBytes);
                String encryptedString = Base64.encodeToString(secret, Base64.DEFAULT);
                SharedPreferences preferences = context.getSharedPreferences("codeTableTranslator", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // Encoded with DEFAULT flags, which may add line breaks; decryptAesKey decodes
                // with the same flags.
                editor.putString("encryptedAesKey", encryptedString);
                editor.apply();
                // apply writes to disk in the background, but later reads in this process already
                // see the new value.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 用RSA私钥解密AES密钥
     *
     * @return String AES密钥
     */
    public String decryptAesKey() {
        try {
            synchronized (this) {
                SharedPreferences preferences = context.getSharedPreferences("codeTableTranslator", Context.MODE_PRIVATE);
                String encryptedAesKey = preferences.getString("encryptedAesKey", "");
                // Android Keystore entries take no password, so null is passed.
                PrivateKey rsaPrivateKey = (PrivateKey) keyStore.getKey("KEYSTORE_AES_CODE_TABLE", null);
                Cipher outputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                outputCipher.init(Cipher.DECRYPT_MODE, rsaPrivateKey);
                byte[] keyBytes = outputCipher.doFinal(Base64.decode(encryptedAesKey, Base64.DEFAULT));
                // Re-encoding the 12 bytes gives back the same 16 characters.
                return Base64.encodeToString(keyBytes, Base64.NO_WRAP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // loadCodeTable then throws at substring(0, 16) and catches the exception, so nothing is
        // loaded.
        return "";
    }
}
