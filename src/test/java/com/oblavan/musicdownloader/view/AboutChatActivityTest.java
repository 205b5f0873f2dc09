/*
 * Robolectric tests that drive the about screen and the chat screen through their views and check
 * the intents they start and the chat text they store. The about test clicks each contact control
 * and compares the started intent's action and data with string resources, using click to unwrap
 * chooser intents. The chat test reaches the chat screen through the main screen's chat button and
 * sends a blank message and a real one. It checks the stored preference, then builds a second chat
 * activity from the same intent to see the saved message loaded again.
 */
package com.oblavan.musicdownloader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oblavan.musicdownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutChatActivityTest {

    /**
     * The application supplies the string resources, the package name and the default preferences
     * that the activities themselves read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Clicks the view and returns the intent the system got, the chosen one when it is a chooser. */
    private static Intent click(AboutActivity about, int id) {
        // getNextStartedActivity takes intents from the shadow's queue in order, so each click
        // must start exactly one activity or later clicks read a stale intent.
        about.findViewById(id).performClick();
        Intent sent = shadowOf(about).getNextStartedActivity();
        // A chooser carries the real intent in EXTRA_INTENT, so unwrapping it lets callers assert
        // on the action and data the picked app would receive.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction()))
            return sent.getParcelableExtra(Intent.EXTRA_INTENT);
        return sent;
    }

    @Test
    public void aboutShowsVersionAndSendsContactIntents() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.0.9.4", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());

        Intent mail = click(about, R.id.btnMail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + app.getString(R.string.developer_email), mail.getDataString());
        // ids and urls are parallel arrays: index i pairs a control with the resource its
        // ACTION_VIEW must point to, for example btnLinkedIn at 1 with developer_linkedin.
        int[] ids = {R.id.btnFacebook, R.id.btnLinkedIn, R.id.layTerms, R.id.layPrivacy};
        int[] urls = {R.string.developer_facebook, R.string.developer_linkedin,
                R.string.terms_conditions_url, R.string.privacy_policy_url};
        for (int i = 0; i < ids.length; i++) {
            Intent view = click(about, ids[i]);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(app.getString(urls[i]), view.getDataString());
        }
        Intent rate = click(about, R.id.layRateUs);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rating link is built from the running package name, so it follows whatever
        // application id the test build uses.
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());
    }

    @Test
    public void chatKeepsSentMessagesAndSkipsEmptyOnes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnChat).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // This intent is kept and used again below, so both chat activities start exactly as the
        // main screen starts them.
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        EditText edtMessage = chat.findViewById(R.id.edtMessage);
        // Three spaces must count as empty: the stored list below holds only the second message.
        edtMessage.setText("   ");
        chat.findViewById(R.id.btnSend).performClick();
        edtMessage.setText("Hello there");
        chat.findViewById(R.id.btnSend).performClick();
        // Idling runs the work the send click posted before the field and the preference are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", edtMessage.getText().toString());
        // Messages are kept as a JSON array string, and the blank send added no entry.
        assertEquals("[\"Hello there\"]", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.pref_key_chat_messages), null));
        chat.findViewById(R.id.btnBack).performClick();
        assertTrue(chat.isFinishing());

        // A fresh activity must read the list back from preferences, and idling lets the
        // RecyclerView lay out its row so getChildAt(0) exists.
        ChatActivity reopened = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recChat = reopened.findViewById(R.id.recChat);
        assertEquals(1, recChat.getAdapter().getItemCount());
        assertEquals("Hello there", ((TextView) recChat.getChildAt(0).findViewById(R.id.text)).getText().toString());
    }
}
