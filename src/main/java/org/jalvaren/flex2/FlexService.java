/*
 * Runs the app's network sync in a foreground service: each start command either starts the single
 * Worker thread or, when the intent carries a true "stop" extra, stops it and the service. Each
 * round picks a stored host, or inserts a seed host taken from resources, opens a socket and
 * drives one Link through the fixed sequence of asks in talk, then records success or failure on
 * the host row. Results go to the database, to Globe's static top-floor, balance and host fields,
 * and to EventBus events that tell other components to refresh. Link frames every exchange as a
 * checked 16-byte header followed by a payload.
 */
package org.jalvaren.flex2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import org.greenrobot.eventbus.EventBus;

/**
 * The link with the network. A foreground service whose worker thread runs one round with a host
 * every few seconds: account, app info, blocks, outgoing Darts, one missing public key, balances.
 */
public class FlexService extends Service {
    private static final String TAG = "FlexService";
    private static final String CHANNEL_SERVICE = "flex_service";
    /**
     * Milliseconds slept after every round, whether the round succeeded, failed or returned early.
     */
    private static final int ROUND_INTERVAL = 2000;
    /**
     * Upper bound on an answer's length field, checked before the payload buffer is allocated, so
     * a corrupt header cannot cause a 2 GB allocation.
     */
    private static final int MAX_PAYLOAD = 64 * 1024 * 1024;
    /**
     * Indexed by a contact's importance 0 to 3; storeRecord gives new contacts 2, which maps to
     * the default importance.
     */
    private static final int[] IMPORTANCE = {NotificationManager.IMPORTANCE_MIN,
            NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_DEFAULT,
            NotificationManager.IMPORTANCE_HIGH};

