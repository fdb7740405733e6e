package com.mivorio.dev653868.app1073537;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class EmailTest {
    @Test
    public void runIntentStartsMailAppWithResourceTexts() {
        Application app = RuntimeEnvironment.getApplication();
        new Email32176().runIntent(app);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals(app.getString(R.string.Email32176_address), intent.getData().getSchemeSpecificPart());
        assertEquals(app.getString(R.string.Email32176_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.Email32176_text), intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
