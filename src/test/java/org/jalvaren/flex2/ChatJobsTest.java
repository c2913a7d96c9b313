/*
 * Exercises the contacts, chat, pay, share and wallet screens end to end. Each test stores an
 * account, runs a stub host that also carries a second user, and drives MainActivity and, where
 * needed, FlexService against the same database. Results appear on other threads through Globe's
 * static balances, the database and the chat fragment's lists, so most checks poll with waitFor
 * rather than assert at once. The helpers set up state in a fixed order: contact stored, service
 * started, grant payable, chat opened. tearDown destroys the service before closing the host.
 */
package org.jalvaren.flex2;

import static org.jalvaren.flex2.AccountJobsTest.answerDialog;
import static org.jalvaren.flex2.FlexTestSupport.bg;
import static org.jalvaren.flex2.FlexTestSupport.bgRun;
import static org.jalvaren.flex2.FlexTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Created fresh in setUp for every test and closed in tearDown.
     */
    private FlexTestSupport.StubHost host;
    /**
     * The other user on the same host. His address and key pair are used to add him as a contact
     * and to decrypt what the app sends him.
     */
    private FlexTestSupport.OtherUser bob;
    /**
     * Stays null in tests that never call startService, which is why tearDown checks it before
     * destroying.
     */
    private ServiceController<FlexService> service;
    private MyDatabase db;

    @Before
    public void setUp() throws Exception {
        FlexTestSupport.reset();
        FlexTestSupport.storeAccount(FlexTestSupport.key(0));
        db = MyData.getDB(FlexTestSupport.context());
        // blocks slower than rounds, so a record becomes payable some rounds after it is stored
        host = new FlexTestSupport.StubHost(1000);
        host.useIt();
        bob = new FlexTestSupport.OtherUser(host);
    }

    private void startService() {
        // Creating the service and then calling startCommand with start id 1 mimics a real start
        // with the "working" extra set. The controller is kept so tearDown can destroy it.
        service = Robolectric.buildService(FlexService.class,
                new Intent(FlexTestSupport.context(), FlexService.class).putExtra("working", true)).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        host.close();
    }

    /** Bob as a contact of the app, with or without his key. */
    private void addBob(boolean withKey) throws Exception {
        Contact contact = new Contact();
        contact.address = bob.address;
        contact.tag = "Bob";
        contact.importance = 2;
        // Without the key, Bob is still listed, but opening his chat has to wait for the service
        // to fetch the key, as chatOpensOnceFlexServiceFetchedTheKey shows.
        if (withKey) contact.publickey = bob.pair.getPublic().getEncoded();
        bgRun(() -> db.contactDao().insertOrReplace(contact));
    }

    private void waitPayable() throws Exception {
        // Expects exactly the 100-dollar grant, so this only passes while the grant is the only
        // payable record.
        waitFor("payable grant", 20000, () -> Globe.ThePayableBalance == 100 * Globe.ONE_DOLLAR);
    }

    /**
     * After a send: its change is back and payable, so the whole balance can be spent again, and
     * one more round has let an open chat reload its payable list.
     */
    private void waitChangePayable() throws Exception {
        // Both conditions are needed. A balance of zero, with everything spent and the change not
        // yet back, would pass the equality check alone.
        waitFor("change payable", 30000, () -> Globe.ThePayableBalance > 0 && Globe.ThePayableBalance == Globe.TheBalance);
        // The floor is captured before waiting, so the second wait proves that at least one full
        // round ran after the change became payable.
        int top = Globe.TheTopFloor;
        waitFor("next round", 10000, () -> Globe.TheTopFloor > top);
    }

    /** Bob's chat, opened from the list once the grant is payable. */
    private ActivityController<MainActivity> chatWithBobOncePayable() throws Exception {
        // The key is stored before the service starts and the grant is payable before the chat
        // opens, so the first send in the calling test can be paid.
        addBob(true);
        startService();
        waitPayable();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        FlexTestSupport.openChat(c.get(), "Bob");
        return c;
    }

    /** A row of the chat, laid out on a phone-sized list. */
    private static View chatRow(MainActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.listViewChat);
        // An explicit 720 by 1200 measure and layout makes the RecyclerView bind holders for the
        // visible rows. findViewHolderForAdapterPosition returns null for a position that is not
        // laid out, so the row must fall within those 1200 pixels.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static ChatFragment chat(MainActivity a) {
        Fragment host = a.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_content_main);
        // The shown destination is the nav host's primary navigation fragment. This returns null
        // whenever something other than the chat is in front.
        Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
        return shown instanceof ChatFragment ? (ChatFragment) shown : null;
    }

    private static Map<?, ?> row(MainActivity a, String tag) {
        ListView list = a.findViewById(R.id.listViewContacts);
        // Rows are maps read from the contacts adapter. The null check covers the time before the
        // list has an adapter. Returns the first row whose "tag" matches, or null if none does.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (tag.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("tag"))) return (Map<?, ?>) list.getAdapter().getItem(i);
        return null;
    }

    private static String dialogText(int id) {
        // Reads from the latest dialog only. If no dialog was shown, or it has no view with that
        // id, this throws instead of returning.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void contactsListAddContactAndChangeGroup() throws Exception {
        addBob(true);
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            waitFor("Bob listed", 5000, () -> row(a, "Bob") != null);
            String base58 = Globe.encodeWithBase58(bob.address);
            // The row shows characters 2 through 17 of the base58 address, 16 characters in all.
            assertEquals(base58.substring(2, 18), row(a, "Bob").get("address_info"));
            // The avatar index is the low four bits of the last address byte. For example, a last
            // byte of 0x3A selects avatars[10].
            assertEquals(Globe.avatars[bob.address[31] & 0xf], row(a, "Bob").get("avatar"));
            // a mistyped account shows the error and the dialog stays
            shadowOf(a).clickMenuItem(R.id.action_add_contact);
            AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) add.findViewById(R.id.added_account)).setText(base58.substring(0, 47) + (base58.endsWith("z") ? "y" : "z"));
            // The text typed just above is the first 47 characters of Bob's account plus a last
            // letter different from the real one ('y' if it ends in 'z', otherwise 'z'). It is a
            // near miss, not random text.
            add.getButton(Dialog.BUTTON_POSITIVE).performClick();
            assertEquals("Wrong account", dialogText(R.id.error_message));
            assertTrue(add.isShowing());
            // Carol's account is base58 of a SHA-256 digest. Unlike Bob, she has no key, and her
            // row is expected to show an empty address_info.
            String carol = Globe.encodeWithBase58(Globe.Sha256("carol".getBytes()));
            ((EditText) add.findViewById(R.id.added_account)).setText(carol);
            ((EditText) add.findViewById(R.id.tag)).setText("Carol");
            add.getButton(Dialog.BUTTON_POSITIVE).performClick();
            assertFalse(add.isShowing());
            waitFor("Carol listed", 5000, () -> row(a, "Carol") != null);
            assertEquals("", row(a, "Carol").get("address_info"));
            // group 3 holds none of them
            shadowOf(a).clickMenuItem(R.id.action_change_group);
            answerDialog("3");
            assertEquals("Changed to group 3", ShadowToast.getTextOfLatestToast());
            ListView list = a.findViewById(R.id.listViewContacts);
            // The count is polled because the list reloads after the toast is shown.
            waitFor("group 3", 5000, () -> list.getAdapter().getCount() == 0);
        }
    }

    @Test
    public void chatOpensOnceFlexServiceFetchedTheKey() throws Exception {
        // The service is not running yet, so nothing can fetch Bob's key before the first open.
        addBob(false);
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            FlexTestSupport.openChat(a, "Bob");
            assertEquals("Waiting for the public key", dialogText(androidx.appcompat.R.id.alertTitle));
            // No chat fragment yet: the key is missing, so only the waiting dialog is shown.
            assertNull(chat(a));
            startService();
            // The contact row gains a "public" value once the service has stored Bob's key. The
            // second open then succeeds.
            waitFor("Bob's key", 20000, () -> row(a, "Bob") != null && row(a, "Bob").get("public") != null);
            FlexTestSupport.openChat(a, "Bob");
            assertNotNull(chat(a));
            assertEquals("Bob", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        }
    }

    @Test
    public void sendRefusesEmptyTooLongAndUnpaid() throws Exception {
        addBob(true);
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            FlexTestSupport.openChat(a, "Bob");
            EditText text = a.findViewById(R.id.message_content);
            // nothing payable yet
            text.setText("hi");
            // Nothing is payable yet, so the send is refused with a dialog and the typed text
            // stays in the field.
            a.findViewById(R.id.message_send).performClick();
            assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
            assertEquals("hi", text.getText().toString());
            // Clearing the recorded dialog lets the null check below prove that the empty send
            // showed no dialog at all.
            ShadowDialog.reset();
            text.setText("");
            a.findViewById(R.id.message_send).performClick();
            assertNull(ShadowDialog.getLatestDialog());
            // new char[1501] is all '\0', and the replace turns it into 1501 'x' characters, which
            // the send also refuses with a dialog.
            text.setText(new String(new char[1501]).replace('\0', 'x'));
            a.findViewById(R.id.message_send).performClick();
            assertNotNull(ShadowDialog.getLatestDialog());
            // None of the three clicks queued anything: the sum over the dart table is still 0.
            assertEquals(0, (int) bg(() -> db.dartDao().getSum()));
        }
    }

    @Test
    public void receivedMessageIsUnreadThenShowsDecryptedInChat() throws Exception {
        addBob(true);
        startService();
        // Bob needs his own grant output on the host before he can send.
        bob.waitForOutputs("Bob's grant", 5000, 1);
        bob.send(Globe.GetPublicKey(FlexTestSupport.context()), "hello app");
        // Long.MAX_VALUE as the upper bound means any stored message from Bob satisfies the wait.
        waitFor("message stored", 20000, () -> db.recordDao().getOneMessageFromUserBefore(bob.address, Long.MAX_VALUE) != null);
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            // The unread count is rendered as " 1 " with spaces. After the chat has been read, the
            // field is null.
            waitFor("unread", 5000, () -> row(a, "Bob") != null && " 1 ".equals(row(a, "Bob").get("unread")));
            FlexTestSupport.openChat(a, "Bob");
            ChatFragment chat = chat(a);
            waitFor("message shown", 5000, () -> chat.messageList.contains("hello app"));
            a.onBackPressed();
            // Idling runs the back navigation, so the contacts list reloads and the unread marker
            // can clear.
            shadowOf(Looper.getMainLooper()).idle();
            waitFor("read", 5000, () -> row(a, "Bob") != null && row(a, "Bob").get("unread") == null);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fileSentToMyselfShowsThumbnailAndOpensDecrypted() throws Exception {
        startService();
        waitPayable();
        File photo = new File(FlexTestSupport.context().getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The original bytes are kept so the decrypted copy the viewer gets can be compared byte
        // for byte.
        byte[] bytes = Files.readAllBytes(photo.toPath());
        // The chat lists a file as its name, a newline and its size. The 3-byte file further down
        // shows as "broken.png\n3 bytes".
        String name = "photo.png\n" + bytes.length + " bytes";
        // The tag this test expects the own chat to be listed under: characters 2 to 5 of the own
        // address in base58, followed by "(myself)".
        String myself = Globe.encodeWithBase58(Globe.publicKeySha256).substring(2, 6) + "(myself)";
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            FlexTestSupport.openChat(a, myself);
            shadowOf(a).clickMenuItem(R.id.action_attach);
            // The attach menu starts a GET_CONTENT activity for result. The extra pop right after
            // clears the same start from the plain started-activity queue, so the later peek only
            // sees the viewer.
            Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
            shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            // The authority string must match the FileProvider the app declares, or getUriForFile
            // throws.
            Uri uri = FileProvider.getUriForFile(a, "org.jalvaren.flex2.fileprovider", photo);
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
            ChatFragment chat = chat(a);
            waitFor("file shown", 30000, () -> chat.nameList.contains(name));
            int row = chat.nameList.indexOf(name);
            // The picture is 64 by 48, yet the thumbnail is 256 pixels wide, so the chat scales
            // thumbnails to that width.
            assertEquals(256, chat.bitmapList.get(row).getWidth());
            // Tapping the row writes the decrypted file into the cache directory. The viewer
            // intent's last path segment names that file.
            chatRow(a, row).performClick();
            waitFor("viewer", 30000, () -> shadowOf(a).peekNextStartedActivity() != null);
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("image/png", view.getType());
            assertEquals("org.jalvaren.flex2.fileprovider", view.getData().getAuthority());
            assertArrayEquals(bytes, Files.readAllBytes(new File(a.getCacheDir(), view.getData().getLastPathSegment()).toPath()));
            // opened again, the thumbnail comes from the cache and later messages still show
            waitChangePayable();
            a.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            FlexTestSupport.openChat(a, myself);
            ChatFragment again = chat(a);
            waitFor("cached file shown", 10000, () -> again.nameList.contains(name));
            // The same 256-pixel width after reopening shows the thumbnail was rebuilt the same
            // way.
            assertEquals(256, again.bitmapList.get(again.nameList.indexOf(name)).getWidth());
            ((EditText) a.findViewById(R.id.message_content)).setText("after");
            a.findViewById(R.id.message_send).performClick();
            waitFor("later message shown", 20000, () -> again.messageList.contains("after"));
            // a file named as an image that is none shows without a thumbnail
            waitChangePayable();
            File broken = new File(a.getCacheDir(), "broken.png");
            // Three bytes named .png that no decoder can read. The row is listed, but its
            // bitmapList entry stays null.
            Files.write(broken.toPath(), new byte[]{1, 2, 3});
            shadowOf(a).clickMenuItem(R.id.action_attach);
            pick = shadowOf(a).getNextStartedActivityForResult().intent;
            shadowOf(a).getNextStartedActivity();
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(a, "org.jalvaren.flex2.fileprovider", broken)));
            waitFor("broken file shown", 30000, () -> again.nameList.contains("broken.png\n3 bytes"));
            assertNull(again.bitmapList.get(again.nameList.indexOf("broken.png\n3 bytes")));
        }
    }

    @Test
    public void tapOnARowWithoutAPositionDoesNothing() {
        ArrayList<Object> none = new ArrayList<>();
        RecyclerView list = new RecyclerView(FlexTestSupport.context());
        list.setLayoutManager(new LinearLayoutManager(FlexTestSupport.context()));
        // Six empty lists and a holder never bound to a position. The test passes as long as the
        // click throws nothing.
        new ChatAdapter(FlexTestSupport.context(), none, none, none, none, none, none).onCreateViewHolder(list, 0).itemView.performClick();
    }

    @Test
    public void payFromChatMenuSendsBoxesAndChangeReturns() throws Exception {
        try (ActivityController<MainActivity> c = chatWithBobOncePayable()) {
            MainActivity a = c.get();
            assertNotNull(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_pay));
            shadowOf(a).clickMenuItem(R.id.action_pay);
            AlertDialog pay = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) pay.findViewById(R.id.amount)).setText("0.005");
            // The amount 0.005 is below the smallest check, so the error shows and the dialog
            // stays open.
            pay.getButton(Dialog.BUTTON_POSITIVE).performClick();
            assertEquals("check is too small", dialogText(R.id.error_message));
            ((EditText) pay.findViewById(R.id.amount)).setText("1000");
            // 1000 is more than the 100-dollar grant.
            pay.getButton(Dialog.BUTTON_POSITIVE).performClick();
            assertEquals("Insufficient available balance", dialogText(R.id.error_message));
            ((EditText) pay.findViewById(R.id.amount)).setText("2");
            ((EditText) pay.findViewById(R.id.divided)).setText("2");
            // Amount 2 divided into 2 gives two boxes of one dollar each.
            pay.getButton(Dialog.BUTTON_POSITIVE).performClick();
            assertFalse(pay.isShowing());
            // Bob's output 0 is his grant, and outputs 1 and 2 are the two boxes, so three outputs
            // in all.
            bob.waitForOutputs("boxes", 20000, 3);
            assertEquals(Globe.ONE_DOLLAR, bob.outputs().get(1).value);
            assertEquals(Globe.ONE_DOLLAR, bob.outputs().get(2).value);
            // 100 minus 2 paid minus 0.01 gives 97.99 dollars of change, so one hundredth of a
            // dollar of the spend goes to neither side.
            waitFor("change", 20000, () -> Globe.TheBalance == 100 * Globe.ONE_DOLLAR - 2 * Globe.ONE_DOLLAR - Globe.ONE_DOLLAR / 100);
        }
    }

    @Test
    public void contactOptionsAreSavedAndUsedByNextNotification() throws Exception {
        addBob(true);
        startService();
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            FlexTestSupport.openChat(a, "Bob");
            shadowOf(a).clickMenuItem(R.id.action_contact_option);
            AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) options.findViewById(R.id.tagEdit)).setText("Robert");
            ((EditText) options.findViewById(R.id.notify_text_edit)).setText("Robert wrote");
            ((Spinner) options.findViewById(R.id.spinnerImportance)).setSelection(3);
            options.findViewById(R.id.buttonIcon).performClick();
            // The icon chooser opens as a second dialog, so the latest dialog is now the chooser,
            // while options still refers to the first dialog.
            ListView icons = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            shadowOf(icons).performItemClick(4);
            // Saving changes the toolbar title at once, while the database write is only polled
            // afterwards.
            options.getButton(Dialog.BUTTON_POSITIVE).performClick();
            assertEquals("Robert", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
            waitFor("saved", 5000, () -> "Robert".equals(db.contactDao().getContact(bob.address).tag));
            Contact saved = bg(() -> db.contactDao().getContact(bob.address));
            assertEquals(4, saved.icon);
            assertEquals(3, saved.importance);
            bob.waitForOutputs("Bob's grant", 5000, 1);
            bob.send(Globe.GetPublicKey(a), "hi");
            NotificationManager nm = a.getSystemService(NotificationManager.class);
            // Message notifications are expected under id 2. The small icon and text must come
            // from the options saved above, index 4 and "Robert wrote".
            waitFor("notification", 20000, () -> shadowOf(nm).getNotification(2) != null);
            Notification n = shadowOf(nm).getNotification(2);
            assertEquals(Globe.NotifyIconArray[4], n.getSmallIcon().getResId());
            assertEquals("Robert wrote", shadowOf(n).getContentText().toString());
        }
    }

    @Test
    public void shareAccountAndLongPressedMessage() throws Exception {
        try (ActivityController<MainActivity> c = chatWithBobOncePayable()) {
            MainActivity a = c.get();
            shadowOf(a).clickMenuItem(R.id.action_share_account);
            // The share item starts a chooser, and the actual ACTION_SEND intent travels inside it
            // as EXTRA_INTENT.
            Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Globe.encodeWithBase58(bob.address), send.getStringExtra(Intent.EXTRA_TEXT));
            ((EditText) a.findViewById(R.id.message_content)).setText("share me");
            a.findViewById(R.id.message_send).performClick();
            // sent again at once: the grant is spent by the first, and nothing else is payable yet
            ((EditText) a.findViewById(R.id.message_content)).setText("too soon");
            // The grant was spent by the first send, so this one is refused with a dialog and
            // keeps its text.
            a.findViewById(R.id.message_send).performClick();
            assertNotNull(ShadowDialog.getLatestDialog());
            assertEquals("too soon", ((EditText) a.findViewById(R.id.message_content)).getText().toString());
            ShadowDialog.reset();
            ChatFragment chat = chat(a);
            waitFor("own copy shown", 20000, () -> chat.messageList.contains("share me"));
            // The row index comes from messageList, which is valid because chatRow lays out rows
            // in adapter order.
            chatRow(a, chat.messageList.indexOf("share me")).performLongClick();
            send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("share me", send.getStringExtra(Intent.EXTRA_TEXT));
            // the chat stays open: a second message goes once the change of the first is payable
            waitChangePayable();
            ((EditText) a.findViewById(R.id.message_content)).setText("second");
            a.findViewById(R.id.message_send).performClick();
            // No dialog this time, so the second send was accepted.
            assertNull(ShadowDialog.getLatestDialog());
            waitFor("second shown", 20000, () -> chat.messageList.contains("second") && chat.messageList.contains("share me"));
        }
    }

    @Test
    public void walletListsRecordsNewestFirstWithSummary() throws Exception {
        try (ActivityController<MainActivity> c = chatWithBobOncePayable()) {
            MainActivity a = c.get();
            ((EditText) a.findViewById(R.id.message_content)).setText("hi");
            a.findViewById(R.id.message_send).performClick();
            // Two records for wallet 0 means the grant and the change of the send are both stored.
            waitFor("change", 20000, () -> db.recordDao().getAllForWallet(0).size() == 2);
            a.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(a).clickMenuItem(R.id.action_wallet);
            shadowOf(Looper.getMainLooper()).idle();
            ListView wallet = a.findViewById(R.id.listViewWallet);
            // The adapter holds three items. Items 1 and 2 are checked below, and item 0 is not
            // read here.
            waitFor("wallet rows", 5000, () -> wallet.getAdapter() != null && wallet.getAdapter().getCount() == 3);
            Map<?, ?> newest = (Map<?, ?>) wallet.getAdapter().getItem(1);
            Map<?, ?> grant = (Map<?, ?>) wallet.getAdapter().getItem(2);
            // Newest first: item 1 is the change with index "2", and the spent grant follows it.
            assertEquals("2", newest.get("index"));
            // 99.98 is 100 minus two hundredths of a dollar, the same cost FlexServiceTest asserts
            // for a sent message.
            assertEquals("99.98", newest.get("amount"));
            assertNotEquals(R.drawable.ic_invalid, newest.get("status"));
            assertEquals("100", grant.get("amount"));
            // The spent grant shows the invalid icon, while the change does not.
            assertEquals(R.drawable.ic_invalid, grant.get("status"));
            // The regex below accepts either available figure, since the change may or may not be
            // payable yet when the summary is read.
            TextView summary = a.findViewById(R.id.WalletSummary);
            // the summary is posted after the rows
            waitFor("summary", 5000, () -> summary.getText().toString().matches("Available:(0|99.98)   Balance:99.98"));
        }
    }

    @Test
    public void unconfirmedRecordIsPendingAndNotAvailable() throws Exception {
        Record unconfirmed = new Record();
        // Thirty-six zero bytes serve as the txid; the record is inserted straight into the
        // database with no host involved.
        unconfirmed.txid = new byte[36];
        unconfirmed.floor = 1;
        unconfirmed.recipient = Globe.publicKeySha256;
        unconfirmed.sender = bob.address;
        unconfirmed.stamp = System.currentTimeMillis();
        unconfirmed.value = Globe.ONE_DOLLAR;
        bgRun(() -> db.recordDao().insert(unconfirmed));
        // No service runs in this test, so the top floor stays at this value.
        Globe.TheTopFloor = 10;
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            shadowOf(a).clickMenuItem(R.id.action_wallet);
            shadowOf(Looper.getMainLooper()).idle();
            ListView wallet = a.findViewById(R.id.listViewWallet);
            TextView summary = a.findViewById(R.id.WalletSummary);
            waitFor("summary", 5000, () -> summary.getText().toString().startsWith("Available"));
            // The record counts toward the balance, but the available amount stays 0 while it is
            // pending.
            assertEquals("Available:0   Balance:1", summary.getText().toString());
            assertEquals(R.drawable.ic_pending, ((Map<?, ?>) wallet.getAdapter().getItem(1)).get("status"));
        }
    }

    @Test
    public void textSharedIntoTheAppIsSentInTheNextChat() throws Exception {
        addBob(true);
        startService();
        waitPayable();
        // The launch intent carries shared text, which the app holds until a contact is chosen.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "from another app")
                .setClassName(FlexTestSupport.context(), MainActivity.class.getName());
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, share).setup()) {
            MainActivity a = c.get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Choose a contact", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
            FlexTestSupport.openChat(a, "Bob");
            // Bob's output 0 is his grant, and output 1 is the shared text, sent with no tap on
            // send.
            bob.waitForOutputs("Bob gets it", 20000, 2);
            // The app encrypted the text with Bob's public key, so his private key must recover
            // the exact string.
            Cipher rsa = Cipher.getInstance("RSA");
            rsa.init(Cipher.DECRYPT_MODE, bob.pair.getPrivate());
            assertEquals("from another app", new String(rsa.doFinal(bob.outputs().get(1).encrypted), "UTF-8"));
        }
    }
}
