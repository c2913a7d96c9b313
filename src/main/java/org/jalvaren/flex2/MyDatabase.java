/*
 * Room database declaration listing five entity tables at schema version 1, with one DAO accessor
 * for each.
 */
package org.jalvaren.flex2;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {Dart.class,Hash.class,Contact.class,Host.class,Record.class},version = 1,exportSchema = false)
public abstract class MyDatabase extends RoomDatabase {
    public abstract DartDao dartDao();
    public abstract HashDao hashDao();
    public abstract ContactDao contactDao();
    public abstract HostDao hostDao();
    public abstract RecordDao recordDao();
}
