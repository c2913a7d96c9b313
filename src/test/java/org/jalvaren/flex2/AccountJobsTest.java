/*
 * Robolectric tests for account creation, backup and restore, deletion, the terms and about
 * screens, the update prompt, the settings menu, and boot-time job scheduling. Each test starts
 * from FlexTestSupport.reset(). Dialogs are driven through answerDialog, which types into the
 * latest dialog and confirms it, and database reads wait through FlexTestSupport helpers because
 * the app writes off the main thread.
 */
package org.jalvaren.flex2;

import static org.jalvaren.flex2.FlexTestSupport.bg;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private final Application app = (Application) FlexTestSupport.context();

    @Before
    public void setUp() throws Exception {
        FlexTestSupport.reset();
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree has
     * none.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Types into the latest dialog and presses its positive button. */
    static void answerDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(text);
        // Dialogs come from either the AndroidX or the framework AlertDialog, so the positive
        // button is fetched through the matching type.
        Button ok = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
        ok.performClick();
        // Runs work the click posted to the main looper, so its effects are visible once this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Recomputed on each call, so it reflects whichever account is currently loaded.
     */
    private String address() {
        return Globe.encodeWithBase58(Globe.publicKeySha256);
    }

    /**
     * Walks the whole first-run path: with no account, MainActivity starts the account screen, and
     * that intent is reused to build it. Back is ignored until an account exists, and creation
     * finishes asynchronously.
     */
    @Test
    public void createAccountFromStartBlocksBackUntilDoneAndAsksPasscode() throws Exception {
        Intent next;
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            next = shadowOf(c.get()).getNextStartedActivity();
        }
        try (ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class, next).setup()) {
            AccountActivity a = c.get();
            a.onBackPressed();
            assertFalse(a.isFinishing());
            a.findViewById(R.id.button_create_account).performClick();
            // the key is made off the main thread
            assertNull(Globe.GetPublicKey(app));
            // Waits up to 30 s because key generation runs in the background; the hidden create
            // button marks completion.
            FlexTestSupport.waitFor("account made", 30000, () -> a.findViewById(R.id.button_create_account).getVisibility() == View.GONE);
            String info = ((TextView) a.findViewById(R.id.account_info)).getText().toString();
            assertTrue(info.contains(address()));
            assertTrue(info.contains(Globe.privateKeyPart));
            assertTrue(info.contains("Create Time"));
            assertEquals(View.GONE, a.findViewById(R.id.button_create_account).getVisibility());
            FlexTestSupport.waitFor("own contact", 5000, () -> MyData.getDB(app).contactDao().getAll(0).size() == 1);
            Contact me = bg(() -> MyData.getDB(app).contactDao().getAll(0).get(0));
            // The own contact's tag is the address characters at index 2 to 5 plus "(myself)".
            assertEquals(address().substring(2, 6) + "(myself)", me.tag);
            // no backup passcode yet: the pin dialog asks for one
            answerDialog("1234");
            // The passcode typed into the dialog is stored as the number 1234 under
            // "groupid_backup".
            assertEquals(1234, MyPref.get(app, "groupid_backup", 0));
            a.onBackPressed();
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void backupAndDeleteShowOnlyInTheBackupGroup() throws Exception {
        // Backup and delete stay hidden while "groupid" differs from "groupid_backup"; setting
        // both to 1234 shows them.
        FlexTestSupport.storeAccount(FlexTestSupport.key(0));
        MyPref.put(app, "groupid_backup", 1234);
        try (ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class).setup()) {
            assertEquals(View.GONE, c.get().findViewById(R.id.button_backup_account).getVisibility());
            assertEquals(View.GONE, c.get().findViewById(R.id.button_delete_account).getVisibility());
        }
        MyPref.put(app, "groupid", 1234);
        try (ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class).setup()) {
            assertEquals(View.VISIBLE, c.get().findViewById(R.id.button_backup_account).getVisibility());
            // created just now: delete waits a day
            assertFalse(c.get().findViewById(R.id.button_delete_account).isEnabled());
        }
    }

    @Test
    public void backupStringRestoresTheSameAccount() throws Exception {
        FlexTestSupport.storeAccount(FlexTestSupport.key(0));
        String address = address();
        MyPref.put(app, "groupid_backup", 7);
        MyPref.put(app, "groupid", 7);
        String backup;
        try (ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class).setup()) {
            c.get().findViewById(R.id.button_backup_account).performClick();
            answerDialog("secret");
            // The backup string is taken from the text of the send intent inside the chooser.
            Intent chooser = shadowOf(c.get()).getNextStartedActivity();
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            backup = send.getStringExtra(Intent.EXTRA_TEXT);
        }
        // a wiped app
        Globe.DeleteAccount();
        MyPref.put(app, "private_key_base58", "");
        try (ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class).setup()) {
            c.get().findViewById(R.id.button_restore_account).performClick();
            // A truncated 47-character backup is rejected, and the null key check confirms nothing
            // was restored.
            answerDialog(backup.substring(0, 47));
            answerDialog("secret");
            assertNull(Globe.GetPublicKey(app));
            c.get().findViewById(R.id.button_restore_account).performClick();
            answerDialog(backup);
            answerDialog("secret");
            // Restoring the full string yields the same address as before the wipe.
            assertEquals(address, address());
            assertTrue(((TextView) c.get().findViewById(R.id.account_info)).getText().toString().contains(address));
            FlexTestSupport.waitFor("own contact", 5000, () -> MyData.getDB(app).contactDao().getAll(0).size() == 1);
        }
    }

    @Test
    public void deleteAfterADayStopsServiceAndWipes() throws Exception {
        FlexTestSupport.storeAccount(FlexTestSupport.key(0));
        MyPref.put(app, "groupid_backup", 5);
        MyPref.put(app, "groupid", 5);
        // A creation time of 25 hours ago puts the account past the one-day wait, so delete is
        // enabled.
        MyPref.put(app, "account_create_time", System.currentTimeMillis() - 25 * 3600 * 1000L);
        FlexTestSupport.bgRun(() -> MyData.getDB(app).contactDao().getAll(0));
        try (ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class).setup()) {
            View delete = c.get().findViewById(R.id.button_delete_account);
            assertTrue(delete.isEnabled());
            delete.performClick();
            // Delete sends FlexService a start intent with "stop" set, which its onStartCommand
            // answers by stopping the worker and the service.
            Intent stop = shadowOf(app).getNextStartedService();
            assertEquals(FlexService.class.getName(), stop.getComponent().getClassName());
            assertTrue(stop.getBooleanExtra("stop", false));
            assertNull(Globe.GetPublicKey(app));
            assertEquals("", MyPref.get(app, "private_key_base58", "x"));
            // Contacts must be gone for both getAll arguments used in this test, 5 and 0.
            FlexTestSupport.waitFor("tables wiped", 5000, () -> MyData.getDB(app).contactDao().getAll(5).isEmpty()
                    && MyData.getDB(app).contactDao().getAll(0).isEmpty());
            assertEquals(View.VISIBLE, c.get().findViewById(R.id.button_create_account).getVisibility());
        }
    }

    @Test
    public void termsOpenFromAccountScreen() {
        try (ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class).setup()) {
            // The disclaimer button opens TermsActivity, which is then built from that intent to
            // check its title.
            c.get().findViewById(R.id.button_view_disclaimer).performClick();
            Intent terms = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
            try (ActivityController<TermsActivity> t = Robolectric.buildActivity(TermsActivity.class, terms).setup()) {
                assertEquals("Terms", t.get().getSupportActionBar().getTitle().toString());
            }
        }
    }

    @Test
    public void aboutShowsVersionDownloadOnlyWhenNewerAndShares() {
        Intent about;
        try (ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class).setup()) {
            c.get().findViewById(R.id.button_about).performClick();
            about = shadowOf(c.get()).getNextStartedActivity();
        }
        try (ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class, about).setup()) {
            String text = ((TextView) c.get().findViewById(R.id.version)).getText().toString();
            assertTrue(text.contains("2.0-58-g681b376-165") && text.contains("org.jalvaren.flex2") && text.contains("Build:"));
            // With no newer ver_code stored, the download button stays hidden.
            assertEquals(View.GONE, c.get().findViewById(R.id.button_download).getVisibility());
            c.get().findViewById(R.id.button_share_google_play).performClick();
            Intent send = shadowOf(c.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=org.jalvaren.flex2"));
            c.get().findViewById(R.id.button_share_website).performClick();
            send = shadowOf(c.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("http"));
        }
        // Storing ver_code 166 is enough for the download button to appear.
        MyPref.put(app, "ver_code", 166);
        try (ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class).setup()) {
            assertEquals(View.VISIBLE, c.get().findViewById(R.id.button_download).getVisibility());
        }
    }

    @Test
    public void updatePromptOpensLinkAndWaitsADay() throws Exception {
        FlexTestSupport.storeAccount(FlexTestSupport.key(0));
        // ver_code 170 with a name and link makes MainActivity show an update dialog on launch.
        MyPref.put(app, "ver_code", 170);
        MyPref.put(app, "ver_name", "2.1");
        MyPref.put(app, "ver_link", "http://127.0.0.1/flex.apk");
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The positive button opens ver_link through ACTION_VIEW.
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
            Intent view = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("http://127.0.0.1/flex.apk", view.getDataString());
        }
        ShadowDialog.reset();
        // A second launch shows no dialog, because the prompt waits a day; the dialog reset
        // beforehand keeps the first dialog from counting.
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void settingsItemOfWalletChecksTheKey() throws Exception {
        FlexTestSupport.storeAccount(FlexTestSupport.key(0));
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            shadowOf(c.get()).clickMenuItem(R.id.action_wallet);
            shadowOf(Looper.getMainLooper()).idle();
            // Logs are cleared after the wallet item, so only the settings click can produce
            // "check ok".
            ShadowLog.clear();
            shadowOf(c.get()).clickMenuItem(R.id.action_settings);
            assertTrue(ShadowLog.getLogsForTag("FlexMainActivity").stream().anyMatch(l -> l.msg.equals("check ok")));
        }
    }

    @Test
    public void bootSchedulesJobThatStartsServiceOnlyWithAccount() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // A boot broadcast schedules job id 1.
        new FlexReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, scheduler.getAllPendingJobs().get(0).getId());
        scheduler.cancelAll();
        FlexJobService job = Robolectric.buildService(FlexJobService.class).create().get();
        job.onStartJob(null);
        // Without an account, the job starts no service but schedules job 1 again.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, scheduler.getAllPendingJobs().get(0).getId());
        FlexTestSupport.storeAccount(FlexTestSupport.key(0));
        job.onStartJob(null);
        // Once an account exists, the job starts the service with the "working" extra set.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("working", false));
    }
}
