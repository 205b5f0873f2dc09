/*
 * Loads the saved messages into a text adapter on the RecyclerView when the screen is created.
 * Send trims the typed text, appends it to the adapter's list, shows and scrolls to the new row,
 * clears the field, then stores the whole list under the chat preference key, so the stored array
 * matches the list after each send.
 */
package com.oblavan.musicdownloader.view;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.oblavan.android_util.adapter.TextAdapter;
import com.oblavan.android_util.classes.ActivityCompat;
import com.oblavan.musicdownloader.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Conversation screen. Sent messages are listed and kept in the default preferences as JSON, so
 * they are there when the screen opens again. There is no server, so nothing answers.
 */
public class ChatActivity extends ActivityCompat {

    private Button btnBack;
    private Button btnSend;
    private EditText edtMessage;
    private RecyclerView recChat;
    private TextAdapter textAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it.
        ThemeSwitcher.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity_layout);

        btnBack = findViewById(R.id.btnBack);
        btnSend = findViewById(R.id.btnSend);
        edtMessage = findViewById(R.id.edtMessage);
        recChat = findViewById(R.id.recChat);

        textAdapter = new TextAdapter(loadMessages(), this);
        textAdapter.setOn(recChat, false);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.super.onBackPressed();
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = edtMessage.getText().toString().trim();
                // An empty message is not sent.
                if (message.isEmpty())
                    return;
                List<String> messages = textAdapter.getTextList();
                messages.add(message);
                // The position is size - 1 after the add; for example, a third message is inserted
                // at index 2.
                textAdapter.notifyItemInserted(messages.size() - 1);
                recChat.scrollToPosition(messages.size() - 1);
                edtMessage.setText("");
                // The whole list is written again as a JSON array, such as ["hi","ok"]; apply
                // saves it in the background.
                PreferenceManager.getDefaultSharedPreferences(ChatActivity.this)
                        .edit()
                        .putString(getString(R.string.pref_key_chat_messages),
                                new Gson().toJson(messages.toArray(new String[0]), String[].class))
                        .apply();
            }
        });
    }

    /**
     * A missing key gives "[]", so the first visit starts empty; the ArrayList wraps the
     * fixed-size Arrays.asList view so that messages can be added.
     */
    private List<String> loadMessages() {
        String json = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.pref_key_chat_messages), "[]");
        return new ArrayList<>(Arrays.asList(new Gson().fromJson(json, String[].class)));
    }
}
