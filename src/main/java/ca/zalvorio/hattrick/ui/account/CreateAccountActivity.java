/*
 * Collects the sign-up fields from AccountFieldsView, turns the spinner and program choices into
 * the ids the server expects, and sends them with RegisterUserCall.registerUser. The sign-up
 * button starts the request and shows a spinner while it runs. The result reaches the @Subscribe
 * handlers as RegisterUserCall events. Success replaces the whole task with SubscriptionActivity
 * in registration mode. Error shows the network error and re-enables the button.
 */
package ca.zalvorio.hattrick.ui.account;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.registration.RegisterUserCall;
import ca.zalvorio.hattrick.data.gen.AgeGroup;
import ca.zalvorio.hattrick.data.gen.Position;
import ca.zalvorio.hattrick.data.gen.Role;
import ca.zalvorio.hattrick.ui.FullBackgroundBaseActivity;
import ca.zalvorio.hattrick.ui.SubscriptionActivity;
import ca.zalvorio.hattrick.ui.view.AccountFieldsView;
import ca.zalvorio.hattrick.ui.view.ProgressButton;
import ca.zalvorio.hattrick.util.Util;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CreateAccountActivity extends FullBackgroundBaseActivity {

    private static final int REQUEST_CODE_EMAIL = 1;

    private static final String TAG = "CreateAccountActivity";

    private ProgressButton mSignupButton;

    private AccountFieldsView mAccountFieldsView;

    private ViewGroup mEditContainer;
    private ViewGroup mTotalContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        mEditContainer = findViewById(R.id.edit_container);
        mTotalContainer = findViewById(R.id.total_container);
        // getLayoutTransition returns null unless the layouts define one, so both containers must
        // have it. CHANGING animates size changes of the outer container. A zero
        // CHANGE_DISAPPEARING delay makes the other fields move as soon as one disappears.
        mTotalContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        mEditContainer.getLayoutTransition().setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        mAccountFieldsView = findViewById(R.id.account_fields_view);

        mSignupButton = findViewById(R.id.sign_up);
        mSignupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register(v);
            }
        });
    }

    private void register(View v) {
        // Nothing is sent when validation fails. When it passes but the network is down, only a
        // snackbar is shown.
        if (mAccountFieldsView.validateFields()) {
            if (Util.isNetworkAvailable(this)) {
                // The button stays disabled until a success or error event arrives, so a second
                // tap cannot send a second registration.
                mSignupButton.setSpinning(true);
                mSignupButton.setEnabled(false);
                String firstName = mAccountFieldsView.getFirstNameEditText().getText().toString().trim();
                String lastName = mAccountFieldsView.getLastNameEditText().getText().toString().trim();
                String email = mAccountFieldsView.getEmailEditText().getText().toString().trim();
                String password = mAccountFieldsView.getPasswordEditText().getText().toString().trim();
                // Spinner positions are one ahead of the array because the first entry is not a
                // province: position 3 reads abbreviation index 2. Position 0 would give index -1,
                // so this only works when a real province is selected.
                String province = getResources().getStringArray(
                        R.array.province_abbreviation)[mAccountFieldsView.getProvinceSpinner().getSelectedItemPosition() - 1];

                Position position = (Position) mAccountFieldsView.getPositionSpinner().getSelectedItem();
                // Stands at -1 when the spinner has no selected item. It is only sent when the
                // spinner is visible.
                long positionId = (position != null) ? position.getId() : -1;

                // Reads the Role at the selected position straight from the adapter, so that
                // adapter must hold Role objects at every selectable position.
                Long roleId =
                        ((Role) mAccountFieldsView.getRoleSpinner().getAdapter().getItem(mAccountFieldsView.getRoleSpinner().getSelectedItemPosition())).getId();

                List<Long> programIds = new ArrayList<>();
                // compile list of IDs for each AgeGroup the user selected
                HashMap<String, AgeGroup> ageGroups = new HashMap<String, AgeGroup>();
                for (int i = 0; i < mAccountFieldsView.getAgeGroups().size(); ++i) {
                    ageGroups.put(mAccountFieldsView.getAgeGroups().get(i).getName(),
                            mAccountFieldsView.getAgeGroups().get(i));
                }
                // Selections whose name has no age group are skipped without error, so programIds
                // can end up shorter than the selection.
                for (CharSequence program : mAccountFieldsView.getProgramSelections()) {
                    if (ageGroups.containsKey(program)) {
                        programIds.add(ageGroups.get(program).getId());
                    }
                }
                RegisterUserCall call = new RegisterUserCall(mEventBridge);
                // A hidden position spinner sends null instead of positionId, and an empty program
                // list sends null instead of an empty array.
                call.registerUser(firstName,
                        lastName,
                        email,
                        password,
                        province,
                        roleId,
                        mAccountFieldsView.getPositionSpinner().getVisibility() == View.VISIBLE ? positionId : null,
                        programIds.isEmpty() ? null : programIds.toArray(new Long[programIds.size()]));
            } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.error_no_network, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Subscribe
    public void onSuccess(RegisterUserCall.SuccessEvent successEvent) {
        LogHelper.d(TAG, "registered!");
        Intent intent = new Intent(CreateAccountActivity.this, SubscriptionActivity.class);
        // NEW_TASK with CLEAR_TASK removes this screen and everything below it, so Back from the
        // subscription screen cannot return to sign-up.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(SubscriptionActivity.ARG_REGISTRATION_FLOW, true);
        startActivity(intent);
        finish();
        // Resets the button even though finish was already called, which keeps its state
        // consistent while the activity is still on screen.
        mSignupButton.setSpinning(false);
        mSignupButton.setEnabled(true);
    }

    @Subscribe
    public void onError(RegisterUserCall.ErrorEvent errorEvent) {
        LogHelper.d(TAG, "saw failure");
        // Re-enables the button after showing the error, so the user can correct the fields and
        // sign up again.
        Util.handleNetworkError(findViewById(android.R.id.content), errorEvent.mException, true);
        mSignupButton.setSpinning(false);
        mSignupButton.setEnabled(true);
    }
}
