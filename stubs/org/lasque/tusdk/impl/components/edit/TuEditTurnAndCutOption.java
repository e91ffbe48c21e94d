// Stand-in for the TuSDK turn-and-cut options (not served): the album edited pictures are saved to.
package org.lasque.tusdk.impl.components.edit;

public class TuEditTurnAndCutOption {
    private String saveToAlbumName;

    public String getSaveToAlbumName() {
        return saveToAlbumName;
    }

    public void setSaveToAlbumName(String saveToAlbumName) {
        this.saveToAlbumName = saveToAlbumName;
    }
}
