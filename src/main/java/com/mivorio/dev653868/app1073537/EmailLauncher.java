/*
 * Builds a mailto SENDTO intent that carries the address, subject and text as extras, and starts
 * it from the given context.
 */
package com.mivorio.dev653868.app1073537;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the user's mail app with an address, a subject and a text filled in.
 */
final class EmailLauncher {

    private EmailLauncher() {
    }

    static void sendEmail(final Context context, final String address, final String subject, final String text) {
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Android requires a new task when an activity is started from a context that is not an
        // activity, so startActivity would fail without this flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
