/*
 * Builds an account form as a compound view: first and last name, email, password, role, position,
 * province and a program picker backed by the stored age groups. init inflates the layout, loads
 * age groups, roles and positions from the DAO session, preselects the signed-in user's age
 * groups, and wires the spinners and the program dialog. Program choices live in two lists:
 * mProgramSelections holds the committed names, and mTempProgramSelections holds edits made while
 * the dialog is open, which are copied across only on OK. validateFields reads the widgets and
 * marks every failing field before it returns.
 */
package ca.zalvorio.hattrick.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.data.gen.AgeGroup;
import ca.zalvorio.hattrick.data.gen.Position;
import ca.zalvorio.hattrick.data.gen.Role;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.data.gen.UserToAgeGroup;
import ca.zalvorio.hattrick.library.NothingSelectedSpinnerAdapter;
import ca.zalvorio.hattrick.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccountFieldsView extends LinearLayout {

    /**
     * Holds the context last passed to setupProgramDialog; init sets it, so each tap on the
     * program row rebuilds the dialog with it.
     */
    private Context mDialogContext;
    private LayoutInflater mInflater;
    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private Spinner mRoleSpinner;
    private Spinner mPositionSpinner;
    private ViewGroup mProgramLayout;
    private TextView mProgramSelection;
    private Spinner mProvinceSpinner;
    private List<Position> mPositions;
    private List<Role> mRoles;
    private List<AgeGroup> mAgeGroups;
    /**
     * Committed program names, kept in mAgeGroups order. getProgramSelections returns this same
     * list, so callers see changes from later OK presses.
     */
    private ArrayList<CharSequence> mProgramSelections = new ArrayList<>();
    /**
     * Working copy that the dialog's checkboxes edit; it is refilled from the committed list each
     * time the dialog is built, and cleared on OK.
     */
    private ArrayList<CharSequence> mTempProgramSelections = new ArrayList<>();
    private AlertDialog mProgramDialog;

    public AccountFieldsView(Context context) {
        super(context);
        init(context);
    }

    public AccountFieldsView(Context context, AttributeSet attrs) {

        super(context, attrs);
        init(context);
    }

    public AccountFieldsView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        init(context);
    }

    public EditText getFirstNameEditText() {
        return mFirstNameEditText;
    }

    public EditText getLastNameEditText() {
        return mLastNameEditText;
    }

    public EditText getEmailEditText() {
        return mEmailEditText;
    }
    public EditText getPasswordEditText() {
        return mPasswordEditText;
    }

    public TextView getProgramSelection() {
        return mProgramSelection;
    }

    public Spinner getRoleSpinner() {
        return mRoleSpinner;
    }

    public Spinner getPositionSpinner() {
        return mPositionSpinner;
    }

    public Spinner getProvinceSpinner() {
        return mProvinceSpinner;
    }

    public ArrayList<CharSequence> getProgramSelections() {
        return mProgramSelections;
    }

    public List<AgeGroup> getAgeGroups() {
        return mAgeGroups;
    }

    public List<Position> getPositions() {
        return mPositions;
    }

    public List<Role> getRoles() {
        return mRoles;
    }

    private void init(Context context) {

        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.view_account_fields, this, true);

        mFirstNameEditText = findViewById(R.id.form_first_name);
        mLastNameEditText = findViewById(R.id.form_last_name);
        mEmailEditText = findViewById(R.id.form_email);
        mPasswordEditText = findViewById(R.id.form_password);
        mRoleSpinner = findViewById(R.id.role);
        mPositionSpinner = findViewById(R.id.position);
        mProgramLayout = findViewById(R.id.program);
        mProgramSelection = findViewById(R.id.program_selection);

        this.mProvinceSpinner = this.findViewById(R.id.province);
        List<String> provinces = Arrays.asList(this.getResources().getStringArray(R.array.canada_provinces));
        ArrayAdapter<String> provinceAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, provinces);
        // Each plain adapter is wrapped in NothingSelectedSpinnerAdapter with a title string, and
        // validateFields treats position 0 of each wrapped spinner as no choice.
        mProvinceSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                provinceAdapter,
                android.R.layout.simple_spinner_dropdown_item,
                this.getResources().getString(R.string.province_title),
                context));

        // Get list of all possible age groups
        mAgeGroups = App.mDaoSession.getAgeGroupDao().loadAll();

        // Get currently signed in user
        User user = User.getSignedInUser();

        // If a user is signed in, preselect their current age groups
        if(user != null) {

            user.resetAgeGroups();

            // The user's group names go into a set, then mAgeGroups is walked in order, so the
            // committed list follows the stored order and keeps only names found there. With
            // groups U8, U10, U12 and a user linked to U12 and U8, the list becomes U8, U12.
            Set<String> userAgeGroupNames = new HashSet<>();
            List<UserToAgeGroup> userToAgeGroups = user.getAgeGroups();

            for (UserToAgeGroup userToAgeGroup : userToAgeGroups) {
                userAgeGroupNames.add(userToAgeGroup.getAgeGroup().getName());
            }

            for(int i = 0; i < mAgeGroups.size(); i++) {
                String name = mAgeGroups.get(i).getName();
                if (userAgeGroupNames.contains(name)) {
                    mProgramSelections.add(name);
                }
            }
        }

        // Built once here so the dialog exists before any tap; this call also records the view's
        // context for later rebuilds.
        setupProgramDialog(context);

        mProgramLayout.setVisibility(View.VISIBLE);
        mProgramLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Rebuilding on every tap resets the checkboxes and the working copy from the
                // committed list, so edits left behind by closing the dialog without OK are
                // dropped. Because setupProgramDialog stores its context, this check passes after
                // init.
                if(mDialogContext != null) {
                    setupProgramDialog(mDialogContext);
                }
                mProgramDialog.show();
            }
        });

        mRoles = App.mDaoSession.getRoleDao().loadAll();

        mRoleSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                new RoleAdapter(mRoles),
                android.R.layout.simple_spinner_dropdown_item,
                this.getResources().getString(R.string.role_title),
                context));

        mRoleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The item comes from the wrapping adapter at the spinner's position. When that
                // item is null, or its role has no position, the position spinner is hidden, and
                // GONE also takes it out of validation.
                Role role = (Role) mRoleSpinner.getAdapter().getItem(position);

                if (role != null && role.getHasPosition()) {
                    mPositionSpinner.setVisibility(VISIBLE);
                } else {
                    mPositionSpinner.setVisibility(GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        mPositions = App.mDaoSession.getPositionDao().loadAll();

        mPositionSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                new PositionAdapter(mPositions),
                android.R.layout.simple_spinner_dropdown_item,
                this.getResources().getString(R.string.position_title),
                context));
    }

    /**
     * Returns an array parallel to mAgeGroups: index i is true when that group's name is
     * committed. For example, groups U8, U10, U12 with U10 committed give false, true, false. The
     * array seeds the dialog's checkboxes.
     */
    private boolean[] getCheckedPrograms() {

        boolean[] checkedPrograms = new boolean[mAgeGroups.size()];

        for(int i = 0; i < mAgeGroups.size(); i++) {
            String name = mAgeGroups.get(i).getName();
            checkedPrograms[i] = mProgramSelections.contains(name);
        }

        return checkedPrograms;
    }

    /**
     * Public, so a caller can supply another context, which is then reused on later taps. The item
     * names and the checkbox array both follow mAgeGroups, so the which index in the click
     * listener maps straight to programs[which].
     */
    public void setupProgramDialog(Context context) {

        mDialogContext = context;

        boolean[] programSelectionIsChosen = getCheckedPrograms();
        final CharSequence[] programs = new CharSequence[mAgeGroups.size()];

        for(int i = 0; i < mAgeGroups.size(); i++) {
            programs[i] = mAgeGroups.get(i).getName();
        }

        mTempProgramSelections.clear();
        mTempProgramSelections.addAll(mProgramSelections);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.program_title);
        // Checkbox changes touch only the working copy; the committed list stays as it was until
        // OK.
        builder.setMultiChoiceItems(programs, programSelectionIsChosen, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                // If the user checked the item, add it to the selected items
                if (isChecked) {
                    mTempProgramSelections.add(programs[which]);
                } else if (mTempProgramSelections.contains(programs[which])) {
                    // Else, if the item is already in the array, remove it
                    mTempProgramSelections.remove(programs[which]);
                }
            }
        });
        builder.setPositiveButton(getResources().getString(android.R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                // OK replaces the committed list with the working copy and then clears the copy.
                // The summary shows the default text when nothing is chosen, or the names joined
                // by Util.commaSeparatedString otherwise.
                mProgramSelections.clear();
                mProgramSelections.addAll(mTempProgramSelections);
                mTempProgramSelections.clear();

                if (mProgramSelections.isEmpty()) {
                    mProgramSelection.setText(getResources().getText(R.string.program_default));
                } else {
                    mProgramSelection.setText(Util.commaSeparatedString(mProgramSelections));
                }
            }
        });

        // Create the alert dialog
        mProgramDialog = builder.create();
    }

    /**
     * Each check runs even after an earlier one fails, so every invalid field shows its error at
     * once; the result is true only when none fail. Text is trimmed first, so a name of only
     * spaces counts as blank.
     */
    public boolean validateFields() {

        Resources resources = getResources();
        boolean isValid = true;
        String firstName = mFirstNameEditText.getText().toString().trim();
        String lastName = mLastNameEditText.getText().toString().trim();
        String email = mEmailEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString().trim();

        // Validate first name field
        if(firstName.equals("")) {
            mFirstNameEditText.setError(resources.getString(R.string.editText_error_blank));
            isValid = false;
        }

        // Validate last name field
        if(lastName.equals("")) {
            mLastNameEditText.setError(resources.getString(R.string.editText_error_blank));
            isValid = false;
        }

        // Validate email field
        if(mEmailEditText.getVisibility() == VISIBLE) {
            if (email.equals("")) {
                mEmailEditText.setError(resources.getString(R.string.editText_error_blank));
                isValid = false;
            } else if (!email.matches("^\\S+@\\S+$")) {
                mEmailEditText.setError(resources.getString(R.string.editText_error_email_invalid));
                isValid = false;
            }
        }

        // Validate role spinner
        int role = mRoleSpinner.getSelectedItemPosition();
        // Position 0 is the first row of the wrapping adapter; this code treats it as no choice,
        // just like INVALID_POSITION.
        if(role == Spinner.INVALID_POSITION || role == 0) {

            // The error is drawn on the row the spinner is showing: setError("") puts the error
            // icon on it, and its text is replaced in red. The cast assumes that row is a
            // TextView; when there is no selected view, only the result changes.
            TextView errorText = (TextView) mRoleSpinner.getSelectedView();

            if(errorText != null) {
                errorText.setError("");
                errorText.setTextColor(Color.RED);
                errorText.setText(getResources().getString(R.string.error_role_not_selected));
            }

            isValid = false;
        }

        // Validate position spinner
        if(mPositionSpinner.getVisibility() == VISIBLE) {

            // Checked only while visible, which the role listener decides.
            int position = mPositionSpinner.getSelectedItemPosition();

            if (position == Spinner.INVALID_POSITION || position == 0) {

                TextView errorText = (TextView) mPositionSpinner.getSelectedView();

                if(errorText != null) {
                    errorText.setError("");
                    errorText.setTextColor(Color.RED);
                    errorText.setText(getResources().getString(R.string.error_position_not_selected));
                }

                isValid = false;
            }
        }

        // Validate province spinner
        int province = mProvinceSpinner.getSelectedItemPosition();
        if(province == Spinner.INVALID_POSITION || province == 0) {

            TextView errorText = (TextView) mProvinceSpinner.getSelectedView();

            if(errorText != null) {
                errorText.setError("");
                errorText.setTextColor(Color.RED);
                errorText.setText(getResources().getString(R.string.error_province_not_selected));
            }

            isValid = false;
        }

        // Validate password field
        if(mPasswordEditText.getVisibility() == VISIBLE) {
            if (password.equals("")) {
                mPasswordEditText.setError(resources.getString(R.string.editText_error_blank));
                isValid = false;
            }

            // Both checks run, so a blank password also fails the length check and ends up with
            // the too-short message. Length is counted after trimming, so "  abc1234 " counts 7
            // and fails.
            if (password.length() < 8) {
                mPasswordEditText.setError(resources.getString(R.string.editText_error_password_short));
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * Shows roles by name in both the closed spinner and its drop-down, reusing a passed-in
     * TextView row when there is one. Every item reports id 0, so rows can be told apart only by
     * position.
     */
    class RoleAdapter extends BaseAdapter {

        List<Role> mRoles;

        public RoleAdapter(List<Role> roles) {

            this.mRoles = roles;
        }

        @Override public int getCount() {

            return this.mRoles.size();
        }

        @Override public Role getItem(int i) {

            return this.mRoles.get(i);
        }

        @Override public long getItemId(int i) {

            return 0;
        }

        @Override public View getView(int i, View view, ViewGroup viewGroup) {

            TextView textView;

            if (view == null) {
                // Inflated with the outer view's inflater and attachToRoot false, because the
                // adapter view adds the row itself.
                textView = (TextView) mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, viewGroup, false);
            } else {
                textView = (TextView) view;
            }

            textView.setText(getItem(i).getName());

            return textView;
        }
    }

    /**
     * Mirrors RoleAdapter for positions: the name goes on a reused or newly inflated drop-down
     * row, and every item has id 0.
     */
    class PositionAdapter extends BaseAdapter {

        List<Position> mPositions;

        public PositionAdapter(List<Position> positions) {

            this.mPositions = positions;
        }

        @Override public int getCount() {

            return this.mPositions.size();
        }

        @Override public Position getItem(int i) {

            return this.mPositions.get(i);
        }

        @Override public long getItemId(int i) {

            return 0;
        }

        @Override public View getView(int i, View view, ViewGroup viewGroup) {

            TextView position;

            if (view == null) {
                position = (TextView) mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, viewGroup, false);
            } else {
                position = (TextView) view;
            }

            position.setText(getItem(i).getName());

            return position;
        }
    }
}
