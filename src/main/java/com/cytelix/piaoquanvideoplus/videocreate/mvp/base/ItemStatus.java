package com.cytelix.piaoquanvideoplus.videocreate.mvp.base;

/**
 * A row's state: selected, and its playback status. Java, so that callers use both
 * `select` and isSelect()/setSelect().
 */
public class ItemStatus {
    public boolean select;
    /**
     * Every row starts unselected and IDLE.
     */
    public Status status = Status.IDLE;

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
