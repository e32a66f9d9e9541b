/*
 * Converts between byte arrays and uppercase hex strings, left-pads hex to a fixed byte width, and
 * joins byte arrays. Chaining decToHexString and hexStringToBytes turns an int into a fixed-size
 * big-endian field, and byte2hex turns bytes that were read back into text for parsing or
 * comparison.
 */
package com.prinodex.app.frame.paint.util;

import java.util.Arrays;

public class ByteUtil {

    /**
     * Kept uppercase with two digits per byte because callers compare them with byte2hex output,
     * which is uppercased.
     */
    public static final String IHDR = "49484452";
    public static final String IDAT = "49444154";
    public static final String IEND = "49454E44";
    public static final String PNG = "89504E470D0A1A0A";
    public static final String SRGB = "73524742";
    public static final String TEXt = "74455874";
    public static final String TRNS = "74524E53";
    public static final String PHYS = "70485973";
    public static final String PLTE = "504C5445";
    public static final String[] pngTitleArr = {IHDR, PLTE, IDAT, IEND, SRGB, TEXt, TRNS, PHYS};

    /**
     * The index of a digit in this string is its value, which charToByte relies on.
     */
    public static final String ALL_HEX = "0123456789ABCDEF";

    private ByteUtil() { }

    public static String byte2hex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        String tmp = "";
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF treats the byte as unsigned, so (byte) -1 gives "ff" instead of
            // "ffffffff".
            tmp = Integer.toHexString(b[i] & 0xFF); // 整数转成十六进制表示
            // Single digits get a leading zero so each byte yields exactly two characters, e.g. 10
            // becomes "0A".
            if (tmp.length() == 1) {
                sb.append("0" + tmp);
            } else {
                sb.append(tmp);
            }

        }
        return sb.toString().toUpperCase(); // 转成大写

    }

    /**
     * hexString转byte数组
     * @param hex string
     * @return byte array
     */
    public static byte[] hexStringToBytes(String hex) {
        if( hex == null || hex.equals("") ) {
            return null;
        }

        hex = hex.toUpperCase();
        // An odd trailing character is ignored: "ABC" gives the single byte 0xAB.
        int len = hex.length() / 2;
        char[] hexChars = hex.toCharArray();
        byte[] b = new byte[len];

        for( int i = 0; i < len; i++ ) {
            int pos = i * 2;
            // The high digit is shifted into the top nibble and the low digit ORed in: "1F" gives
            // 1 << 4 | 15 = 31.
            b[i] = (byte)(charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }

        return b;
    }

    /**
     * 短hexString转长hexString
     * 如 {@code String shortHexString = "00FA"; shortHexToLongHexString(shortHexString, 4); // 000000FA }
     * @param shortHexString 短hexString
     * @param fillLength 填充后的字节（byte）长度
     * @return 转换后的hexString
     */
    public static String shortHexToLongHexString(String shortHexString, int fillLength) {
        int fillLongLen = fillLength * 2;
        StringBuffer longHexString = new StringBuffer();
        // Input already at or over the target length is returned unchanged, never truncated.
        if( shortHexString.length() < fillLongLen ) {
            int fillShortLen = fillLongLen - shortHexString.length();
            for( int i = 0; i < fillShortLen; i++ ) {
                longHexString.append("0");
            }
        }

        longHexString.append(shortHexString);

        return longHexString.toString();
    }

    /**
     * 十进制数转hexString
     * @param dec 十进制数
     * @param fillLength 需要填充的字节（byte）长度
     * @return 转换后的hexString
     */
    public static String decToHexString(int dec, int fillLength ) {
        String hexString = Integer.toHexString(dec);

        // For example 250 with fillLength 4 gives "fa", then "000000fa"; the lowercase result is
        // accepted by hexStringToBytes. A negative int yields eight digits of its two's
        // complement.
        return shortHexToLongHexString(hexString, fillLength);
    }

    /**
     * 连接多个byte数组
     * @param desc 第一个数组
     * @param src 连接的数组
     * @return 连接后的数组
     */
    public static byte[] concatByteArr(byte[] desc, byte[]... src) {
        // Sums all lengths first so that only one array is allocated; copyOf copies desc and
        // zero-fills the rest, then each src is copied in order, e.g. {1,2} plus {3} and {4,5}
        // gives {1,2,3,4,5}.
        int count = desc.length;
        byte[] destArr;
        for( byte[] arr : src ) {
            count += arr.length;
        }

        destArr = Arrays.copyOf(desc, count);

        int length = desc.length;
        for( byte[] arr : src ) {
            System.arraycopy(arr, 0, destArr, length, arr.length);
            length += arr.length;
        }

        return destArr;
    }

    private static byte charToByte(char c) {
        return (byte) ALL_HEX.indexOf(c);
    }
}
