// Stand-in for the ShareSDK Weibo platform (not served): its name.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
