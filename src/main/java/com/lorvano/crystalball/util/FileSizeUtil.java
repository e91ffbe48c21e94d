/*
 * Adds up the length of a file, or of all files under a directory, and scales the byte total by
 * the requested unit.
 */
package com.lorvano.crystalball.util;

import java.io.File;

/**
 * 文件大小。sizeType: 1 B, 2 KB, 3 MB, 4 GB
 */
public class FileSizeUtil {

    public static double getFileOrFilesSize(File file, int sizeType) {
        // Divides by 1024 to the power sizeType - 1: 2,097,152 bytes with sizeType 3 gives 2.0.
        return size(file) / Math.pow(1024, sizeType - 1);
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long total = 0;
        for (File child : children) {
            total += size(child);
        }
        return total;
    }
}
