/*
 * Room entity for one saved server row; Room reads and writes the public fields directly, and the
 * accessors are for other code.
 */
package com.calvotro.model;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A saved server: one row of the item_server table.
 */
@Entity(tableName = "item_server")
public class ModelItemServer {

    /**
     * With autoGenerate, an id of 0 on insert lets SQLite assign the next AUTOINCREMENT value.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    public String url;

    public String title;

    @ColumnInfo(name = "last_seen")
    public long lastSeen;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getLastSeen() {
        return lastSeen;
    }
}
