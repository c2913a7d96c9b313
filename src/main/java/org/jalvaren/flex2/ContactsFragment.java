/*
 * Lists the contacts of the current group and lets the user open a chat, add a contact or switch
 * groups. A background SqlQueryThread rebuilds the list from the Room database each time kick()
 * sets its again flag. onResume, data-changed events, group changes and finished inserts all call
 * kick(). The thread passes the rows to ContactsViewModel, whose LiveData observer rebuilds the
 * SimpleAdapter on the main thread. groupid and groupid_time are shared by the UI callbacks and
 * both worker threads; the query thread starts in onCreateView and is stopped in onDestroyView, so
 * each view gets its own thread.
 */
package org.jalvaren.flex2;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jalvaren.flex2.databinding.FragmentContactsBinding;

public class ContactsFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private final String TAG = "FlexContactsFragment";

    private FragmentContactsBinding binding;
    private SimpleAdapter adapter;

    /**
     * Group whose contacts are queried and which new contacts join; it falls back to 0 when the
     * preference is missing, the typed number does not parse, or the five-minute window in
     * onResume runs out.
     */
    private int groupid = 0;
    /**
     * Millisecond time of the last group change or in-window resume; starting at 0 makes the first
     * onResume reset the group to 0.
     */
    private long groupid_time = 0;

    private ContactsViewModel viewModel;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        viewModel =
                new ViewModelProvider(this).get(ContactsViewModel.class);

        binding = FragmentContactsBinding.inflate(inflater, container, false);

        binding.listViewContacts.setOnItemClickListener(this);
        binding.listViewContacts.setOnItemLongClickListener(this);

        // Each posted list gets a new SimpleAdapter; keys map to view ids by position, and a key
        // missing from a map, such as "unread" when nothing is unread, shows as empty text.
        viewModel.getList().observe(getViewLifecycleOwner(), new Observer<ArrayList<HashMap<String,Object>>>() {
            @Override
            public void onChanged(ArrayList<HashMap<String,Object>> list) {
                if(list != null){
                    adapter = new SimpleAdapter(getContext(), list, R.layout.contacts_item,
                            new String[]{"address_info", "tag", "time_stamp", "unread", "avatar"},
                            new int[]{R.id.address_info, R.id.tag, R.id.time_stamp, R.id.unread, R.id.avatar});

                    // bind adapter to the list view
                    binding.listViewContacts.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged(); //if add items then notify for update
            }
        });

        // Paired with quit and join in onDestroyView; the thread idles until kicked, and onResume
        // kicks it right away.
        sqlQueryThread = new SqlQueryThread();
        sqlQueryThread.start();

        return binding.getRoot();
    }

    private ActionBar getActionBar() {
        return ((MainActivity)getActivity()).getSupportActionBar();
    }

    /**
     * EVENT_DATA_CHANGED requests a reload. Delivery happens only between onStart and onStop, while
     * registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only raises the flag, so the database work stays on the query thread and runs within
        // about a second.
        if(event.type == MessageEvent.EVENT_DATA_CHANGED) {
            sqlQueryThread.kick();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus rejects a second register of the same subscriber, so each register here needs
        // the matching unregister in onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The stored group is read first; the time check below may still override it.
        groupid = MyPref.get(getContext(), "groupid", 0);

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification posted with id 2 whenever this screen resumes.
        notificationManager.cancel(2);

        long now = System.currentTimeMillis();
        // 300*1000 ms is five minutes. Example: group changed at time t, resumed at t+200 s, so
        // the group is kept and groupid_time moves to now; resumed at t+400 s instead, so the
        // group resets to 0 and is stored. Each resume inside the window extends it.
        if(now - groupid_time > 300*1000){
            groupid = 0;
            MyPref.put(getContext(), "groupid", groupid);
        }
        else {
            groupid_time = now;
        }

        String intent_info = MyPref.get(getContext(), "intent_info", "");
        String intent_uri = MyPref.get(getContext(), "intent_uri_str", "");

        // Either stored value being non-empty switches the title to the choose-contact prompt; the
        // values themselves are not used here.
        if(intent_info.length()>0 || intent_uri.length()>0){
            getActionBar().setTitle(R.string.choose_contact);
        }

        // Reloads on every resume so group changes and new messages appear.
        sqlQueryThread.kick();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The map comes from the query thread, which adds "public" only when the contact's key is
        // known, so such contacts get the dialog and no navigation.
        HashMap<String, Object> map = (HashMap<String, Object>) parent.getAdapter().getItem(position);
        byte[] public_key = (byte[]) map.get("public");
        if(public_key == null){
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.waiting_for_public_key))
                    .setPositiveButton(getString(R.string.ok), null)
                    .create()
                    .show();
            return;
        }

        // ChatFragment receives the raw address bytes, display tag and public key under these
        // keys.
        Bundle bundle = new Bundle();
        bundle.putByteArray("address", (byte[]) map.get("address"));
        bundle.putString("tag", (String) map.get("tag"));
        bundle.putByteArray("public", (byte[]) map.get("public"));
        NavHostFragment.findNavController(ContactsFragment.this)
                .navigate(R.id.action_Contact_to_ChatFragment, bundle);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Asks for a group number and applies it at once, persisting it and reloading the list.
     */
    public void doChangeGroup(String title) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.pin_dialog, null);

        TextView tv = v.findViewById(R.id.editTextNumberPasswordPrompt);
        tv.setText(title);

        final AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setView(v)
                .setPositiveButton(getString(R.string.ok), null)
                .create();

        // Focus and the forced keyboard are set once the dialog window exists, that is, after
        // show.
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                EditText text = v.findViewById(R.id.editTextNumberPassword);
                text.requestFocus();
                dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        // getButton returns the button only after show(); setting the button's own listener keeps
        // the dialog from closing by itself, so onClick dismisses it explicitly.
        dlg.show();
        Button okButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText text = v.findViewById(R.id.editTextNumberPassword);
                int num;
                try {
                    // "12" gives group 12; an empty or non-numeric entry throws and falls back to
                    // 0, the default group.
                    num = Integer.parseInt(text.getText().toString());
                }
                catch (NumberFormatException e) {
                    num = 0;
                }
                groupid = num;

                MyPref.put(getContext(), "groupid", groupid);
                // Stamping the change time lets a resume within five minutes keep this group.
                groupid_time = System.currentTimeMillis();
                sqlQueryThread.kick();

                Toast.makeText(getContext(), String.format("%s %d", getString(R.string.changed_to_group), groupid), Toast.LENGTH_LONG).show();

                dlg.dismiss();
            }
        });
    }

    /**
     * Reads a Base58 account and an optional tag, checks them, and stores the contact in the
     * current group on a worker thread.
     */
    public void addContactDialog() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.add_contact_dialog, null);

        final AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle(getResources().getString(R.string.add_contact))
                .setPositiveButton(getString(R.string.add), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();

        dlg.show();
        Button okButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        // Same show-then-override pattern, so invalid input leaves the dialog open with
        // error_message filled in.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText account = v.findViewById(R.id.added_account);
                TextView error_message = v.findViewById(R.id.error_message);
                EditText tag = v.findViewById(R.id.tag);
                String add = account.getText().toString();
                String t = tag.getText().toString();
                // Only 48-character input is accepted, before any decoding is tried.
                if(add.length() != 48){
                    error_message.setText(getString(R.string.wrong_account));
                    Log.e(TAG, "wrong account1");
                    return;
                }
                // A blank tag becomes characters 2 to 5 of the typed account, four characters, the
                // same fallback the query thread uses for stored contacts.
                if(t.isEmpty()||t.trim().isEmpty()) {
                    t = add.substring(2, 6);
                }
                byte[] account_byte = Globe.decodeWithBase58(add);
                // Decoding must yield exactly 32 bytes; null or any other length is rejected.
                if(account_byte == null || account_byte.length != 32){
                    error_message.setText(getString(R.string.wrong_account));
                    Log.e(TAG, "wrong account2");
                    return;
                }
                Contact contact = new Contact();
                contact.address = account_byte;
                contact.tag = t;
                contact.groupid = groupid;
                contact.stamp = System.currentTimeMillis();

                // The database write runs off the main thread; the thread kicks a reload when
                // done.
                SqlInsertThread thread = new SqlInsertThread();
                thread.contact = contact;
                thread.start();

                dlg.dismiss();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_wallet) {
            NavHostFragment.findNavController(ContactsFragment.this)
                    .navigate(R.id.action_Contact_to_WalletFragment);
            return true;
        }
        if (id == R.id.action_account) {
            startActivity(new Intent(getContext(), AccountActivity.class));
            return true;
        }
        if (id == R.id.action_add_contact) {
            addContactDialog();
            return true;
        }
        if (id == R.id.action_change_group){
            doChangeGroup(getString(R.string.changed_to_group_title));
            return true;
        }

        // Unhandled items return false so other handlers can process them.
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_contact, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // quit interrupts the one-second sleep so join usually returns quickly; join waits at most
        // 1000 ms before the binding is cleared.
        sqlQueryThread.quit();
        try {
            sqlQueryThread.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        super.onDestroyView();
        binding = null;
    }


    /**
     * Polling worker that turns the contacts of groupid into display maps; reloads happen only
     * when again is set, and looping ends the thread.
     */
    class SqlQueryThread extends Thread
    {
        /**
         * Both flags are volatile so writes from the main thread and the insert thread reach the
         * loop.
         */
        public volatile boolean looping = true;
        public volatile boolean again = false;

        public void quit(){
            looping = false;
            this.interrupt();
        }

        public void kick(){
            // Several kicks before the next check merge into one reload.
            again = true;
        }

        @Override
        public void run() {
            // One formatter and Date are reused for every row; lasttime is shown in the default
            // time zone.
            DateFormat format = DateFormat.getDateTimeInstance();
            format.setTimeZone(TimeZone.getDefault());
            Date date = new Date();

            Log.v(TAG, "-------------------thread enter....");
            while(looping){
                // Idle wait of one second, so a kick takes effect within about that long.
                if(!again){
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                // Cleared before the query, so a kick arriving mid-query triggers another pass.
                again = false;
                Log.v(TAG, "-------------------thread fetching....");

                MyDatabase db = MyData.getDB(getContext());

                ArrayList<HashMap<String,Object>> list = new ArrayList<>();

                // groupid is read at query time, so a new group applies on the next pass.
                List<Contact> listContact = db.contactDao().getAll(groupid);

                for (Contact contact: listContact) {
                    // On quit the loop stops early and the rows built so far are still posted.
                    if(!looping){
                        break;
                    }
                    HashMap<String,Object> map = new HashMap<>();
                    date.setTime(contact.lasttime);
                    map.put("time_stamp", format.format(date));

                    map.put("address", contact.address);

                    // Low four bits of the last address byte pick one of 16 avatars, also for
                    // negative bytes: 0x3A gives 10, and (byte)0xF3, which is -13, gives 3.
                    map.put("avatar", Globe.avatars[(contact.address[contact.address.length-1]&0xf)]);

                    String address_info = Globe.encodeWithBase58(contact.address);
                    if(contact.tag == null || contact.tag.isEmpty() || contact.tag.trim().isEmpty()){
                        // Same four-character fallback as addContactDialog, taken from the
                        // re-encoded address.
                        map.put("tag", address_info.substring(2, 6));
                    }
                    else {
                        map.put("tag", contact.tag);
                    }

                    // "public" and a 16-character address_info (characters 2 to 17) appear only
                    // once a key is stored; otherwise the info text is empty.
                    if(contact.publickey != null){
                        map.put("public", contact.publickey);
                        map.put("address_info", address_info.substring(2, 18));
                    }
                    else {
                        map.put("address_info", "");
                    }

                    long unreadCount = db.recordDao().getUnread(contact.address, contact.lastseen);
                    if(unreadCount>0){
                        // A count of 3 becomes " 3 "; with no unread records the key is left out.
                        map.put("unread", String.format(Locale.getDefault(), " %d ", unreadCount));
                    }

                    list.add(map);
                }
                // Hands the rows to the ViewModel, which posts them to the main thread.
                viewModel.setList(list);
            }
            Log.v(TAG, "-------------------thread exit....");
        }
    }
    /**
     * Assigned in onCreateView and used by kick callers and both inner threads.
     */
    private SqlQueryThread sqlQueryThread;

    /**
     * One-shot worker that stores the contact assigned before start() and then asks for a reload.
     */
    class SqlInsertThread extends Thread
    {
        Contact contact;
        @Override
        public void run() {
            MyDatabase db = MyData.getDB(getContext());
            //no public key known yet: insert or replace the record, else update tag and group
            if(db.contactDao().GetPublicKey(contact.address) == null) {
                // Writes the whole contact, including the stamp set in the dialog.
                MyData.getDB(getContext()).contactDao().insertOrReplace(contact);
            }
            else {
                // With a stored key, only tag and group change, so the key and other stored fields
                // stay.
                db.contactDao().SetTag(contact.address, contact.tag);
                db.contactDao().SetGroupID(contact.address, contact.groupid);
            }
            sqlQueryThread.kick();
        }
    }
}
