/*
 * Room queries over the Record table, covering lookups by txid, selection of unspent records for
 * payments, marking records as used, pruning by floor, and balance and per-address summaries. A
 * record counts as unspent when its used column is 0.
 */
package org.jalvaren.flex2;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface RecordDao {
    @Query("select * from Record where txid=:txid")
    Record getRecord(byte[] txid);

    /**
     * Returns unspent records on floors above 1 whose single value covers value_needed; amounts
     * are not added up across rows.
     */
    @Query("select * from Record where used=0 and floor>1 and value>=:value_needed")
    List<Payment> getPayable(int value_needed);

    /**
     * Returns at most 4 rows, the largest values first, with ties broken by the lowest floor.
     */
    @Query("select * from Record where used=0 and floor>=:minfloor and value>=500000000000 order by value desc,floor asc limit 4")
    List<Payment> getBigPayable(int minfloor);

    @Query("update record set floor=:newfloor,test=:newtest where txid=:txid")
    void updateFloor(byte[] txid, int newfloor, String newtest);

    @Query("delete from record where floor=:floor")
    void deleteFloor(int floor);

    /**
     * The returned count shows whether a row changed: it is 0 when the txid is absent, already
     * used, or on floor 0.
     */
    @Query("update record set used=:used,usedby=:usedby,test=:test where txid=:txid and floor>0 and used=0")
    int setUsed(byte[] txid, byte[] usedby, int used, String test);

    @Query("update record set used=:used,usedby=:usedby,test=:test where txid=:txid and used=0")
    int setUsedWithoutCondition(byte[] txid, byte[] usedby, int used, String test);

    @Query("update record set used=0,usedby=null,test=:test where txid=:txid")
    void setUsedWithoutCondition(byte[] txid, int used, String test);

    /**
     * SQLite's || yields NULL when any operand is NULL, so a row whose test is NULL stays NULL. A
     * row whose test is 'a', updated with argument 'b', becomes 'NULL-a-b'.
     */
    @Query("update record set test='NULL-'||test||'-'||:test where usedby is null and used!=0")
    int decreaseUsedOfNull(String test);

    @Query("update record set test=:test where txid=:txid")
    void setTest(byte[] txid,String test);

    @Insert
    long insert(Record record);

    @Query("delete from record where stamp=:stamp and floor=:floor and usedby is null")
    void deleteHomelessItem(long stamp, int floor);

    @Query("delete from record where floor>:floor")
    void deleteThisAndAbove(int floor);

    @Delete
    void delete(Record record);

    /**
     * The stamp range is half-open: start is included and end is excluded.
     */
    @Query("select count(*) from record where ((recipient=:pubkey and value>=1000000000) or (sender=:pubkey and value<=-1000000000)) and (stamp>=:start and stamp<:end)")
    int getCountBefore(byte[] pubkey, long start, long end);

    /**
     * Here the range includes endtime but excludes starttime, the reverse of getCountBefore.
     * Ordering by sender, recipient and stamp before LIMIT 2 picks which two rows come back.
     */
    @Query("select * from record where stamp>:starttime and stamp<=:endtime and ((recipient=:pubkey and value>=1000000000) or (sender=:pubkey and value<=-1000000000)) order by sender,recipient,stamp limit 2")
    List<Record> getRecords(byte[] pubkey,long starttime, long endtime);

    @Query("select * from record where stamp<=:maxstamp order by stamp")
    List<RecordForWallet> getAllForWallet(long maxstamp);

    @Query("select * from record where floor>:floor order by floor,stamp")
    List<RecordForWallet> getAllAbove(int floor);

    @Query("select * from record where floor=:floor order by stamp")
    List<RecordForWallet> getFloor(int floor);

    @Query("select * from record where used<:floor order by floor,stamp")
    List<RecordForWallet> getAllBelowUsed(int floor);

    /**
     * Counts every record with no usedby and a floor above 0, whatever its used value.
     */
    @Query("select sum(value) from record where usedby is null and floor>0")
    long getBalance();

    @Query("select sum(value) from record where used=0 and floor>:myfloor")
    long getPayableBalance(int myfloor);

    @Query("select * from record where stamp<:starttime and value>0 and recipient=:address order by stamp desc limit 1")
    Record getOneMessageFromUserBefore(byte[] address,long starttime);

    @Query("select * from record where stamp>=:starttime and value>0 and recipient=:address order by stamp limit 1")
    Record getOneMessageFromUserAfter(byte[] address,long starttime);

    /**
     * Signed values at or before starttime are summed and multiplied by 1000000, then later values
     * are subtracted. For example, with 5 and -2 before and 4 after, the result is 3*1000000 - 4 =
     * 2999996. UNION removes duplicates, so identical (stamp, value) pairs count only once.
     */
    @Query("select sum(case when stamp<=:starttime then value else 0 end)*1000000-sum(case when stamp>:starttime then value else 0 end) from (select stamp,value from record where value<0 and sender=:address union select stamp,value from record where value>0 and recipient=:address)")
    long getUnread(byte[] address,long starttime);
}
