package ru.rallevel.tiptop.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A titled list of choices; the listener gets the index of the chosen one. The cancel button is
 * shown when its text is given.
 */
public class Chooser extends DialogFragment {
    private String title;
    private String[] items;
    private String cancel;
    private DialogInterface.OnClickListener listener;

    public Chooser() {
    }

    public Chooser(String title, String[] items, String cancel, DialogInterface.OnClickListener listener) {
        this.title = title;
        this.items = items;
        this.cancel = cancel;
        this.listener = listener;
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setItems(items, listener);
        if (cancel != null) {
            builder.setNegativeButton(cancel, null);
        }
        return builder.create();
    }
}
