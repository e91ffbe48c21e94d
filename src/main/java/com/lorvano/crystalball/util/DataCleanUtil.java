/*
 * Empties a directory tree depth first: each file is deleted, then each emptied subdirectory, and
 * the top directory is kept.
 */
package com.lorvano.crystalball.util;

import java.io.File;

/**
 * 清除缓存：清空目录内容，保留目录本身
 */
public class DataCleanUtil {

    public static void cleanCustomCache(String filePath) {
        deleteContents(new File(filePath));
    }

    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        // A missing path or a plain file lists as null, so nothing is deleted.
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteContents(child);
            child.delete();
        }
    }
}
