package com.ixnotia.admediation.common;

import android.content.Context;
import android.widget.Toast;

public class DGAdUtils {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static void toast(String format, Object... args) {
        Toast.makeText(sContext, String.format(format, args), Toast.LENGTH_SHORT).show();
    }
}
