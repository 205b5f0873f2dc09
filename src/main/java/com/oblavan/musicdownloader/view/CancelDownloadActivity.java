/*
 * Asks the user to confirm cancelling one download, from a transparent activity with an empty
 * layout. The file name and download id come from the launching intent, and the name is shown in a
 * dialog. Yes sends a cancel request for that id to DownloadService as a foreground-service start.
 * Yes, No, and cancelling the dialog by back or an outside touch each dismiss the dialog and
 * finish the activity.
 */
package com.oblavan.musicdownloader.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.oblavan.android_util.classes.ActivityCompat;
import com.oblavan.android_util.classes.DialogCompat;
import com.oblavan.musicdownloader.R;
import com.oblavan.musicdownloader.download.DownloadService;

public class CancelDownloadActivity extends ActivityCompat {
    /**
     * Intent extra keys read in onCreate.
     */
    public static final String CD_FILENAME = "cd_filename";
    public static final String CD_DOWNLOAD_ID = "cd_download_key";
    private String filename;
    private int downloadId;

    private CancelDownloadDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (ThemeSwitcher.getTheme(this)) {
            setTheme(R.style.ThemeTransparent_1);
        } else {
            setTheme(R.style.ThemeTransparent_0);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_layout);

        Intent intent = getIntent();
        filename = intent.getStringExtra(CD_FILENAME);
        // A missing id becomes 0, and that value is what Yes sends to the service.
        downloadId = intent.getIntExtra(CD_DOWNLOAD_ID, 0);

        dialog = new CancelDownloadDialog(this);
        dialog.show();
    }

    private class CancelDownloadDialog extends DialogCompat {
        private TextView txtFilename;
        private Button btnYes;

        private Button btnNo;

        public CancelDownloadDialog(Activity activity) {
            super(activity);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.cancel_download_dialog);
            setCanceledOnTouchOutside(true);

            txtFilename = findViewById(R.id.txtFilename);

            btnYes = findViewById(R.id.btnYes);
            btnNo = findViewById(R.id.btnNo);

            // The name is read in the activity's onCreate before show() is called, so it is set by
            // the time the dialog builds its views.
            txtFilename.setText(filename);

            setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dismissFinish();
                }
            });

            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cancel request is carried only in these string extras, so their keys and
                    // values must match what DownloadService reads.
                    Intent intent = new Intent(CancelDownloadActivity.this.getApplicationContext(), DownloadService.class);
                    intent.putExtra("ds_action", "action_cancel_download");
                    intent.putExtra("ds_download_id", downloadId);
                    // ContextCompat.startForegroundService falls back to a plain startService on
                    // platforms without foreground-service starts.
                    ContextCompat.startForegroundService(CancelDownloadActivity.this.getApplicationContext(), intent);

                    dismissFinish();
                }
            });

            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissFinish();
                }
            });
        }

        /**
         * Closes the dialog and then the host activity, which has no other UI.
         */
        public void dismissFinish() {
            dismiss();
            CancelDownloadActivity.this.finish();
        }
    }
}
