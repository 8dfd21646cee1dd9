package com.selsario.skywalk.common.util;

import java.util.List;

import org.apache.commons.codec.binary.Hex;

/**
 * <code>StringUtil</code> is utility class for all string related manipulations
 *
 */
public class StringUtil {

    /**
     * null or empty string values means true
     *
     * @param str string against which we perform check
     * @return true we are null or empty string value, else false
     */
    public static boolean isEmpty(String str) {
        // A null reference and "" both count as empty. A string of spaces does not; use isWhite
        // for that.
        return null == str || str.length() == 0;
    }

    /**
     * Check for null or whitespace-only String value against given input string
     *
     * @param str String to be checked
     * @return true if we have null or blank string value , else <code>false</code>
     */
    public static boolean isWhite(String str) {
        // trim() drops every char up to U+0020, so tabs and newlines also make a value blank, and
        // so does an empty string.
        return (null == str) || (str.trim().length() == 0);
    }

    /**
     * Validate is provided input string is valid or not
     *
     * @param str String to be check for valid user password
     * @return true if we are invalid user password (null, empty, containing a space or a single quote) else <code>false<code/>
     */
    public static boolean isInValidPassword(String str) {
        // Only the space character and the single quote are rejected. Tabs and other whitespace
        // still pass.
        if ((str == null || str.isEmpty()) || (str.indexOf(' ') != -1) || (str.indexOf('\'') != -1))
            return true;
        else
            return false;
    }

    /**
     * Check for string (input a,b) equalities
     *
     * @param a String a
     * @param b String b
     * @return <code>true</code> if we have equal values else <code>false</code>
     */
    public static boolean equals(String a, String b) {
        // A null value and "" compare equal here, unlike String.equals.
        if (isEmpty(a) && isEmpty(b))
            return true;
        // If a is null, b cannot be empty at this point, so b.equals(null) returns false.
        if (null != a)
            return a.equals(b);
        else
            return b.equals(a);
    }

    /**
     * Perform <code>Hex</code> encoded operation on input byte array
     *
     * @param data Byte array
     * @return <code>String</code> object having Hex data
     */
    public static String hexEncode(byte[] data) {
        return new String(Hex.encodeHex(data));
    }

    /**
     * Perform <code>Hex</code> operation decoding, if decoding fails method returns <code>null</code>
     *
     * @param hex String having hex value with appropriate length
     * @return <code>byte[]</code> array if conversion from string to byte[] is successful means hex string is compatible
     *          else <code>null</code> will be returned
     */
    public static byte[] hexDecode(String hex) {
        try {
            // Null input, odd-length input and non-hex characters all throw inside the try, so
            // every failure returns null rather than an exception.
            return Hex.decodeHex(hex.toCharArray());
        }
        catch (Exception e) {
        }
        return null;
    }

    /**
     * Safely trimming input string will remove all whitespace character from start, end of string
     *
     * @param name String to be trim
     * @return trimmed value of input string
     */
    public static String safeTrim(String name) {
        String retStr = name;
        // Null maps to "", so callers never get null back from this method.
        if (!isEmpty(name))
            retStr = name.trim();
        else
            retStr = "";
        return retStr;
    }

    /**
     * Remove all trailing whitespace characters from input value
     *
     * @param value Input string to be perform trim
     * @return Input string after trim operation
     */
    public static String trimEnd(String value) {
        if (null == value)
            return value;
        // "\\s" matches ASCII whitespace only by default. Leading whitespace is kept.
        return value.replaceFirst("\\s+$", "");
    }


    /**
     *
     * @param value Input string against which we perform maxWidth check
     * @param maxWidth  maximum length of the returned string, including the trailing "..."
     * @return  This is to abbreviate large string, the last 3 kept characters are replaced by "..." \
     *          e.g value: "Storage company", maxWidth: 10, returned value as : "Storage..."
     */
    public static String abbreviate(String value, int maxWidth) {
        if (null == value) {
            return "";
        }
        String retStr = value;
        if (value.length() > maxWidth) {
            // Worked example: "Storage company" has 15 chars. With maxWidth 10 that gives the
            // first 7 chars plus "...", i.e. "Storage...". A maxWidth below 3 returns "" only when
            // the value is longer than maxWidth; shorter values come back unchanged.
            if ((maxWidth - 3) < 0) {
                return "";
            }
            retStr = value.substring(0, maxWidth - 3);
            retStr += "...";
        }
        return retStr;
    }

    /**
     * Check if input List has has null or no content
     *
     * @param testList  List to be check for
     * @return <code>true<code/> if input List being <code>null</code> or no contents , \
     *          else <code>false<code/>
     */
    public static <T> boolean isListEmpty(List<T> testList) {
        return (null == testList) || (testList.isEmpty());
    }

    /**
     * Tests whether or not the specified array is <code>null</code> or empty.
     *
     * @param testArray
     *            the array to be tested.
     * @return <code>true</code> if the array is <code>null</code> or empty,
     *         <code>false</code> otherwise.
     */
    public static <T> boolean isArrayEmpty(T testArray[]) {
        // An array length is never negative, so this is effectively a test for zero length.
        return (null == testArray) || (testArray.length <= 0);
    }

    /**
     * Truncate the string to the specified length
     *
     * @param value String to be truncated
     * @param maxLength Max length which can be allowed
     * @return String truncated value
     */
    public static String truncate(String value, int maxLength) {
        if (null == value) {
            return value;
        }
        String retStr = value;
        if (value.length() > maxLength) {
            // maxLength must not be negative. Otherwise substring throws
            // StringIndexOutOfBoundsException for any value.
            retStr = value.substring(0, maxLength);
        }

        return retStr;
    }

}
