// Stand-in for the TuSDK avatar options (not served).
package org.lasque.tusdk.impl.components;

import org.lasque.tusdk.impl.components.edit.TuEditTurnAndCutOption;

public class TuAvatarComponentOption {
    private final TuEditTurnAndCutOption editTurnAndCutOption = new TuEditTurnAndCutOption();

    public TuEditTurnAndCutOption editTurnAndCutOption() {
        return editTurnAndCutOption;
    }
}
