// Stand-in for the TuSDK component base (not served): the delegate that gets the result.
package org.lasque.tusdk.impl.components.base;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;

public abstract class TuSdkComponent {
    protected final TuSdkComponentDelegate delegate;

    protected TuSdkComponent(TuSdkComponentDelegate delegate) {
        this.delegate = delegate;
    }

    /** No picker screen is shown here, so there is nothing to dismiss. */
    public TuSdkComponent setAutoDismissWhenCompleted(boolean autoDismissWhenCompleted) {
        return this;
    }

    public abstract void showComponent();

    public interface TuSdkComponentDelegate {
        void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment);
    }
}
