package com.mivorio.dev653868.app1073537;

import android.content.Context;

/**
 * The app's name as shared in place of a track title.
 */
public final class AppIconHelper {
    private AppIconHelper() {
    }

    /** The string resource of the app's label, or 0 when the label is plain text. */
    public static int getAppNameResId(Context context) {
        // labelRes is 0 when the manifest label is literal text, and getAppName then falls back to
        // the label itself.
        return context.getApplicationInfo().labelRes;
    }

    /** The text of nameResId, or the app's label when nameResId names no string. */
    public static String getAppName(Context context, int nameResId) {
        // Any id of 0 or below reads the label through the package manager.
        if (nameResId > 0) {
            return context.getString(nameResId);
        }
        // loadLabel returns a CharSequence, and String.valueOf turns it into plain text.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
