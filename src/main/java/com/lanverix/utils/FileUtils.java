package com.lanverix.utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FileUtils {

    /** Deletes the files in dir, keeping dir itself. */
    public static void clearDir(String dir) {
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** Adds the names of the files in dir to names and returns it. */
    public static List<String> listFileNames(String dir, List<String> names) {
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    names.add(file.getName());
                }
            }
        }
        return names;
    }

    public static boolean renameFile(String dir, String oldName, String newName) {
        return new File(dir, oldName).renameTo(new File(dir, newName));
    }

    /** Creates the file and its folders when missing. */
    public static void ensureFile(String path) {
        File file = new File(path);
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
