/*
 * Room table storing one hash and time per floor, keyed by floor.
 */
package org.jalvaren.flex2;

import androidx.room.ColumnInfo;
import androidx.room.Entity;

@Entity(primaryKeys = {"floor"})
public class Hash {
    @ColumnInfo(name = "floor")
    public int floor;

    @ColumnInfo(name = "hash")
    public byte[] hash;

    @ColumnInfo(name = "time")
    public long time;
}
