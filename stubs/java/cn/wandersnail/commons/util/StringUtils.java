/*
 * Stand-in for the EasyBLE commons library (cn.wandersnail:commons-android), which no registry
 * here serves: only the members this app calls.
 */
package cn.wandersnail.commons.util;

public class StringUtils {

    /**
     * Upper-case hex of each byte, joined by the separator.
     */
    public static String toHex(byte[] bytes, String separator) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
