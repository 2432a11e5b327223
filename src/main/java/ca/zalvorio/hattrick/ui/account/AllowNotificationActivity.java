/*
 * Asks the user whether to allow push notifications and applies the choice through AirshipHelper.
 * Both buttons then open SectionActivity with the new-task and clear-top flags and finish this
 * screen, so the choice is made once per visit, and Back doesn't return here.
 */
package ca.zalvorio.hattrick.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.library.airship.AirshipHelper;
import ca.zalvorio.hattrick.ui.FullBackgroundBaseActivity;
import ca.zalvorio.hattrick.ui.SectionActivity;
import ca.zalvorio.hattrick.util.FontCache;

public class AllowNotificationActivity extends FullBackgroundBaseActivity {

	// Activity views
	private Button mAllowNotifications;
	private Button mNoNotifications;
	private TextView mWelcomeTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_allow_notification);

		mWelcomeTextView = findViewById(R.id.welcome);
		mAllowNotifications = findViewById(R.id.allow_notifications);
		mNoNotifications = findViewById(R.id.no_notifications);

		mWelcomeTextView.setTypeface(FontCache.get("fonts/Roboto-Medium.ttf", this));

		mAllowNotifications.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AirshipHelper.enablePush();

				// Both buttons take the same path onward; they differ only in enabling or
				// disabling push.
				Intent i = new Intent(AllowNotificationActivity.this, SectionActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		});

		mNoNotifications.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AirshipHelper.disablePush();

				Intent i = new Intent(AllowNotificationActivity.this, SectionActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		});
	}
}
