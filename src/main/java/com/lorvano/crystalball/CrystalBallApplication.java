/*
 * Runs once per process before any activity starts, and sets up the shared ImageLoader, the
 * LitePal database, push and the first-run settings row. The image loader must be initialised
 * before any adapter calls ImageLoader.getInstance(). LitePal must be initialised before
 * initSystemDb queries it.
 */
package com.lorvano.crystalball;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.lorvano.crystalball.common.Config;
import com.lorvano.crystalball.db.SystemDb;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

import org.litepal.LitePalApplication;
import org.litepal.crud.DataSupport;

/**
 * 应用入口：图片加载、数据库、推送的初始化
 */
public class CrystalBallApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader();
        // Must come before initSystemDb, whose DataSupport.count runs against this database.
        LitePalApplication.initialize(this);
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);
        initSystemDb();
        // 页面由各界面自己命名统计（onPageStart / onPageEnd），关闭按 Activity 的自动统计
        MobclickAgent.openActivityDurationTrack(false);
    }

    private void initImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // The disk cache has no size limit and lives under Config.getCacheDirectory. Every
        // displayImage call that passes no options of its own caches both in memory and on disk.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .diskCache(new UnlimitedDiskCache(Config.getCacheDirectory(this)))
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * 首次运行写入一条系统设置，推送默认开启（SettingActivity 读取最后一条）
     */
    private void initSystemDb() {
        // A count of 0 means first run. Later starts keep the existing row, so a user's push
        // choice isn't reset.
        if (DataSupport.count(SystemDb.class) == 0) {
            SystemDb db = new SystemDb();
            db.setPushEnable(true);
            db.save();
        }
    }
}
