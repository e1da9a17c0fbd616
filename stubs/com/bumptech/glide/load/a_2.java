package com.bumptech.glide.load;

/**
 * Stand-in for Glide's obfuscated decode format: how loaded bitmaps are stored.
 */
public enum a_2 {
    /** Full colour with alpha, four bytes a pixel. */
    PREFER_ARGB_8888
}
