package com.dralerix.melteno.template;

import android.app.ProgressDialog;

/**
 * The modal waiting dialog shown over the activity while a purchase runs.
 */
public class DDJni {
    private static ProgressDialog sProgress;

    public static void showProgress(String message) {
        dismissProgress();
        sProgress = ProgressDialog.show(Utils.getActivity(), null, message, true, false);
    }

    public static void dismissProgress() {
        if (sProgress != null) {
            sProgress.dismiss();
            sProgress = null;
        }
    }
}
