/*
 * Builds a plain-text share chooser that invites people to a team. The subject names the team and
 * the body carries the team's invite link. When a user is signed in, the body also includes their
 * full name.
 */
package ca.zalvorio.hattrick.ui.team;

import android.content.Context;

import androidx.core.app.ShareCompat;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.data.gen.Team;
import ca.zalvorio.hattrick.data.gen.User;

public class TeamInviteManager {

    private static final String TAG = TeamInviteManager.class.getSimpleName();

    public static void inviteTeammates(Context context, Team team) {
        // A null context or team is logged and ignored, and no chooser appears.
        if (context == null || team == null) {
            LogHelper.w(TAG, "Invalid parameters for inviteTeammates method");
            return;
        }

        User user = User.getSignedInUser();
        String emailSubject = context.getString(R.string.team_invite_share_intent_email_subject, team.getName());
        // With no signed-in user, a message without a sender name is used.
        String shareMessage = user != null ? context.getString(R.string.team_invite_share_intent_email_message_text, user.getFullName(), team.getName(), team.getInviteLink())
                : context.getString(R.string.team_invite_share_intent_text_message, team.getName(), team.getInviteLink());

        // The text/plain type lets both email and messaging apps offer themselves in the chooser.
        new ShareCompat.IntentBuilder(context).setChooserTitle(R.string.team_invite_share_title).setSubject(emailSubject).setText(shareMessage).setType("text/plain").startChooser();
    }
}
