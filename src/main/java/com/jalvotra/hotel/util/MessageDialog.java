package com.jalvotra.hotel.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a server or error message in a modal alert titled with the app name. It returns at once,
 * so a caller may finish its screen right after.
 */
public class MessageDialog {

    /**
     * This is a method that happens to carry the class name, not a constructor. ctx must be an
     * Activity for the dialog to show. OK only closes it.
     */
    public void MessageDialog(Context ctx, String title, String message) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
