/*
 * Sets Glide at startup to prefer 32-bit ARGB_8888 bitmaps when decoding, and registers no
 * components of its own.
 */
package com.mivorio.dev455392.app982378;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // Decode images as ARGB_8888
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default components.
     */
    @Override
    public final void registerComponents(Context context, Glide glide)
    {
    }
}
