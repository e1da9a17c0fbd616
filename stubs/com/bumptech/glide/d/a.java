package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/**
 * Stand-in for Glide's obfuscated module interface: a module named in the manifest that sets
 * options on Glide's builder, here f_2.
 */
public interface a {
    void a(f_2 builder);
}
