/*
 * Asks for a new folder name and reports the outcome through OnDismissListener: OK passes true
 * with the trimmed name, Cancel passes false and null. Both buttons empty the text field and close
 * the dialog, so a reopened dialog starts blank. The listener is optional and set after
 * construction.
 */
package com.oblavan.filepicker.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.oblavan.android_util.classes.DialogCompat;
import com.oblavan.filepicker.R;

public class NewFolderDialog extends DialogCompat {

    private EditText edtFolderName;
    private Button btnOk, btnCancel;

    /**
     * May stay null; both click handlers check it, so the dialog still closes without one.
     */
    private OnDismissListener onDismissListener;

    /**
     * confirm is true only together with a non-empty trimmed name.
     */
    public interface OnDismissListener {
        void onDismiss(boolean confirm, String newFolderName);
    }

    public NewFolderDialog(Activity context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_folder_dialog);

        edtFolderName = findViewById(R.id.edtFolderName);
        btnOk = findViewById(R.id.btnOk);
        btnCancel = findViewById(R.id.btnCancel);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = edtFolderName.getText().toString().trim();
                // A name that is empty after trimming, such as three spaces, reaches no listener,
                // so OK then closes silently like a dismissal without callback.
                if (onDismissListener != null && text.length() > 0) onDismissListener.onDismiss(true, text);
                // Cleared before closing so leftover text does not show on the next open.
                edtFolderName.setText("");
                dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onDismissListener != null) onDismissListener.onDismiss(false, null);
                edtFolderName.setText("");
                dismiss();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart follows onCreate, so edtFolderName is already bound and gets focus on every
        // showing.
        edtFolderName.requestFocus();
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }
}
