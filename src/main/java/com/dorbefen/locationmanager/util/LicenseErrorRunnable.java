/*
 * Holds a header and a message and, when run, shows them as one long toast with the header on the
 * first line. Toast needs a thread with a looper, so run must happen there.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a licence error to the user; posted to the main thread.
 */
public class LicenseErrorRunnable implements Runnable {
    private final Context context;
    private final String header;
    private final String message;

    public LicenseErrorRunnable(Context context, String header, String message) {
        this.context = context;
        this.header = header;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, header + "\n" + message, Toast.LENGTH_LONG).show();
    }
}
