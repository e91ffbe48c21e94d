// Stand-in for the TuSDK entry (not served): makes the avatar picker.
package org.lasque.tusdk.core;

import android.app.Activity;
import android.content.Context;

import org.lasque.tusdk.impl.components.TuAvatarComponent;
import org.lasque.tusdk.impl.components.base.TuSdkComponent;

public class TuSdk {
    public static void init(Context context, String appKey) {
    }

    public static TuAvatarComponent avatarCommponent(Activity activity, TuSdkComponent.TuSdkComponentDelegate delegate) {
        return new TuAvatarComponent(delegate);
    }
}
