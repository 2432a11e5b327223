/*
 * A dialog for editing one team membership: the admin flag, the role and an optional position,
 * plus a remove button that deletes the membership after confirmation. The role and position
 * spinners list every stored entry behind a hint row at position 0, and they are preselected from
 * the membership. The position spinner is shown only while the selected role has a position, and
 * only then is a position required. save sends an update and remove sends a delete. The result
 * events reset progress and report to the base's mSaveFinishListener. The membership id is saved
 * in state so the membership can be reloaded from the DAO.
 */
package ca.zalvorio.hattrick.ui.team;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.team.TeamMembershipDeleteCall;
import ca.zalvorio.hattrick.api.team.TeamMembershipUpdateCall;
import ca.zalvorio.hattrick.data.gen.Position;
import ca.zalvorio.hattrick.data.gen.Role;
import ca.zalvorio.hattrick.data.gen.TeamMembership;
import ca.zalvorio.hattrick.library.NothingSelectedSpinnerAdapter;
import ca.zalvorio.hattrick.ui.base.BaseSaveDialogFragment;
import ca.zalvorio.hattrick.ui.view.ProgressButton;
import ca.zalvorio.hattrick.util.Util;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import java.util.List;

public class TeamMemberDialogFragment extends BaseSaveDialogFragment
{
    private static final String STATE_MEMBERSHIP_ID = "membershipId";

    /**
     * Nearly every method dereferences this, so it must be set before the dialog is created.
     */
    private TeamMembership mMembership;

    private Spinner mRoleSpinner;
    private Spinner mPositionSpinner;
    private ProgressButton mRemoveButton;

    private SwitchCompat mAdminSwitch;

    /**
     * These lists back the adapters. Spinner position p corresponds to index p - 1.
     */
    private List<Role>     mRoles;
    private List<Position> mPositions;

    /**
     * Kept so RoleAdapter and PositionAdapter can inflate their rows.
     */
    private LayoutInflater mInflater;

    public static TeamMemberDialogFragment newInstance(TeamMembership membership)
    {
        TeamMemberDialogFragment fragment = new TeamMemberDialogFragment();
        fragment.setMembership(membership);
        return fragment;
    }

    public void setMembership(TeamMembership membership)
    {
    	this.mMembership = membership;
    }

    /**
     * The retained instance keeps the membership across configuration changes; after the process
     * was killed it is loaded again by its saved id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            // A missing id gives getLong's 0. This replaces any membership set through
            // setMembership with the stored copy.
            mMembership = App.mDaoSession.getTeamMembershipDao().load(savedInstanceState.getLong(STATE_MEMBERSHIP_ID));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_MEMBERSHIP_ID, mMembership.getId());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getString(R.string.team_member_dialog_edit_title, mMembership.getUser().getFullName()));
        return dialog;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base layout contains the delete button. This dialog makes it visible and routes
        // clicks through a confirmation.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        mRemoveButton = root.findViewById(R.id.fragment_save_button_delete);
        mRemoveButton.setVisibility(View.VISIBLE);
        mRemoveButton.setOnClickListener(new OnRemoveClickListener());
        mInflater = inflater;
        return root;
    }

    /**
     * Removal reuses the base progress state, but afterwards turns off the save button's spinner
     * so only the remove button spins. Disabling that button blocks a second delete while one is
     * running.
     */
    private void setRemoveProgress(boolean removing) {
        setProgress(removing);
        mSaveButton.setSpinning(false);
        mRemoveButton.setSpinning(removing);
        mRemoveButton.setEnabled(!removing);
    }

    @Override public void onCreateSubview(LayoutInflater inflater, ViewGroup fragmentContainer, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_edit_member, fragmentContainer, true);

        mAdminSwitch = root.findViewById(R.id.fragment_edit_team_switch_admin);
        mRoleSpinner = root.findViewById(R.id.fragment_edit_team_spinner_role);
        mPositionSpinner = root.findViewById(R.id.fragment_edit_team_spinner_position);

