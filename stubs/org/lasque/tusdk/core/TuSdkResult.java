// Stand-in for the TuSDK result (not served): the picked image file.
package org.lasque.tusdk.core;

public class TuSdkResult {
    public ImageSqlInfo imageSqlInfo;

    public static class ImageSqlInfo {
        public String path;
    }
}
