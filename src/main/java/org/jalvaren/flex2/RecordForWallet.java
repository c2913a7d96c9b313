/*
 * Record without the encrypted and text columns, filled by RecordDao's wallet and floor listing
 * queries.
 */
package org.jalvaren.flex2;

public class RecordForWallet {
    public byte[] txid;
    public int floor; //0未打包;1未确认；正常确认楼层
    public int used; //已花费楼层， 0未花费
    public byte[] usedby;
    public byte[] recipient;
    public byte[] sender;
    public long stamp; //用于索引
    public long value;
    public byte direction;
    public String test;
}
