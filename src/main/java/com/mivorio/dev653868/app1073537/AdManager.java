package com.mivorio.dev653868.app1073537;

/**
 * The ad hooks the sections call. The app carries no ad network, so the hooks do nothing.
 */
public final class AdManager {

    /**
     * The private constructor keeps this hook holder from being instantiated.
     */
    private AdManager() {
    }

    /** Called when a screen's content ad area (R.id.contentAdLayout) is ready. */
    public static void loadContentAd() {
    }

    /** Called when a screen comes back to the front. */
    public static void refresh() {
    }
}
