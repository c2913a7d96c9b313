/*
 * Shows a chat transcript in a RecyclerView from seven parallel lists that share one index per
 * message: text, timestamp, direction, picture, file info and name. Binding puts each row on one
 * of two sets of views, right or left, picked by bit 0 of its direction value. Tapping a row that
 * has file info starts a worker thread that finds the stored record, decrypts it into a cache file
 * and asks another app to open it. If no app can open it, the thread posts the prompt to a
 * Handler, which shows the dialog on the thread that built the adapter. A long press shares the
 * row's text.
 */
package org.jalvaren.flex2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Row count comes from messageList alone, so each of the other lists must hold at least as many
 * entries, or binding a row throws IndexOutOfBoundsException.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

    Context context; //上下文，用于创建视图
    ArrayList<String> messageList;    //存储文字数据
    ArrayList<Long> stampList;    //存储时间戳数据
    ArrayList<Integer> directionList;  //模块类型发送与接收
    ArrayList<Bitmap> bitmapList;    //存储图片数据
    ArrayList<String> infoList;   //存储文件数据
    ArrayList<String> nameList;

    private Handler handler;

    /**
     * The lists are kept by reference rather than copied, so the caller must call the adapter's
     * notify methods after changing them.
     */
    public ChatAdapter(Context context, ArrayList message, ArrayList stamp, ArrayList direction, ArrayList picture, ArrayList file, ArrayList name) {
        this.context = context;
        this.messageList = message;
        this.stampList = stamp;
        this.directionList = direction;
        this.bitmapList = picture;
        this.infoList = file;
        this.nameList = name;
        // The Handler is bound to the looper of the thread running this constructor, so
        // handleMessage and the dialog run there even when a worker thread sends the message.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                promptDialog((String) msg.obj);
            }
        };
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.chat_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Rows are recycled, so each bind blanks and hides the unused side before filling the active
     * one; otherwise a view that last showed a left row would keep its old text or bitmap.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String message;     //文字信息
        String date;        //时间戳
        Bitmap bitmap;      //图片

        //格式化时间戳
        DateFormat df = DateFormat.getDateTimeInstance();
        df.setTimeZone(TimeZone.getDefault());
        Date myDate = new Date();
        // The stored value is read as milliseconds since the epoch and formatted in the device's
        // default time zone; for example, 0 shows the start of 1970 as that zone reads it.
        myDate.setTime(stampList.get(position));
        date = df.format(myDate);

        holder.info = infoList.get(position);    //设置文件信息，不管有无文件信息都设置，方便动作时判断

        // Only the lowest bit matters: direction 0 or 2 goes to the right-hand views, and 1 or 3
        // to the left-hand ones.
        if ((directionList.get(position) & 1) == 0){   //向右显示
            //把两个向左的设置清除
            holder.message2.setText("");
            holder.message2.setVisibility(View.GONE);
            holder.stamp2.setText("");
            holder.stamp2.setVisibility(View.GONE);
            holder.image2.setVisibility(View.GONE);
            holder.image2.setImageBitmap(null);
            holder.name2.setText("");
            holder.name2.setVisibility(View.GONE);

            message = messageList.get(position);
            holder.message.setText(message);
            holder.stamp.setText(date);

            bitmap = bitmapList.get(position);
            holder.image.setImageBitmap(bitmap);

            String name = nameList.get(position);
            holder.name.setText(name);
            // Empty and null names, texts and bitmaps are hidden with GONE rather than INVISIBLE,
            // so they take up no space in the row.
            if (name == null || name.length() == 0){
                holder.name.setVisibility(View.GONE);
            }else{
                holder.name.setVisibility(View.VISIBLE);
            }

            //隐藏空信息
            if (message == null || message.length() == 0){
                holder.message.setVisibility(View.GONE);
            }else{
                holder.message.setVisibility(View.VISIBLE);
            }
            if (bitmap == null){
                holder.image.setVisibility(View.GONE);
            }else{
                holder.image.setVisibility(View.VISIBLE);
            }
            holder.stamp.setVisibility(View.VISIBLE);
        }else{  //向左显示
            //把向右的设置清除
            holder.message.setText("");
            holder.message.setVisibility(View.GONE);
            holder.stamp.setText("");
            holder.stamp.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);
            holder.image.setImageBitmap(null);
            holder.name.setText("");
            holder.name.setVisibility(View.GONE);

            message = messageList.get(position);
            holder.message2.setText(message);
            holder.stamp2.setText(date);

            bitmap = bitmapList.get(position);
            holder.image2.setImageBitmap(bitmap);

            String name = nameList.get(position);
            holder.name2.setText(name);
            if (name == null || name.length() == 0){
                holder.name2.setVisibility(View.GONE);
            }else{
                holder.name2.setVisibility(View.VISIBLE);
            }

            if (message == null || message.length() == 0){
                holder.message2.setVisibility(View.GONE);
            }else{
                holder.message2.setVisibility(View.VISIBLE);
            }
            if (bitmap == null){
                holder.image2.setVisibility(View.GONE);
            }else{
                holder.image2.setVisibility(View.VISIBLE);
            }
            holder.stamp2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    /**
     * Builds the dialog from the adapter's context, so that context must be able to host a dialog.
     */
    public void promptDialog(String prompt){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog = builder.setTitle(prompt).setPositiveButton("OK", null).create();
        dialog.show();
    }

    /**
     * Holds both the right and the left views of one row, and also acts as the row's click and
     * long-click listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener {
        TextView message;    //右边显示的信息
        TextView stamp;   //右边显示的时间
        TextView message2;    //左边显示的信息
        TextView stamp2;  //左边显示的时间
        ImageView image;  //右边图片
        ImageView image2; //左边图片
        TextView name, name2; //昵称
        String info;    //文件信息

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            message = itemView.findViewById(R.id.encrypted);   //获取右边显示的信息
            stamp = itemView.findViewById(R.id.stamp);     //获取右边显示的时间
            message2 = itemView.findViewById(R.id.encrypted2); //获取左边显示的信息
            stamp2 = itemView.findViewById(R.id.stamp2);   //获取左边显示的时间
            image = itemView.findViewById(R.id.image); //获取右边的图片
            image2 = itemView.findViewById(R.id.image2);
            name = itemView.findViewById(R.id.name);    //获取右边显示的昵称
            name2 = itemView.findViewById(R.id.name2);  //获取左边显示的昵称
        }

        @Override
        public boolean onLongClick(View v){
            // Binding sets the inactive side's text to "", so the first non-empty text found here
            // always belongs to the side that is showing.
            String text = message.getText().toString();
            if (text == null || text.isEmpty()){
                text = message2.getText().toString();
            }
            if (text != null && !text.isEmpty()){
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                context.startActivity(Intent.createChooser(intent, "Share to..."));
            }
            // Returning true consumes the long press even when there was nothing to share, so no
            // click follows it.
            return true;
        }

        @Override
        public void onClick(View v){
            int position = getAbsoluteAdapterPosition();    //获取单击时的位置
            // a row being removed, or not yet laid out, has no position
            if (position == RecyclerView.NO_POSITION) return;
            // Reads the file info from the list at the current position, not from the holder, and
            // treats null or "" as a row with no file.
            String info = infoList.get(position);   //获取对应的文件信息
            if (info != null && info.length() > 0){
                GetFileThread thread = new GetFileThread();
                thread.info = info;
                thread.start();
            }
        }

        //打开收到的文件
        class GetFileThread extends Thread{
            String info;
            @Override
            public void run(){
                Properties config = new Properties();
                // The info string is parsed as Java properties, one key=value per line, giving
                // name, txid, key, iv and type.
                StringReader reader = new StringReader(info);
                try {
                    config.load(reader);
                    //获取文件信息
                    String name = config.getProperty("name");
                    String txid = config.getProperty("txid");
                    String key = config.getProperty("key");
                    String iv = config.getProperty("iv");
                    String type = config.getProperty("type");
                    //判断文件信息完整后开始搜寻并打开
                    if (txid != null && name != null){
                        // The hex txid is converted to bytes and used as the key for the record
                        // lookup; if no record matches, nothing happens.
                        Record record = MyData.getDB(context).recordDao().getRecord(Globe.hexStringToByteArray(txid));
                        if (record != null){    //找到完整文件
                            // Every opened file is written to the same cache path, so each tap
                            // overwrites the one before.
                            File fout = new File(context.getCacheDir(), "temp");
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(fout);
                                Cipher cipher = null;
                                try {
                                    // CFB mode works as a stream cipher, so the decrypted output
                                    // is the same length as the stored data and needs no padding.
                                    cipher = Cipher.getInstance("AES/CFB/NoPadding");
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                } catch (NoSuchPaddingException e) {
                                    e.printStackTrace();
                                }
                                if (cipher != null){
                                    fos.write(Globe.aesDecrypt256(cipher, record.encrypted, key, iv));
                                    fos.flush();
                                }
                                fos.close();
                                String authority = "org.jalvaren.flex2.fileprovider";
                                // The authority must match a FileProvider declared for the app,
                                // and the file must lie under a path it exposes; otherwise
                                // getUriForFile throws IllegalArgumentException, which is not
                                // caught here.
                                Uri uri = FileProvider.getUriForFile(context, authority, fout);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(uri, type);
                                // Grants the receiving app read access to the content URI, because
                                // it cannot read this app's cache directory directly.
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                try{
                                    context.startActivity(intent);
                                }catch (ActivityNotFoundException e){
                                    //没有应用可以打开这个文件，设置提示
                                    Message message = new Message();
                                    message.obj = context.getString(R.string.no_application_can_open_this_file);
                                    // The dialog is not shown from this worker thread; the message
                                    // goes to the Handler so that promptDialog runs on the
                                    // adapter's thread.
                                    handler.sendMessage(message);
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
