/*
 * Shows an alert saying the feature needs a subscription; its positive button opens
 * SubscriptionActivity and its negative button, which has no listener, only closes the dialog.
 * Callers go through the static show method rather than building the fragment themselves.
 */
package ca.zalvorio.hattrick.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ca.zalvorio.hattrick.R;

/**
 * Tells a user without a subscription that the feature asked for needs one, and leads to the
 * subscription screen.
 */
public class PremiumFeatureDialogFragment extends DialogFragment {

    /**
     * Each call adds a new instance, tagged with the class name, so calling twice shows two
     * dialogs.
     */
    public static void show(FragmentManager fragmentManager) {
        new PremiumFeatureDialogFragment().show(fragmentManager, PremiumFeatureDialogFragment.class.getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onCreateDialog runs once the fragment is attached, so requireActivity has an activity to
        // return here.
        return new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.premium_feature_title)
                .setMessage(R.string.premium_feature_message)
                .setPositiveButton(R.string.premium_feature_subscribe, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity is opened from the click handler, so it starts only on the
                        // positive button.
                        startActivity(new Intent(getActivity(), SubscriptionActivity.class));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
