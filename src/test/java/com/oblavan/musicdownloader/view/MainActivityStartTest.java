/*
 * Checks under Robolectric that the app's launcher intent resolves to MainActivity and that the
 * main screen started from that intent shows its new-search placeholder.
 */
package com.oblavan.musicdownloader.view;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.oblavan.musicdownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void launcherIntentOpensMainScreenWithNewSearchPlaceholder() {
        // The intent is limited to this app's package, so only this app's launcher activities are
        // listed; get(0) takes the first match and throws when there is none.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0).get(0).activityInfo.name;
        assertEquals(MainActivity.class.getName(), name);

        // setup() takes the activity through create, start, resume and visible, so the layout is
        // inflated before findViewById.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TextView txtRecHolder = activity.findViewById(R.id.txtRecHolder);
        // With no search run yet, the placeholder must be shown and must carry the
        // new_search_rec_holder text.
        assertEquals(View.VISIBLE, txtRecHolder.getVisibility());
        assertEquals(activity.getString(R.string.new_search_rec_holder), txtRecHolder.getText().toString());
    }
}
