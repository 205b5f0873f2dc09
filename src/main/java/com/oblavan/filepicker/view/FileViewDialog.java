/*
 * Dialog offering open, share and delete for one file chosen by show(File). Every button acts on
 * the stored file and then calls dismiss, which clears it. Opening goes to the picker activity's
 * own viewer class when one is given, else through IntentUtil with a MIME type derived from the
 * extension. A successful delete is reported to OnDeleteListener, a failed one shows a toast.
 */
package com.oblavan.filepicker.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.oblavan.android_util.FileUtil;
import com.oblavan.android_util.IntentUtil;
import com.oblavan.android_util.classes.DialogCompat;
import com.oblavan.android_util.classes.ToastCompat;
import com.oblavan.filepicker.R;
import com.oblavan.filepicker.media.AudioMedia;

import java.io.File;

public class FileViewDialog extends DialogCompat {

    private Button btnOpenFile, btnDelete, btnShare;
    private FilePickerActivity filePickerActivity;
    /**
     * Set by show and cleared by dismiss; each button handler checks it for null before acting.
     */
    private File file;
    private OnDeleteListener onDeleteListener;

    public FileViewDialog(FilePickerActivity context, OnDeleteListener onDeleteListener) {
        super(context);
        this.filePickerActivity = context;
        this.onDeleteListener = onDeleteListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_view_dialog);

        btnOpenFile = findViewById(R.id.btnOpenFile);
        btnShare = findViewById(R.id.btnShare);
        btnDelete = findViewById(R.id.btnDelete);

        btnOpenFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (file != null) {
                    // When the picker names a viewer class, the file goes to it as an ACTION_VIEW
                    // intent carrying a file Uri.
                    if (filePickerActivity.getViewActivityClass() != null) {
                        Intent intent = new Intent(filePickerActivity, filePickerActivity.getViewActivityClass());
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.fromFile(file));
                        filePickerActivity.startActivity(intent);

                    } else {
                        // The MIME type comes from the extension through AudioMedia's helper for
                        // every kind of file, not only audio.
                        IntentUtil.openWithActivity(getContext(), file, AudioMedia.getMimeTypeFromExtension(FileUtil.getFileExtension(file)), false, getContext().getString(R.string.open_file));
                    }
                }
                // Runs even when file is null, so every click closes the dialog.
                dismiss();
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (file != null) {
                    IntentUtil.intentShare(getContext(), file, AudioMedia.getMimeTypeFromExtension(FileUtil.getFileExtension(file)), getContext().getString(R.string.share));
                }
                dismiss();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (file != null) {
                    // The listener hears only of deletions that File.delete reports as done; on
                    // failure a short error toast appears and the listener is not called.
                    if (file.delete()) onDeleteListener.onDelete(file);
                    else
                        ToastCompat.showText(getActivity().getApplicationContext(), getContext().getString(R.string.errorocurred), Toast.LENGTH_SHORT);
                }
                dismiss();
            }
        });

    }

    /**
     * A null file is ignored and the dialog stays hidden.
     */
    public void show(File file) {
        if (file != null) {
            this.file = file;
            super.show();
        }
    }

    @Override
    public void dismiss() {
        // Clearing first means a click arriving after close finds no file and does nothing but
        // dismiss.
        file = null;
        super.dismiss();
    }

    /**
     * Called with the File that the delete button removed.
     */
    public interface OnDeleteListener {
        void onDelete(File file);
    }
}
