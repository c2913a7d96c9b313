/*
 * Room entity that stores one contact per row in the contact table, keyed by the address bytes.
 */
package org.jalvaren.flex2;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class Contact {
    @PrimaryKey @ColumnInfo(name = "address")
    public @NonNull byte address[];
    @ColumnInfo(name = "tag")
    public String tag;
    @ColumnInfo(name = "groupid")
    public int groupid;
    @ColumnInfo(name = "notify_text")
    public String notify_text;
    @ColumnInfo(name = "icon")
    public int icon;
    @ColumnInfo(name = "importance")
    public int importance;
    @ColumnInfo(name = "lastseen")
    public long lastseen;
    @ColumnInfo(name = "stamp")
    public long stamp;
    @ColumnInfo(name = "lasttime")
    public long lasttime;
    @ColumnInfo(name = "publickey")
    public byte publickey[];
}
