/*
 * Declares the Host table operations: inserts that skip conflicting rows and return the new id,
 * and deletes by uid or of every row. A failure count is raised by uid, or cleared together with a
 * new stamp by host-and-port. Reads give all rows newest stamp first, a row count, or one random
 * row.
 */
package org.jalvaren.flex2;

import androidx.annotation.Keep;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
@Keep
public interface HostDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insert(Host host);

    @Delete
    void delete(Host host);

    @Query("DELETE FROM Host")
    void deleteAll();

    @Query("UPDATE Host SET FailureCount=FailureCount+1 WHERE uid=:id")
    void increaseCount(long id);

    @Query("UPDATE Host SET FailureCount=0,stamp=:time WHERE HostAndPort=:peer")
    void resetHost(String peer,long time);

    @Query("SELECT * FROM Host ORDER BY stamp DESC")
    List<Host> getAll();

    @Query("SELECT count(*) FROM Host")
    int getCount();

    @Query("SELECT * FROM Host ORDER BY RANDOM() LIMIT 1")
    Host pickOneHost();
}
