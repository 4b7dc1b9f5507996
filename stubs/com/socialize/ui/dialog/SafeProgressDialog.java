// Stand-in for the Socialize SDK's SafeProgressDialog: shows a progress dialog.
package com.socialize.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

public class SafeProgressDialog {

    public static ProgressDialog show(Context context, String title, String message) {
        return ProgressDialog.show(context, title, message);
    }
}
