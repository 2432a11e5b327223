/*
 * A dialog that creates a new team, or edits one when a Team has been set; a null team means
 * create mode. The form holds a name field, a province spinner filled from a string array, and an
 * age-group spinner filled from all stored age groups in sorted order. Both spinners use position
 * 0 as a "nothing selected" hint row, so real entries sit one position later. Defaults come from
 * the signed-in user or from the edited team. save validates the fields, checks the network and
 * starts a create or update call, and the result events report to the listener.
 */
package ca.zalvorio.hattrick.ui.team;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.team.TeamCreateCall;
import ca.zalvorio.hattrick.api.team.TeamUpdateCall;
import ca.zalvorio.hattrick.data.gen.AgeGroup;
import ca.zalvorio.hattrick.data.gen.Team;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.data.gen.UserToAgeGroup;
import ca.zalvorio.hattrick.library.NothingSelectedSpinnerAdapter;
import ca.zalvorio.hattrick.ui.base.BaseSaveDialogFragment;
import ca.zalvorio.hattrick.util.Util;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TeamDialogFragment extends BaseSaveDialogFragment
{

    /**
     * teamId is the created or updated team's id on success and null on failure.
     */
    public interface TeamSaveFinishListener
    {

        void onSaveFinish(boolean success, Long teamId);

    }

    private EditText        mNameField;

    private Spinner         mProvinceSpinner;

    private Spinner         mAgeGroupSpinner;

    /**
     * Null selects create mode. It decides the dialog title, which call save makes and where the
     * default selections come from.
     */
    private Team            mTeam;

    /**
     * Kept in the same sorted order as the age-group spinner's entries, so spinner position p maps
     * to index p - 1 here.
     */
    private List<AgeGroup>  mAgeGroups;

    /**
     * The result handlers call this without a null check, so it must be set before a save
     * finishes.
     */
    private TeamSaveFinishListener mTeamSaveFinishListener;

    public static TeamDialogFragment newInstance(Team team)
    {
        TeamDialogFragment fragment = new TeamDialogFragment();
        fragment.setTeam(team);

        return fragment;
    }

    public void setTeam(Team team)
    {

        this.mTeam = team;
    }

    public void setOnTeamSaveFinishListener(TeamSaveFinishListener listener)
    {
        this.mTeamSaveFinishListener = listener;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title is picked by mode: create when no team is set, edit otherwise.
        dialog.setTitle(getString(mTeam == null ? R.string.team_create_dialog_title : R.string.team_edit_dialog_title));
        return dialog;
    }

    @Override public void onCreateSubview(LayoutInflater inflater, ViewGroup fragmentContainer, Bundle savedInstanceState)
    {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_create_team, fragmentContainer, true);

        mNameField = root.findViewById(R.id.fragment_create_team_edittext_name);

        mProvinceSpinner = root.findViewById(R.id.fragment_create_team_spinner_province);
        mAgeGroupSpinner = root.findViewById(R.id.fragment_create_team_spinner_agegroup);

        // These display names must be in the same order as the province_abbreviation array,
        // because save and selectProvince convert between the two by index.
        List<String> provinces = Arrays.asList(getResources().getStringArray(R.array.canada_provinces));
        ArrayAdapter<String> provinceAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, provinces);
        mProvinceSpinner.setAdapter(new NothingSelectedSpinnerAdapter(provinceAdapter, android.R.layout.simple_spinner_dropdown_item, getResources().getString(R.string.province_title),
                getActivity()));

        mAgeGroups = App.mDaoSession.getAgeGroupDao().loadAll();
        // Uses AgeGroup's natural ordering. This fixes the order that both the spinner labels and
        // save's index lookup depend on.
        Collections.sort(mAgeGroups);
        List<String> groups = new ArrayList<>();
        for (AgeGroup ageGroup : mAgeGroups)
        {
            groups.add(ageGroup.getName());
        }

        ArrayAdapter<String> groupAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, groups);
        mAgeGroupSpinner.setAdapter(new NothingSelectedSpinnerAdapter(groupAdapter, android.R.layout.simple_spinner_dropdown_item, getResources().getString(R.string.team_program),
                getActivity()));

        // Only edit mode prefills the name. Create mode leaves it blank.
        if (mTeam != null)
        {
            mNameField.setText(mTeam.getName());
        }

        // default to the user's assigned province and age group. User can change.
        selectProvince();
        // This runs after both adapters are set, so the selection positions count the hint row.
        selectAgeGroup();
    }

    @Override protected boolean save()
    {
        boolean validated = validateFields();
        if (validated)
        {
            if (Util.isNetworkAvailable(App.sAppContext))
            {
                // Validation has already ruled out positions -1 and 0. Subtracting one skips the
                // hint row: position 3 picks abbreviation index 2.
                String province = getResources().getStringArray(R.array.province_abbreviation)[mProvinceSpinner.getSelectedItemPosition() - 1];
                long ageGroupId = mAgeGroups.get(mAgeGroupSpinner.getSelectedItemPosition() - 1).getId();

                if (mTeam == null)
                {
                    new TeamCreateCall(mEventBridge).createTeam(mNameField.getText().toString(), ageGroupId, province);
                }
                else
                {
                    new TeamUpdateCall(mEventBridge).updateTeam(mNameField.getText().toString(), ageGroupId, province, mTeam.getId());
                }
                // True only means a request was sent. Success or failure arrives later through the
                // event handlers below.
                return true;
            }
            else
            {
                // With no network, nothing is sent and save returns false.
                Snackbar.make(getView(), R.string.error_no_network, Snackbar.LENGTH_LONG).show();
            }
        }
        return false;
    }

    /**
     * Select the default province to the logged in user's given province. User
     * can change.
     */
    private void selectProvince()
    {

        // Create mode defaults to the signed-in user's province, and edit mode to the team's. A
        // null value leaves the spinner untouched.
        boolean isUserForm = mTeam == null;

        String provinceAbbrev = isUserForm ? User.getSignedInUser().getState() : mTeam.getState();
        if (provinceAbbrev != null)
        {
            List<String> provinces = Arrays.asList(getResources().getStringArray(R.array.province_abbreviation));
            // An abbreviation missing from the array gives -1 + 1 = 0, the hint row. A match at
            // index 4 selects position 5.
            int provinceIndex = provinces.indexOf(provinceAbbrev) + 1;
            mProvinceSpinner.setSelection(provinceIndex);
        }
    }

    /**
     * Select the default age group to the logged in user's given age group.
     * User can change.
     */
    private void selectAgeGroup()
    {

        boolean isUserForm = mTeam == null;

        AgeGroup ageGroup = null;
        if (isUserForm)
        {

            // Only the user's first age group is used as the default.
            List<UserToAgeGroup> groups = User.getSignedInUser().getAgeGroups();
            if (groups != null && groups.size() > 0)
            {
                ageGroup = groups.get(0).getAgeGroup();
            }
        }
        else
        {
            ageGroup = mTeam.getAgeGroup();
        }

        if (ageGroup != null)
        {
            // indexOf compares with AgeGroup.equals. An absent group gives 0, which leaves the
            // hint row selected.
            int groupIndex = mAgeGroups.indexOf(ageGroup) + 1;
            mAgeGroupSpinner.setSelection(groupIndex);
        }
    }

    /**
     * Validates team's user-entered data.
     * 
     * @return true if all fields are valid, false otherwise
     */
    private boolean validateFields()
    {
        Resources r = getResources();
        boolean validated = true;

        // A name that is empty or only whitespace is rejected.
        if (mNameField.getText().toString().trim().equals(""))
        {
            mNameField.setError(r.getString(R.string.editText_error_blank));
            validated = false;
        }

        int provinceSelectedItemPosition = mProvinceSpinner.getSelectedItemPosition();
        // -1 means no selection and 0 means the hint row. Both count as unset, and the hint's
        // displayed text is replaced by a red error message.
        if (provinceSelectedItemPosition == -1 || provinceSelectedItemPosition == 0)
        {
            TextView errorText = (TextView) mProvinceSpinner.getSelectedView();
            // The empty string still puts the view into its error state, while the red text
            // carries the actual message.
            errorText.setError("");
            errorText.setTextColor(Color.RED);
            errorText.setText(getResources().getString(R.string.error_province_not_selected));
            validated = false;
        }

        int ageGroupSelectedItemPosition = mAgeGroupSpinner.getSelectedItemPosition();
        if (ageGroupSelectedItemPosition == -1 || ageGroupSelectedItemPosition == 0)
        {
            TextView errorText = (TextView) mAgeGroupSpinner.getSelectedView();
            errorText.setError("");
            errorText.setTextColor(Color.RED);
            errorText.setText(getResources().getString(R.string.error_agegroup_not_selected));
            validated = false;
        }

        // Every check runs even after one fails, so all invalid fields are marked at once.
        return validated;
    }

    /*********************************************************************************/
    /** EventBridge callbacks **/
    /*********************************************************************************/

    @Subscribe public void onUpdateSuccess(TeamUpdateCall.SuccessEvent event)
    {
        // The listener gets the updated team's id. Progress is not reset here.
        mTeamSaveFinishListener.onSaveFinish(true, event.getId());
    }

    @Subscribe public void onUpdateError(TeamUpdateCall.ErrorEvent event)
    {
        // Clearing progress lets the user retry. The listener gets failure with a null id.
        Util.handleNetworkError(getView(), event.mException, false);
        setProgress(false);
        mTeamSaveFinishListener.onSaveFinish(false, null);
    }

    @Subscribe public void onCreateSuccess(TeamCreateCall.SuccessEvent event)
    {
        // Same as an update: the listener receives the new team's id.
        mTeamSaveFinishListener.onSaveFinish(true, event.getId());
    }

    @Subscribe public void onCreateError(TeamCreateCall.ErrorEvent event)
    {
        // Handled exactly like an update error.
        Util.handleNetworkError(getView(), event.mException, false);
        setProgress(false);
        mTeamSaveFinishListener.onSaveFinish(false, null);
    }

}
