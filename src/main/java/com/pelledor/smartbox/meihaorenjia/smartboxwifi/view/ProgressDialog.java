/*
 * Keeps a single static progress dialog for the whole app, shared by both activities. Calling show
 * replaces any dialog already showing, and calling dismiss closes it and clears the reference.
 */
package com.pelledor.smartbox.meihaorenjia.smartboxwifi.view;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelledor.smartbox.meihaorenjia.smartboxwifi.R;

public class ProgressDialog {

    private static AlertDialog dialog;

    public static void show(Context context, String tips) {
        // Ensures only one dialog exists. A second show closes the first before building the new
        // one.
        dismiss();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
        dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(false)
                .create();
        TextView message = view.findViewById(R.id.message);
        message.setText(tips);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so no reference to an old context is kept.
        dialog = null;
    }
}
