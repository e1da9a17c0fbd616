package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the obfuscated support class that the website screen names as a_2. It hands on to
 * ContextCompat.
 */
public final class a_2 {
    private a_2() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
