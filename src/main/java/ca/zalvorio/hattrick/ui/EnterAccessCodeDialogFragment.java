/*
 * Dialog fragment that collects an eight-character access code and hands it to the hosting
 * activity. onCreateDialog supplies a titled AppCompatDialog, and onCreateView fills it with the
 * form. A text watcher enables the save button only while the field holds exactly eight
 * characters. Save passes the text to the activity through EnterAccesCodeListener and dismisses;
 * Cancel only dismisses.
 */
package ca.zalvorio.hattrick.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import ca.zalvorio.hattrick.R;

public class EnterAccessCodeDialogFragment extends DialogFragment {

    /**
     * The code is accepted on length alone, with no check of which characters it contains.
     */
    private static final int ACCESS_CODE_LENGTH = 8;
    private Button mSaveButton;
    private Button mCancelButton;
    private EditText mAccessCodeEditText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.AppCompatAlertDialogStyle);
        dialog.setTitle(getString(R.string.access_code_title));
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_access_code, container, false);

        mSaveButton = (Button) v.findViewById(R.id.ok);
        mCancelButton = (Button) v.findViewById(R.id.cancel);
        mAccessCodeEditText = (EditText) v.findViewById(R.id.edit_access_code);
        mAccessCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checked again after every edit: typing the eighth character enables save, and a
                // ninth character or a deletion disables it.
                if (s.length() == ACCESS_CODE_LENGTH) {
                    mSaveButton.setEnabled(true);
                } else {
                    mSaveButton.setEnabled(false);
                }
            }
        });

        // The hosting activity must implement EnterAccesCodeListener, or the cast inside throws
        // ClassCastException when save is tapped.
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Send back the typed in access code
                ((EnterAccesCodeListener) getActivity()).accessCodeEntered(mAccessCodeEditText.getText().toString());
                dismiss();
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Back or an outside tap closes the dialog without calling the listener.
        setCancelable(true);

        return v;
    }

    /**
     * Called once for each save tap, with the field's full text, just before the dialog is
     * dismissed.
     */
    public interface EnterAccesCodeListener {

        public void accessCodeEntered(String message);
    }
}
