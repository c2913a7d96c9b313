/*
 * Room entity for the Record table, keyed by the txid byte array and indexed on stamp. The
 * byte-array fields are stored as BLOBs and direction as an INTEGER. Every change to a field must
 * be matched in the table definition and schema check in MyDatabase_Impl.
 */
package org.jalvaren.flex2;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(indices = {@Index(value = {"stamp"})})
public class Record {
    @PrimaryKey
    @NonNull
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    public byte[] txid;
    public int floor; //0未打包;1未确认；正常确认楼层
    public int used; //已花费楼层， 0未花费
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    public byte[] usedby;
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    public byte[] recipient;
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    public byte[] sender;
    public long stamp; //用于索引
    public long value;
    // A byte in Java, stored in an INTEGER column and read back narrowed to a byte.
    public byte direction;
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    public byte[] encrypted;
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    public byte[] text;
    public String test;
}
