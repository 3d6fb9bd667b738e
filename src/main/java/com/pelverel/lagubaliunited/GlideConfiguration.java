package com.pelverel.lagubaliunited;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * A class used to configure Glide's internals.<br><br>
 * <p>
 * This implementation tells Glide that the images it loads/caches should
 * prefer the <code>ARGB_8888</code> format.
 */
public class GlideConfiguration
        implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {

        // A preference only: Glide may still decode some images in another format.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(final Context context, final Glide glide) {
    }
}
