/*
 * Checks, under Robolectric, the pieces the app's data rests on: plain and checked Base58, the
 * encode and decode pair of the TxIn and TxOut items, inflating cut-off deflate data, and MyPref's
 * batched writes. Each test builds its own input and asserts on it. Only the last test touches
 * shared state, the app's preferences, reached through FlexTestSupport.context().
 */
package org.jalvaren.flex2;

import static org.junit.Assert.*;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The encodings and the settings store the accounts and transactions rest on. */
@RunWith(RobolectricTestRunner.class)
public class GlobeRulesTest {
    @Test
    public void base58KeepsLeadingZerosAndRejectsForeignCharactersAndBadChecks() {
        byte[] data = {0, 0, 7, (byte) 0xff, 1};
        // In Base58 each leading zero byte becomes the zero digit '1', so the two zero bytes here
        // must give "11".
        assertEquals("11", Base58.encode(data).substring(0, 2));
        assertArrayEquals(data, Base58.decode(Base58.encode(data)));
        // '0' is not in the Base58 alphabet, so decode must return null.
        assertNull(Base58.decode("abc0"));
        String account = Globe.encodeWithBase58(Globe.Sha256(new byte[]{1}));
        assertEquals(48, account.length());
        assertArrayEquals(Globe.Sha256(new byte[]{1}), Globe.decodeWithBase58(account));
        // Swaps one character for a different letter, choosing 'b' when it was 'a' so the string
        // really changes; the check must then fail and decode gives null.
        String other = account.substring(0, 10) + (account.charAt(10) == 'a' ? 'b' : 'a') + account.substring(11);
        assertNull(Globe.decodeWithBase58(other));
    }

    @Test
    public void transactionItemsRoundTripAndRejectLengthsPastTheEnd() {
        TxIn in = new TxIn();
        in.txid = new byte[36];
        in.signature = new byte[]{1, 2, 3};
        byte[] encodedIn = in.encode();
        TxIn back = new TxIn();
        assertTrue(back.decode(encodedIn));
        assertArrayEquals(in.signature, back.signature);
        // Offset 41 is the signature length, right after the 5-byte header and the 36-byte txid.
        // It now claims 4 bytes where only 3 follow: 5+36+4+3 = 48 bytes, but the end would be
        // byte 49.
        ByteBuffer.wrap(encodedIn).putInt(41, 4);
        assertFalse(new TxIn().decode(encodedIn));

        TxOut out = new TxOut();
        out.recipient = new byte[32];
        out.sender = new byte[32];
        out.value = 5;
        out.encrypted = new byte[]{9, 9};
        out.text = "RX-1".getBytes();
        byte[] encodedOut = out.encode((byte) 1);
        TxOut decoded = new TxOut();
        assertTrue(decoded.decode(encodedOut, 2, 7, new byte[32]));
        assertEquals(1, decoded.direction);
        assertEquals("RX-1", new String(decoded.text));
        // Bytes 32 to 35 of txid hold the index passed to decode, here 2, after the 32-byte hash
        // given as the last argument.
        assertEquals(2, ByteBuffer.wrap(decoded.txid, 32, 4).getInt());
        // Sets the length field at offset 86 to 100, far more bytes than the item holds, so decode
        // must refuse it.
        ByteBuffer.wrap(encodedOut).putInt(86, 100);
        assertFalse(new TxOut().decode(encodedOut, 0, 7, new byte[32]));
    }

    @Test
    public void truncatedCompressedDataEndsWithWhatItHolds() throws Exception {
        byte[] body = new byte[20000];
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31 % 251);
        Deflater deflater = new Deflater();
        deflater.setInput(body);
        deflater.finish();
        byte[] compressed = new byte[30000];
        int length = deflater.deflate(compressed);
        assertArrayEquals(body, Globe.decompressByteArray(Arrays.copyOf(compressed, length)));
        // Runs in a daemon thread with a 10-second limit, so a decompressor that never ends on
        // cut-off input fails the test rather than hanging the run.
        FutureTask<byte[]> truncated = new FutureTask<>(() -> Globe.decompressByteArray(Arrays.copyOf(compressed, length / 2)));
        Thread inflating = new Thread(truncated);
        inflating.setDaemon(true);
        inflating.start();
        byte[] part = truncated.get(10, TimeUnit.SECONDS);
        // The part that comes back must be an exact prefix of the original body.
        assertArrayEquals(Arrays.copyOf(body, part.length), part);
        assertTrue(part.length < body.length);
    }

    @Test
    public void aWriteFromAnotherThreadWaitsForTheBatchAndIsKept() throws Exception {
        Context context = FlexTestSupport.context();
        Thread other = new Thread(() -> MyPref.put(context, "second", 2));
        MyPref.beginEdit(context);
        try {
            MyPref.put(context, "first", 1);
            other.start();
            // The other thread's put must still be blocked after 500 ms, because the batch opened
            // by beginEdit is still open.
            other.join(500);
            assertTrue(other.isAlive());
        } finally {
            // Placed in finally so the blocked thread is let go even when an assertion fails.
            MyPref.endEdit();
        }
        other.join();
        assertEquals(1, MyPref.get(context, "first", 0));
        assertEquals(2, MyPref.get(context, "second", 0));
    }
}
