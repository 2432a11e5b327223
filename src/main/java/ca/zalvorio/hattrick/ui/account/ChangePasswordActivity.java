/*
 * Hosts ChangePasswordFragment in a BaseSaveActivity, which takes the fragment from createFragment
 * and the title resource from getTitleId.
 */
package ca.zalvorio.hattrick.ui.account;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.ui.base.BaseSaveActivity;
import ca.zalvorio.hattrick.ui.base.BaseSaveDialogFragment;

public class ChangePasswordActivity extends BaseSaveActivity {

    @Override
    protected BaseSaveDialogFragment createFragment() {
        return ChangePasswordFragment.newInstance();
    }

    @Override
    protected int getTitleId() {
        return R.string.account_information_changepassword_title;
    }
}
