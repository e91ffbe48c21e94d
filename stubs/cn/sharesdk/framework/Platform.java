// Stand-in for the ShareSDK platform (not served): share and showUser answer the listener at once.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
    public static final int SHARE_WEBPAGE = 4;
    static final int SHARE_OK = 0;
    static final int SHARE_FAIL = 1;
    static final int SHARE_CANCEL = 2;
    private static final int ACTION_USER_INFOR = 8;
    private static final int ACTION_SHARE = 9;

    static int nextShare = SHARE_OK;
    private final String name;
    private PlatformActionListener listener;
    PlatformDb account;
    ShareParams lastShare;

    Platform(String name) {
        this.name = name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored here; in ShareSDK it turns single sign-on through the platform's own client off or
     * on.
     */
    public void SSOSetting(boolean disable) {
    }

    /** The signed-in account, else a record holding only the platform name. */
    public PlatformDb getDb() {
        return account != null ? account : new PlatformDb(name, null, null, null, null);
    }

    /**
     * Answers the listener at once on the calling thread and reaches no platform, unlike ShareSDK,
     * which shares asynchronously and reports back later.
     */
    public void share(ShareParams params) {
        int outcome = nextShare;
        nextShare = SHARE_OK;
        if (outcome == SHARE_OK) {
            lastShare = params;
        }
        if (listener == null) {
            return;
        }
        if (outcome == SHARE_FAIL) {
            listener.onError(this, ACTION_SHARE, new Throwable("share to " + name + " failed"));
        } else if (outcome == SHARE_CANCEL) {
            listener.onCancel(this, ACTION_SHARE);
        } else {
            listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    public void showUser(String account) {
        if (listener == null) {
            return;
        }
        if (this.account == null) {
            listener.onError(this, ACTION_USER_INFOR, new Throwable(name + " has no account"));
        } else {
            listener.onComplete(this, ACTION_USER_INFOR, new HashMap<String, Object>());
        }
    }

    public void removeAccount(boolean removeCookie) {
        account = null;
    }

    public static class ShareParams {
        private final HashMap<String, Object> params = new HashMap<String, Object>();

        public void setText(String text) {
            params.put("text", text);
        }

        public void setTitle(String title) {
            params.put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            params.put("titleUrl", titleUrl);
        }

        public void setImageUrl(String imageUrl) {
            params.put("imageUrl", imageUrl);
        }

        public void setUrl(String url) {
            params.put("url", url);
        }

        public void setComment(String comment) {
            params.put("comment", comment);
        }

        public void setSite(String site) {
            params.put("site", site);
        }

        public void setSiteUrl(String siteUrl) {
            params.put("siteUrl", siteUrl);
        }

        public void setShareType(int shareType) {
            params.put("shareType", shareType);
        }

        /** The values set, by setter name without "set" (e.g. "text", "imageUrl", "shareType"). */
        public HashMap<String, Object> toMap() {
            return params;
        }
    }
}
