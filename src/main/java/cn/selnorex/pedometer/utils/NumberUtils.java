package cn.selnorex.pedometer.utils;

public class NumberUtils {

    /** Big-endian 4 bytes: index 0 the high byte, index 3 the low byte. */
    public static byte[] intToByteArray(int value) {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    /** Hex text with a space between bytes, e.g. "6E 01 0C 8F"; "" for null. */
    public static String bytes2HexString(byte[] bytes) {
        return toHex(bytes, " ");
    }

    /** Hex text without separators, e.g. "6E010C8F"; "" for null. */
    public static String binaryToHexString(byte[] bytes) {
        return toHex(bytes, "");
    }

    private static String toHex(byte[] bytes, String sep) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
