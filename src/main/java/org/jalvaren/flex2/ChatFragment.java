/*
 * Shows one conversation with a contact, given as address and public key bytes in the fragment
 * arguments, and sends texts, files and payments to that contact. Three worker threads read the
 * local database: one pages older messages back from firstTime, one follows newer records after
 * lastTime once an EVENT_DATA_CHANGED event kicks it, and one reloads the payment lists that the
 * send methods spend. Workers turn records into MyChat objects and post them to a main-thread
 * handler, which keeps six index-aligned lists for ChatAdapter. Each send builds a length-prefixed
 * transaction of signed inputs and outputs, marks the spent payments in the shared list, and hands
 * the bytes and the marks to database threads. onCreateView starts the threads and onDestroyView
 * stops them.
 */
package org.jalvaren.flex2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jalvaren.flex2.databinding.FragmentChatBinding;

/**
 * Every thread class below is an inner class, so each reads the fragment's address, handler,
 * bounds and lists directly; getContext() returns null once the fragment is detached, which
 * several of them check.
 */
public class ChatFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
    private FragmentChatBinding binding;
    private final String TAG = "FlexChatFrament";
    /**
     * Contact label shown as the action bar title; TagDialog replaces it, and ChangeTag writes
     * whatever value it holds when that thread runs.
     */
    private String tag;
    /**
     * Contact address bytes from the arguments: the recipient in outputs, the key for every
     * contact and record query, and, Base58-encoded, the preference key for the draft text.
     */
    private byte[] address;
    /**
     * Encoded public key of the contact; Globe.byteToPublicKey turns it into the RSA key used by
     * sendMessage and sendFile, which both return "no public key" when that conversion yields
     * null.
     */
    private byte[] public_key;

    /**
     * Created on the main thread in onCreateView, so handleMessage runs there; worker threads and
     * readUri post to it because dialogs and adapter updates belong on that thread.
     */
    private Handler handler;
    private WalletQueryThread walletQueryThread;
    private AfterQueryThread afterQueryThread;
    private BeforeQueryThread beforeQueryThread;
    /**
     * Cleared in onDestroyView; every worker loop tests it on each pass, and volatile makes the
     * change visible to those threads.
     */
    private volatile boolean threadLooping;

    /**
     * firstTime is the stamp of the oldest loaded message and lastTime of the newest; both start
     * at the current time, so the before-thread pages back from now and the after-thread waits for
     * later records.
     */
    long firstTime;
    long lastTime;
    /**
     * The six lists are index-aligned, one entry per message, ordered newest first; they change
     * only inside handleMessage, and ChatAdapter receives these same list objects.
     */
    ArrayList<String> messageList = new ArrayList<>();
    ArrayList<Long> stampList = new ArrayList<>();
    ArrayList<Integer> directionList = new ArrayList<>();
    ArrayList<Bitmap> bitmapList = new ArrayList<>();
    ArrayList<String> infoList = new ArrayList<>();
    ArrayList<String> nameList = new ArrayList<>();
    RecyclerView recyclerView;
    ChatAdapter adapter;

    /**
     * Values of Message.what: append an older message, insert a newer one in stamp order, or show
     * a text in a dialog.
     */
    private final int SCROLL_MODE_APPEND = 1;
    private final int SCROLL_MODE_INSERT = 2;
    private final int EVENT_MESSAGE = 3;

    /**
     * False while the user drags the list; the append case then grows the lists without notifying
     * the adapter, and reaching the idle state publishes that backlog.
     */
    private boolean scroll_idle = true;

    /**
     * Registered at field initialisation because an activity result launcher must be registered
     * before the fragment is created. On RESULT_OK it reads the picked file, builds a name, type
     * and length info text, and passes it with the bytes to sendFile; any error text comes back to
     * the user in a dialog.
     */
    ActivityResultLauncher<Intent> launchSomeActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        Uri uri = intent.getData();
                        try {
                            // A file over the size limit yields null; readUri has already posted
                            // its notice, so nothing more is shown here.
                            byte[] file_bytes = readUri(getContext(), uri);
                            if(file_bytes!=null) {
                                Log.v(TAG, String.format("send file length=%d", file_bytes.length));
                                // info is key=value lines that ProcessRecord later parses as
                                // Properties, e.g. name=a.pdf, type=application/pdf, length=2048.
                                String info = "name=" + getFileName(uri);
                                info += "\ntype=" + getMimeType(uri);
                                info += String.format("\nlength=%d", file_bytes.length);
                                String text = sendFile(info, file_bytes);
                                if (text != null && text.length() > 0) {
                                    promptDialog(text);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            promptDialog(getString(R.string.cannot_read_file));
                        }
                    }
                }
            });

    /**
     * Loads a whole file into memory after checking its stat size; above 24000000 bytes it posts
     * EVENT_MESSAGE to the handler and returns null, which works from both the main thread and the
     * wallet thread. Below that limit the cast to int cannot overflow.
     */
    public byte[] readUri(Context context, Uri uri) throws IOException
    {
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        if ((pfd.getStatSize()) > 24000000L) {
            Message message = new Message();
            message.what = EVENT_MESSAGE;
            message.obj = getString(R.string.exceed_the_limit);
            handler.sendMessage(message);
            pfd.close();
            return null;
        }
        byte[] bytes = new byte[(int) pfd.getStatSize()];
        FileDescriptor fd = pfd.getFileDescriptor();
        InputStream inputStream = new FileInputStream(fd);
        // one read may return fewer bytes than the file holds
        new DataInputStream(inputStream).readFully(bytes);
        pfd.close();
        return bytes;
    }

    /**
     * Returns the provider's display name for content URIs, falling back to the last path segment,
     * e.g. a path /docs/report.pdf gives report.pdf; any other scheme returns null, so the info
     * text then reads name=null.
     */
    public String getFileName(Uri uri)
    {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);
            try {
                // The cursor may be null or empty, and the column may be absent, in which case
                // getColumnIndex gives -1 and the path fallback below is used.
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        result = cursor.getString(index);
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
            if (result == null) {
                result = uri.getPath();
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
        }
        return result;
    }

    /**
     * Content URIs ask the resolver; other URIs look up the lower-cased extension of the URI text,
     * so a file ending in Photo.JPG is looked up as jpg. Either path can return null for an
     * unknown type.
     */
    public String getMimeType(Uri uri) {
        String mimeType;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = getContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Both bounds start at the same instant, so the initial page of older messages and the
        // stream of newer ones do not overlap.
        lastTime = firstTime = System.currentTimeMillis();

        try {
            // One CFB cipher object is shared by sendFile's encryption and ProcessRecord's
            // thumbnail decryption through the Globe helpers; if getInstance throws, the field
            // stays null.
            cipher = Cipher.getInstance("AES/CFB/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        binding = FragmentChatBinding.inflate(inflater, container, false);
        ImageButton sendButton = binding.getRoot().findViewById(R.id.message_send);
        sendButton.setOnClickListener(this);

        Bundle bundle = getArguments();
        // Without arguments, address and public_key stay null and the title is left unchanged.
        if(bundle!=null){
            address = bundle.getByteArray("address");
            tag = bundle.getString("tag");
            public_key = bundle.getByteArray("public");

            getActionBar().setTitle(tag);

            if(address!=null)
                Log.v(TAG, "address="+Globe.byteArrayToHexString(address));
            else
                Log.v(TAG, "address=null");
            if(public_key!=null)
                Log.v(TAG, String.format(Locale.getDefault(), "publickey length=%d", public_key.length));
            else
                Log.v(TAG, "publickey=null");
        }

        //set message list
        recyclerView = binding.getRoot().findViewById(R.id.listViewChat);
        // Reverse layout puts index 0, the newest message, at the bottom of the screen, and higher
        // indexes, older messages, above it.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setStackFromEnd(false );
        layoutManager.setReverseLayout( true );


        recyclerView.setLayoutManager(layoutManager);

        adapter = new ChatAdapter(getContext(), messageList, stampList, directionList, bitmapList, infoList, nameList);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // With the reversed layout, positions near size() are at the top; once the last
                // fully visible position is within 50 of the end, e.g. position 30 with 60
                // messages loaded, one more older message is requested.
                int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                if(lastVisibleItem >= messageList.size()-50){ //load older messages when nearing the end of the list
                    // The budget is set to one, not added to, and interrupt() cuts the thread's
                    // one-second sleep short so the query starts at once.
                    beforeQueryThread.count = 1;
                    beforeQueryThread.interrupt();
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState){
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        scroll_idle = false;
                        break;

                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Publishes appends held back while dragging; saving and restoring the
                        // layout state keeps the viewport where the user left it across
                        // notifyDataSetChanged.
                        scroll_idle = true;
                        Parcelable listState = recyclerView.getLayoutManager().onSaveInstanceState();
                        adapter.notifyDataSetChanged();
                        recyclerView.getLayoutManager().onRestoreInstanceState(listState);
                        break;

                }
            }
        });

        //set event handler of the chat fragment
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Runs on the main thread and is the only code that changes the six lists, so
                // additions and adapter notifications happen in one place.
                switch (msg.what)
                {
                    // Appends an older message at the end of the lists, which is the top of the
                    // screen because the layout is reversed. Unlike SCROLL_MODE_INSERT, this case
                    // does no duplicate check.
                    case SCROLL_MODE_APPEND:
                    {
                        // The state is saved only when idle, because the restore below also runs
                        // only then.
                        Parcelable listState = null;
                        if(scroll_idle) {
                            listState = recyclerView.getLayoutManager().onSaveInstanceState();
                        }
                        MyChat mc = (MyChat)msg.obj;
                        messageList.add(mc.message);
                        stampList.add(mc.stamp);
                        directionList.add(mc.dir);
                        bitmapList.add(mc.body);
                        infoList.add(mc.info);
                        nameList.add(mc.name);

                        if(scroll_idle) {
                            adapter.notifyDataSetChanged();
                            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
                        }
                    }
                        break;

                    case SCROLL_MODE_INSERT:
                    {
                        MyChat mc = (MyChat)msg.obj;
                        int insert_index;
                        // Walks the newest-first stamps until one is older than the new message.
                        // For stamps 500, 300, 100 a new stamp of 400 stops at index 1 and lands
                        // between 500 and 300; a stamp equal to one already listed returns without
                        // inserting, which lets AfterQueryThread resend records freely.
                        for(insert_index =0; insert_index<stampList.size(); insert_index++)
                        {
                            long stamp = stampList.get(insert_index);
                            if(mc.stamp>stamp) break;
                            if(mc.stamp==stamp) return;
                        }
                        messageList.add(insert_index, mc.message);
                        stampList.add(insert_index, mc.stamp);
                        directionList.add(insert_index, mc.dir);
                        bitmapList.add(insert_index, mc.body);
                        infoList.add(insert_index, mc.info);
                        nameList.add(insert_index, mc.name);

                        // Only the one inserted row is notified; scrolling to position 0 shows the
                        // bottom, where the newest message sits.
                        adapter.notifyItemInserted(insert_index);
                        recyclerView.scrollToPosition(0);
                    }
                        break;

                    case EVENT_MESSAGE:
                    {
                        // Texts from readUri and the wallet thread reach a dialog here because the
                        // dialog must be created on the main thread.
                        promptDialog((String) msg.obj);
                    }
                        break;


                    default:
                        Log.e(TAG, "unknow message what");
                        break;
                }

            }
        };

        // start all the threads needed for the chat fragment
        threadLooping = true;
        // threadLooping is set before the threads start, otherwise their loops would end at once.
        walletQueryThread = new WalletQueryThread();
        walletQueryThread.start();
        beforeQueryThread = new BeforeQueryThread();
        // An initial budget of 20 loads the 20 newest messages, one record per pass, newest first.
        beforeQueryThread.count = 20;
        beforeQueryThread.start();
        afterQueryThread = new AfterQueryThread();
        afterQueryThread.start();

        // Registered after the threads exist, since onMessageEvent calls kick on afterQueryThread
        // and walletQueryThread.
        EventBus.getDefault().register(this);
        return binding.getRoot();
    }


    Cipher cipher;

    // get thumbnail image from cache directory
    public Bitmap getThumbImageCache(byte[] txid)
    {
        // The cache file is the hex transaction id plus .png, the same name getThumbImage(byte[],
        // byte[]) writes, so an image body is decoded again only while that file is absent.
        String txid_string = Globe.byteArrayToHexString(txid);
        Context context = getContext();
        // A detached fragment has no context; the caller then falls back to extracting from the
        // decrypted body.
        if(context==null) return null;
        String thumbPath = context.getCacheDir() + File.separator + txid_string + ".png";
        File file_thumb = new File(thumbPath);
        if(file_thumb.exists()) {
            Log.w(TAG, "fetched thumbnail from cache directory");
            return BitmapFactory.decodeFile(thumbPath);
        }

        return null;
    }

    // extract thumbnail image from file content
    public Bitmap getThumbImage(byte[] file_bytes, byte[] txid)
    {
        if (file_bytes==null) return null;
        Bitmap bitmap = BitmapFactory.decodeByteArray(file_bytes, 0, file_bytes.length);
        // a body that is no image has no thumbnail
        if (bitmap == null) return null;
        // extractThumbnail scales and centre-crops to exactly 256 by 144 pixels.
        Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, 256, 144);

        // save thumbnail to cache directory
        String txid_string = Globe.byteArrayToHexString(txid);
        Context context = getContext();
        // Without a context nothing is cached and null is returned, although a thumbnail was
        // produced.
        if(context==null) return null;
        String thumbPath = context.getCacheDir() + File.separator + txid_string + ".png";
        // A failed write is only logged; the thumbnail is still returned, and the next
        // ProcessRecord for the same txid decodes the body again.
        try {
            FileOutputStream fos = new FileOutputStream(thumbPath);
            thumb.compress(Bitmap.CompressFormat.PNG, 75, fos);
            fos.close();
            Log.v(TAG, "write thumbnail to cache directory.");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return thumb;
    }

    // get thumbnail image from application resources
    public Bitmap getThumbImage(String contentType)
    {
        // Maps a MIME type to a bundled drawable: application/pdf gives thumb_pdf, audio/mpeg
        // gives thumb_audio, text/plain gives thumb_text, and image/png, an unknown subtype, a
        // type without a slash or null all give thumb_unknow.
        int id = R.drawable.thumb_unknow;

        if(contentType!=null) {
            int i = contentType.lastIndexOf('/');
            if(i>=0) {
                String head = contentType.substring(0, i);
                // The split is at the last slash, so vnd.ms-excel is the tail of
                // application/vnd.ms-excel.
                String tail = contentType.substring(i + 1);
                Log.e(TAG, head + "|" + tail);
                if (head.equals("application")) {
                    if (tail.equals("pdf"))
                        id = R.drawable.thumb_pdf;
                    else if (tail.equals("octet-stream"))
                        id = R.drawable.thumb_exe;
                    else if (tail.equals("msword") || tail.equals("vnd.openxmlformats-officedocument.wordprocessingml.document"))
                        id = R.drawable.thumb_word;
                    else if (tail.equals("vnd.ms-excel") || tail.equals("vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
                        id = R.drawable.thumb_excel;
                    else if (tail.equals("vnd.android.package-archive"))
                        id = R.drawable.thumb_apk;
                    else
                        id = R.drawable.thumb_unknow;
                } else if (head.equals("audio")) {
                    id = R.drawable.thumb_audio;
                } else if (head.equals("text")) {
                    id = R.drawable.thumb_text;
                } else {
                    id = R.drawable.thumb_unknow;
                }
            }
        }

        // The resource is scaled to the same 256 by 144 size as image thumbnails, so file and
        // image rows share one thumbnail size.
        Context context = getContext();
        if(context==null) return null;
        Resources res = context.getResources();
        Bitmap bmp = BitmapFactory.decodeResource(res, id);
        return ThumbnailUtils.extractThumbnail(bmp, 256, 144);
    }


    /**
     * Wall-clock time of the last resume or user action; zero means the fragment has not been
     * resumed yet.
     */
    private long lastResume = 0;
    @Override
    public void onResume() {
        super.onResume();

        // The first resume only records the time; later resumes compare against it. E.g. resuming
        // 400000 ms after the last send leaves the chat through onBackPressed and skips the
        // last-seen update.
        if(lastResume==0) {
            lastResume = System.currentTimeMillis();
        }
        else {

            long new_resume = System.currentTimeMillis();
            // leave the chat after five minutes without activity
            if ((new_resume - lastResume) > 300000L) {
                FragmentActivity activity = requireActivity();
                activity.onBackPressed();
                return;
            }
            lastResume = new_resume;
        }
        // The last-seen write runs on its own thread because it touches the database.
        SqlUpdateLastSeenThread thread = new SqlUpdateLastSeenThread();
        thread.start();
    }

    @Override
    public void onPause() {
        super.onPause();

        // update the last seen time when we change information or stop chatting
        SqlUpdateLastSeenThread thread = new SqlUpdateLastSeenThread();
        thread.start();
    }



    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.message_send) {
            Log.v(TAG, "++++++++++++++" + tag + String.format("/%d/", public_key == null ? 0 : public_key.length)+ Globe.byteArrayToHexString(address));

            // Sending counts as activity for the five-minute check in onResume.
            lastResume = System.currentTimeMillis();
            EditText messageEdit = binding.getRoot().findViewById(R.id.message_content);
            String message = messageEdit.getText().toString();
            if(message==null || message.isEmpty()) return;

            // On error the text stays in the box for another try; only a successful send clears
            // it.
            String text = sendMessage(message);
            if(text != null && !text.isEmpty()) {
                promptDialog(text);
            }
            else {
                messageEdit.setText("");
            }
        }
    }

    // decrypt messages with my own private key, 512 bytes per block
    public byte[] decryptMessage(byte[] encrypted)
    {
        // The result starts empty and grows block by block; without a context the empty array
        // turns into an empty message string.
        byte[] result = new byte[0];
        Context context = getContext();
        if(context==null) return result;

        int k = 0;
        while (k < encrypted.length) {
            // copyOfRange pads past the end with zeros, so a final block shorter than 512 bytes is
            // passed as a full 512-byte block; e.g. 1024 bytes decrypt as blocks 0 to 511 and 512
            // to 1023.
            byte[] part = Arrays.copyOfRange(encrypted, k, k + 512);
            part = Globe.decryptByPrivateKey(context, part);
            result = Globe.combineByteArray(result, part);
            k += 512;
        }

        return result;
    }

    /**
     * Swallows InterruptedException, so interrupt() only wakes the caller early; its loop then
     * checks its flags again.
     */
    public void Sleep(int interval, String msg)
    {
        try {
            Thread.sleep(interval);
        } catch (Exception e) {
            Log.v(TAG, "Sleep interrupt "+msg);
        }
    }

    /**
     * Keeps the two payment lists fresh and processes shares handed over through MyPref; it runs
     * one pass at start because updated begins true, then one pass per kick.
     */
    class WalletQueryThread extends Thread{
        private volatile boolean updated = true;
        public void kick() {
            updated = true;
        }
        @Override
        public void run() {
            // Context and database are taken once when the thread starts and reused for every
            // later pass.
            Context context = getContext();
            MyDatabase db = MyData.getDB(context);
            while(threadLooping) {
                if(!updated)
                {
                    Sleep(1000, "---wallet thread");
                }
                else {
                    // Cleared before the work, so a kick that arrives during the pass schedules
                    // another pass.
                    updated = false;
                    List<Payment> list_message = db.recordDao().getPayable(Globe.TheTopFloor);
                    List<Payment> list_pay = db.recordDao().getBigPayable(Globe.TheTopFloor);
                    // Only the field references are swapped; a send that already copied the old
                    // reference keeps marking entries in that old list.
                    wallet_list_for_message = list_message;
                    wallet_list_for_pay = list_pay;

                    // handle intent request for info
                    String info = MyPref.get(context, "intent_info", "");
                    // The preference is cleared before sending, so the shared text goes out once
                    // even if another pass follows.
                    if(info!=null && info.length()>0) {
                        MyPref.put(context, "intent_info", "");
                        sendMessage(info);
                    }

                    // handle intent request for uri
                    String uri_str = MyPref.get(context, "intent_uri_str", "");
                    if(uri_str!=null && uri_str.length()>0) {
                        // Cleared before processing for the same reason; processUri returns an
                        // error text or null, and errors go through the handler since a dialog
                        // can't be shown from this thread.
                        MyPref.put(context, "intent_uri_str", "");
                        String text = processUri(uri_str);
                        if(text!=null){
                            Log.w(TAG, text);
                            Message message = new Message();
                            message.what = EVENT_MESSAGE;
                            message.obj = text;
                            handler.sendMessage(message);
                        }
                    }

                    Log.v(TAG, "wallet list updated...");
                }
            }

            Log.w(TAG, "wallet thread exit................");
        }

    }

    private List<Payment> wallet_list_for_message;
    private List<Payment> wallet_list_for_pay;

    /**
     * Pages backwards through history, one record per pass while count is positive; onCreateView
     * and the scroll listener set count.
     */
    class BeforeQueryThread extends Thread{
        public volatile int count = 1;

        @Override
        public void run() {
            while(threadLooping) {
                if(count==0)
                {
                    Sleep(1000, "---before thread");
                }
                else {
                    // Decremented even when no older record exists, so a request at the start of
                    // the history ends after one empty query.
                    count--;
                    Context context = getContext();
                    // A detached fragment skips the query; the loop still ends through
                    // threadLooping.
                    if(context==null) continue;
                    MyDatabase db = MyData.getDB(context);
                    // firstTime moves to this record's stamp before posting, so the next query
                    // asks for strictly older records and each record is fetched once in this
                    // direction.
                    Record record = db.recordDao().getOneMessageFromUserBefore(address, firstTime);
                    if(record!=null) {
                        // update the stamp of the oldest loaded message
                        firstTime = record.stamp;

                        // pass through to ui thread
                        Message message = new Message();
                        message.what = SCROLL_MODE_APPEND;
                        message.obj = ProcessRecord(record);
                        handler.sendMessage(message);
                    }

                }
            }

            Log.w(TAG, "before thread exit.................");
        }
    }

    /**
     * Follows newer records after a kick: each pass loads the first record after lastTime until
     * none is left, then idles until the next kick.
     */
    class AfterQueryThread extends Thread{
        /**
         * Starts idle and runs only after kick(), which is called from the event bus handler for
         * EVENT_DATA_CHANGED.
         */
        private volatile boolean updated = false;
        public void kick() {
            updated = true;
        }
        @Override
        public void run() {
            MyDatabase db = MyData.getDB(getContext());
            Log.v(TAG, "after thread start......");
            while(threadLooping) {
                if(!updated)
                {
                    Sleep(1000, "---after thread");
                    continue;
                }
                // One newer record per pass; for records at stamps 10, 20 and 30 with lastTime 5,
                // three passes post them in that order and the fourth finds none and clears
                // updated.
                Record record = db.recordDao().getOneMessageFromUserAfter(address, lastTime);
                if(record==null) {
                    updated = false;
                }
                else {
                    // update the stamp of the newest loaded message
                    lastTime = record.stamp;

                    // pass through to ui thread
                    Message message = new Message();
                    message.what = SCROLL_MODE_INSERT;
                    message.obj = ProcessRecord(record);
                    handler.sendMessage(message);
                    Log.v(TAG, "after thread updated...");
                }

                // reload the range when the database and the list disagree on the message count
                if(db.recordDao().getCountBefore(address, firstTime, lastTime) != stampList.size()) {
                    // Every record in the range is posted again; the insert case drops those whose
                    // stamp is already listed, so only the missing rows are added.
                    for(Record rec : db.recordDao().getRecords(address, firstTime, lastTime)) {
                        Message message = new Message();
                        message.what = SCROLL_MODE_INSERT;
                        message.obj = ProcessRecord(rec);
                        handler.sendMessage(message);
                    }
                }
            }

            Log.w(TAG, "after thread exit..............");
        }
    }

    /**
     * Carries one row from ProcessRecord on a worker thread to handleMessage: message is the text,
     * info the decrypted file properties, name the file name with a size line, body a thumbnail,
     * and dir the record's direction.
     */
    class MyChat{
        long stamp;
        int dir;
        String message;
        String info;
        String name;
        Bitmap body;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The draft is stored per contact under the Base58 form of the address, the same key
        // onStop writes.
        String msg = Globe.encodeWithBase58(address);
        String myString = MyPref.get(getContext(), msg, "");
        EditText text = binding.getRoot().findViewById(R.id.message_content);
        text.setText(myString);
    }
    @Override
    public void onStop() {
        super.onStop();
        // save text into editor
        EditText text = binding.getRoot().findViewById(R.id.message_content);
        String msg = text.getText().toString();
        String account = Globe.encodeWithBase58(address);
        MyPref.put(getContext(), account, msg);

    }

    // process data from event bus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent message) {
        // Only EVENT_DATA_CHANGED is handled; other event types fall through with no effect.
        switch (message.type) {
            case MessageEvent.EVENT_DATA_CHANGED:
                // kick only sets a flag; each thread acts on it at its next wake-up, within about
                // one second.
                afterQueryThread.kick();
                walletQueryThread.kick();

                break;
        }
    }

    // process received record with decryption
    public MyChat ProcessRecord(Record rec)
    {
        // stamp and dir are filled first, so a detached fragment still yields a row with those two
        // fields and no content.
        MyChat mc = new MyChat();
        mc.stamp = rec.stamp;
        mc.dir = rec.direction;
        // 1: plain text, 2: encrypted message, 3: file
        int type = 0;
        // type is a bit set: text present adds 1 and encrypted present adds 2, so a record with
        // both is 3; a record with neither stays 0 and gets no message, info or body.
        if(rec.text!=null && rec.text.length>0) {
            type |= 1;
        }
        if(rec.encrypted!=null && rec.encrypted.length>0) {
            type |= 2;
        }
        Context context = getContext();
        if(context==null) return mc;
        if(type==1) {
            mc.message = new String(rec.text, StandardCharsets.UTF_8);
            mc.message += "(" + getString(R.string.unencrypted_message) + ")";
        }
        else if(type==2) {
            // Records built by sendMessage hold 500-byte chunks RSA-encrypted for this device's
            // key, in the contact's output when received and in the sender's own copy when sent.
            byte[] body = decryptMessage(rec.encrypted);
            mc.message = new String(body, StandardCharsets.UTF_8);
        }
        else if(type==3) {
            // For files, text holds the info properties as a single RSA block and encrypted holds
            // the AES-encrypted body; the txid line is appended so the info also names its
            // transaction.
            byte[] info = Globe.decryptByPrivateKey(context, rec.text);
            mc.info = new String(info, StandardCharsets.UTF_8);
            mc.info += "\ntxid=" + Globe.byteArrayToHexString(rec.txid);

            Properties properties = new Properties();
            try {
                Reader reader = new StringReader(mc.info);
                // Properties.load reads the sender's key=value lines, e.g. name=a.png,
                // type=image/png, length=5120, key=..., iv=...
                properties.load(reader);
                mc.name = properties.getProperty("name");
                // The row shows two lines, e.g. a.png and 5120 bytes; a missing property appears
                // as the text null.
                mc.name += "\n"+properties.getProperty("length") + " bytes";
                String key_str = properties.getProperty("key");
                String iv_str = properties.getProperty("iv");
                String content_type = properties.getProperty("type");
                if(content_type!=null){
                    // Only images get a real thumbnail: the cache is tried first, and only on a
                    // miss is the whole body AES-decrypted with the key and iv from the info.
                    if(content_type.indexOf("image/")==0) {
                        mc.body = getThumbImageCache(rec.txid);
                        if (mc.body == null)
                            mc.body = getThumbImage(Globe.aesDecrypt256(cipher, rec.encrypted, key_str, iv_str), rec.txid);
                    }
                    else {
                        mc.body = getThumbImage(content_type); // get static thumbnail image from resources
                    }
                }
                else {
                    // Without a type, the part after the first dot decides: report.pdf gets the
                    // PDF drawable, a.jpg a decoded image, and other suffixes or names without a
                    // dot get no body.
                    String filename = properties.getProperty("name");
                    if(filename!=null){
                        int idx = filename.indexOf('.');
                        if(idx>=0) {
                            String suffix = filename.substring(idx + 1).toLowerCase();
                            if (suffix.equals("pdf")) {
                                mc.body = getThumbImage("application/pdf");
                            } else if (suffix.equals("png") || suffix.equals("jpg") || suffix.equals("jpeg") || suffix.equals("gif") || suffix.equals("bmp")) {
                                mc.body = getThumbImageCache(rec.txid);
                                if (mc.body == null)
                                    mc.body = getThumbImage(Globe.aesDecrypt256(cipher, rec.encrypted, key_str, iv_str), rec.txid);
                            }
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return mc;
    }

    /**
     * Handles a URI handed over through the intent_uri_str preference on the wallet thread;
     * returns sendFile's error text, or null on success or when the file could not be read.
     */
    private String processUri(String uri_str)
    {
        Log.v(TAG, "uri_str="+uri_str);

        Uri uri = Uri.parse(uri_str);
        byte[] file_bytes=null;
        try {
            file_bytes = readUri(getContext(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(file_bytes==null) return null;
        Log.v(TAG, String.format("send file length=%d", file_bytes.length));

        // set the file information
        String info = "name="+getFileName(uri);
        info += "\ntype="+getMimeType(uri);
        info += String.format("\nlength=%d", file_bytes.length);
        return sendFile(info, file_bytes);

    }

    private ActionBar getActionBar() {
        // The host activity is cast to MainActivity; any other host would throw ClassCastException
        // here.
        return ((MainActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Sums value over entries whose used mark is zero; e.g. values 5, 3 and 2 with the 3 already
     * marked give 7.
     */
    long getBalance(List<Payment> wallet_list)
    {
        long b = 0;
        // no list before the wallet thread's first pass
        if(wallet_list == null) return b;
        for(Payment p : wallet_list)
        {
            // payments reserved by an earlier send in this session are spent already
            if(p.used == 0) b += p.value;
        }
        return b;
    }

    /**
     * Encrypts a file with a fresh AES key and iv, puts both into the info text, RSA-encrypts the
     * info for the contact and for this device, then builds and queues a transaction. Returns an
     * error text, or null once the work is handed to threads.
     */
    String sendFile(String info, byte[] file_bytes)
    {
        RSAPublicKey otherKey = Globe.byteToPublicKey(public_key);
        if(otherKey==null) return "no public key";

        byte[] result = new byte[0];
        byte[] result_for_self = new byte[0];

        String key = Globe.GetRandString();
        String iv = Globe.GetRandString();
        byte[] body_bytes = Globe.aesEncrypt256(cipher, file_bytes, key, iv);
        info += "\nkey="+key;
        info += "\niv="+iv;
        byte[] info_bytes = info.getBytes(StandardCharsets.UTF_8);

        // The info is encrypted as one RSA block, unlike message text, and ProcessRecord decrypts
        // it with a single decryptByPrivateKey call.
        result = Globe.encryptByPublicKey(info_bytes, otherKey);
        result_for_self = Globe.encryptByPublicKey(info_bytes, Globe.GetPublicKey(getContext()));

        List<Payment> plist = wallet_list_for_message;
        // Writing D for ONE_DOLLAR: the cost is 0.3 D; the contact's output gets 0.1 D and the
        // change output gets the inputs minus 0.2 D.
        long total_pay_value = Globe.ONE_DOLLAR/10*3;
        if(total_pay_value > getBalance(plist)) {
            String retstr = getString(R.string.insufficient_available_balance);
            if(plist==null) retstr += "\nlist is null";
            else retstr += "\n";
            return retstr;
        }

        // the first 5 bytes hold the version and the payload length
        byte[] content = new byte[5];
        // One TxIn object is reused; each encode() call appends its current txid and signature to
        // content.
        TxIn txIn = new TxIn();
        long used_pay_value = 0;
        List<Payment> taken = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Takes unused payments in list order and marks each used=10 in the shared list, so
        // getBalance and later sends skip it, until inputs reach the cost. E.g. payments of 0.2 D
        // and 0.25 D give 0.45 D: the contact gets 0.1 D, the change is 0.25 D, and inputs exceed
        // outputs by 0.1 D.
        for(int i=0; i<plist.size(); i++){
            Payment item = plist.get(i);
            if(item.used>0)
                continue;
            else
                item.used = 10;
            plist.set(i, item);
            taken.add(item);
            txIn.txid = item.txid;
            // Each input carries a signature over its txid made with this device's key.
            txIn.signature = Globe.signRSA(getContext(), txIn.txid);
            txIn.LogInfo();
            content = Globe.combineByteArray(content, txIn.encode());
            used_pay_value += item.value;
            if(used_pay_value >= total_pay_value) break;
        }
        TxOut txOut = new TxOut();
        txOut.recipient = address;
        txOut.sender = Globe.publicKeySha256;
        // now++ gives the second output a stamp one millisecond later, so the two outputs never
        // share a stamp.
        txOut.stamp = now++;
        // Sending to oneself produces a single output of the inputs minus 0.1 D, and the second
        // output below is skipped.
        if(Arrays.equals(address, Globe.publicKeySha256))
            txOut.value = used_pay_value - Globe.ONE_DOLLAR/10;
        else
            txOut.value = Globe.ONE_DOLLAR/10;
        txOut.encrypted = body_bytes;
        txOut.text = result;
        txOut.LogInfo();
        // The byte passed to encode is 0 for the contact's output and 1 for the sender's own copy.
        content = Globe.combineByteArray(content, txOut.encode((byte) 0));

        if(!Arrays.equals(address, Globe.publicKeySha256)) {
            // The own copy swaps recipient and sender and carries the info encrypted with this
            // device's key, so this device can read its sent file later.
            txOut.recipient = Globe.publicKeySha256;
            txOut.sender = address;
            txOut.stamp = now++;
            txOut.value = used_pay_value - Globe.ONE_DOLLAR/10 * 2;
            txOut.text = result_for_self;
            txOut.encrypted = body_bytes;
            txOut.LogInfo();
            content = Globe.combineByteArray(content, txOut.encode((byte) 1));
        }

        // Byte 0 is TX_TRANSACTION. Bytes 1 to 4 hold the payload length, big-endian, counted
        // without these 5 bytes. For example, a 300-byte payload is stored as 0, 0, 1, 44.
        content[0] = Globe.TX_TRANSACTION;
        int payload = content.length - 5;
        content[1] = (byte)(payload>>24);
        content[2] = (byte)(payload>>16);
        content[3] = (byte)(payload>>8);
        content[4] = (byte)(payload);

        // If the transaction is too large, the payments this send reserved are released and
        // nothing is stored or sent.
        if(content.length > Globe.MAX_TX_SIZE) {
            // taken limits the reset to payments this call marked, so reservations made by other
            // sends stay in place.
            for(int i=0; i<plist.size(); i++){
                Payment item = plist.get(i);
                if(item.used>0 && taken.contains(item)){
                    item.used = 0;
                    plist.set(i, item);
                }
            }

            return getString(R.string.exceed_the_limit);
        }

        // The MakeHeader prefix goes in front of content; the Dart row is what ThreadInsert
        // stores, and it runs independently of the wallet update thread.
        byte[] buf = Globe.MakeHeader(Globe.CLIENT_RECORDS, content);
        byte[] final_message = Globe.combineByteArray(buf, content);
        Dart dart = new Dart();
        dart.content = final_message;
        dart.stamp = System.currentTimeMillis();
        ThreadInsert thread = new ThreadInsert();
        thread.dart = dart;
        thread.db = MyData.getDB(getContext()) ;
        thread.start();

        // Persists the used marks, then reloads the payment lists through a kick.
        ThreadUpdateWalletDatabase update_thread = new ThreadUpdateWalletDatabase();
        update_thread.list = plist;
        update_thread.start();


        return null;
    }

    /**
     * Same scheme as sendFile for a short text: at most 1500 UTF-8 bytes, RSA-encrypted in
     * 500-byte chunks once for the contact and once for this device, paid with three hundredths of
     * ONE_DOLLAR.
     */
    String sendMessage(String message)
    {
        if(message.length() == 0)
        {
            return "empty message";
        }

        RSAPublicKey otherKey = Globe.byteToPublicKey(public_key);
        if(otherKey==null) return "no public key";

        byte[] message_bytes = message.getBytes(StandardCharsets.UTF_8);
        // The limit counts bytes, not characters; 600 three-byte characters make 1800 bytes and
        // are refused.
        if(message_bytes.length > 1500 )
        {
            return getString(R.string.exceed_the_limit);
        }


        byte[] result = new byte[0];
        byte[] result_for_self = new byte[0];
        byte[] plain_text = new byte[0];

        // RSA encrypts the message in chunks of 500 bytes
        if(otherKey != null) {
            int k = 0;
            // E.g. 1200 bytes encrypt as chunks of 500, 500 and 200, each appended as one RSA
            // block; decryptMessage reads them back in 512-byte steps.
            while (k < message_bytes.length) {
                int k2 = k + 500;
                if(k2 > message_bytes.length)
                    k2 = message_bytes.length;
                byte[] part = Arrays.copyOfRange(message_bytes, k, k2);
                part = Globe.encryptByPublicKey(part, otherKey);
                result = Globe.combineByteArray(result, part);
                k += 500;
            }
        }
        else {
            plain_text = message_bytes;
        }

        int k = 0;
        while (k < message_bytes.length) {
            int k2 = k + 500;
            if(k2 > message_bytes.length)
                k2 = message_bytes.length;
            byte[] part = Arrays.copyOfRange(message_bytes, k, k2);
            part = Globe.encryptByPublicKey(part, Globe.GetPublicKey(getContext()));
            result_for_self = Globe.combineByteArray(result_for_self, part);
            k += 500;
        }


        List<Payment> plist = wallet_list_for_message;
        // Cost 0.03 D, with D being ONE_DOLLAR: 0.01 D to the contact, change of the inputs minus
        // 0.02 D, and 0.01 D more in inputs than in outputs.
        long total_pay_value = Globe.ONE_DOLLAR/100*3;
        if(total_pay_value > getBalance(plist)) {
            String retstr = getString(R.string.insufficient_available_balance);
            if(plist==null) retstr += "\nlist is null";
            else retstr += "\n";
            return retstr;
        }

        // the first 5 bytes hold the version and the payload length
        byte[] content = new byte[5];
        TxIn txIn = new TxIn();
        long used_pay_value = 0;
        long now = System.currentTimeMillis();
        for(int i=0; i<plist.size(); i++){
            Payment item = plist.get(i);
            if(item.used>0)
                continue;
            else
                item.used = 10;
            plist.set(i, item);
            txIn.txid = item.txid;
            txIn.signature = Globe.signRSA(getContext(), txIn.txid);
            txIn.LogInfo();
            content = Globe.combineByteArray(content, txIn.encode());
            used_pay_value += item.value;
            if(used_pay_value >= total_pay_value) break;
        }
        TxOut txOut = new TxOut();
        txOut.recipient = address;
        txOut.sender = Globe.publicKeySha256;
        txOut.stamp = now++;
        // Sending to oneself yields one output of the inputs minus 0.02 D.
        if(Arrays.equals(address, Globe.publicKeySha256))
            txOut.value = used_pay_value - Globe.ONE_DOLLAR/100*2;
        else
            txOut.value = Globe.ONE_DOLLAR/100;
        txOut.encrypted = result;
        txOut.text = plain_text;
        txOut.LogInfo();
        content = Globe.combineByteArray(content, txOut.encode((byte) 0));

        if(!Arrays.equals(address, Globe.publicKeySha256)) {
            txOut.recipient = Globe.publicKeySha256;
            txOut.sender = address;
            txOut.stamp = now++;
            txOut.value = used_pay_value - Globe.ONE_DOLLAR/100 * 2;
            // The own copy carries the chunks encrypted with this device's key; its text field
            // keeps the empty plain_text.
            txOut.encrypted = result_for_self;
            txOut.LogInfo();
            content = Globe.combineByteArray(content, txOut.encode((byte) 1));
        }
        content[0] = Globe.TX_TRANSACTION;
        int payload = content.length - 5;
        content[1] = (byte)(payload>>24);
        content[2] = (byte)(payload>>16);
        content[3] = (byte)(payload>>8);
        content[4] = (byte)(payload);

        if(content.length > Globe.MAX_TX_SIZE) {
            for(int i=0; i<plist.size(); i++){
                Payment item = plist.get(i);
                if(item.used>0){
                    item.used = 0;
                    plist.set(i, item);
                }
            }

            return getString(R.string.exceed_the_limit);
        }


        byte[] buf = Globe.MakeHeader(Globe.CLIENT_RECORDS, content);
        byte[] final_message = Globe.combineByteArray(buf, content);
        Dart dart = new Dart();
        dart.content = final_message;
        dart.stamp = System.currentTimeMillis();
        ThreadInsert thread = new ThreadInsert();
        thread.dart = dart;
        thread.db = MyData.getDB(getContext()) ;
        thread.start();

        ThreadUpdateWalletDatabase update_thread = new ThreadUpdateWalletDatabase();
        update_thread.list = plist;
        update_thread.start();


        return null;
    }
    /**
     * Stores one Dart row and updates the contact's last-seen time; latch is counted down after
     * the work, or at once when dart is null, so a caller can wait for completion.
     */
    class ThreadInsert extends Thread{
        public MyDatabase db;
        public Dart dart;
        CountDownLatch latch = new CountDownLatch(1);
        @Override
        public void run() {
            if(dart!=null) {
                db.dartDao().insert(dart);
                db.contactDao().UpdateLastSeen(address, System.currentTimeMillis());
                dart = null;
            }
            latch.countDown();
        }
    }
    /**
     * Writes the used marks to the database. It then kicks the wallet thread to reload the payment
     * lists, refreshes the global balances, and posts EVENT_DATA_CHANGED, which also kicks the after
     * thread.
     */
    class ThreadUpdateWalletDatabase extends Thread{
        List<Payment> list;
        @Override
        public void run() {
            // mark the used payments in database
            MyDatabase db = MyData.getDB(getContext());
            // Every entry with a used mark is written, including ones marked by earlier sends,
            // because the whole list is passed in.
            for(int i=0; i<list.size(); i++){
                Payment item = list.get(i);
                if(item.used>0){
                    Log.v(TAG, "set="+Globe.byteArrayToHexString(item.txid)+String.format("---%d",item.used));

                    // The memo passed along reads, for example, a newline then # used=10.
                    String memo_update = String.format("\n# used=%d", item.used);
                    db.recordDao().setUsedWithoutCondition(item.txid, item.used, memo_update);
                }
            }

            walletQueryThread.kick();
            Globe.ThePayableBalance = db.recordDao().getPayableBalance(Globe.TheTopFloor);
            Globe.TheBalance = db.recordDao().getBalance();
            // EVENT_DATA_CHANGED is what kicks the after and wallet threads in onMessageEvent.
            EventBus.getDefault().post(new MessageEvent(MessageEvent.EVENT_DATA_CHANGED));
        }
    }

    /**
     * Shows msg as the dialog title with a single OK button that only closes it; it must run on
     * the main thread, which is why workers go through the handler.
     */
    public void promptDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(msg);
        builder.setPositiveButton("OK", null);
        builder.create().show();
    }

    /**
     * Single-choice dialog with an icon and a name per row; idArray and list are read with the
     * same index and must be equally long. The chosen index is stored in the button's hint, which
     * optionDialog parses back.
     */
    public void ShowListDialog(@NonNull final Button button, final int[] idArray, final String[] list, String title){
        final String LIST_NAME = "name";
        List<Map<String, Object>> list_data = new ArrayList<Map<String, Object>>();

        Context context = getActivity().getBaseContext();
        SimpleAdapter adapter = new SimpleAdapter(context, list_data, R.layout.single_choise_with_image,
                new String[]{"icon", LIST_NAME}, new int[]{R.id.single_choise_icon, R.id.single_choise_name});

        for(int i=0; i<idArray.length; i++) {
            Map<String, Object> item = new HashMap<>();
            item.put("icon", idArray[i]);
            item.put(LIST_NAME, list[i]);
            list_data.add(item);
        }

        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                button.setText(list[i]);
                setButtonIcon(button, idArray[i]);
                // The hint holds the index as text, e.g. "2".
                button.setHint(String.format(Locale.getDefault(),"%d", i));
            }
        });
        builder.create().show();

    }

    /**
     * Like ShowListDialog, but rows carry only a name, so the row layout's icon view gets no
     * value.
     */
    public void ShowListDialog2(@NonNull final Button button, final String[] list, String title){
        final String LIST_NAME = "name";
        List<Map<String, Object>> list_data = new ArrayList<Map<String, Object>>();

        Context context = getActivity().getBaseContext();
        SimpleAdapter adapter = new SimpleAdapter(context, list_data, R.layout.single_choise_with_image,
                new String[]{"icon", LIST_NAME}, new int[]{R.id.single_choise_icon, R.id.single_choise_name});

        for(int i=0; i<list.length; i++) {
            Map<String, Object> item = new HashMap<>();
            item.put(LIST_NAME, list[i]);
            list_data.add(item);
        }

        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                button.setText(list[i]);
                button.setHint(String.format(Locale.getDefault(),"%d", i));
            }
        });
        builder.create().show();

    }

    /**
     * setCompoundDrawables draws with the drawable's own bounds, so the 96 by 96 bounds must be
     * set first.
     */
    public void setButtonIcon(Button btn, int drawableId){
        FragmentActivity activity = getActivity();
        Drawable iconDrawable = activity.getDrawable(drawableId);
        iconDrawable.setBounds(0, 0, 96, 96);
        btn.setCompoundDrawables(iconDrawable,null,null,null);
    }

    /**
     * Loads one contact off the main thread; latch opens once contact is assigned, which is null
     * when no contact matches.
     */
    class GetInfoThread extends Thread{
        byte[] address;
        Contact contact;
        CountDownLatch latch = new CountDownLatch(1);
        @Override
        public void run() {
            contact = MyData.getDB(getContext()).contactDao().getContact(address);
            latch.countDown();
        }
    }

    /**
     * Edits the contact's tag, notify text, icon and importance. It blocks the main thread on the
     * latch until the contact is read, fills the dialog, and saves through SetContact3.
     */
    void optionDialog()
    {
        GetInfoThread get_info_thread = new GetInfoThread();
        get_info_thread.address = address;
        get_info_thread.start();
        try {
            get_info_thread.latch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "9jkldsfj");
            return;
        }
        if(get_info_thread.contact==null){
            Log.e(TAG, "jdjfiieww");
            return;
        }
        // Localized names are written into the shared array each time, so the spinner shows the
        // current language.
        Globe.ImportanceNameArray[0] = getString(R.string.importance_low);
        Globe.ImportanceNameArray[1] = getString(R.string.importance_medium);
        Globe.ImportanceNameArray[2] = getString(R.string.importance_high);
        Globe.ImportanceNameArray[3] = getString(R.string.importance_urgent);
        String tag = get_info_thread.contact.tag;
        String notify_text = get_info_thread.contact.notify_text;
        int iconIndex = get_info_thread.contact.icon;
        int indexImportance = get_info_thread.contact.importance;
        // Out-of-range stored values are clamped: -1 becomes 0, and an index at or past the array
        // length becomes length minus one.
        if(iconIndex<0) iconIndex=0;
        else if(iconIndex>=Globe.NotifyIconArray.length) iconIndex=Globe.NotifyIconArray.length-1;
        if(indexImportance<0) indexImportance=0;
        else if(indexImportance>=Globe.ImportanceNameArray.length) indexImportance=Globe.ImportanceNameArray.length-1;


        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_contact_option, null);
        Button iconButton = view.findViewById(R.id.buttonIcon);
        EditText tagText  = view.findViewById(R.id.tagEdit);
        EditText notifyText  = view.findViewById(R.id.notify_text_edit);
        Spinner spinnerImportance = view.findViewById(R.id.spinnerImportance);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                Globe.ImportanceNameArray);
        spinnerImportance.setAdapter(spinnerAdapter);
        spinnerImportance.setSelection(indexImportance);
        tagText.setText(tag);
        notifyText.setText(notify_text);
        iconButton.setText(Globe.NotifyIconNameArray[iconIndex]);
        // The hint carries the icon index as text for the save handler and for ShowListDialog.
        iconButton.setHint(String.format("%d", iconIndex));
        setButtonIcon(iconButton, Globe.NotifyIconArray[iconIndex]);
        iconButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ShowListDialog(iconButton, Globe.NotifyIconArray, Globe.NotifyIconNameArray, getResources().getString(R.string.select_notify_icon));
            }
        });
        final AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(getResources().getString(R.string.contact_option))
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();

        dlg.show();
        // Setting the listener after show() replaces the default handler, so the dialog stays open
        // until dismiss() is called below.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int iconIndex = 0;
                try {
                    // A hint that is not a number falls back to icon 0.
                    iconIndex = Integer.parseInt(iconButton.getHint().toString());
                } catch (NumberFormatException e){
                    iconIndex = 0;
                }
                int indexImportance = spinnerImportance.getSelectedItemPosition();

                String tagStr = tagText.getText().toString();
                // An empty tag falls back to the four characters at positions 2 to 5 of the Base58
                // address.
                if(tagStr.isEmpty()) tagStr = Globe.encodeWithBase58(address).substring(2,6);
                String notifyStr = notifyText.getText().toString();
                Log.v(TAG, String.format("iconIndex=%d importance=%d tag=%s", iconIndex, indexImportance, tagStr));

                SetContact3 thread = new SetContact3();
                thread.icon = iconIndex;
                thread.importance = indexImportance;
                thread.tag = tagStr;
                thread.notify_text = notifyStr;
                thread.start();
                dlg.dismiss();

                // The title changes at once, before the background write has finished.
                getActionBar().setTitle(tagStr);
            }
        });
    }

    /**
     * Holds copies of the dialog values; run() reads only these fields and address.
     */
    class SetContact3 extends Thread{
        int icon;
        String tag;
        int importance;
        String notify_text;
        @Override
        public void run() {
            MyDatabase db = MyData.getDB(getContext());
            db.contactDao().SetContact3(address, tag, icon, importance, notify_text);

        }
    }

    /**
     * Compose-and-send dialog; on error the text from sendMessage is shown inside and the dialog
     * stays open.
     */
    public void messageDialog()
    {
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.message_dialog, null);
        final AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setView(v)
                .setPositiveButton(getString(R.string.send), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();

        dlg.show();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = ((EditText)v.findViewById(R.id.chat_message)).getText().toString();
                String err_message = sendMessage(message);
                if(err_message != null && !err_message.isEmpty()){
                    ((TextView)v.findViewById(R.id.chat_error)).setText(err_message);
                    return;
                }

                dlg.dismiss();
            }
        });
    }


    /**
     * Pay dialog; the hint shows the pay list's unused balance minus 0.02 D, the two fee units
     * doPayAction adds, with D being ONE_DOLLAR.
     */
    public void PayDialog()
    {
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.pay_dialog, null);

        List<Payment> plist = wallet_list_for_pay;
        long max = getBalance(plist);
        max -= Globe.ONE_DOLLAR/100*2;
        String max_str = "max "+Globe.getShortFloatStr(max);
        ((EditText) v.findViewById(R.id.amount)).setHint(max_str);

        final AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle(getResources().getString(R.string.pay) + " >>> " + tag)
                .setPositiveButton(getString(R.string.pay), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();

        dlg.show();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText amountEdit = v.findViewById(R.id.amount);
                EditText dividedEdit = v.findViewById(R.id.divided);
                String amount = amountEdit.getText().toString();
                String divided = dividedEdit.getText().toString();

                // The amount text is read as a number of ONE_DOLLAR units and truncated, so "1.5"
                // gives 1.5 D; divided is how many equal outputs to create.
                long value = (long) (Globe.stringToDouble(amount) * Globe.ONE_DOLLAR);
                long divided_by = Globe.stringToLong(divided);

                String err_message = doPayAction(value, divided_by, "");
                if(err_message != null && !err_message.isEmpty()){
                    ((TextView)v.findViewById(R.id.error_message)).setText(err_message);
                    return;
                }
                dlg.dismiss();
            }
        });

    }

    /**
     * Pays amount to the contact, split into divided_by equal outputs plus one change output, from
     * the pay list. Returns an error text, or null once the work is handed to threads.
     */
    String doPayAction(long amount, long divided_by, String message)
    {
        // Zero or a negative count pays as one output.
        if(divided_by <= 0) divided_by = 1;
        // Integer division floors each share, and amount shrinks to whole shares: 10 D split 3
        // ways gives 3 shares of floor(10 D / 3). A share must be larger than 0.01 D.
        long pay_per_box = amount / divided_by;
        if(pay_per_box <= Globe.ONE_DOLLAR/100) return "check is too small";
        amount = pay_per_box * divided_by;

        List<Payment> plist = wallet_list_for_pay;
        long fee = Globe.ONE_DOLLAR/100;
        // E.g. 3 D costs 3.02 D. Because a share is at least 1, the total is positive, so a null
        // list, whose balance is 0, returns at the check below.
        long total_pay_value = amount + 2*fee;

        long balance = getBalance(plist);
        if(total_pay_value > balance) {
            return getString(R.string.insufficient_available_balance);
        }

        // the first 5 bytes hold the version and the payload length
        byte[] content = new byte[5];
        TxIn txIn = new TxIn();
        long used_pay_value = 0;
        List<Payment> taken = new ArrayList<>();
        for(int i=0; i<plist.size(); i++){
            Payment item = plist.get(i);
            if(item.used>0)
                continue;
            else
                item.used = 10;
            plist.set(i, item);
            taken.add(item);
            txIn.txid = item.txid;
            txIn.signature = Globe.signRSA(getContext(), txIn.txid);
            txIn.LogInfo();
            content = Globe.combineByteArray(content, txIn.encode());
            used_pay_value += item.value;
            if(used_pay_value >= total_pay_value) break;
        }


        Log.v(TAG, "txins="+Globe.byteArrayToHexString(content));
        long tstamp = System.currentTimeMillis();
        TxOut txOut = new TxOut();
        // One output per share, with stamps rising one millisecond from tstamp so each has its own
        // stamp; texts read RX- followed by the share.
        for(int i=0; i<divided_by; i++) {
            txOut.recipient = address;
            txOut.sender = Globe.publicKeySha256;
            txOut.stamp = tstamp;
            txOut.value = pay_per_box;
            txOut.text = ("RX-" + Globe.getShortFloatStr(txOut.value)).getBytes(StandardCharsets.UTF_8);
            txOut.encrypted = new byte[0];
            txOut.LogInfo();
            content = Globe.combineByteArray(content, txOut.encode((byte) 0));
            tstamp++;
        }

        txOut.recipient = Globe.publicKeySha256;
        txOut.sender = address;
        txOut.stamp = tstamp;
        // Change is the inputs minus amount minus one fee: inputs of 5 D paying 3 D give 1.99 D
        // back, leaving 0.01 D of inputs in no output.
        txOut.value = used_pay_value - amount - fee;
        txOut.text = ("TX-" + Globe.getShortFloatStr(amount)).getBytes(StandardCharsets.UTF_8);
        txOut.encrypted = new byte[0];
        txOut.LogInfo();
        content = Globe.combineByteArray(content, txOut.encode((byte) 1));

        content[0] = Globe.TX_TRANSACTION;
        int payload = content.length - 5;
        content[1] = (byte)(payload>>24);
        content[2] = (byte)(payload>>16);
        content[3] = (byte)(payload>>8);
        content[4] = (byte)(payload);
        Log.v(TAG, "txin_out="+Globe.byteArrayToHexString(content));

        if(content.length > Globe.MAX_TX_SIZE) {
            for(int i=0; i<plist.size(); i++){
                Payment item = plist.get(i);
                if(item.used>0 && taken.contains(item)){
                    item.used = 0;
                    plist.set(i, item);
                }
            }

            return getString(R.string.exceed_the_limit);
        }

        byte[] buf = Globe.MakeHeader(Globe.CLIENT_RECORDS, content);
        byte[] final_message = Globe.combineByteArray(buf, content);
        Dart dart = new Dart();
        dart.content = final_message;
        dart.stamp = System.currentTimeMillis();
        ThreadInsert thread = new ThreadInsert();
        thread.dart = dart;
        thread.db = MyData.getDB(getContext()) ;
        thread.start();

        ThreadUpdateWalletDatabase update_thread = new ThreadUpdateWalletDatabase();
        update_thread.list = plist;
        update_thread.start();


        return null;
    }

    /**
     * Opens the system chooser for plain text; the menu uses it to share the Base58 account.
     */
    private void ShareTo(String msg)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(intent, "Share to..."));

    }

    /**
     * Renames the contact: on OK with non-empty text it updates tag and the title at once, and
     * ChangeTag writes tag to the database.
     */
    public void TagDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.tag));
        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String new_tag = input.getText().toString();
                if(new_tag==null || new_tag.isEmpty()) return;
                Log.v(TAG, new_tag);
                tag = new_tag;
                getActionBar().setTitle(tag);

                ChangeTag tag_task = new ChangeTag();
                tag_task.start();
                return;
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Reads the field tag when it runs, so it stores whatever value tag holds at that moment.
     */
    class ChangeTag extends Thread {
        @Override
        public void run() {
            MyDatabase db = MyData.getDB(getContext());
            db.contactDao().SetTag(address, tag);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Each item except attach counts as activity for the timeout in onResume.
        if(id == R.id.action_contact_option){
            optionDialog();
            lastResume = System.currentTimeMillis();
            return true;
        }
        else if(id == R.id.action_pay) {
            PayDialog();
            lastResume = System.currentTimeMillis();
            return true;
        }
        else if(id == R.id.action_share_account){
            String account = Globe.encodeWithBase58(address);
            ShareTo(account);
            lastResume = System.currentTimeMillis();
            return true;
        }
        else if(id == R.id.action_attach) {
            Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
            chooseFile.setType("*/*");
            // The picked file comes back through the callback of launchSomeActivity.
            launchSomeActivity.launch(chooseFile);
            return true;
        }

        return false;
    }
    @Override
    public void onCreateOptionsMenu(
            @NonNull Menu menu,
            @NonNull MenuInflater inflater
    ) {
        inflater.inflate(R.menu.menu_chat, menu);
        // The pay item is removed when the global payable balance is below 5 D; the check happens
        // only when the menu is built.
        if(Globe.ThePayableBalance < 5*Globe.ONE_DOLLAR){
            menu.removeItem(R.id.action_pay);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        // Unregistering first stops new kicks; clearing threadLooping and interrupting wakes each
        // thread so it exits, and join waits up to one second per thread.
        EventBus.getDefault().unregister(this);
        threadLooping = false;
        beforeQueryThread.interrupt();
        walletQueryThread.interrupt();
        afterQueryThread.interrupt();
        try {
            beforeQueryThread.join(1000);
            walletQueryThread.join(1000);
            afterQueryThread.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onDestroyView();
        binding = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    /**
     * Stamps the contact's last-seen time with the current time, and does nothing once the
     * fragment is detached.
     */
    class SqlUpdateLastSeenThread extends Thread {
        @Override
        public void run() {
            Context context = getContext();
            if(context!=null) {
                MyDatabase db = MyData.getDB(context);
                db.contactDao().UpdateLastSeen(address, System.currentTimeMillis());
            }
        }
    }

}
