/*
 * Shows the wallet's records in a list with a header row and an available/balance summary. A
 * worker thread checks a flag once a second. When onResume or an EventBus event sets the flag, the
 * thread reads the wallet records for Globe.TheTopFloor from the database, builds one map per row
 * plus two totals, and posts them to WalletViewModel. LiveData observers on the main thread then
 * rebuild the list adapter and the summary text. The thread is started in onCreateView and stopped
 * in onDestroyView, and events arrive only between onStart and onStop.
 */
package org.jalvaren.flex2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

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
import org.jalvaren.flex2.databinding.FragmentWalletBinding;

public class WalletFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = "FlexWalletFragment";

    private WalletViewModel viewModel;
    private FragmentWalletBinding binding;

    private SqlQueryThread sqlQueryThread;
    private SimpleAdapter adapter;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The provider is scoped to this fragment, so the model and its last posted values outlive
        // a recreated view.
        viewModel = new ViewModelProvider(this).get(WalletViewModel.class);
        binding = FragmentWalletBinding.inflate(inflater, container, false);

        binding.listViewWallet.setOnItemClickListener(this);
        binding.listViewWallet.setOnItemLongClickListener(this);

        viewModel.getList().observe(getViewLifecycleOwner(), new Observer<ArrayList<HashMap<String, Object>>>() {
            @Override
            public void onChanged(ArrayList<HashMap<String, Object>> maps) {
                // A new adapter is built for each posted list, since SimpleAdapter keeps the list
                // it was constructed with and each fetch posts a new one.
                if (maps != null) {
                    // These keys must match those filled in by SqlQueryThread. "status" holds a
                    // drawable resource id, not text.
                    adapter = new SimpleAdapter(getContext(), maps,
                            R.layout.wallet_item,
                            new String[]{"info", "amount", "status", "index"},
                            new int[]{R.id.check_info, R.id.check_amount, R.id.check_status, R.id.check_index});
                    binding.listViewWallet.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
            }
        });

        viewModel.getInfo().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                TextView walletSummary = binding.getRoot().findViewById(R.id.WalletSummary);
                walletSummary.setText(s);
            }
        });
        ViewGroup viewGroup = binding.getRoot().findViewById(R.id.container);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the container only for layout parameters, then added as a list header,
        // so item positions in the click callbacks count the header as position 0.
        final View headerView = layoutInflater.inflate(R.layout.wallet_header, viewGroup, false);
        binding.listViewWallet.addHeaderView(headerView);
        sqlQueryThread = new SqlQueryThread();
        // The thread starts idle; the first fetch waits for the kick from onResume.
        sqlQueryThread.start();
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This only sets a flag, so the refresh starts within about a second, when the thread next
        // wakes.
        sqlQueryThread.kick();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only EVENT_NEW_TOP and EVENT_DATA_CHANGED trigger a refresh.
        switch (event.type) {
            case MessageEvent.EVENT_NEW_TOP: break;
            case MessageEvent.EVENT_DATA_CHANGED: break;
            default: return;
        }
        sqlQueryThread.kick();
    }
    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so events sent while stopped cause no refresh; the kick
        // in onResume covers that gap.
        EventBus.getDefault().register(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_wallet, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        // quit clears looping and interrupts a sleep, and join gives up after one second, so a
        // fetch already under way may still post to the view model after this returns.
        sqlQueryThread.quit();
        try {
            sqlQueryThread.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onDestroyView();
        // Cleared after the view is gone; the observers use it only while the view lifecycle is
        // active.
        binding = null;
    }

    class SqlQueryThread extends Thread {
        /**
         * Both flags are volatile because the main thread writes them and this thread reads them.
         */
        public volatile boolean looping = true;
        public volatile boolean again = false;
        public void quit() {
            looping = false;
            // Wakes the thread from sleep; the caught InterruptedException falls through to
            // continue, where looping is checked again.
            interrupt();
        }
        public void kick() { again = true; }

        public void run() {
            // DateFormat is not thread-safe, so one instance and one Date are kept on this thread
            // and reused for every row.
            DateFormat df = DateFormat.getDateTimeInstance();
            df.setTimeZone(TimeZone.getDefault());
            Date date = new Date();

            Log.v(TAG, "-------------------thread enter....");
            while (looping) {
                if (!again) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // Cleared before the fetch, so a kick that arrives during it causes one more fetch
                // afterwards.
                again = false;
                Log.v(TAG, "-------------------thread fetching....");
                MyDatabase db = MyData.getDB(getContext());
                ArrayList<HashMap<String, Object>> arrayList = new ArrayList<>();
                List<RecordForWallet> walletList = db.recordDao().getAllForWallet(Globe.TheTopFloor);
                long lbalance = 0, lavailable = 0;
                // Rows are numbered down from the record count, so the first row shows the count
                // and the last row shows 1.
                int index = walletList.size();
                for (RecordForWallet record : walletList) {
                    // After quit, the loop stops early and the rows built so far are still posted
                    // below.
                    if (!looping) {
                        break;
                    }
                    // records within 5 floors of the top, or not yet packed (floor 0) or confirmed
                    // (floor 1), are not yet available
                    if (record.used == 0) {
                        lbalance += record.value;
                        // Example: with top floor 100, an unused record counts as available only
                        // at floors 2 to 95.
                        if (record.floor > 1 && record.floor <= (Globe.TheTopFloor - 5)) {
                            lavailable += record.value;
                        }
                    }

                    HashMap hashMap = new HashMap();
                    String info = "txid=" + Globe.byteArrayToHexString(record.txid, 0, 4);
                    info += ".";
                    info += Globe.byteArrayToHexString(record.txid, 34, 36);
                    info += String.format(Locale.getDefault(), " floor=%d\n", record.floor);
                    String addr;
                    // The low bit of direction picks the counterparty: recipient when set, sender
                    // when clear; only characters 2 to 5 of its Base58 form are shown.
                    if ((record.direction&1) != 0) {
                        addr = Globe.encodeWithBase58(record.recipient);
                    } else {
                        addr = Globe.encodeWithBase58(record.sender);
                    }
                    date.setTime(record.stamp);
                    info += df.format(date);
                    info += " " + addr.substring(2, 6);
                    info += "\n";
                    info += String.format(Locale.getDefault(), "used=%d", record.used);
                    info += " by=";
                    info += Globe.byteArrayToHexString(record.usedby, 2, 4);
                    info += ".";
                    info += Globe.byteArrayToHexString(record.usedby, 4, 8);
                    if (record.test!=null) {
                        info += "\n";
                        info += record.test;
                    }
                    hashMap.put("index", String.format(Locale.getDefault(), "%d", index));
                    hashMap.put("info", info);
                    hashMap.put("amount", Globe.getShortFloatStr(record.value));
                    // Within 5 floors of the top is pending regardless of use. Otherwise, unused
                    // is checked (pending while not packed or confirmed, floor 0 or 1), used with
                    // null usedby is pending2, and used with usedby is invalid.
                    if (record.floor > (Globe.TheTopFloor - 5)) {
                        // Example: top floor 100 puts floors 96 and above here, used or not.
                        hashMap.put("status", R.drawable.ic_pending);
                    } else {
                        if (record.used == 0) {
                            hashMap.put("status", record.floor > 1 ? R.drawable.ic_checked : R.drawable.ic_pending);
                        } else {
                            if (record.usedby == null)
                                hashMap.put("status",R.drawable.ic_pending2);
                            else
                                hashMap.put("status", R.drawable.ic_invalid);
                        }
                    }
                    arrayList.add(hashMap);
                    index--;
                }
                // postValue hands the list to the main thread, where the observer rebuilds the
                // adapter.
                viewModel.setList(arrayList);
                String sBalance;
                // Whole amounts print without a decimal point: a total of three ONE_DOLLAR units
                // gives 3.0, which equals its cast 3, so "3" is shown, while two and a half units
                // give "2.5".
                double dva = ((double) lbalance) / Globe.ONE_DOLLAR;
                long iva = (long) dva;
                if (iva == dva)
                    sBalance = String.valueOf(iva);
                else
                    sBalance = String.valueOf(dva);

                String sAvailable;
                dva = ((double) lavailable) / Globe.ONE_DOLLAR;
                iva = (long) dva;
                if (iva == dva)
                    sAvailable = String.valueOf(iva);
                else
                    sAvailable = String.valueOf(dva);

                // getString needs an attached fragment; once detached, getContext returns null and
                // the summary is skipped.
                if (getContext() != null) {
                    viewModel.setInfo(getString(R.string.available)+ ":" + sAvailable +
                            "   " + getString(R.string.balance)+ ":" + sBalance);
                }
                Log.v(TAG, "-------------------thead fetch finished....");
            }
            Log.v(TAG, "-------------------thread exit....");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    /**
     * Returning false leaves the long press unconsumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        return false;
    }
}
