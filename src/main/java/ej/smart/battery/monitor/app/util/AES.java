package ej.smart.battery.monitor.app.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 升级指令的加解密：AES-128, ECB, no padding, 16-byte blocks.
 * The device's own key is not part of these sources; KEY is this build's key.
 */
public class AES {
    private static final byte[] KEY = "EJBatteryMonitor".getBytes();

    public static byte[] encrypt(byte[] data) {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    /**
     * @return null when the data can't be decrypted
     */
    public static byte[] decrypt(byte[] data) {
        return run(Cipher.DECRYPT_MODE, data);
    }

    private static byte[] run(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(KEY, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            L.d("AES: " + e);
            return null;
        }
    }
}
