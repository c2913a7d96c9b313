/*
 * Reads and writes typed values in the private "Settings" shared-preferences file, with all access
 * serialised by one static lock. Byte arrays are stored as hex strings through Globe's converters.
 * Between beginEdit and endEdit, each put and remove is staged on the shared globeEditor and
 * written together in one synchronous commit. Outside a batch, each write opens its own editor and
 * saves it asynchronously with apply. Because the lock is reentrant, the thread that holds a batch
 * can keep calling put, get and remove, while other threads wait.
 */
package org.jalvaren.flex2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MyPref {
    /**
     * Static, so every caller in the process shares it, including the batch held between beginEdit
     * and endEdit.
     */
    private static final Lock lock=new ReentrantLock();
    static byte[] get(Context context, String key, byte[] defvalue)
    {
        lock.lock();
        SharedPreferences  flexPref=context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // The empty string stands in for a missing key, so an absent key and one stored as "" both
        // return defvalue.
        String value=flexPref.getString(key,"");

        if(value==null || value.isEmpty())
        {
            lock.unlock();
            return defvalue;
        }
        // Turns the stored hex text back into bytes; this is the reverse of the conversion in
        // put(byte[]).
        byte[] rslt=Globe.hexStringToByteArray(value);
        lock.unlock();
        return rslt;
    }
    static String get(Context context, String key, String defvalue)
    {
        lock.lock();
        SharedPreferences  flexPref=context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        String rslt=flexPref.getString(key,defvalue);
        lock.unlock();
        return rslt;
    }
    static int get(Context context, String key, int defvalue)
    {
        lock.lock();
        SharedPreferences  flexPref=context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        int rslt=flexPref.getInt(key,defvalue);
        lock.unlock();
        return rslt;
    }
    static long get(Context context, String key, long defvalue)
    {
        lock.lock();
        SharedPreferences  flexPref=context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        long rslt=flexPref.getLong(key,defvalue);
        lock.unlock();
        return rslt;
    }
    static boolean get(Context context,String key,boolean defvalue)
    {
        lock.lock();
        SharedPreferences  flexPref=context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        boolean rslt=flexPref.getBoolean(key,defvalue);
        lock.unlock();
        return rslt;
    }
    static void remove(Context context,String key){
        // Inside a beginEdit batch the removal is only staged. It is written when endEdit commits.
        // Another thread waits for the lock until the batch is committed.
        lock.lock();
        if(globeEditor!=null){
            globeEditor.remove(key);
            lock.unlock();
            return;
        }

        SharedPreferences  flexPref=context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = flexPref.edit();
        editor.remove(key);
        editor.apply();
        lock.unlock();
    }
    static void put(Context context,String key,byte[] value){
        // Converted to hex before taking the lock, so the conversion does not hold up other
        // threads.
        String temp=Globe.byteArrayToHexString(value);
        lock.lock();
        // A batch is open, so the value is only staged here and is saved when endEdit commits.
        if(globeEditor!=null){
            globeEditor.putString(key, temp);
            lock.unlock();
            return;
        }

        SharedPreferences  flexPref=context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = flexPref.edit();
        editor.putString(key, temp);
        // apply saves asynchronously, so the call returns before the file is written.
        editor.apply();
        lock.unlock();
    }
    static void put(Context context,String key,String value){
        lock.lock();
        if(globeEditor!=null){
            globeEditor.putString(key, value);
            lock.unlock();
            return;
        }

        SharedPreferences  flexPref=context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = flexPref.edit();
        editor.putString(key, value);
        editor.apply();
        lock.unlock();
    }
    static void put(Context context,String key,int value){
        lock.lock();
        if(globeEditor!=null){
            globeEditor.putInt(key,value);
            lock.unlock();
            return;
        }

        SharedPreferences  flexPref=context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = flexPref.edit();
        editor.putInt(key,value);
        editor.apply();
        lock.unlock();
    }
    static void put(Context context,String key,long value){
        lock.lock();
        if(globeEditor!=null){
            globeEditor.putLong(key,value);
            lock.unlock();
            return;
        }

        SharedPreferences  flexPref=context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = flexPref.edit();
        editor.putLong(key,value);
        editor.apply();
        lock.unlock();
    }
    static void put(Context context,String key,boolean value){
        lock.lock();
        if(globeEditor!=null){
            globeEditor.putBoolean(key,value);
            lock.unlock();
            return;
        }

        SharedPreferences  flexPref=context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = flexPref.edit();
        editor.putBoolean(key,value);
        editor.apply();
        lock.unlock();
    }
    /**
     * Non-null only between beginEdit and endEdit; it is read and written only while the lock is
     * held.
     */
    static SharedPreferences.Editor globeEditor=null;
    /**
     * Takes the lock and holds it until endEdit, so other threads block in get, put and remove
     * for the whole batch. Must be paired with endEdit on the same thread, since only the owning
     * thread can release a ReentrantLock.
     */
    static void beginEdit(Context context){
        lock.lock();
        SharedPreferences  flexPref=context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        globeEditor=flexPref.edit();
    }
    /**
     * commit writes synchronously, unlike the apply used for single writes. The field is cleared
     * before unlocking so later writes go straight to disk again. ReentrantLock.unlock throws
     * IllegalMonitorStateException if this thread does not hold the lock.
     */
    static void endEdit(){
        if(globeEditor!=null) {
            globeEditor.commit();
            globeEditor=null;
        }
        lock.unlock();
    }
}
