package org.jalvaren.flex2;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * The stamp index serves the oldest-first query in pickOneItem.
 */
@Entity(indices = {@Index(value = {"stamp"})})
public class Dart {
    //DB part
    @PrimaryKey(autoGenerate = true)
    public long uid;

    public long stamp;
    public byte[] content;

}
