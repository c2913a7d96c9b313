/*
 * Room access to Dart rows: conflicting inserts are ignored, pickOneItem returns the row with the
 * lowest stamp or null, and getSum counts rows.
 */
package org.jalvaren.flex2;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface DartDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insert(Dart dart);

    @Delete
    void delete(Dart dart);

    @Query("SELECT * FROM Dart ORDER BY stamp limit 1")
    Dart pickOneItem();

    @Query("SELECT * FROM Dart where uid=:uid")
    Dart pickItem(long uid);

    @Query("SELECT count(*) FROM Dart")
    int getSum();
}
