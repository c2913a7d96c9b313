/*
 * Shows the installed version and build time, and offers an update button when a newer version is
 * stored in preferences. If the stored "ver_code" is higher than the installed versionCode, the
 * stored name and description are appended and the download button is made visible. When the app
 * was installed through Google Play, that button opens its store page; otherwise it opens the
 * stored "ver_link". Two share buttons each pass a fixed URL to ShareTo, which offers it through
 * the system chooser.
 */
package org.jalvaren.flex2;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;
import java.util.Locale;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // build timestamp
        Date buildDate = new Date(BuildConfig.TIMESTAMP);

        try {
            // Looks up this app's own package; if the lookup throws, the version label stays
            // unset, but the button listeners below are still attached.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String info = String.format(Locale.getDefault(), "Version: %s %s", pinfo.versionName, "org.jalvaren.flex2");
            if (Globe.installedByGooglePlay(this)) {
                info += "(GooglePlay)";
            }
            info += "\nBuild: " + buildDate.toString();
            // The default of 0 means no stored update info never beats a real versionCode. For
            // example, installed 12 and stored 13 shows the update block, while stored 12 does
            // not.
            int vc = MyPref.get(this, "ver_code", 0);
            if (vc > pinfo.versionCode) {
                info += "\n\n" + MyPref.get(this, "ver_name", "");
                info += "\n" + MyPref.get(this, "ver_desc", "");
                Button b = findViewById(R.id.button_download);
                if (Globe.installedByGooglePlay(this)) {
                    b.setText(R.string.to_google_play);
                } else {
                    b.setText(R.string.download);
                }
                b.setVisibility(View.VISIBLE);
            }
            TextView info_label = findViewById(R.id.version);
            info_label.setText(info);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Same view as the update button above; the listener is attached whether or not that
        // button was made visible.
        Button btn_website = findViewById(R.id.button_download);
        btn_website.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browse = new Intent(Intent.ACTION_VIEW);
                if (Globe.installedByGooglePlay(getApplicationContext())) {
                    browse.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.jalvaren.flex2"));
                } else {
                    // With no stored link the empty default is parsed into an empty Uri and still
                    // sent to startActivity.
                    browse.setData(Uri.parse(MyPref.get(getApplicationContext(), "ver_link", "")));
                }
                startActivity(browse);
            }
        });

        Button btn_share_google_play = findViewById(R.id.button_share_google_play);
        btn_share_google_play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShareTo("https://play.google.com/store/apps/details?id=org.jalvaren.flex2");
            }
        });

        Button btn_share_website = findViewById(R.id.button_share_website);
        btn_share_website.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShareTo("http://vendor.example/page/xx/4");
            }
        });

    }

    /**
     * Sends the URL as plain text through a chooser, so the user picks the target app each time.
     */
    private void ShareTo(String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(intent, "Share to..."));

    }

}
