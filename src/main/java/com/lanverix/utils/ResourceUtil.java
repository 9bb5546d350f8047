package com.lanverix.utils;

/** Looks a resource id up by name in <packageName>.R$<type>; 0 when there is none. */
public class ResourceUtil {

    public static int getResId(String packageName, String type, String name) {
        try {
            return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
