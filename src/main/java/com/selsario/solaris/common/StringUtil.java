package com.selsario.solaris.common;

import java.nio.charset.StandardCharsets;

/**
 * String helpers for values read from native structures.
 */
public final class StringUtil {

    private static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();
    private static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();

    private StringUtil() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * A C string held in a fixed-size buffer: the bytes up to the first NUL, or the whole buffer
     * if it has none. A null buffer gives null.
     */
    public static String nullTermStr(byte[] buf) {
        if (buf == null) {
            return null;
        }
        return lenTermStr(buf, buf.length);
    }

    /**
     * The first len bytes of the buffer (at most its size), cut at the first NUL.
     */
    public static String lenTermStr(byte[] buf, int len) {
        if (buf == null) {
            return null;
        }
        int end = Math.max(0, Math.min(len, buf.length));
        for (int i = 0; i < end; i++) {
            if (buf[i] == 0) {
                end = i;
                break;
            }
        }
        return new String(buf, 0, end, StandardCharsets.UTF_8);
    }

    /**
     * Two hex digits per byte, without separators.
     */
    public static String bytesToHex(byte[] bytes, boolean upperCase) {
        if (bytes == null) {
            return null;
        }
        char[] digits = upperCase ? HEX_UPPER : HEX_LOWER;
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(digits[(b >> 4) & 0xf]).append(digits[b & 0xf]);
        }
        return sb.toString();
    }

    /**
     * Parses pairs of hex digits (either case); an odd last digit is ignored.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
