// Stand-in for the outside SDK's hex helpers: plain hex decoding and a random 128-bit key.
package sdk.core.base.util;

import java.security.SecureRandom;

public class HexUtils {
    public static byte[] decode(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * @return 16 random bytes as 32 hex characters
     */
    public static String generateKey() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        StringBuilder hex = new StringBuilder();
        for (byte b : key) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
