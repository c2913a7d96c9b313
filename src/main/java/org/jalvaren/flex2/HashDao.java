/*
 * Room access to Hash rows by floor. Inserts replace an existing row for the same floor, and
 * deleteThisAndAbove(5) removes floors 5, 6, 7 and up.
 */
package org.jalvaren.flex2;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface HashDao {
    @Query("SELECT hash FROM Hash WHERE floor=:floor")
    byte[] getHash(int floor);

    @Query("SELECT time FROM Hash WHERE floor=:floor")
    long getTime(int floor);

    @Query("SELECT max(floor) FROM Hash")
    int getMaxFloor();

    @Query("delete from Hash Where floor=:floor")
    void deleteFloor(int floor);

    @Query("delete from Hash Where floor>=:floor")
    void deleteThisAndAbove(int floor);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Hash hash);

    @Delete
    void delete(Hash hash);
}
