package com.mivorio.dev653868.app1073537;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration that prefers ARGB_8888 decoding for better image quality.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(final GlideBuilder builder) {
        // ARGB_8888 is only a preference; Glide may still pick another format for some images.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
