// Stand-in for the ShareSDK entry (not served): one Platform per name; a test puts accounts and outcomes here.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public class ShareSDK {
    private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

    public static void initSDK(Context context) {
    }

    public static synchronized Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            platform = new Platform(name);
            platforms.put(name, platform);
        }
        return platform;
    }

    /** Signs the platform in as db (null signs it out): showUser then completes with it. */
    public static void putDb(String platformName, PlatformDb db) {
        getPlatform(platformName).account = db;
    }

    /** The next share on any platform calls onError. */
    public static void failNextShare() {
        Platform.nextShare = Platform.SHARE_FAIL;
    }

    /** The next share on any platform calls onCancel. */
    public static void cancelNextShare() {
        Platform.nextShare = Platform.SHARE_CANCEL;
    }

    /** What was last shared to the platform, or null. */
    public static Platform.ShareParams getLastShare(String platformName) {
        return getPlatform(platformName).lastShare;
    }
}
