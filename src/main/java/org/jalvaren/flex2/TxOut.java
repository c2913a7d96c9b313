/*
 * Converts a transaction output between its public fields and a byte layout. The layout is a type
 * byte, a 4-byte big-endian body length, a 32-byte recipient, a 32-byte sender, an 8-byte value
 * and an 8-byte stamp. These are followed by one direction byte, a 4-byte length with the
 * encrypted bytes, and an optional 4-byte length with text. decode fills the fields from such
 * bytes and sets txid and floor from its arguments; encode writes the fields back in the same
 * order, taking the direction byte from its argument.
 */
package org.jalvaren.flex2;

import android.util.Log;

import com.google.common.primitives.Longs;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class TxOut {
    private static final String TAG = "FlexTxOut";

    public byte[] txid; //txhash + index(4)
    public byte direction;
    public byte[] sender;
    public byte[] recipient;
    public long value;
    public long stamp;
    public byte[] encrypted;
    public byte[] text;
    public int floor;

    public boolean decode(byte[] data, int index, int thefloor, byte[] txhash) {
        // 90 is the fixed part: 5 header bytes + 32 + 32 + 8 + 8 + 1 direction byte + 4 length
        // bytes; the body length in bytes 1 to 4 is not read.
        if (data.length < 90) {
            return false; //too small
        }
        if (data[0] != Globe.TX_OUT) {
            Log.w(TAG, "ERR-------not txout data");
            return false;
        }
        recipient = Arrays.copyOfRange(data, 5, 37);
        sender = Arrays.copyOfRange(data, 37, 69);
        value = Longs.fromByteArray(Arrays.copyOfRange(data, 69, 77));
        stamp = Longs.fromByteArray(Arrays.copyOfRange(data, 77, 85));
        direction = data[85];
        ByteBuffer buffer = ByteBuffer.wrap(data, 86, 4);
        int length = buffer.getInt();
        // Rejects a length that runs past the end; the fields above are already set when false is
        // returned here or below.
        if (length < 0 || length > data.length - 90) {
            return false;
        }
        encrypted = Arrays.copyOfRange(data, 90, 90+length);
        // Any bytes after the encrypted part must hold a text section; with none, text keeps
        // whatever it held before. Example: 110 bytes with length 10 leave 10 bytes, so textLength
        // may be at most 6.
        if (90+length < data.length) {
            if (data.length - 90 - length < 4) {
                return false;
            }
            buffer = ByteBuffer.wrap(data, 90+length, 4);
            int textLength = buffer.getInt();
            if (textLength < 0 || textLength > data.length - 94 - length) {
                return false;
            }
            text = Arrays.copyOfRange(data, 94+length, 94+length+textLength);
        }
        // txid becomes txhash followed by index as 4 big-endian bytes.
        buffer = ByteBuffer.allocate(4);
        buffer.putInt(index);
        txid = Globe.combineByteArray(txhash, buffer.array());
        floor = thefloor;
        return true;
    }

    public byte[] encode(byte top) {
        // Five zero bytes reserve the header, which is filled in once the total size is known.
        byte[] head = new byte[5];
        byte[] data1, data2;
        data1 = Globe.combineByteArray(head, recipient);
        data2 = Globe.combineByteArray(data1, sender);
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(value);
        data1 = Globe.combineByteArray(data2, buffer.array());
        buffer = ByteBuffer.allocate(8);
        buffer.putLong(stamp);
        data2 = Globe.combineByteArray(data1, buffer.array());
        byte[] topbyte = {top};
        head = Globe.combineByteArray(data2, topbyte);

        byte[] result = new byte[4];
        result[0] = (byte) (encrypted.length >> 24);
        result[1] = (byte)(encrypted.length >> 16);
        result[2] = (byte)(encrypted.length >> 8);
        result[3] = (byte)encrypted.length;
        data1 = Globe.combineByteArray(head, result);
        data2 = Globe.combineByteArray(data1, encrypted);

        // Empty text is left out, which decode reads back as no text section.
        if (text!=null && text.length>0) {
            result[0] = (byte) (text.length >> 24);
            result[1] = (byte)(text.length >> 16);
            result[2] = (byte)(text.length >> 8);
            result[3] = (byte)text.length;
            data1 = Globe.combineByteArray(data2, result);
            data2 = Globe.combineByteArray(data1, text);
        }

        data2[0] = Globe.TX_OUT;
        // The stored length excludes the 5 header bytes; for example, 10 encrypted bytes and no
        // text give 100 bytes with length 95.
        int length = data2.length - 5;
        data2[1] = (byte)(length >> 24);
        data2[2] = (byte)(length >> 16);
        data2[3] = (byte)(length >> 8);
        data2[4] = (byte)length;
        return data2;
    }

    public void LogInfo() {
    }
}
