package org.jalvaren.flex2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Longs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up of the tests: a device id, a clean process state, stored accounts, the host
 * stand-in of stubs/ in a child process, and a second user who talks to it with the app's code.
 */
class FlexTestSupport {
    private static final KeyPair[] keys = new KeyPair[2];

    static Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    /** What a device has: its id, which the app's key storage is bound to. Clears process state. */
    static void reset() throws Exception {
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Globe.DeleteAccount();
        Field db = MyData.class.getDeclaredField("dbInstance");
        db.setAccessible(true);
        db.set(null, null);
    }

    static synchronized KeyPair key(int i) throws Exception {
        if (keys[i] == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(4096);
            keys[i] = generator.generateKeyPair();
        }
        return keys[i];
    }

    /** Stores an account in the form AccountActivity writes it. */
    static void storeAccount(KeyPair pair) {
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        MyPref.put(context(), "private_key_base58", Globe.encodeWithBase58(Globe.encryptPrivate(
                Bytes.concat(Longs.toByteArray(pub.getPublicExponent().longValue()), pair.getPrivate().getEncoded()), context())));
        MyPref.put(context(), "account_create_time", System.currentTimeMillis());
        Globe.GetPublicKey(context());
    }

    /** Runs a database call off the main thread, where Room allows it. */
    static <T> T bg(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get();
    }

    static void bgRun(Runnable run) throws Exception {
        bg(() -> { run.run(); return null; });
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!bgTest(condition)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean bgTest(BooleanSupplier condition) throws Exception {
        return bg(condition::getAsBoolean);
    }

    /** Taps the contact with this tag in MainActivity's list and waits for its chat. */
    static void openChat(MainActivity activity, String tag) throws Exception {
        ListView list = activity.findViewById(R.id.listViewContacts);
        waitFor("contact " + tag, 10000, () -> position(list, tag) >= 0);
        int position = position(list, tag);
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // the chat's wallet thread loads the payable records
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int position(ListView list, String tag) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (tag.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("tag"))) return i;
        return -1;
    }

    /** Points the app at the host on this local port, as a stored Host row. */
    static void useHost(int port) throws Exception {
        Host host = new Host();
        host.hostAndPort = "127.0.0.1:" + port;
        bgRun(() -> MyData.getDB(context()).hostDao().insert(host));
    }

    /** The host stand-in, started as the README starts it, on a free port. */
    static class StubHost implements AutoCloseable {
        final Process process;
        final int port;

        StubHost(String... versionInfo) throws Exception {
            this(200, versionInfo);
        }

        StubHost(int blockMillis, String... versionInfo) throws Exception {
            List<String> command = new ArrayList<>(Arrays.asList(
                    System.getProperty("java.home") + "/bin/java", "stubs/FlexHost.java", "0", String.valueOf(blockMillis)));
            command.addAll(Arrays.asList(versionInfo));
            process = new ProcessBuilder(command).directory(new File(System.getProperty("user.dir")))
                    .redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = out.readLine();
            port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
            Thread drain = new Thread(() -> {
                try {
                    while (out.readLine() != null) { }
                } catch (Exception e) {
                    // closed
                }
            });
            drain.setDaemon(true);
            drain.start();
        }

        /** Points the app at this host, as a stored Host row. */
        void useIt() throws Exception {
            useHost(port);
        }

        FlexService.Link link() throws Exception {
            Socket socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(10000);
            return new FlexService.Link(socket);
        }

        @Override
        public void close() {
            process.destroy();
        }
    }

    /** The other user: an account of its own that registers and pays through the stand-in. */
    static class OtherUser {
        final KeyPair pair;
        final byte[] address;
        final StubHost host;

        OtherUser(StubHost host) throws Exception {
            this.host = host;
            pair = key(1);
            address = Globe.Sha256(pair.getPublic().getEncoded());
            host.link().ask(Globe.CLIENT_ACCOUNT, pair.getPublic().getEncoded());
        }

        /** Outputs to this user found in the host's blocks, as decoded by TxOut. */
        List<TxOut> outputs() throws Exception {
            List<TxOut> found = new ArrayList<>();
            FlexService.Link link = host.link();
            for (int f = 2; ; f++) {
                Pair<Byte, byte[]> answer = link.ask(Globe.CLIENT_REQ_BLOCKS, ByteBuffer.allocate(4).putInt(f).array());
                if (answer.first != Globe.HOST_BLOCKS) return found;
                byte[] body = Globe.decompressByteArray(Arrays.copyOfRange(answer.second, 44, answer.second.length));
                for (int pos = 0; pos < body.length; ) {
                    byte[] tx = Arrays.copyOfRange(body, pos, pos + 5 + Globe.GetCmdAndLength(body, pos).second);
                    pos += tx.length;
                    int index = 0;
                    for (int at = 5; at < tx.length; ) {
                        byte[] item = Arrays.copyOfRange(tx, at, at + 5 + Globe.GetCmdAndLength(tx, at).second);
                        at += item.length;
                        TxOut out = new TxOut();
                        if (item[0] == Globe.TX_OUT && out.decode(item, index++, f, Globe.Sha256(tx))
                                && Arrays.equals(out.recipient, address)) found.add(out);
                    }
                }
            }
        }

        /** Waits until the host's blocks hold exactly this many outputs to this user. */
        void waitForOutputs(String what, long millis, int count) throws Exception {
            waitFor(what, millis, () -> {
                try {
                    return outputs().size() == count;
                } catch (Exception e) {
                    return false;
                }
            });
        }

        /** Sends an encrypted message worth one cent to the given key, paid from its grant. */
        byte send(RSAPublicKey to, String message) throws Exception {
            TxOut grant = outputs().get(0);
            TxIn in = new TxIn();
            in.txid = grant.txid;
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign((RSAPrivateKey) pair.getPrivate());
            signature.update(in.txid);
            in.signature = signature.sign();
            TxOut out = new TxOut();
            out.recipient = Globe.Sha256(to.getEncoded());
            out.sender = address;
            out.value = Globe.ONE_DOLLAR / 100;
            out.stamp = System.currentTimeMillis();
            out.encrypted = Globe.encryptByPublicKey(message.getBytes("UTF-8"), to);
            byte[] items = Bytes.concat(in.encode(), out.encode((byte) 0));
            byte[] tx = Bytes.concat(new byte[]{Globe.TX_TRANSACTION}, intBytes(items.length), items);
            return host.link().ask(Globe.CLIENT_RECORDS, tx).first;
        }

        static byte[] intBytes(int value) {
            return ByteBuffer.allocate(4).putInt(value).array();
        }
    }
}
