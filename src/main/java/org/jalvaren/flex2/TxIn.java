/*
 * Converts a transaction input to and from bytes. The layout is a type byte equal to Globe.TX_IN,
 * a 4-byte length of everything after the 5-byte header, a 36-byte txid at offset 5, a 4-byte
 * big-endian signature length at offset 41, and the signature from offset 45. decode checks the
 * type and the bounds but not the length stored in the header.
 */
package org.jalvaren.flex2;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class TxIn {
    public byte[] txid; //36 bytes
    public byte[] signature;
    public static final String TAG = "FlexTxIn";
    public boolean decode(byte[] data){
        if(data.length<41) {
            Log.e(TAG,"ERR-----txin data length<41");
            return false;
        }
        if(data[0]!=Globe.TX_IN) {
            Log.e(TAG,"ERR-----not txin");
            return false;
        }
        if(data.length<45) {
            Log.e(TAG,"ERR-----txin data length<45");
            return false;
        }
        // ByteBuffer reads big-endian, matching encode. A negative length, or one longer than the
        // bytes after offset 45, is rejected before copying.
        int sigLen=ByteBuffer.wrap(data, 41, 4).getInt();
        if(sigLen<0 || sigLen>data.length-45) {
            Log.e(TAG,"ERR-----txin signature length out of range");
            return false;
        }
        txid=Arrays.copyOfRange(data,5,41);
        signature=Arrays.copyOfRange(data,45,45+sigLen);
        return true;
    }
    public byte[] encode(){
        byte[] result=new byte[5];
        result=Globe.combineByteArray(result,txid);
        // Worked size: a 36-byte txid and a 64-byte signature give 5+36+4+64 = 109 bytes, and the
        // header then holds 104.
        result=Globe.combineByteArray(result,new byte[]{(byte) (signature.length >> 24), (byte) (signature.length >> 16), (byte) (signature.length >> 8), (byte) signature.length});
        result=Globe.combineByteArray(result,signature);

        result[0]=Globe.TX_IN;
        result[1]=(byte) ((result.length-5) >> 24);
        result[2]=(byte) ((result.length-5) >> 16);
        result[3]=(byte) ((result.length-5) >> 8);
        result[4]=(byte)(result.length-5);

        return result;
    }
    public void LogInfo(){
    }
}
