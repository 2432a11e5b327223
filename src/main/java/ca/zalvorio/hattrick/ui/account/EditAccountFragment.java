/*
 * Edits the signed-in user's profile with the same AccountFieldsView used at sign-up, but with the
 * email and password fields hidden. onCreateSubview fills the fields from User.getSignedInUser(),
 * mapping the stored province, role and position back to spinner positions. save reverses that
 * mapping and sends the result with UpdateUserCall.updateUser. Success and error arrive as
 * UpdateUserCall events that report to mSaveFinishListener. The +1 offsets used when selecting and
 * the -1 offsets used when saving must stay paired.
 */
package ca.zalvorio.hattrick.ui.account;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.user.UpdateUserCall;
import ca.zalvorio.hattrick.data.gen.AgeGroup;
import ca.zalvorio.hattrick.data.gen.Position;
import ca.zalvorio.hattrick.data.gen.Role;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.data.gen.UserToAgeGroup;
import ca.zalvorio.hattrick.ui.base.BaseSaveDialogFragment;
import ca.zalvorio.hattrick.ui.view.AccountFieldsView;
import ca.zalvorio.hattrick.util.Util;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class EditAccountFragment extends BaseSaveDialogFragment {

    private AccountFieldsView mAccountFieldsView;

    public EditAccountFragment() {
    }

    public static EditAccountFragment newInstance() {
        return new EditAccountFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getString(R.string.account_information_edit_title));

        return dialog;
    }

    @Override
    public void onCreateSubview(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        // attachToRoot true adds the layout to container and returns container, so the views below
        // are found inside it.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_edit_account, container,
                                                      true);

        ViewGroup editContainer =
                root.findViewById(R.id.fragment_edit_account_container);
        mAccountFieldsView = root.findViewById(R.id.account_fields_view);

        // A zero CHANGE_DISAPPEARING delay lets the fields below move up at once when a field such
        // as the position spinner disappears. getLayoutTransition is null unless the layout
        // defines one.
        editContainer.getLayoutTransition().setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        // Hidden because save sends neither email nor password. They are changed in their own
        // dialogs.
        mAccountFieldsView.getEmailEditText().setVisibility(View.GONE);
        mAccountFieldsView.getPasswordEditText().setVisibility(View.GONE);

        // Called before setupUserData, so the program picker is set up before the saved programs
        // are written into its field.
        mAccountFieldsView.setupProgramDialog(getActivity());
        setupUserData();
    }

    private void setupUserData() {
        User user = User.getSignedInUser();

        // Expects a signed-in user. Name fields are filled directly, and the spinners are set by
        // the select methods below.
        mAccountFieldsView.getFirstNameEditText().setText(user.getFirstName());
        mAccountFieldsView.getLastNameEditText().setText(user.getLastName());

        List<String> programNames = new ArrayList<>();

        for (UserToAgeGroup userToAgeGroup : user.getAgeGroups()) {
            programNames.add(userToAgeGroup.getAgeGroup().getName());
        }
        // With no age groups the field keeps its existing text instead of being set to an empty
        // string.
        if (programNames.size() > 0) {
            mAccountFieldsView.getProgramSelection().setText(Util.commaSeparatedString(programNames));
        }

        selectRole(user);
        selectPosition(user);
        selectProvince(user);
    }

    private void selectProvince(User user) {
        String province = user.getState();
        // indexOf returns -1 for a province not in the array, which the +1 below turns into
        // spinner position 0, the entry before the provinces.
        int i = Arrays.asList(getResources().getStringArray(R.array.province_abbreviation)).indexOf(
                province);
        // The array and spinner are offset by one: abbreviation index 2 selects position 3,
        // matching the -1 used in save.
        mAccountFieldsView.getProvinceSpinner().setSelection(i + 1);
    }

    private void selectPosition(User user) {
        Position position = user.getPosition();

        // With no stored position the spinner keeps its current selection. A position missing from
        // getPositions gives -1 + 1 = 0.
        if (position != null) {
            int i = mAccountFieldsView.getPositions().indexOf(position);
            mAccountFieldsView.getPositionSpinner().setSelection(i + 1);
        }
    }

    private void selectRole(User user) {
        // Matching depends on Role equality with the list entries. A role not found selects
        // position 0.
        int i = mAccountFieldsView.getRoles().indexOf(user.getRole());
        mAccountFieldsView.getRoleSpinner().setSelection(i + 1);
    }

    @Override
    protected boolean save() {
        if (mAccountFieldsView.validateFields()) {
            if (Util.isNetworkAvailable(App.sAppContext)) {
                String firstName = mAccountFieldsView.getFirstNameEditText().getText().toString()
                                                     .trim();
                String lastName = mAccountFieldsView.getLastNameEditText().getText().toString()
                                                    .trim();

                // Reverses the +1 from selectProvince: position 3 reads abbreviation index 2.
                // Position 0 would index -1, so a real province must be selected.
                String province = getResources().getStringArray(R.array.province_abbreviation)[mAccountFieldsView.getProvinceSpinner().getSelectedItemPosition() - 1];

                Position position = (Position) mAccountFieldsView.getPositionSpinner().getSelectedItem();
                // Stands at -1 only when nothing is selected. It is only sent when the position
                // spinner is visible.
                long positionId = (position != null) ? position.getId() : -1;

                // Reads the Role at the selected position directly from the adapter, so that
                // adapter must hold Role objects there.
                Long roleId =
                        ((Role) mAccountFieldsView.getRoleSpinner().getAdapter().getItem(mAccountFieldsView.getRoleSpinner().getSelectedItemPosition())).getId();

                List<AgeGroup> ageGroups = mAccountFieldsView.getAgeGroups();
                List<Long> programIds = new ArrayList<>();
                // compile list of IDs for each AgeGroup the user selected
                HashMap<String, AgeGroup> ageGroupHashMap = new HashMap<String, AgeGroup>();
                for (int i = 0; i < ageGroups.size(); ++i) {
                    ageGroupHashMap.put(ageGroups.get(i).getName(), ageGroups.get(i));
                }
                // Names with no matching age group are skipped, so only known groups are sent.
                for (CharSequence program : mAccountFieldsView.getProgramSelections()) {
                    if (ageGroupHashMap.containsKey(program)) {
                        programIds.add(ageGroupHashMap.get(program).getId());
                    }
                }

                UpdateUserCall call = new UpdateUserCall(mEventBridge);
                // A hidden position spinner sends null for the position, and no matched programs
                // sends null instead of an empty array.
                call.updateUser(firstName,
                        lastName,
                        province,
                        roleId,
                        mAccountFieldsView.getPositionSpinner().getVisibility() == View.VISIBLE ? positionId : null,
                        programIds.isEmpty() ? null : programIds.toArray(new Long[programIds.size()]));
                return true; // api callback reports the result
            } else {
                Snackbar.make(getView(), R.string.error_no_network, Snackbar.LENGTH_LONG).show();
            }
        }

        return false;
    }

    @Subscribe
    public void onSuccess(UpdateUserCall.SuccessEvent successEvent) {
        mSaveFinishListener.onSaveFinish(true);
    }

    @Subscribe
    public void onError(UpdateUserCall.ErrorEvent errorEvent) {
        Util.handleNetworkError(getView(), errorEvent.mException, false);
        // Clears progress before reporting failure, so the dialog can be edited and saved again.
        setProgress(false);
        mSaveFinishListener.onSaveFinish(false);
    }
}
