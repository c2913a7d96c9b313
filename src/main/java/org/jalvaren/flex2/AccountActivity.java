/*
 * Manages the single local account, whose existence is judged by whether Globe.GetPublicKey
 * returns a key. With no key, ShowAccountInfo offers create and restore. With a key, it shows the
 * avatar, address, key fragments and creation time, and shows delete and backup only when
 * "groupid" equals "groupid_backup". Create runs Add on a worker thread and then updateAccount on
 * the UI thread. Restore chains Restore, shareFrom, doRestore and updateAccount through two
 * dialogs, and backup chains Backup and shareTo. Replacing an account wipes the old one, resets
 * the backup passcode to 0 and clears all tables on a thread that is joined before the own contact
 * is written. Back navigation is blocked while no key exists.
 */
package org.jalvaren.flex2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.utils.widget.ImageFilterView;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Longs;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public class AccountActivity extends AppCompatActivity {

    private final String TAG = "FlexAccountActivity";
    /**
     * Set in onCreate when a key already existed and cleared by delete; ShowAccountInfo reads it
     * to decide on the congratulations text.
     */
    boolean itsOldAccount;
    TextView accountInfo;
    Button buttonCreate, buttonDelete, buttonRestore, buttonBackup, buttonViewTerms;
    /**
     * Written only by Add; the other paths read the key through Globe instead.
     */
    private RSAPublicKey publicKey;
    private RSAPrivateKey privateKey;


    /**
     * Recomputes every button's visibility and enabled state from the stored key and preferences,
     * so it can be rerun after any account change; onCreate, updateAccount and delete all call it.
     */
    private void ShowAccountInfo() {
        ImageFilterView selfImage = findViewById(R.id.avatar_myself);

        if (Globe.GetPublicKey(this) == null) {
            buttonCreate.setVisibility(View.VISIBLE);
            buttonCreate.setEnabled(true);

            buttonRestore.setVisibility(View.VISIBLE);
            buttonRestore.setEnabled(true);

            buttonDelete.setVisibility(View.GONE);
            buttonDelete.setEnabled(false);

            buttonBackup.setVisibility(View.GONE);
            buttonBackup.setEnabled(false);

            selfImage.setImageResource(R.drawable.ic_app);
            accountInfo.setText(getString(R.string.help_account));

        } else {
            // avatar chosen by the low 4 bits of the last address byte
            int index = Globe.publicKeySha256[Globe.publicKeySha256.length - 1] & 0xf;
            // The mask gives an index from 0 to 15, so Globe.avatars is read at up to 16
            // positions. A last byte of 0xA7 picks index 7.
            selfImage.setImageResource(Globe.avatars[index]);
            int gid = MyPref.get(this, "groupid", 0);
            int gidbak = MyPref.get(this, "groupid_backup", 0);
            Log.v(TAG, String.format("_________________%d %d", gid, gidbak));
            // A backup passcode of 0 counts as unset and opens the PIN dialog. The buttons below
            // are decided from the values read here; the dialog's answer is used the next time
            // this method runs.
            if (gidbak == 0) {
                doChangeGroup(getString(R.string.set_backup_passcode_prompt));
            }
            buttonCreate.setVisibility(View.GONE);
            buttonCreate.setEnabled(false);

            buttonRestore.setVisibility(View.GONE);
            buttonRestore.setEnabled(false);

            // Delete and backup appear only when the current group id matches the stored backup
            // passcode.
            if (gid == gidbak) {
                buttonDelete.setVisibility(View.VISIBLE);
                // With no stored creation time the default 0 makes delta huge, so delete is
                // enabled. An account created 10 hours ago has a delta of 36,000,000 ms, below
                // 86,400,000, so delete stays disabled.
                long stamp = MyPref.get(this, "account_create_time", 0L);
                long delta = System.currentTimeMillis() - stamp;
                // deleting is only allowed one day after creation
                buttonDelete.setEnabled(delta > 24 * 3600 * 1000);

                buttonBackup.setVisibility(View.VISIBLE);
                buttonBackup.setEnabled(true);
            } else {
                buttonDelete.setVisibility(View.GONE);
                buttonDelete.setEnabled(false);

                buttonBackup.setVisibility(View.GONE);
                buttonBackup.setEnabled(false);
            }

            String info = getString(R.string.account) + ":\n";
            info += Globe.encodeWithBase58(Globe.publicKeySha256);

            byte[] pk = Globe.GetPublicKey(this).getEncoded();

            info += "\n\n" + getString(R.string.publickey) + " [0:16]:\n";
            // Shows only the first 16 Base58 characters of the encoded public key, followed by its
            // full byte length.
            info += Globe.encodeWithBase58(pk).substring(0, 16) + String.format("...(%d bytes)", pk.length);

            info += "\n\n" + getString(R.string.privatekey) + " [100:116]:\n";
            info += Globe.privateKeyPart;

            long create_stamp = MyPref.get(this, "account_create_time", 0L);
            // Skipped when no creation time is stored, so no date from 0 is shown.
            if (create_stamp > 0) {
                info += "\n\nCreate Time: ";
                DateFormat format = DateFormat.getDateTimeInstance();
                format.setTimeZone(TimeZone.getDefault());
                Date date = new Date();
                date.setTime(create_stamp);
                info += format.format(date);
            }
            // itsOldAccount is true only when a key existed as the screen opened, so accounts made
            // in this session get the congratulations text.
            if (!itsOldAccount)
                info += "\n\n" + getString(R.string.congratulations_account);

            accountInfo.setText(info);

        }

    }

    @Override
    public void onBackPressed() {
        Log.v(TAG, "-------------back-------------");
        // While no key exists the back press is swallowed, so the user cannot leave the screen
        // without an account; the Up arrow reaches this method too.
        if (Globe.GetPublicKey(getApplicationContext()) == null) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Wipes any current account first: keys, the backup passcode and every table (cleared on a
     * separate thread, awaited before returning). Then it generates a fresh key pair.
     */
    private void Add() {
        Globe.DeleteAccount();
        MyPref.put(this.getApplicationContext(), "groupid_backup", 0);

        Thread clearThread = new Thread() {
            public void run() {
                MyDatabase db = MyData.getDB(getApplicationContext());
                db.clearAllTables();
            }
        };
        clearThread.start();

        KeyPairGenerator keyPairGenerator = null;
        try {
            keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // 4096-bit generation runs on the calling thread, which the create button starts apart
        // from the UI thread.
        keyPairGenerator.initialize(4096);

        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        publicKey = (RSAPublicKey) keyPair.getPublic();
        privateKey = (RSAPrivateKey) keyPair.getPrivate();

        // These hashes are used only for the log lines below.
        byte[] hash = Globe.Sha256(publicKey.getEncoded());
        byte[] hashPrivate = Globe.Sha256(privateKey.getEncoded());
        Log.v(TAG, "public sha256=" + Globe.byteArrayToHexString(hash));
        Log.v(TAG, "private sha256=" + Globe.byteArrayToHexString(hashPrivate));

        // stored as: public exponent (8 bytes) + encoded private key, encrypted and base58 encoded
        MyPref.put(this, "private_key_base58", Globe.encodeWithBase58(
                Globe.encryptPrivate(Bytes.concat(Longs.toByteArray(publicKey.getPublicExponent().longValue()), privateKey.getEncoded()), this)));

        // The creation time is what ShowAccountInfo uses for the one-day delete delay and the
        // Create Time line.
        MyPref.put(this, "account_create_time", System.currentTimeMillis());

        // The result is discarded; the call comes only after the new key is written to
        // preferences, so what it loads comes from the new pair.
        Globe.GetPublicKey(getApplicationContext());
        // the tables are empty before the own contact is stored again
        try {
            clearThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the backup string: it Base58-decodes the stored key, reverses the device encryption
     * with decryptPrivate, encrypts with the user's passphrase using AES and Base58-encodes the
     * result. doRestore runs the same steps in reverse. With no stored key it only logs a warning
     * and shares nothing.
     */
    private void shareTo(String apass) {
        String keystr = MyPref.get(this, "private_key_base58", "");
        if (keystr == null || keystr.isEmpty()) {
            Log.w(TAG, "private key does not exist");
            return;
        }
        Log.v(TAG, "key0=" + keystr.substring(0, 48));
        byte[] bytes = Globe.decodeWithBase58(keystr);

        Log.v(TAG, "key1=" + Globe.byteArrayToHexString(bytes).substring(0, 48));
        bytes = Globe.decryptPrivate(bytes, this);

        Log.v(TAG, "key2=" + Globe.byteArrayToHexString(bytes).substring(0, 48));

        byte[] encrypted = Globe.aesEncrypt(bytes, apass);
        Log.v(TAG, "key3=" + Globe.byteArrayToHexString(encrypted).substring(0, 48));
        keystr = Globe.encodeWithBase58(encrypted);
        Log.v(TAG, "key4=" + keystr.substring(0, 48));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, keystr);

        startActivity(Intent.createChooser(intent, "Share to..."));

    }

    /**
     * The passphrase is taken as typed, so an empty entry is passed to shareTo unchanged.
     */
    private void Backup() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setMessage(getString(R.string.enter_password_for_encrypt));

        EditText code = new EditText(this);
        alert.setView(code);

        alert.setNegativeButton("Cancel", null);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String apass = code.getText().toString();
                AccountActivity.this.shareTo(apass);
            }
        });

        alert.show();

    }

    /**
     * Every stage returns early if its output is missing or shorter than 48 bytes or characters,
     * so a wrong passphrase or a damaged string leaves the current account untouched. Only after
     * all checks pass does it delete the account and clear the tables.
     */
    private void doRestore(String keystr, String apass) {
        if (keystr.length() < 48) return;
        Log.v(TAG, "key4=" + keystr.substring(0, 48));

        byte[] bytes = Globe.decodeWithBase58(keystr);
        if (bytes == null || bytes.length < 48) return;
        Log.v(TAG, "key3=" + Globe.byteArrayToHexString(bytes).substring(0, 48));

        // This reverses the passphrase AES step that shareTo applied.
        bytes = Globe.aesDecrypt(bytes, apass);
        if (bytes == null || bytes.length < 48) return;
        Log.v(TAG, "key2=" + Globe.byteArrayToHexString(bytes).substring(0, 48));

        // The key is re-encrypted for this device, because the stored "private_key_base58" value
        // is always kept in that form, just as Add stores it.
        bytes = Globe.encryptPrivate(bytes, this);
        if (bytes == null || bytes.length < 48) return;
        Log.v(TAG, "key1=" + Globe.byteArrayToHexString(bytes).substring(0, 48));

        keystr = Globe.encodeWithBase58(bytes);
        if (keystr.length() < 48) return;
        Log.v(TAG, "key0=" + keystr.substring(0, 48));

        // The destructive steps start only here, after the new key string has passed every check.
        Globe.DeleteAccount();
        MyPref.put(this.getApplicationContext(), "groupid_backup", 0);

        Thread clearThread = new Thread() {
            public void run() {
                MyDatabase db = MyData.getDB(getApplicationContext());
                db.clearAllTables();
            }
        };
        clearThread.start();

        // The key is stored before GetPublicKey is called, so the public key is derived from the
        // restored account.
        MyPref.put(this, "private_key_base58", keystr);
        Globe.GetPublicKey(this);

        // the tables are empty before updateAccount stores the own contact
        try {
            clearThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        updateAccount();
    }

    /**
     * The second step of restore, which asks for the passphrase used when the backup was made.
     */
    private void shareFrom(String keystr) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setMessage(getString(R.string.enter_password_for_decrypt));

        EditText code = new EditText(this);

        alert.setView(code);

        alert.setNegativeButton("Cancel", null);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String apass = code.getText().toString();
                doRestore(keystr, apass);
            }
        });

        alert.show();

    }

    /**
     * The first step of restore, which collects the backup string in a single-line field.
     */
    private void Restore() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setMessage(getString(R.string.enter_backup_string));

        EditText keystr = new EditText(this);
        keystr.setSingleLine();
        alert.setView(keystr);

        alert.setNegativeButton("Cancel", null);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String v_keystr = keystr.getText().toString();
                AccountActivity.this.shareFrom(v_keystr);
            }
        });

        alert.show();

    }

    /**
     * Writes the own account into the contacts table as a Contact keyed by the address hash, then
     * refreshes the screen and posts EVENT_DATA_CHANGED. The insert runs on its own thread and is
     * not awaited, so listeners may see the event before the row exists.
     */
    void updateAccount() {
        Contact contact = new Contact();
        contact.address = Globe.publicKeySha256;
        contact.publickey = Globe.GetPublicKey(getBaseContext()).getEncoded();
        String myself = getString(R.string.myself);
        // The tag takes characters 2 to 5 of the Base58 address, four characters in all, followed
        // by the localized word for myself in parentheses.
        contact.tag = Globe.encodeWithBase58(contact.address).substring(2, 6) + "(" + myself + ")";
        contact.stamp = System.currentTimeMillis();

        new Thread() {
            public void run() {
                MyDatabase db = MyData.getDB(getApplicationContext());
                db.contactDao().insertOrReplace(contact);
            }
        }.start();

        ShowAccountInfo();

        // EVENT_DATA_CHANGED tells other screens that the account changed.
        EventBus.getDefault().post(new MessageEvent(MessageEvent.EVENT_DATA_CHANGED));

    }

    /**
     * Stores a numeric PIN as "groupid_backup". The dialog is created with a null positive
     * listener and the real listener is attached after show(), because getButton only returns the
     * button once the dialog is shown.
     */
    public void doChangeGroup(String msg) {

        LayoutInflater li = LayoutInflater.from(AccountActivity.this);
        View v = li.inflate(R.layout.pin_dialog, null);

        TextView tv = v.findViewById(R.id.editTextNumberPasswordPrompt);
        tv.setText(msg);

        AlertDialog dlg = new AlertDialog.Builder(AccountActivity.this)
                .setView(v)
                .setPositiveButton(getString(R.string.ok), null)
                .create();
        dlg.show();

        Button button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                // Empty, non-numeric or out-of-range input such as 99999999999 leaves num at 0,
                // which marks the passcode as unset again. An input of 1234 stores 1234.
                int num = 0;
                try {
                    EditText edittext = v.findViewById(R.id.editTextNumberPassword);
                    num = Integer.parseInt(edittext.getText().toString());
                } catch (NumberFormatException e) {
                    //do nothing
                }

                MyPref.put(AccountActivity.this.getApplicationContext(), "groupid_backup", num);
                dlg.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        setTitle(getString(R.string.account));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // Globe.digest is set here, before any account action on this screen can hash a key.
            Globe.digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        Button btn = findViewById(R.id.button_about);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(intent);
            }
        });

        buttonCreate = findViewById(R.id.button_create_account);
        buttonCreate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabling the button first stops a second tap from starting another Add while a
                // key is still being generated.
                buttonCreate.setEnabled(false);
                new Thread() {
                    public void run() {
                        AccountActivity.this.Add();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // updateAccount touches views, so it is posted back to the UI
                                // thread after Add finishes.
                                updateAccount();
                            }
                        });
                    }
                }.start();
            }
        });

        buttonDelete = findViewById(R.id.button_delete_account);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Sends the service an intent with the "stop" extra before the account data is
                // removed.
                Intent intent = new Intent(getApplicationContext(), FlexService.class);
                intent.putExtra("stop", true);
                startService(intent);

                Globe.DeleteAccount();
                MyPref.put(AccountActivity.this.getApplicationContext(), "groupid_backup", 0);
                MyPref.put(AccountActivity.this.getApplicationContext(), "groupid", 0);
                // Clearing this flag means an account created later in this session shows the
                // congratulations text.
                itsOldAccount = false;
                MyPref.put(AccountActivity.this.getApplicationContext(), "private_key_base58", "");

                // Unlike Add and doRestore, this table clear is not awaited before the screen
                // refreshes.
                new Thread() {
                    public void run() {
                        MyDatabase db = MyData.getDB(getApplicationContext());
                        db.clearAllTables();
                    }
                }.start();

                ShowAccountInfo();

                EventBus.getDefault().post(new MessageEvent(MessageEvent.EVENT_DATA_CHANGED));

            }
        });

        buttonRestore = findViewById(R.id.button_restore_account);
        buttonRestore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AccountActivity.this.Restore();
            }
        });

        buttonBackup = findViewById(R.id.button_backup_account);
        buttonBackup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AccountActivity.this.Backup();
            }
        });

        buttonViewTerms = findViewById(R.id.button_view_disclaimer);
        buttonViewTerms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), TermsActivity.class);
                startActivity(intent);

            }
        });

        accountInfo = findViewById(R.id.account_info);

        // Recorded before ShowAccountInfo runs, so an account that already exists shows no
        // congratulations text.
        if (Globe.GetPublicKey(this.getApplicationContext()) != null) {
            itsOldAccount = true;
        }
        ShowAccountInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow goes through onBackPressed, so the no-account block applies to it as well;
        // any other item returns false.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
