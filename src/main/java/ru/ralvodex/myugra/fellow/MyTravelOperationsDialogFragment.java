/*
 * Shows a list dialog whose items come from R.array.edit_dialog and turns a tap into a listener
 * call: the first item means edit and the second means delete. The listener must be supplied
 * through setListener before a tap, since the field is the only link back to the caller.
 */
package ru.ralvodex.myugra.fellow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.ralvodex.myugra.R;

public class MyTravelOperationsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = MyTravelOperationsDialogFragment.class.getSimpleName();

    /**
     * These positions must match the order of entries in R.array.edit_dialog.
     */
    private static final int sEditIndex = 0;
    private static final int sDeleteIndex = 1;

    /**
     * Not saved with the fragment's state, so it must be set again after recreation and before any
     * item is tapped.
     */
    private OnMyTravelOperationsDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

        dialogBuilder.setItems(R.array.edit_dialog, this);

        return dialogBuilder.create();
    }

    public void setListener(OnMyTravelOperationsDialogListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int index) {
        // Taps on any other position are ignored.
        if (index == sEditIndex) {
            mListener.onEditSelected();
        } else if (index == sDeleteIndex) {
            mListener.onDeleteSelected();
        }
    }

    public interface OnMyTravelOperationsDialogListener {
        void onEditSelected();
        void onDeleteSelected();
    }
}
