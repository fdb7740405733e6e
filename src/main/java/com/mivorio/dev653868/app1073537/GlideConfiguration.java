/*
 * Supplies Glide's build options at startup, requesting ARGB_8888 bitmap decoding, and adds no
 * components of its own.
 */
package com.mivorio.dev653868.app1073537;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration that prefers ARGB_8888 decoding for better image quality.
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        // ARGB_8888 stores four bytes per pixel, so a 1000x1000 image needs about 4 MB; as a
        // preference, Glide may still decode in another format.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default loaders and decoders.
     */
    @Override
    public void registerComponents(final Context context, final Glide glide) {
    }
}
