package com.mivorio.dev653868.app1073537;

import android.content.Context;
import android.content.res.Resources;

/**
 * An extension class for sending an email from an application.
 */
public class Email32176 {

    /**
     * Sends an email.
     *
     * @param context Any context.
     */
    public void runIntent(final Context context) {
        // Resources are read through the application context, but the caller's context is still
        // passed on to the launcher.
        final Context applicationContext = context.getApplicationContext();
        final Resources resources = applicationContext.getResources();

        final String emailAddress = resources.getString(R.string.Email32176_address);
        final String subject = resources.getString(R.string.Email32176_subject);
        final String text = resources.getString(R.string.Email32176_text);

        // The address, subject and body all come from string resources, so changing the email
        // means editing the resources.
        EmailLauncher.sendEmail(context, emailAddress, subject, text);
    }
}
