/*
 * Checks that the launcher's first row shows the email entry's title. Choosing it must start an
 * `ACTION_SENDTO` intent whose address, subject and text all come from string resources.
 */
package com.mivorio.dev653868.app1073537;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void choosingEmailStartsMailAppWithResourceTexts() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = activity.findViewById(R.id.launcher_list);
        // Row 0 holds the shown title string, not an entry name.
        assertEquals(activity.getString(R.string.Email32176_title), list.getAdapter().getItem(0));

        shadowOf(list).performItemClick(0);
        // The started intent is only recorded by the shadow, so no mail app is needed.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // Only the part after the data URI's scheme is compared with the address resource.
        assertEquals(activity.getString(R.string.Email32176_address), intent.getData().getSchemeSpecificPart());
        assertEquals(activity.getString(R.string.Email32176_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.Email32176_text), intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
