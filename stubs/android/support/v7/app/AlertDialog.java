/*
 * Stand-in for the support-library class android.support.v7.app.AlertDialog (the real library is
 * not served by any registry here). Only the members this project calls.
 */
package android.support.v7.app;

import android.content.Context;

/** Holder of the dialog Builder; the dialogs it creates are the framework's AlertDialog. */
public final class AlertDialog {

    private AlertDialog() {
    }

    /**
     * The framework's AlertDialog.Builder: its setters (message, title, view, buttons, cancel
     * listener), create and show do the work.
     */
    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context) {
            // create gives a framework AlertDialog, not the support one.
            super(context);
        }
    }
}
