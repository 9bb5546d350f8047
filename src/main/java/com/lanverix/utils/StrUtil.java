package com.lanverix.utils;

/** Number parsing that gives 0 for empty or bad text. */
public class StrUtil {

    public static int str2int(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static float str2float(String text) {
        try {
            return Float.parseFloat(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
