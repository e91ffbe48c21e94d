/*
 * Resolves the image cache folder: the CrystalBall/cache path is placed under external storage
 * when it is mounted, or under the app's private files directory otherwise, and the folder is
 * created if it is absent.
 */
package com.lorvano.crystalball.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Config {
    /**
     * 图片本地缓存文件夹名称
     */
    public static final String CACHE = File.separator + "CrystalBall"
            + File.separator + "cache" + File.separator;

    /**
     * 获取缓存目录，SDCard 未挂载时使用应用自己的数据目录
     */
    public static File getCacheDirectory(Context context) {
        File cacheDir = null;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // CACHE starts and ends with a separator, so plain string concatenation gives a path
            // of the form root/CrystalBall/cache/.
            cacheDir = new File(Environment.getExternalStorageDirectory()
                    + CACHE);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        } else {
            cacheDir = new File(context.getFilesDir()
                    + CACHE);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }
        return cacheDir;
    }
}
