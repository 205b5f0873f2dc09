/*
 * Shows a wait dialog whose content is wait_dialog_layout. It cannot be dismissed by a touch
 * outside or by the back key. Its window background is transparent, so only the layout's own views
 * are visible.
 */
package com.oblavan.android_util.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.oblavan.android_util.R;
import com.oblavan.android_util.classes.DialogCompat;

public class WaitDialog extends DialogCompat {

    public WaitDialog(Activity context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wait_dialog_layout);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        /*
         * Make transparent layout
         */
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
