package io.device.uniplugin.utils;

import java.util.regex.Pattern;

/**
 * Checks on the strings that pages send.
 */
public class StringUtil {
    private static final Pattern HEX = Pattern.compile("[0-9a-fA-F]+");
    private static final Pattern IP = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /** Null or "". */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /** Not empty, hex digits only. */
    public static boolean isHexString(String str) {
        return !isEmpty(str) && HEX.matcher(str).matches();
    }

    /** A dotted IPv4 address, each part 0-255. */
    public static boolean isIP(String str) {
        return !isEmpty(str) && IP.matcher(str).matches();
    }
}
