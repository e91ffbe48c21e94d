// Stand-in for the ShareSDK platform account record (not served): the user a platform signs in as.
package cn.sharesdk.framework;

public class PlatformDb {
    private final String platformNname;
    private final String userId;
    private final String userName;
    private final String userIcon;
    private final String userGender;

    /** @param userGender "m" or "f" */
    public PlatformDb(String platformNname, String userId, String userName, String userIcon, String userGender) {
        this.platformNname = platformNname;
        this.userId = userId;
        this.userName = userName;
        this.userIcon = userIcon;
        this.userGender = userGender;
    }

    public String getPlatformNname() {
        return platformNname;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public String getUserGender() {
        return userGender;
    }
}
