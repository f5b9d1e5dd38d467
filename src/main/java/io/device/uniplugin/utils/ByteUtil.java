package io.device.uniplugin.utils;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

/**
 * Turns the bytes a scanner reads into text. "Default" is the platform's charset; any other
 * format is a charset name.
 */
public class ByteUtil {
    private static final String DEFAULT = "Default";

    /** "Default" or a charset the platform supports; null or an illegal name is false. */
    public static boolean isSupportDecodeFormat(String format) {
        if (format == null) {
            return false;
        }
        try {
            return DEFAULT.equals(format) || Charset.isSupported(format);
        } catch (IllegalCharsetNameException e) {
            return false;
        }
    }

    /** Null for null bytes, else the text in that format. */
    public static String byteToStringByDecodeFormat(byte[] bytes, String format) {
        if (bytes == null) {
            return null;
        }
        return new String(bytes, DEFAULT.equals(format) ? Charset.defaultCharset() : Charset.forName(format));
    }
}
