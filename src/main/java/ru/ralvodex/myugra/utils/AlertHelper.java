package ru.ralvodex.myugra.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.profile.RegisterActivity;

/**
 * Common dialogs.
 */
public final class AlertHelper {

    private AlertHelper() {
    }

    /**
     * Tells a guest that the feature needs an account and offers to open the registration screen.
     * Does nothing when the activity is gone (null or finishing).
     */
    public static void registration(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.warning)
                .setMessage(R.string.registration_required_message)
                .setPositiveButton(R.string.registration_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity, RegisterActivity.class));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
