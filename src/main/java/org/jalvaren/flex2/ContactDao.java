/*
 * Room data-access interface for the contact table: it reads and updates single columns by
 * address, lists one group and inserts rows.
 */
package org.jalvaren.flex2;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ContactDao {
    /**
     * Most recently active contacts come first, judged by lasttime, which UpdateLastTime sets.
     */
    @Query("SELECT * FROM contact WHERE groupid = :groupid ORDER BY lasttime DESC")
    List<Contact> getAll(int groupid);
    @Query("SELECT * FROM contact WHERE address = :address")
    Contact getContact(byte address[]);
    @Query("UPDATE contact SET tag = :tag WHERE address = :address")
    void SetTag(byte address[], String tag);
    @Query("UPDATE contact SET groupid = :groupid WHERE address = :address")
    void SetGroupID(byte address[], int groupid);
    @Query("UPDATE contact SET lastseen = :lastseen WHERE address = :address")
    void UpdateLastSeen(byte address[], long lastseen);
    @Query("UPDATE contact SET lasttime = :lasttime WHERE address = :address")
    void UpdateLastTime(byte address[], long lasttime);
    @Query("SELECT importance FROM contact WHERE address = :address")
    int getImportance(byte address[]);
    @Query("SELECT icon FROM contact WHERE address = :address")
    int getIcon(byte address[]);
    @Query("SELECT notify_text FROM contact WHERE address = :address")
    String getNotifyText(byte address[]);
    /**
     * With REPLACE, a row with the same address is deleted and then inserted again, so every
     * column takes the passed object's values, including nulls and zeros.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrReplace(Contact contact);
    /**
     * With IGNORE, an existing row with the same address is left as it is and the new one is
     * dropped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertOrIgnore(Contact contact);
    /**
     * Changes only these four columns and leaves lastseen, stamp, lasttime, importance and
     * publickey as they were.
     */
    @Query("UPDATE contact SET tag = :tag, groupid = :groupid, icon = :icon, notify_text = :notify_text WHERE address = :address")
    void SetContact3(byte[] address, String tag, int groupid, int icon, String notify_text);
    // 随机取一个还没有公钥的联系人地址
    @Query("SELECT address FROM contact WHERE publickey IS NULL ORDER BY RANDOM() LIMIT 1")
    byte[] getRandNoPublic();
    @Query("SELECT publickey FROM contact WHERE address = :address")
    byte[] GetPublicKey(byte address[]);
    @Query("UPDATE contact SET publickey = :publickey WHERE address = :address")
    void SetPublicKey(byte address[], byte publickey[]);
}
