package com.oblavan.android_util.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A single-line search field. Every text change is reported to onQueryTextChange, and the
 * keyboard's search action or the enter key submits the text to onQueryTextSubmit.
 */
public class SearchEditText extends LinearLayout {

    private EditText editText;
    private OnQueryTextListener onQueryTextListener;

    public SearchEditText(Context context) {
        super(context);
        init(context);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);

        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addView(editText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (onQueryTextListener != null) {
                    onQueryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || enterKey) {
                    // A hardware enter arrives twice, on key down and on key up. Only the key down
                    // submits; both are consumed.
                    if (!enterKey || event.getAction() == KeyEvent.ACTION_DOWN) {
                        submit();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * A submit the listener accepts (returns true) also puts the keyboard away, so the results can
     * be seen.
     */
    private void submit() {
        if (onQueryTextListener != null
                && onQueryTextListener.onQueryTextSubmit(editText.getText().toString())) {
            hideKeyboard();
        }
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * Shows the field, focuses it and brings up the keyboard. The parent layout must be visible
     * for the keyboard to appear.
     */
    public void open() {
        setVisibility(View.VISIBLE);
        editText.requestFocus();
        // Posted, because a field that was just made visible is not laid out yet and the
        // keyboard would ignore it.
        editText.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Puts the keyboard away and hides the field. The text is kept.
     */
    public void close() {
        hideKeyboard();
        editText.clearFocus();
        setVisibility(View.GONE);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public void setOnQueryTextListener(OnQueryTextListener onQueryTextListener) {
        this.onQueryTextListener = onQueryTextListener;
    }

    public interface OnQueryTextListener {
        /**
         * @return true when the query was taken, false to leave the field as it is
         */
        boolean onQueryTextSubmit(String query);

        void onQueryTextChange(String newText);
    }
}
