package com.jalvotra.hotel.view;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView that shows the 3-D Secure page inside a dialog. It reports itself as a text editor
 * so that the keyboard works in the dialog's form fields.
 */
public class CustomWebView extends WebView {

    public CustomWebView(Context context) {
        super(context);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // This returns true for the whole view, not only while a form field has focus.
        return true;
    }
}
