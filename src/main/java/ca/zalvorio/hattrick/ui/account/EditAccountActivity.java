/*
 * Hosts EditAccountFragment in a BaseSaveActivity, which uses createFragment for its content and
 * getTitleId for its title.
 */
package ca.zalvorio.hattrick.ui.account;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.ui.base.BaseSaveActivity;
import ca.zalvorio.hattrick.ui.base.BaseSaveDialogFragment;

public class EditAccountActivity extends BaseSaveActivity {

    @Override
    protected BaseSaveDialogFragment createFragment() {
        return EditAccountFragment.newInstance();
    }

    @Override
    protected int getTitleId() {
        return R.string.account_information_edit_title;
    }
}
