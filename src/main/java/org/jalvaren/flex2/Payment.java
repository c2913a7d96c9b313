/*
 * Holds a spendable record's amount, id and used marker as returned by RecordDao's payable
 * queries.
 */
package org.jalvaren.flex2;

public class Payment {
    long value;
    byte[] txid;
    int used;
}
