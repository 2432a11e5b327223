/*
 * A screen that shows a team's name and a share button for inviting teammates. The team id comes
 * from the launching intent's extra, or from saved state after recreation. The team is then loaded
 * from the local DAO, and if it is not found the activity finishes before building any views. The
 * share button passes the loaded team to TeamInviteManager.
 */
package ca.zalvorio.hattrick.ui.team;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.data.gen.Team;
import ca.zalvorio.hattrick.ui.base.BaseActivity;
import ca.zalvorio.hattrick.util.FontCache;
import ca.zalvorio.hattrick.util.Util;

public class TeamInviteActivity extends BaseActivity
{

    /**
     * The same key is used for the intent extra and the saved-state entry. Both hold a long.
     */
    public static final String EXTRA_TEAM_ID = "EXTRA_TEAM_ID";

    private Team               mTeam;
    private Long               mTeamId;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_team);
        setTitle(getResources().getString(R.string.team_invite_actionbar_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState != null)
        {
            // getLong returns 0 when the key is missing.
            mTeamId = savedInstanceState.getLong(EXTRA_TEAM_ID);
        }
        else
        {
            // The launching intent must carry extras with this key. A missing key gives id 0.
            mTeamId = getIntent().getExtras().getLong(EXTRA_TEAM_ID);
        }
        mTeam = App.mDaoSession.getTeamDao().load(mTeamId);

        if (mTeam == null)
        {
            // The return stops setupViews from running with a null team.
            finish();
            return;
        }

        setupViews();
    }

    @Override protected void onSaveInstanceState(Bundle outState)
    {
        // Only the id is saved. onCreate reloads the Team from the DAO.
        outState.putLong(EXTRA_TEAM_ID, mTeamId);

        super.onSaveInstanceState(outState);
    }

    @Override protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        Util.setUpArrow(getSupportActionBar());
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up closes this activity, allowing the exit transition, instead of navigating to
                // a parent.
                supportFinishAfterTransition();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupViews()
    {
        TextView teamnameTV = findViewById(R.id.activity_invite_team_textview_teamname);
        teamnameTV.setText(mTeam.getName());
        teamnameTV.setTypeface(FontCache.get("fonts/Roboto-Medium.ttf", App.sAppContext));
 
        View shareButton = findViewById(R.id.activity_invite_team_button_share);
        shareButton.setOnClickListener(new ShareInviteClickListener());
    }

    /*********************************************************************************/
    /** onClick Listeners **/
    /*********************************************************************************/

    private class ShareInviteClickListener implements View.OnClickListener
    {

        @Override public void onClick(View v)
        {
            // The team loaded in onCreate is used, which is never null once the views exist.
            TeamInviteManager.inviteTeammates(TeamInviteActivity.this, mTeam);
        }
    }

}
