/*
 * Room entity for one peer address: an auto-assigned uid, a non-null host-and-port string indexed
 * for lookups, a failure count and a stamp.
 */
package org.jalvaren.flex2;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity( indices = {@Index("HostAndPort")})
public class Host {
    @PrimaryKey(autoGenerate = true)
    public long uid;
    @NonNull
    @ColumnInfo(name="HostAndPort")
    public String hostAndPort;
    @ColumnInfo(name="FailureCount")
    public int failureCount;
    public long stamp;
}