    private Worker worker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a start. Returning START_NOT_STICKY after stopSelf keeps the
        // system from restarting the service.
        if (intent != null && intent.getBooleanExtra("stop", false)) {
            stopWorker();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_SERVICE,
                getString(R.string.service_channel), NotificationManager.IMPORTANCE_LOW));
        // Id 1 is the ongoing service notification; message notifications use id 2, so they never
        // replace it.
        startForeground(1, new Notification.Builder(this, CHANNEL_SERVICE)
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_running))
                .setContentIntent(openMain())
                .build());
        // Repeated start commands reuse a live worker, so at most one thread started here is
        // looping at a time.
        if (worker == null || !worker.isAlive()) {
            worker = new Worker();
            worker.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopWorker();
        super.onDestroy();
    }

    /**
     * Does not wait for the thread. The interrupt cuts a sleep short, and the cleared flag ends
     * the run loop and the block loop in talk, but a blocked socket read still runs until its 15 s
     * timeout.
     */
    private void stopWorker() {
        if (worker != null) {
            worker.looping = false;
            worker.interrupt();
            worker = null;
        }
    }

    private PendingIntent openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Notification 2 for a new message, in the channel of the sender's importance.
     */
    private void notifyMessage(MyDatabase db, byte[] sender) {
        // The contact is expected to exist, since storeRecord inserts it before calling here. One
        // channel exists per importance, "flex_message_0" to "flex_message_3". The fixed id 2
        // means each new message replaces the previous notification.
        Contact contact = db.contactDao().getContact(sender);
        String channel = "flex_message_" + contact.importance;
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(channel,
                Globe.ImportanceNameArray[contact.importance], IMPORTANCE[contact.importance]));
        // Without a tag, the title is the Base58 address characters at index 2 to 5.
        String title = Globe.encodeWithBase58(sender).substring(2, 6);
        if (contact.tag != null && !contact.tag.isEmpty()) title = contact.tag;
        String text = contact.notify_text;
        if (text == null || text.isEmpty()) text = getString(R.string.new_message);
        nm.notify(2, new Notification.Builder(this, channel)
                .setSmallIcon(Globe.NotifyIconArray[contact.icon])
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(openMain())
                .setAutoCancel(true)
                .build());
    }

    /**
     * One TCP connection to one host; each ask writes a framed message and reads one answer.
     */
    static class Link {
        final DataInputStream in;
        final OutputStream out;

        Link(Socket socket) throws IOException {
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        /**
         * Prepends the header built by MakeHeader for this command and payload; send is used
         * directly for Darts, whose content is already framed.
         */
        Pair<Byte, byte[]> ask(byte cmd, byte[] payload) throws IOException {
            return send(Globe.combineByteArray(Globe.MakeHeader(cmd, payload), payload));
        }

        Pair<Byte, byte[]> send(byte[] message) throws IOException {
            out.write(message);
            out.flush();
            byte[] head = new byte[16];
            in.readFully(head);
            // Header layout as read here: bytes 0–1 magic, 2 version, 3 answer command, 8–11
            // big-endian payload length, 12–13 CRC-16 of the payload, 15 CRC-8 of bytes 0–14.
            int len = ByteBuffer.wrap(head, 8, 4).getInt();
            if (head[0] != Globe.MAGIC_HIGH || head[1] != Globe.MAGIC_LOW || head[2] != Globe.VERSION_LINK
                    || head[15] != Globe.crc8(head, 0, 15) || len < 0 || len > MAX_PAYLOAD)
                throw new IOException("bad header");
            byte[] payload = new byte[len];
            in.readFully(payload);
            // The stored CRC-16 is big-endian: bytes 0x12 and 0x34 give 0x1234. Any failed check
            // throws an IOException, which round counts against the host.
            if (Globe.crc16(payload, 0, len) != (((head[12] & 0xff) << 8) | (head[13] & 0xff)))
                throw new IOException("bad crc16");
            return new Pair<>(head[3], payload);
        }
    }

    class Worker extends Thread {
        /**
         * Volatile because the service's main thread clears it while this thread reads it.
         */
        volatile boolean looping = true;
        /**
         * Held per thread, so each new worker asks for app info again until one answer arrives.
         */
        boolean appInfoDone = false;

        @Override
        public void run() {
            while (looping) {
                try {
                    // Only RuntimeExceptions reach here, since round handles IOException itself;
                    // catching them keeps one bad round from ending the thread.
                    round();
                } catch (RuntimeException e) {
                    Log.e(TAG, "round failure", e);
                }
                try {
                    sleep(ROUND_INTERVAL);
                } catch (InterruptedException e) {
                    // stop asked
                }
            }
        }

        void round() {
            RSAPublicKey publicKey = Globe.GetPublicKey(getApplicationContext());
            // Without an account key there is nothing to sync, and the round skips all network
            // work.
            if (publicKey == null) return;
            MyDatabase db = MyData.getDB(getApplicationContext());
            Host host = db.hostDao().pickOneHost();
            // The seed row is inserted and its uid kept, so a failed first connection can still be
            // counted against it.
            if (host == null) {
                host = new Host();
                host.hostAndPort = getString(R.string.host_seed);
                host.stamp = System.currentTimeMillis();
                host.uid = db.hostDao().insert(host);
            }
            // Splits at the last colon. A value with no colon or a non-numeric port throws a
            // RuntimeException, which run logs as a round failure.
            int colon = host.hostAndPort.lastIndexOf(':');
            String address = host.hostAndPort.substring(0, colon);
            int port = Integer.parseInt(host.hostAndPort.substring(colon + 1));
            try (Socket socket = new Socket()) {
                // 5 s to connect, and 15 s for each later read, so a stalled host ends as a
                // SocketTimeoutException, which is an IOException.
                socket.connect(new InetSocketAddress(address, port), 5000);
                socket.setSoTimeout(15000);
                talk(new Link(socket), db, publicKey);
                // Reached only when talk completes without an exception; the Globe fields then
                // name the last host that worked.
                db.hostDao().resetHost(host.hostAndPort, System.currentTimeMillis());
                Globe.hostAddress = address;
                Globe.hostPort = port;
            } catch (IOException e) {
                Log.w(TAG, "host " + host.hostAndPort + ": " + e);
                db.hostDao().increaseCount(host.uid);
            }
        }

        void talk(Link link, MyDatabase db, RSAPublicKey publicKey) throws IOException {
            boolean changed = false;
            Pair<Byte, byte[]> answer = link.ask(Globe.CLIENT_ACCOUNT, publicKey.getEncoded());
            if (answer.first != Globe.HOST_INFO) throw new IOException("no host info");
            // HOST_INFO payload: a big-endian int top floor, then a long top time.
            ByteBuffer info = ByteBuffer.wrap(answer.second);
            int top = info.getInt();
            long topTime = info.getLong();

            if (!appInfoDone) {
                answer = link.ask(Globe.CLIENT_APP_INFO, new byte[0]);
                if (answer.first == Globe.CLIENT_APP_INFO) {
                    Properties properties = new Properties();
                    // App info arrives as Java properties text. A missing ver_code becomes 0 and
                    // missing strings become "". The flag is set only when the answer has the
                    // expected command.
                    properties.load(new StringReader(new String(answer.second, StandardCharsets.UTF_8)));
                    for (String key : new String[]{"ver_name", "ver_desc", "ver_link"})
                        MyPref.put(getApplicationContext(), key, properties.getProperty(key, ""));
                    MyPref.put(getApplicationContext(), "ver_code",
                            (int) Globe.stringToLong(properties.getProperty("ver_code", "0")));
                    appInfoDone = true;
                }
            }

            int maxFloor = db.hashDao().getMaxFloor();
            // Local floors above the host's top are dropped from both tables; for example, top 10
            // with local max 12 deletes floors 11 and up.
            if (maxFloor > top) {
                db.hashDao().deleteThisAndAbove(top + 1);
                db.recordDao().deleteThisAndAbove(top + 1);
                maxFloor = db.hashDao().getMaxFloor();
                changed = true;
            }
            // Starts no lower than floor 2, so floor 1 is never requested by this loop. It stops
            // when the worker is stopped or the host answers anything but HOST_BLOCKS.
            for (int f = Math.max(maxFloor + 1, 2); f <= top && looping; f++) {
                answer = link.ask(Globe.CLIENT_REQ_BLOCKS, ByteBuffer.allocate(4).putInt(f).array());
                if (answer.first != Globe.HOST_BLOCKS) break;
                // Block layout: int floor (skipped), long time, 32-byte previous hash, then the
                // compressed body from offset 44 = 4 + 8 + 32.
                ByteBuffer block = ByteBuffer.wrap(answer.second);
                block.getInt();
                long time = block.getLong();
                byte[] previous = new byte[32];
                block.get(previous);
                byte[] body = Globe.decompressByteArray(Arrays.copyOfRange(answer.second, 44, answer.second.length));
                byte[] stored = db.hashDao().getHash(f - 1);
                if (stored != null && !Arrays.equals(stored, previous)) {
                    // the chain changed below this floor: fetch again from f-1
                    db.hashDao().deleteThisAndAbove(f - 1);
                    db.recordDao().deleteThisAndAbove(f - 1);
                    // With the loop's f++, the next request is f-1; for example, a mismatch at
                    // floor 20 refetches 19. Repeated mismatches walk back one floor at a time,
                    // and a floor with no stored hash below it is accepted as it is.
                    f -= 2;
                    changed = true;
                    continue;
                }
                storeBlock(db, f, body);
                Hash hash = new Hash();
                hash.floor = f;
                hash.time = time;
                // Floor hash = SHA-256(previous ‖ floor as 4 bytes ‖ time as 8 bytes ‖
                // decompressed body). The next floor's previous field is checked against it.
                hash.hash = Globe.Sha256(Globe.combineByteArray(Globe.combineByteArray(previous,
                        ByteBuffer.allocate(12).putInt(f).putLong(time).array()), body));
                db.hashDao().insert(hash);
                changed = true; // a new floor brings records or makes stored ones payable
            }

            Dart dart;
            // A Dart is deleted only after a success, exist or error ack. Any other ack, or an
            // IOException, leaves it queued for a later round.
            while ((dart = db.dartDao().pickOneItem()) != null) {
                byte ack = link.send(dart.content).first;
                if (ack != Globe.ACK_RECORD_SUCCESS && ack != Globe.ACK_RECORD_EXIST && ack != Globe.ACK_RECORD_ERROR)
                    break;
                Log.v(TAG, "dart " + Globe.GetCmdName(ack));
                db.dartDao().delete(dart);
            }

            // At most one key is fetched per round. It is accepted only when its SHA-256 equals
            // the contact's address, so the address is the key's hash.
            byte[] noPublic = db.contactDao().getRandNoPublic();
            if (noPublic != null) {
                answer = link.ask(Globe.CLIENT_REQ_PUBLIC, noPublic);
                if (answer.first == Globe.CLIENT_PUBLIC && answer.second.length > 0
                        && Arrays.equals(Globe.Sha256(answer.second), noPublic)) {
                    db.contactDao().SetPublicKey(noPublic, answer.second);
                    changed = true;
                }
            }

            // The memo uses the same "\n# F<floor>" form as storeBlock, for the top floor; top 120
            // gives "\n# F120".
            changed |= db.recordDao().decreaseUsedOfNull(String.format(Locale.US, "\n# F%d", top)) > 0;

            // Compared before Globe is overwritten. Balances are recomputed every round, but
            // events are posted only when the top or the data actually changed.
            boolean newTop = top != Globe.TheTopFloor || topTime != Globe.TheTopTime;
            Globe.TheTopFloor = top;
            Globe.TheTopTime = topTime;
            Globe.TheBalance = db.recordDao().getBalance();
            Globe.ThePayableBalance = db.recordDao().getPayableBalance(top);
            if (newTop) EventBus.getDefault().post(new MessageEvent(MessageEvent.EVENT_NEW_TOP));
            if (changed) EventBus.getDefault().post(new MessageEvent(MessageEvent.EVENT_DATA_CHANGED));
        }

        /**
         * Marks my spent outputs and stores the outputs sent to me.
         */
        void storeBlock(MyDatabase db, int floor, byte[] body) {
            // Body items each have a 5-byte head (command and length, read by GetCmdAndLength)
            // followed by that many bytes. Parsing stops at the first item that is not a
            // transaction or whose length runs past the body.
            String memo = String.format(Locale.US, "\n# F%d", floor);
            int pos = 0;
            while (pos + 5 <= body.length) {
                Pair<Byte, Integer> head = Globe.GetCmdAndLength(body, pos);
                if (head.first != Globe.TX_TRANSACTION || head.second < 0 || head.second > body.length - pos - 5) break;
                // The slice includes its own head; for example, a length field of 40 gives a
                // 45-byte tx and advances pos by 45. The transaction hash covers the whole slice.
                byte[] tx = Arrays.copyOfRange(body, pos, pos + 5 + head.second);
                pos += tx.length;
                byte[] txhash = Globe.Sha256(tx);
                // Counts every output in the transaction, including those to others, so each
                // stored record keeps its output's position.
                int index = 0;
                int at = 5;
                while (at + 5 <= tx.length) {
                    Pair<Byte, Integer> item = Globe.GetCmdAndLength(tx, at);
                    if (item.second < 0 || item.second > tx.length - at - 5) break;
                    byte[] data = Arrays.copyOfRange(tx, at, at + 5 + item.second);
                    at += data.length;
                    // Inner items of other types are skipped. An input marks the referenced record
                    // as used by this transaction at this floor.
                    if (item.first == Globe.TX_IN) {
                        TxIn txIn = new TxIn();
                        if (txIn.decode(data)) db.recordDao().setUsed(txIn.txid, txhash, floor, memo);
                    } else if (item.first == Globe.TX_OUT) {
                        TxOut txOut = new TxOut();
                        if (txOut.decode(data, index++, floor, txhash)
                                && Arrays.equals(txOut.recipient, Globe.publicKeySha256))
                            storeRecord(db, txOut);
                    }
                }
            }
        }

        void storeRecord(MyDatabase db, TxOut txOut) {
            Record record = new Record();
            record.txid = txOut.txid;
            record.floor = txOut.floor;
            record.recipient = txOut.recipient;
            record.sender = txOut.sender;
            record.stamp = txOut.stamp;
            record.value = txOut.value;
            record.direction = txOut.direction;
            record.encrypted = txOut.encrypted;
            record.text = txOut.text;
            record.test = "";
            // When insert reports -1, nothing more happens, so rescanning a floor updates no
            // contact and raises no second notification.
            if (db.recordDao().insert(record) == -1) return;
            boolean fromMe = Arrays.equals(txOut.sender, Globe.publicKeySha256);
            if (!fromMe) {
                Contact contact = new Contact();
                contact.address = txOut.sender;
                contact.stamp = System.currentTimeMillis();
                contact.importance = 2;
                db.contactDao().insertOrIgnore(contact);
            }
            db.contactDao().UpdateLastTime(txOut.sender, txOut.stamp);
            // Notifies only for records from others with direction 0.
            if (!fromMe && txOut.direction == 0) notifyMessage(db, txOut.sender);
        }
    }
}
