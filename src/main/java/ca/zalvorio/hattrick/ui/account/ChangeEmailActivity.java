/*
 * Full-screen change-email form, giving BaseSaveActivity its title and a new ChangeEmailFragment;
 * tablets show that fragment as a dialog instead.
 */
package ca.zalvorio.hattrick.ui.account;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.ui.base.BaseSaveActivity;
import ca.zalvorio.hattrick.ui.base.BaseSaveDialogFragment;

public class ChangeEmailActivity extends BaseSaveActivity {

	@Override
	protected int getTitleId() {
		return R.string.account_information_changeemail_title;
	}

	@Override
	protected BaseSaveDialogFragment createFragment() {
		return ChangeEmailFragment.newInstance();
	}
}
