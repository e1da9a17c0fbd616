package com.mivorio.dev614087.app987769;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 floor) {
        // Only g is set here; every other field of floor keeps its value.
        floor.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
