/*
 * Converts between big-endian byte arrays and numbers or hex, and builds outgoing frames by
 * appending a checksum and an end byte to a payload.
 */
package ej.smart.battery.monitor.app.util;

/**
 * 字节转换工具，多字节数值均为大端
 */
public class TransUtils {

    public static byte[] int2bytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] short2bytes(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static int bytes2int(byte[] bytes) {
        // Each byte is masked with 0xFF so a negative byte does not spread sign bits into the
        // higher ones; only the first four bytes are read.
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }

    public static short bytes2short(byte[] bytes) {
        return (short) ((bytes[0] & 0xFF) << 8 | (bytes[1] & 0xFF));
    }

    /**
     * Upper-case hex, two digits a byte, no separators.
     */
    public static String bytes2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] concatAll(byte[]... arrays) {
        int length = 0;
        for (byte[] array : arrays) {
            length += array.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * 帧 + 2字节校验（0x10000 减去帧内所有字节之和，大端）+ 结束符0x77
     */
    public static byte[] getSendData(byte[] frame) {
        int sum = 0;
        for (byte b : frame) {
            sum += b & 0xFF;
        }
        // Example: CB A5 D0 00 sums to 0x240, so the check is 0xFDC0 and the frame ends FD C0 77.
        // A zero sum gives 0x10000, whose low bytes 00 00 are sent.
        int check = 0x10000 - sum;
        return concatAll(frame, new byte[]{(byte) (check >> 8), (byte) check, 0x77});
    }
}
