/*
 * Builds a single Room database for the process on first request and returns it to later callers.
 * Every time the database is opened, a callback inserts the user's own account into the Contact
 * table. The Context from the first getDB call is kept statically for that callback.
 */
package org.jalvaren.flex2;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.security.interfaces.RSAPublicKey;
import java.util.Locale;

public class MyData {
    /**
     * Set only on the first getDB call; the open callback reads it.
     */
    private static Context context;
    private static final RoomDatabase.Callback mycallback = new RoomDatabase.Callback () {
        @Override
        public void onCreate(@NonNull SupportSQLiteDatabase db) {
        }

        @Override
        public void onOpen(@NonNull SupportSQLiteDatabase db) {
            // make sure our own account is present in the contact list
            RSAPublicKey pub= Globe.GetPublicKey(context);
            // With no account key, no own-contact row is written.
            if(pub==null) return;
            long now=System.currentTimeMillis();
            byte[] publickey=pub.getEncoded();
            byte[] address=Globe.publicKeySha256;
            // The tag is characters 2 to 5 of the Base58 address plus the localized "myself"
            // label. substring requires an encoded string of at least 6 characters.
            String tag=Globe.encodeWithBase58(Globe.publicKeySha256).substring(2,6);
            tag+="("+context.getString(R.string.myself)+")";
            long seen=System.currentTimeMillis();
            ContentValues values=new ContentValues();
            values.put("tag",tag);
            values.put("stamp",now);
            values.put("address",address);
            values.put("publickey",publickey);
            values.put("lastseen",seen);
            values.put("lasttime",seen);
            // With CONFLICT_IGNORE, a row that hits a constraint conflict is skipped and insert
            // returns -1 instead of throwing.
            long account_id= db.insert("Contact", SQLiteDatabase.CONFLICT_IGNORE,values);
            Log.v("FlexMyData","insert my account rowid="+String.format(Locale.getDefault(),"%d",account_id));
        }
    };
    private static MyDatabase dbInstance = null;
    /**
     * Synchronized so that concurrent first calls build only one instance. A version change
     * without a migration drops and recreates the tables.
     */
    static synchronized MyDatabase getDB(Context c){
        if(dbInstance==null) {
            context=c;
            dbInstance = Room.databaseBuilder(c, MyDatabase.class, "database-name")
                    .addCallback(mycallback)
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return dbInstance;
    }
}
