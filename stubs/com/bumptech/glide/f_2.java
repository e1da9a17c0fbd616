package com.bumptech.glide;

import com.bumptech.glide.load.a_2;

/**
 * Stand-in for Glide's obfuscated builder: the options a module sets before Glide is built.
 */
public class f_2 {
    /** The decode format of the bitmaps Glide loads; null leaves Glide's own default. */
    public a_2 g;
}
