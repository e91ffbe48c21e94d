// Stand-in for the TuSDK avatar picker (not served): picks the newest image of the album under DCIM.
package org.lasque.tusdk.impl.components;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.components.base.TuSdkComponent;

import java.io.File;

/**
 * Unlike TuSDK's avatar component, which opens a picker screen for the user, this stub shows no
 * screen and only reports the newest image file in DCIM/<album>, or reports nothing.
 */
public class TuAvatarComponent extends TuSdkComponent {
    private final TuAvatarComponentOption componentOption = new TuAvatarComponentOption();

    public TuAvatarComponent(TuSdkComponentDelegate delegate) {
        super(delegate);
    }

    public TuAvatarComponentOption componentOption() {
        return componentOption;
    }

    /** Hands the delegate, on the main looper, the newest image in DCIM/<album>; nothing when there is none. */
    @Override
    public void showComponent() {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                componentOption.editTurnAndCutOption().getSaveToAlbumName());
        File[] files = album.listFiles();
        File newest = null;
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().toLowerCase().matches(".*\\.(jpe?g|png|webp|gif|bmp)")
                        && (newest == null || file.lastModified() > newest.lastModified())) {
                    newest = file;
                }
            }
        }
        if (newest == null) {
            return;
        }
        final TuSdkResult result = new TuSdkResult();
        result.imageSqlInfo = new TuSdkResult.ImageSqlInfo();
        result.imageSqlInfo.path = newest.getAbsolutePath();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                delegate.onComponentFinished(result, null, null);
            }
        });
    }
}
