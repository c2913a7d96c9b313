package org.jalvaren.flex2;

import static org.jalvaren.flex2.AccountJobsTest.answerDialog;
import static org.jalvaren.flex2.FlexTestSupport.bg;
import static org.jalvaren.flex2.FlexTestSupport.bgRun;
import static org.jalvaren.flex2.FlexTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private FlexTestSupport.StubHost host;
    private FlexTestSupport.OtherUser bob;
    private ServiceController<FlexService> service;
    private MyDatabase db;

    @Before
    public void setUp() throws Exception {
        FlexTestSupport.reset();
        FlexTestSupport.storeAccount(FlexTestSupport.key(0));
        db = MyData.getDB(FlexTestSupport.context());
        host = new FlexTestSupport.StubHost();
        host.useIt();
        bob = new FlexTestSupport.OtherUser(host);
    }

    private void startService() {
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
        if (withKey) contact.publickey = bob.pair.getPublic().getEncoded();
        bgRun(() -> db.contactDao().insertOrReplace(contact));
    }

    private void waitPayable() throws Exception {
        waitFor("payable grant", 20000, () -> Globe.ThePayableBalance == 100 * Globe.ONE_DOLLAR);
    }

    private static ChatFragment chat(MainActivity a) {
        Fragment host = a.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_content_main);
        Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
        return shown instanceof ChatFragment ? (ChatFragment) shown : null;
    }

    private static Map<?, ?> row(MainActivity a, String tag) {
        ListView list = a.findViewById(R.id.listViewContacts);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (tag.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("tag"))) return (Map<?, ?>) list.getAdapter().getItem(i);
        return null;
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void contactsListAddContactAndChangeGroup() throws Exception {
        addBob(true);
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            waitFor("Bob listed", 5000, () -> row(a, "Bob") != null);
            String base58 = Globe.encodeWithBase58(bob.address);
            assertEquals(base58.substring(2, 18), row(a, "Bob").get("address_info"));
            assertEquals(Globe.avatars[bob.address[31] & 0xf], row(a, "Bob").get("avatar"));
            // a mistyped account shows the error and the dialog stays
            shadowOf(a).clickMenuItem(R.id.action_add_contact);
            AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) add.findViewById(R.id.added_account)).setText(base58.substring(0, 47) + (base58.endsWith("z") ? "y" : "z"));
            add.getButton(Dialog.BUTTON_POSITIVE).performClick();
            assertEquals("Wrong account", dialogText(R.id.error_message));
            assertTrue(add.isShowing());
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
            waitFor("group 3", 5000, () -> list.getAdapter().getCount() == 0);
        }
    }

    @Test
    public void chatOpensOnceFlexServiceFetchedTheKey() throws Exception {
        addBob(false);
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            FlexTestSupport.openChat(a, "Bob");
            assertEquals("Waiting for the public key", dialogText(androidx.appcompat.R.id.alertTitle));
            assertNull(chat(a));
            startService();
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
            a.findViewById(R.id.message_send).performClick();
            assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
            assertEquals("hi", text.getText().toString());
            ShadowDialog.reset();
            text.setText("");
            a.findViewById(R.id.message_send).performClick();
            assertNull(ShadowDialog.getLatestDialog());
            text.setText(new String(new char[1501]).replace('\0', 'x'));
            a.findViewById(R.id.message_send).performClick();
            assertNotNull(ShadowDialog.getLatestDialog());
            assertEquals(0, (int) bg(() -> db.dartDao().getSum()));
        }
    }

    @Test
    public void receivedMessageIsUnreadThenShowsDecryptedInChat() throws Exception {
        addBob(true);
        startService();
        waitFor("Bob's grant", 5000, () -> { try { return !bob.outputs().isEmpty(); } catch (Exception e) { return false; } });
        bob.send(Globe.GetPublicKey(FlexTestSupport.context()), "hello app");
        waitFor("message stored", 20000, () -> db.recordDao().getOneMessageFromUserBefore(bob.address, Long.MAX_VALUE) != null);
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            waitFor("unread", 5000, () -> row(a, "Bob") != null && " 1 ".equals(row(a, "Bob").get("unread")));
            FlexTestSupport.openChat(a, "Bob");
            ChatFragment chat = chat(a);
            waitFor("message shown", 5000, () -> chat.messageList.contains("hello app"));
            a.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            waitFor("read", 5000, () -> row(a, "Bob") != null && row(a, "Bob").get("unread") == null);
        }
    }
}
