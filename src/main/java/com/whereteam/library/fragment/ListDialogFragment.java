/*
 * Builds an AlertDialog from the fragment's arguments and reports the tapped item's position to
 * the listener carried in those arguments.
 */
package com.whereteam.library.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.Serializable;

/**
 * A titled list of choices. Arguments: "title" (String), "items" (String[]) and "listener"
 * (OnItemClickListener), which gets the index of the tapped item.
 */
public class ListDialogFragment extends DialogFragment {
    /**
     * Extends Serializable so the listener can be stored in the arguments Bundle and read back
     * with getSerializable.
     */
    public interface OnItemClickListener extends Serializable {
        void onItemClick(int which);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // With no listener in the arguments this is null, and a tap then calls nothing.
        final OnItemClickListener listener = (OnItemClickListener) args.getSerializable("listener");
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setItems(args.getStringArray("items"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped item's index in the items array, starting at 0.
                        if (listener != null) listener.onItemClick(which);
                    }
                })
                .create();
    }
}
