package com.garrivia.djimutboomaboomayeviralpopuler;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    /**
     * ARGB_8888 takes four bytes per pixel, so decoded images use more memory.
     */
    @Override
    public final void a(f_2 builder) {
        // use higher quality rendering for bitmaps
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
