package com.bravoria.utils;

import android.os.Build;

public class SystemCompat {

    /**
     * A toast window needs no overlay permission from API 19 to 24; other versions use a phone
     * window.
     */
    public static final boolean useToastWindow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1;
}