        // setup admin state
        mAdminSwitch.setChecked(mMembership.getAdmin());

        // setup role spinner
        mRoles = App.mDaoSession.getRoleDao().loadAll();
        // Roles appear in the DAO's load order, unsorted.
        mRoleSpinner.setAdapter(new NothingSelectedSpinnerAdapter(new RoleAdapter(mRoles), android.R.layout.simple_spinner_dropdown_item, getResources().getString(R.string.role_title),
                getActivity()));
        
        mRoleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The item comes from the wrapped adapter. A null item hides the position spinner,
				// just like a role whose getHasPosition is false.
				Role role = (Role) mRoleSpinner.getAdapter().getItem(position);
				if (role != null && role.getHasPosition())
                {
                    // Visibility also decides whether validateFields requires a position.
                    mPositionSpinner.setVisibility(View.VISIBLE);
                }
				else {
					mPositionSpinner.setVisibility(View.GONE);
				}
			}

			@Override public void onNothingSelected(AdapterView<?> parent)
			{
				// Do nothing
			}
		});

		// setup position spinner
        mPositions = App.mDaoSession.getPositionDao().loadAll();
        mPositionSpinner.setAdapter(new NothingSelectedSpinnerAdapter(new PositionAdapter(mPositions), android.R.layout.simple_spinner_dropdown_item, getResources().getString(R.string.position_title),
                getActivity()));

        // Changing the role selection fires the listener above, which sets the position spinner's
        // visibility.
        selectRole();
        selectPosition();

    }

    @Override protected boolean save() {
        boolean validated = validateFields();

        if (validated)
        {
            if (Util.isNetworkAvailable(App.sAppContext))
            {
                boolean admin = mAdminSwitch.isChecked();
                // getItem on the wrapping adapter takes the raw spinner position, so no manual
                // minus one is needed here. Validation guarantees the position is at least 1.
                long roleId =  ((Role) mRoleSpinner.getAdapter().getItem(mRoleSpinner.getSelectedItemPosition())).getId();

                // optional
                Position position = (Position) mPositionSpinner.getSelectedItem();
                // A null selection, such as the hint row, sends a null position id.
                Long positionId = position == null ? null: position.getId();
                new TeamMembershipUpdateCall(mEventBridge).updateMembership(admin, roleId, positionId, mMembership);
                // True only means the update request was sent.
                return true;
            }
            else
            {
                Snackbar.make(getView(), R.string.error_no_network, Snackbar.LENGTH_LONG).show();
            }
        }

        return false;
    }

    private void removeMember()
    {
        // Progress is set before the request, so the remove button is already disabled.
        setRemoveProgress(true);
    	new TeamMembershipDeleteCall(mEventBridge).deleteMembership(mMembership.getId());
    }

    class OnRemoveClickListener implements View.OnClickListener
	{

		@Override public void onClick(View v)
		{
			// Only the positive button deletes. The negative button has no listener and just
			// closes the alert.
			String fullName = mMembership.getUser().getFullName();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.team_member_dialog_remove_title, fullName));
            builder.setMessage(getString(R.string.team_member_dialog_remove_message, fullName, mMembership.getTeam().getName()));
            builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener()
                    {

                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            removeMember();
                        }
                    });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
		}
	}

    private void selectPosition() {

    	// A membership without a position leaves the spinner unchanged.
    	Position position = mMembership.getPosition();
        if (position != null)
        {
            int positionIndex = mPositions.indexOf(position) + 1;
            mPositionSpinner.setSelection(positionIndex);
        }
    }
    
    private void selectRole() {
    	// A role missing from mRoles gives -1 + 1 = 0, the hint row. A role at index 2 selects
    	// position 3.
    	int roleIndex = mRoles.indexOf(mMembership.getRole()) + 1;
        mRoleSpinner.setSelection(roleIndex);
    }

    /**
     * Validates user-entered data.
     *
     * @return true if all fields are valid, false otherwise
     */
    private boolean validateFields()
    {
        boolean validated = true;
        int roleSelectedItemPosition = mRoleSpinner.getSelectedItemPosition();
        // -1 means no selection and 0 means the hint row. Both are rejected, with red text in
        // place of the hint.
        if (roleSelectedItemPosition == -1 || roleSelectedItemPosition == 0)
        {
            TextView errorText = (TextView) mRoleSpinner.getSelectedView();
            errorText.setError("");
            errorText.setTextColor(Color.RED);
            errorText.setText(getResources().getString(R.string.error_role_not_selected));
            validated = false;
        }

        // A position is required only while the spinner is visible, that is, when the selected
        // role has positions.
        if (mPositionSpinner.getVisibility() == View.VISIBLE) {
            int positionSelectedItemPosition = mPositionSpinner.getSelectedItemPosition();
            if (positionSelectedItemPosition == -1 || positionSelectedItemPosition == 0)
            {
                TextView errorText = (TextView) mPositionSpinner.getSelectedView();
                errorText.setError("");
                errorText.setTextColor(Color.RED);
                errorText.setText(getResources().getString(R.string.error_position_not_selected));
                validated = false;
            }
        }

        // Both checks run, so both errors can show at once.
        return validated;
    }

    /*********************************************************************************/
    /** EventBridge callbacks **/
    /*********************************************************************************/

    @Subscribe
    public void onRemoveSuccess(TeamMembershipDeleteCall.SuccessEvent event)
    {
        // Reports success without resetting progress.
        mSaveFinishListener.onSaveFinish(true);
    }

    @Subscribe
    public void onRemoveError(TeamMembershipDeleteCall.ErrorEvent event)
    {
        Util.handleNetworkError(getView(), event.mException, false);
        // Clearing the remove progress re-enables the remove button so the user can retry.
        setRemoveProgress(false);
        mSaveFinishListener.onSaveFinish(false);
    }
    
    @Subscribe
    public void onUpdateSuccess(TeamMembershipUpdateCall.SuccessEvent event)
    {
    	mSaveFinishListener.onSaveFinish(true);
    }
    
    @Subscribe
    public void onUpdateError(TeamMembershipUpdateCall.ErrorEvent event)
    {
    	Util.handleNetworkError(getView(), event.mException, false);
        // An update failure resets only the general progress, then reports failure.
        setProgress(false);
        mSaveFinishListener.onSaveFinish(false);
    }

    /**
     * A minimal adapter that shows role names. Item ids are always 0, which is why save reads the
     * id from the item itself.
     */
    class RoleAdapter extends BaseAdapter
    {

        List<Role> mRoles;

        public RoleAdapter(List<Role> roles)
        {

            this.mRoles = roles;
        }

        @Override public int getCount()
        {
            return mRoles.size();
        }

        @Override public Role getItem(int position)
        {
            return mRoles.get(position);
        }

        @Override public long getItemId(int position)
        {
            return 0;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView textView;
            if (convertView == null)
            {
                // A new row is inflated only when no recycled view is passed in.
                textView = (TextView) mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            else
            {
                textView = (TextView) convertView;
            }

            Role role = getItem(position);
            textView.setText(role.getName());
            return textView;
        }
    }

    /**
     * Same pattern as RoleAdapter, for positions. Ids are always 0 and save reads the id from the
     * item.
     */
    class PositionAdapter extends BaseAdapter
    {

        List<Position> mPositions;

        public PositionAdapter(List<Position> positions)
        {

            this.mPositions = positions;
        }

        @Override public int getCount()
        {
            return mPositions.size();
        }

        @Override public Position getItem(int position)
        {
            return mPositions.get(position);
        }

        @Override public long getItemId(int position)
        {
            return 0;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView textView;
            if (convertView == null)
            {
                textView = (TextView) mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            else
            {
                textView = (TextView) convertView;
            }

            Position positionItem = getItem(position);
            textView.setText(positionItem.getName());
            return textView;
        }
    }

}
