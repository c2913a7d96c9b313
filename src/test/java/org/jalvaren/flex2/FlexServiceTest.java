/*
 * Runs FlexService against a stub host or a small hand-written socket server, then checks what its
 * rounds leave behind. The checks cover Globe's static balances and top floor, records, hashes,
 * contacts and keys in the database, notifications, version preferences and host failure counts.
 * The test object registers on the default EventBus in setUp and collects event types under a
 * lock. It unregisters before the service is destroyed. Waits poll, because the service does its
 * network work off the test thread.
 */
package org.jalvaren.flex2;

import static org.junit.Assert.*;
import static org.jalvaren.flex2.FlexTestSupport.bg;
import static org.jalvaren.flex2.FlexTestSupport.bgRun;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import android.widget.EditText;

import org.robolectric.android.controller.ActivityController;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlexServiceTest {
    /**
     * Filled from whatever thread posts the event and read inside waitFor, so every access locks
     * the list.
     */
    private final List<Integer> events = new ArrayList<>();
    private ServiceController<FlexService> service;
    private MyDatabase db;

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        synchronized (events) {
            events.add(event.type);
        }
    }

    @Before
    public void setUp() throws Exception {
        FlexTestSupport.reset();
        FlexTestSupport.storeAccount(FlexTestSupport.key(0));
        db = MyData.getDB(FlexTestSupport.context());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (service != null) service.destroy();
    }

    private void startService() {
        Intent intent = new Intent(FlexTestSupport.context(), FlexService.class).putExtra("working", true);
        service = Robolectric.buildService(FlexService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void firstRoundsBringGrantTopBalanceAndVersionInfo() throws Exception {
        // The stub host is built with version details, and the test expects the code and link
        // among them in the preferences afterwards.
        try (FlexTestSupport.StubHost host = new FlexTestSupport.StubHost("170", "2.1", "better", "http://127.0.0.1/app.apk")) {
            host.useIt();
            startService();
            // startForeground must already have run by the time startCommand returns.
            Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals(R.drawable.ic_app, foreground.getSmallIcon().getResId());
            FlexTestSupport.waitFor("payable grant", 20000, () -> Globe.ThePayableBalance == 100 * Globe.ONE_DOLLAR);
            // the round posts its events after the balances
            FlexTestSupport.waitFor("events", 5000, () -> {
                synchronized (events) {
                    return events.contains(MessageEvent.EVENT_NEW_TOP) && events.contains(MessageEvent.EVENT_DATA_CHANGED);
                }
            });
            assertEquals(100 * Globe.ONE_DOLLAR, Globe.TheBalance);
            // More than six floors fetched shows the service caught up with the host's chain.
            assertTrue(Globe.TheTopFloor > 6);
            // The grant is found through the txid of the wallet's first record and read back in
            // full.
            Record grant = bg(() -> db.recordDao().getRecord(db.recordDao().getAllForWallet(0).get(0).txid));
            assertEquals("grant", new String(grant.text, StandardCharsets.UTF_8));
            assertArrayEquals(Globe.publicKeySha256, grant.sender);
            // The stored hashes reach at least as high as the top floor.
            assertTrue(bg(() -> db.hashDao().getMaxFloor()) >= Globe.TheTopFloor);
            assertEquals(170, MyPref.get(FlexTestSupport.context(), "ver_code", 0));
            assertEquals("http://127.0.0.1/app.apk", MyPref.get(FlexTestSupport.context(), "ver_link", ""));
        }
    }

    @Test
    public void receivesMessageFromOtherAccountAndNotifies() throws Exception {
        try (FlexTestSupport.StubHost host = new FlexTestSupport.StubHost()) {
            host.useIt();
            FlexTestSupport.OtherUser other = new FlexTestSupport.OtherUser(host);
            other.waitForOutputs("other's grant", 5000, 1);
            // the app has seen the sender before, with its options set
            Contact known = new Contact();
            known.address = other.address;
            known.tag = "Bob";
            bgRun(() -> {
                db.contactDao().insertOrReplace(known);
                // The later asserts expect notification icon index 3, the text "Bob wrote" and a
                // high-importance channel from this saved state.
                db.contactDao().SetContact3(other.address, "Bob", 3, 3, "Bob wrote");
            });
            // The message is on the host before the service starts, so the first rounds must pick
            // it up.
            assertEquals(Globe.ACK_RECORD_SUCCESS, other.send(Globe.GetPublicKey(FlexTestSupport.context()), "hello app"));
            startService();
            NotificationManager nm = FlexTestSupport.context().getSystemService(NotificationManager.class);
            FlexTestSupport.waitFor("notification 2", 20000, () -> shadowOf(nm).getNotification(2) != null);
            Notification n = shadowOf(nm).getNotification(2);
            assertEquals(Globe.NotifyIconArray[3], n.getSmallIcon().getResId());
            assertEquals("Bob", shadowOf(n).getContentTitle().toString());
            assertEquals("Bob wrote", shadowOf(n).getContentText().toString());
            assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(n.getChannelId()).getImportance());
            Record message = bg(() -> db.recordDao().getOneMessageFromUserBefore(other.address, Long.MAX_VALUE));
            assertEquals("hello app", new String(Globe.decryptByPrivateKey(FlexTestSupport.context(), message.encrypted), StandardCharsets.UTF_8));
            // Receiving the message also stamps the contact's lasttime.
            assertTrue(bg(() -> db.contactDao().getContact(other.address)).lasttime > 0);
        }
    }

    @Test
    public void newSenderBecomesContactAndGetsItsKeyFromHost() throws Exception {
        try (FlexTestSupport.StubHost host = new FlexTestSupport.StubHost()) {
            host.useIt();
            FlexTestSupport.OtherUser other = new FlexTestSupport.OtherUser(host);
            other.waitForOutputs("other's grant", 5000, 1);
            other.send(Globe.GetPublicKey(FlexTestSupport.context()), "hi");
            // an added contact whose address has no key at the host stays without one
            Contact unknown = new Contact();
            unknown.address = Globe.Sha256("nobody".getBytes(StandardCharsets.UTF_8));
            bgRun(() -> db.contactDao().insertOrReplace(unknown));
            startService();
            // The sender was never added, so this wait passes only once the service has created
            // the contact and stored the key it asked the host for.
            FlexTestSupport.waitFor("key of the sender", 30000, () -> db.contactDao().GetPublicKey(other.address) != null);
            assertArrayEquals(other.pair.getPublic().getEncoded(), bg(() -> db.contactDao().GetPublicKey(other.address)));
            assertNull(bg(() -> db.contactDao().GetPublicKey(unknown.address)));
        }
    }

    @Test
    public void messageSentFromChatIsConfirmedWithChangeAndOwnCopy() throws Exception {
        try (FlexTestSupport.StubHost host = new FlexTestSupport.StubHost()) {
            host.useIt();
            FlexTestSupport.OtherUser other = new FlexTestSupport.OtherUser(host);
            Contact bob = new Contact();
            bob.address = other.address;
            bob.tag = "Bob";
            bob.publickey = other.pair.getPublic().getEncoded();
            bgRun(() -> db.contactDao().insertOrReplace(bob));
            startService();
            // Any payable amount is enough here, since only one send follows.
            FlexTestSupport.waitFor("payable grant", 20000, () -> Globe.ThePayableBalance > 0);
            // The grant's txid is taken now so the grant can be looked up again after it is spent.
            byte[] grant = bg(() -> db.recordDao().getAllForWallet(0).get(0).txid);
            try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
                FlexTestSupport.openChat(c.get(), "Bob");
                ((EditText) c.get().findViewById(R.id.message_content)).setText("hello Bob");
                c.get().findViewById(R.id.message_send).performClick();
                // the Dart leaves, the block confirms it: the input is spent, the change comes back
                FlexTestSupport.waitFor("own copy", 20000, () -> db.recordDao().getOneMessageFromUserBefore(other.address, Long.MAX_VALUE) != null);
                Record copy = bg(() -> db.recordDao().getOneMessageFromUserBefore(other.address, Long.MAX_VALUE));
                // Direction 1 marks the app's own copy of a sent message.
                assertEquals(1, copy.direction);
                // The copy carries the change: 100 dollars minus two hundredths, 99.98.
                assertEquals(100 * Globe.ONE_DOLLAR - Globe.ONE_DOLLAR / 100 * 2, copy.value);
                assertEquals("hello Bob", new String(Globe.decryptByPrivateKey(c.get(), copy.encrypted), StandardCharsets.UTF_8));
                Record spent = bg(() -> db.recordDao().getRecord(grant));
                assertTrue(spent.used > 1);
                // usedby holds the first 32 bytes of the copy's 36-byte txid.
                assertArrayEquals(Arrays.copyOf(copy.txid, 32), spent.usedby);
                // Once confirmed, nothing is left in the dart table.
                assertEquals(0, (int) bg(() -> db.dartDao().getSum()));
                // Output 0 is Bob's grant, and output 1 is the message, encrypted for his key.
                TxOut received = other.outputs().get(1);
                Cipher rsa = Cipher.getInstance("RSA");
                rsa.init(Cipher.DECRYPT_MODE, other.pair.getPrivate());
                assertEquals("hello Bob", new String(rsa.doFinal(received.encrypted), StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void changedChainAndFloorsAboveTopAreFetchedAgain() throws Exception {
        try (FlexTestSupport.StubHost host = new FlexTestSupport.StubHost()) {
            host.useIt();
            bgRun(() -> {
                // Wrong hashes are seeded at floors 2 and 3 and far above any real top, so the
                // service has to notice the mismatch and fetch those floors again.
                for (int floor : new int[]{2, 3, 1000000}) {
                    Hash wrong = new Hash();
                    wrong.floor = floor;
                    wrong.hash = Globe.Sha256(new byte[]{(byte) floor});
                    db.hashDao().insert(wrong);
                }
                Record stale = new Record();
                // The stale record sits at the same far floor. The assert below expects it gone
                // once the grant has arrived.
                stale.txid = new byte[36];
                stale.floor = 1000000;
                stale.value = Globe.ONE_DOLLAR;
                stale.test = "";
                db.recordDao().insert(stale);
            });
            startService();
            FlexTestSupport.waitFor("grant", 20000, () -> Globe.TheBalance == 100 * Globe.ONE_DOLLAR);
            assertNull(bg(() -> db.recordDao().getRecord(new byte[36])));
            FlexService.Link link = host.link();
            // The floor number goes as four big-endian bytes, here 3.
            byte[] floor3 = link.ask(Globe.CLIENT_REQ_BLOCKS, new byte[]{0, 0, 0, 3}).second;
            // The 32 bytes at offsets 12 to 43 of the host's floor-3 answer must now be the stored
            // hash for floor 2, so the seeded value was replaced.
            assertArrayEquals(Arrays.copyOfRange(floor3, 12, 44), bg(() -> db.hashDao().getHash(2)));
        }
    }

    @Test
    public void keyThatDoesNotHashToTheAddressIsNotStored() throws Exception {
        Contact contact = new Contact();
        contact.address = Globe.Sha256("carol".getBytes(StandardCharsets.UTF_8));
        bgRun(() -> db.contactDao().insertOrReplace(contact));
        // An array so the server thread can write the flag. The join below orders that write
        // before the read in the assert.
        boolean[] asked = {false};
        try (ServerSocket fake = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            Thread host = new Thread(() -> {
                try (Socket s = fake.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    while (true) {
                        // Each frame is a 16-byte header whose int at offset 8 gives the payload
                        // length, and the payload is read and discarded.
                        byte[] head = new byte[16];
                        in.readFully(head);
                        in.readFully(new byte[ByteBuffer.wrap(head, 8, 4).getInt()]);
                        // Account requests get HOST_INFO and public-key requests get
                        // CLIENT_PUBLIC. Any other command is echoed back with an empty payload.
                        byte cmd = head[3] == Globe.CLIENT_ACCOUNT ? Globe.HOST_INFO : head[3] == Globe.CLIENT_REQ_PUBLIC ? Globe.CLIENT_PUBLIC : head[3];
                        // The key sent is the public key of a different pair than Carol's address
                        // was hashed from, so it cannot match her address.
                        byte[] payload = cmd == Globe.HOST_INFO ? new byte[12] : cmd == Globe.CLIENT_PUBLIC ? FlexTestSupport.key(1).getPublic().getEncoded() : new byte[0];
                        // Records that the app asked for a key at least once, so the null check
                        // below shows a refusal rather than a missing request.
                        asked[0] |= cmd == Globe.CLIENT_PUBLIC;
                        s.getOutputStream().write(Globe.combineByteArray(Globe.MakeHeader(cmd, payload), payload));
                    }
                } catch (Exception e) {
                    // round over
                }
            });
            host.start();
            FlexTestSupport.useHost(fake.getLocalPort());
            startService();
            // Waits at most 10 s. The server thread ends when a read or write fails after the app
            // closes the connection.
            host.join(10000);
            assertTrue(asked[0]);
            assertNull(bg(() -> db.contactDao().GetPublicKey(contact.address)));
        }
    }

    @Test
    public void hostWithBadFrameCountsAsFailure() throws Exception {
        try (ServerSocket bad = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            Thread answer = new Thread(() -> {
                try (Socket s = bad.accept()) {
                    // Sixteen zero bytes as a header and nothing valid after it. The socket stays
                    // open for a second before closing.
                    s.getOutputStream().write(new byte[16]);
                    Thread.sleep(1000);
                } catch (Exception e) {
                    // closed
                }
            });
            answer.start();
            FlexTestSupport.useHost(bad.getLocalPort());
            startService();
            // The first stored host's failure count must rise, and no floor is accepted.
            FlexTestSupport.waitFor("failure count", 10000, () -> db.hostDao().getAll().get(0).failureCount > 0);
            assertEquals(0, Globe.TheTopFloor);
        }
    }

    @Test
    public void stopEndsServiceAndDeadHostCountsFailures() throws Exception {
        // Nothing listens on port 1, so each connection attempt fails.
        FlexTestSupport.useHost(1);
        startService();
        FlexTestSupport.waitFor("failure count", 10000, () -> db.hostDao().getAll().get(0).failureCount > 0);
        assertEquals(0, Globe.TheTopFloor);
        // The same service gets a second start with the "stop" extra and start id 2.
        service.withIntent(new Intent(FlexTestSupport.context(), FlexService.class).putExtra("stop", true)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
