// Stand-in for the TuSDK screen fragment (not served).
package org.lasque.tusdk.impl.activity;

import android.support.v4.app.Fragment;

public class TuFragment extends Fragment {
}
