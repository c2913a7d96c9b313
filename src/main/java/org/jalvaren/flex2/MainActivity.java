/*
 * Main screen of the app, which sets up the toolbar and navigation, stores any content shared into
 * it, and prunes old cache files when created. Each onStart registers with EventBus and may offer
 * an app update based on stored version preferences. Each onResume then checks for an account: if
 * none exists it opens the account screen, and if one does it starts the foreground service.
 * onResume also posts EVENT_NEW_TOP, which onMessageEvent handles to refresh the toolbar subtitle
 * from Globe's floor, time and balance values. The settings menu item runs an encryption and
 * signature round trip with the user's own keys and logs the results.
 */
package org.jalvaren.flex2;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.CursorWindow;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jalvaren.flex2.databinding.ActivityMainBinding;

public class MainActivity extends AppCompatActivity {
    private final String TAG="FlexMainActivity";
    /**
     * Text from a share intent; it stays null when the activity was launched any other way.
     */
    private String info;
    /**
     * String form of the stream URI from a share intent, or null.
     */
    private String uri_str;

    /**
     * Built in onCreate from the navigation graph and reused by onSupportNavigateUp.
     */
    private AppBarConfiguration appBarConfiguration;
    private ActivityMainBinding binding;

    /**
     * Having no stored public key is treated as having no account yet. Because this runs on every
     * resume, the check runs again when the user comes back from AccountActivity.
     */
    private void CheckAccount() {
        Log.v(TAG,"Check account");
        if( Globe.GetPublicKey(this)==null) {
            //need create account...
            Intent intent=new Intent(getApplicationContext(), AccountActivity.class);
            startActivity(intent);
        }else{
            startService();
        }
    }
    /**
     * Shows an update dialog when a stored "ver_code" is higher than the installed version code,
     * at most once per 24 hours.
     */
    private void CheckVersion(){
        // Stays 0 if the package lookup fails, in which case any stored ver_code above 0 triggers
        // the prompt.
        int myVersion=0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The long version code is cast to int, which keeps only its low 32 bits.
                myVersion = (int) pInfo.getLongVersionCode();
            } else {
                myVersion = pInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Defaults to 0 when nothing is stored, so no prompt is shown.
        int lastVersion = MyPref.get(this,"ver_code",0);
        Log.v(TAG,String.format(Locale.getDefault(),"myVersion=%d lastVersion=%d",myVersion,lastVersion));

        // Example: installed 5 and stored 6 gives a prompt, while equal values give none.
        if( lastVersion > myVersion ) {
            //ok,这里需要判断一下ver_show的时间，和当前时间比
            final long now=System.currentTimeMillis();
            final long last=MyPref.get(this,"ver_show",0L);
            // 24*3600*1000 = 86,400,000 ms, which fits in an int. If ver_show was never stored,
            // last is 0, the difference is huge and the dialog is shown.
            if( now - last < 24*3600*1000 ){
                //show less than 24 hours
                Log.v(TAG,"Update prompt less than 24 hours.");
                return;
            }
            final String the_title=getString(R.string.new_version_found);
            final String the_message=MyPref.get(this,"ver_name","")+"\n"+MyPref.get(this,"ver_desc","");
            final String download=MyPref.get(this,"ver_link","");
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(the_title);
            alert.setMessage(the_message);
            // The buttons are given null listeners here and real ones after show(), because
            // getButton returns a button only once the dialog exists.
            alert.setPositiveButton(getString(R.string.update), null);
            alert.setNegativeButton(getString(R.string.cancel), null);
            final AlertDialog dialog = alert.create();
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent goUpdate = new Intent(Intent.ACTION_VIEW);
                    // Installs from Google Play open the store page; other installs open the
                    // "ver_link" preference.
                    if( Globe.installedByGooglePlay(getApplicationContext()) ) goUpdate.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.jalvaren.flex2"));
                    else goUpdate.setData(Uri.parse(download));
                    startActivity(goUpdate);
                    // Stores the time the dialog was built, not the click time. Either button
                    // starts the 24-hour quiet period, but dismissing the dialog another way
                    // stores nothing.
                    MyPref.put(getApplicationContext(),"ver_show",now);
                }
            });
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    MyPref.put(getApplicationContext(),"ver_show",now);
                }
            });
        }else{
            Log.v(TAG,"No update found");
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        CheckAccount();
        // Registration happens in onStart, before this post, so this activity's own subscriber
        // refreshes the subtitle on every resume.
        EventBus.getDefault().post(new MessageEvent(MessageEvent.EVENT_NEW_TOP));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister call in onStop so events are only delivered while the
        // activity is visible.
        EventBus.getDefault().register(this);
        CheckVersion();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent me) {
        // Only EVENT_NEW_TOP and EVENT_DATA_CHANGED go on to update the subtitle; any other type
        // is ignored.
        switch (me.type){
            case MessageEvent.EVENT_NEW_TOP:
            case MessageEvent.EVENT_DATA_CHANGED:
                break;
            default:
                return;
        }
        // A top floor of 0 is shown as "connecting" instead of floor and balance details.
        if(Globe.TheTopFloor==0){
            getSupportActionBar().setSubtitle(getString(R.string.connecting));
            return;
        }
        String format="yyyy-MM-dd HH:mm:ss";
        {
            long now = System.currentTimeMillis();
            long diff = now - Globe.TheTopTime;
            // Example: a top time 2 hours old gives a diff of 7,200,000, which is at most
            // 86,400,000, so only the clock time is shown. A top time in the future gives a
            // negative diff and also uses the short format.
            if (diff <= 24 * 60 * 60 * 1000) format = "HH:mm:ss";
        }
        DateFormat df = new SimpleDateFormat(format);
        df.setTimeZone(TimeZone.getDefault());
        String time_str=df.format(new Date(Globe.TheTopTime));
        // The result reads "F<floor> <time>  $<payable>/<balance>".
        time_str+="  $"+Globe.getShortFloatStr(Globe.ThePayableBalance)+"/"+Globe.getShortFloatStr(Globe.TheBalance);
        // This is a local variable, so the info field keeps its shared text.
        String info = String.format(Locale.getDefault(),"F%d ",Globe.TheTopFloor)+time_str;
        getSupportActionBar().setSubtitle(info);
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setSupportActionBar(binding.toolbar);

        // The AppBarConfiguration is built from the graph, so the graph's start destination counts
        // as top level and shows no Up arrow.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_main);
        appBarConfiguration = new AppBarConfiguration.Builder(navController.getGraph()).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);

        try {
            // Sets CursorWindow's static window size to 10 MiB (10,485,760 bytes) by reflection,
            // which affects cursor windows created later in this process. If the field is absent
            // or inaccessible, the stack trace is printed and the platform default stays.
            Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
            field.setAccessible(true);
            int size = 10 * 1024 * 1024;
            field.set(null, size);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        ProcessIntent();

        deleteOldCacheFiles();
    }
    /**
     * Walks the top level of the cache directory and deletes each entry whose age since last
     * modification exceeds 50,065,408 ms. The count n covers every entry seen, not just the
     * deleted ones.
     */
    private void deleteOldCacheFiles(){
        File f=new File(this.getCacheDir(),"./");
        int n=0;
        long now=System.currentTimeMillis();
        if(f.exists()) {
            File[] fa = f.listFiles();
            for(File ff:fa){
                n++;
                long diff=now - ff.lastModified();
                // Example: an entry modified 60,000,000 ms ago is deleted, and one modified
                // 40,000,000 ms ago is kept.
                if( diff > 50065408L ){
                    if( ff.delete() ) Log.v(TAG,ff.getName()+" deleted");
                    else Log.v(TAG,ff.getName()+" delete failure");
                }
            }
        }
        Log.v(TAG,String.format("%d cached files",n));
    }
    /**
     * Saves shared text and stream URI into preferences for an ACTION_SEND with a MIME type. Any
     * other launch clears both keys, so values from an earlier share don't linger.
     */
    private void ProcessIntent(){
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // Text is read only for exactly "text/plain", while the stream extra is checked for
            // every type. If an extra is absent, its earlier saved value is left in place.
            if ("text/plain".equals(type)) {
                info = intent.getStringExtra(Intent.EXTRA_TEXT);
                if(info != null) MyPref.put(this,"intent_info",info);
            }
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                uri_str=uri.toString();
                MyPref.put(this,"intent_uri_str",uri_str);
            }
        } else {
            Log.w(TAG, "unknow action");
            MyPref.put(this,"intent_info","");
            MyPref.put(this,"intent_uri_str","");
        }
        Log.v(TAG,"++++++++++++++"+info);
        Log.v(TAG,"++++++++++++++"+uri_str);
    }
    /**
     * Asks FlexService to run as a foreground service with the "working" extra set to true.
     */
    private void startService() {
        Intent intent=new Intent(this, FlexService.class);
        intent.putExtra("working",true);
        startForegroundService(intent);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Diagnostic round trip: encrypt with the user's own public key, decrypt with the
            // private key, then sign and verify a short text, logging each step.
            Log.v(TAG,"------------settings--------------");
            // Keeps the first 67 characters, which are 67 bytes in UTF-8. The head and tail logs
            // below need at least 32 characters.
            String s="GOOD MORNING djklasfdlksfjieoafjosjifodsjoifjaodsifjoasdfjosdjfsdofjsdoifjsoaidfjeoijafdklsfjdsalfjdslfjsadlfjsdlafjvmzcxvm,cx.mv,cx.zvmcx.,vzmdlfjoewjfoiwerwejfkdsljfslkajflsdjfksladfjsdklfjlsdfioejrojafkldsjflksajdflksajfoisdjfdsklfjsaldfjlsdkfjdslfjdsklfmsadfsa,fmsdafmdsklfsajflsdf sadfjisdofjesojfdkslfjlksadfjsdkfjdsfisjadlfskdlfjieojroeworuwoerueowiruewrieowruewroweurjdkslfjslkadfdslkfjdskljfieofjadsklfjdslkfjaskldfjdslfjsaldkfklsafjslkdfjaskldfjlasdjfldskfjasdklfjasdfkldjsfljdksalfkdsfjjfdklsafjdskalfjdkslafjdklsfj".substring(0,67);
            Log.v(TAG,"before encrypt="+s.substring(0,32)+"..."+s.substring(s.length()-32));
            // The Globe helpers signal failure with null, and each null is logged instead of being
            // used.
            byte[] encrypt=Globe.encryptByPublicKey(s.getBytes(StandardCharsets.UTF_8),Globe.GetPublicKey(this));
            if(encrypt==null) Log.e(TAG,"encrypte error");
            else {
                Log.v(TAG,"encrypted="+Globe.byteArrayToHexString(encrypt,0,32));
                Log.v(TAG,"encrypted length="+String.format("%d",encrypt.length));
                byte[] decrypted=Globe.decryptByPrivateKey(this,encrypt);
                if(decrypted==null) Log.e(TAG,"decrypte error");
                else {
                    String decryptedText=new String(decrypted,StandardCharsets.UTF_8);
                    Log.v(TAG,"after  decrypt="+decryptedText.substring(0,32)+"..."+decryptedText.substring(decryptedText.length()-32));
                    Log.v(TAG,"length="+String.format("%d",decryptedText.length()));
                }
            }

            Log.v(TAG,"----------------------------signature-------------------------");
            s="good morning";
            byte[] data=s.getBytes(StandardCharsets.UTF_8);
            byte[] signature=Globe.signRSA(this,data);
            if(signature==null)Log.e(TAG,"signature error");
            else Log.v(TAG,String.format("signature(%d)=%s...",signature.length,Globe.byteArrayToHexString(signature,0,32)));
            // Verifies the signature against the user's own public key.
            if(Globe.chkSignRSA(this,data,signature,Globe.GetPublicKey(this))) Log.v(TAG,"check ok");
            else Log.e(TAG,"check failure....");

            // Returning true marks the click as handled.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up is handed to the navigation controller first, and the default behaviour is used only
        // when it can't navigate up.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_main);
        return NavigationUI.navigateUp(navController, appBarConfiguration)
                || super.onSupportNavigateUp();
    }
}
