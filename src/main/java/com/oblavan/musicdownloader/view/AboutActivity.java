/*
 * Shows the app's About screen: it applies the chosen theme, inflates the layout, shows a fixed
 * version string and wires each button or row to an outgoing intent. Every listener is set once in
 * onCreate, and all but the back button hand off to IntentUtil helpers with string resources as
 * arguments. Facebook, LinkedIn, terms and privacy all reuse one browser helper with a different
 * URL resource.
 */
package com.oblavan.musicdownloader.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavan.android_util.IntentUtil;
import com.oblavan.android_util.classes.ActivityCompat;
import com.oblavan.musicdownloader.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class AboutActivity extends ActivityCompat {

    private Button btnBack;

    private TextView txtVersion;
    private LinearLayout layRateUs;
    private LinearLayout layTerms;
    private LinearLayout layPrivacy;
    private FloatingActionButton btnMail;
    private FloatingActionButton btnFacebook;
    private FloatingActionButton btnLinkedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        ThemeSwitcher.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity_layout);

        btnBack = findViewById(R.id.btnBack);
        layRateUs = findViewById(R.id.layRateUs);
        layTerms = findViewById(R.id.layTerms);
        layPrivacy = findViewById(R.id.layPrivacy);
        txtVersion = findViewById(R.id.txtVersion);
        btnMail = findViewById(R.id.btnMail);
        btnFacebook = findViewById(R.id.btnFacebook);
        btnLinkedIn = findViewById(R.id.btnLinkedIn);

        // The displayed version comes from this literal, not from the installed package's
        // metadata.
        String versionName = "1.0.9.4";
        txtVersion.setText(versionName);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back button goes straight to the inherited back-press handling,
                // the same path as the system back key.
                AboutActivity.super.onBackPressed();
            }
        });

        btnMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the developer_email resource, "Music Downloader", an empty string and the
                // send_email resource to the mail helper.
                IntentUtil.intentMailTo(AboutActivity.this, getString(R.string.developer_email),
                        "Music Downloader", "", getString(R.string.send_email));
            }
        });

        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The show_in_browser string goes with each URL to the browser helper; only the
                // URL resource differs among the four browser listeners.
                IntentUtil.intentShowOnBrowser(AboutActivity.this,
                        getString(R.string.developer_facebook), getString(R.string.show_in_browser));
            }
        });

        btnLinkedIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.intentShowOnBrowser(AboutActivity.this,
                        getString(R.string.developer_linkedin), getString(R.string.show_in_browser));
            }
        });

        layTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.intentShowOnBrowser(AboutActivity.this,
                        getString(R.string.terms_conditions_url), getString(R.string.show_in_browser));
            }
        });

        layPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.intentShowOnBrowser(AboutActivity.this,
                        getString(R.string.privacy_policy_url), getString(R.string.show_in_browser));
            }
        });

        layRateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rating is left entirely to the IntentUtil helper, which gets only this activity
                // as context.
                IntentUtil.intentRateApp(AboutActivity.this);
            }
        });
    }
}
