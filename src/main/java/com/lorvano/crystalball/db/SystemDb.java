/*
 * LitePal model that stores a pushEnable flag with a long id; extending DataSupport gives it
 * LitePal's save and query operations.
 */
package com.lorvano.crystalball.db;

import org.litepal.crud.DataSupport;

public class SystemDb extends DataSupport {
    private boolean pushEnable;
    private long id;

    public boolean isPushEnable() {
        return pushEnable;
    }

    public void setPushEnable(boolean pushEnable) {
        this.pushEnable = pushEnable;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

}
