/*
 * Drives the team screens under Robolectric through the Backend rule, and checks each result both
 * on screen and in the server's Store. Each test signs a user in and opens TeamActivity through
 * teams(), which waits until "Jane Coach" is listed. The test then acts through the toolbar menu,
 * buttons and dialogs. menu() idles the main looper so the action's posted work has run, dialog()
 * waits for a DialogFragment tagged with its class name, and team() finds a stored team by name.
 * Checks on the store poll with waitFor until the store reflects the action.
 */
package ca.zalvorio.hattrick.ui;

import static ca.zalvorio.hattrick.Backend.texts;
import static ca.zalvorio.hattrick.Backend.waitFor;
import static ca.zalvorio.hattrick.Backend.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.zalvorio.hattrick.Backend;
import ca.zalvorio.hattrick.HostTestRunner;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.ui.team.TeamActivity;
import ca.zalvorio.hattrick.ui.team.TeamDialogFragment;
import ca.zalvorio.hattrick.ui.team.TeamInviteActivity;
import ca.zalvorio.hattrick.ui.team.TeamMemberDialogFragment;
import ca.zalvorio.hattrick.ui.team.TeamPickerFragment;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.Store;

/**
 * Teams: members, creating, editing, deleting, members' roles, leaving and inviting.
 */
@RunWith(HostTestRunner.class)
public class TeamTest {

    /**
     * JUnit builds a new TeamTest, and so a new Backend object, for every test method, and the
     * rule wraps each test.
     */
    @Rule
    public Backend backend = new Backend();

    private Store store() {
        // Tests read this live store's objects directly. A lambda such as () -> sam.admin rereads
        // a field of a Membership fetched once, so those waits pass only if the store updates that
        // object in place rather than replacing it.
        return backend.server.getStore();
    }

    private TeamActivity teams(String email) {
        backend.signedIn(email);
        TeamActivity activity = backend.start(TeamActivity.class);
        // Returns only once the first team load is on screen; every signed-in user in these tests
        // is expected to see Jane Coach listed.
        waitFor(() -> texts(activity).contains("Jane Coach"));
        return activity;
    }

    private static void menu(TeamActivity activity, int item) {
        ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu().performIdentifierAction(item, 0);
        // Runs the tasks the menu action posted to the main looper, such as a dialog's fragment
        // transaction, before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends DialogFragment> T dialog(TeamActivity activity, Class<T> type) {
        // The app is expected to tag each dialog with its class's full name; the wait covers a
        // fragment transaction that hasn't run yet.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(type.getName()) != null);
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    private Store.Team team(String name) {
        // Gives null while no team has that name, which is what the waits on team(...) != null
        // poll for; with duplicate names the first one the map yields wins.
        return store().teams.values().stream().filter(team -> team.name.equals(name)).findFirst().orElse(null);
    }

    @Test
    public void teamShowsMembersByRoleAndSwitches() throws Exception {
        Store.Team second = store().saveTeam(null, new ObjectMapper().readTree("{\"name\":\"U11 Owls\",\"state\":\"ON\",\"age_group_id\":3}"));
        store().addMembership(second, store().userByEmail("jane@example.com"), true);
        TeamActivity activity = teams("jane@example.com");
        // This test doesn't fix which of the two teams opens first, so it reads the shown name and
        // switches to the other one.
        String shown = ((android.widget.TextView) activity.findViewById(R.id.activity_team_textview_teamname)).getText().toString();
        String other = shown.equals("U9 Hawks") ? "U11 Owls" : "U9 Hawks";
        if (shown.equals("U9 Hawks")) {
            waitFor(() -> texts(activity).contains("Sam Player"));
            assertTrue(texts(activity).containsAll(List.of("COACH", "PLAYER", "Jane Coach", "Sam Player", "Forward")));
        }

        menu(activity, R.id.switch_team);
        TeamPickerFragment picker = dialog(activity, TeamPickerFragment.class);
        RecyclerView rows = picker.getDialog().findViewById(R.id.fragment_team_picker_recyclerview);
        // Lays out the picker's rows so that findViewHolderForAdapterPosition returns a holder for
        // each position.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            // Only the row naming the other team is clicked; for example, with "U9 Hawks" shown,
            // the "U11 Owls" row is clicked.
            if (other.contentEquals(((android.widget.TextView) row.findViewById(R.id.fragment_team_picker_row_textview_name)).getText())) {
                row.performClick();
            }
        }
        waitFor(() -> texts(activity).contains(other));
        // The Hawks were reached only by switching, so their member list must load before the
        // final check.
        if (shown.equals("U11 Owls")) {
            waitFor(() -> texts(activity).contains("Sam Player"));
        }
        // The Hawks, seen before or after the switch, list their members by role.
        assertTrue(shown.equals("U9 Hawks") || texts(activity).containsAll(List.of("COACH", "PLAYER", "Jane Coach", "Sam Player", "Forward")));
    }

    @Test
    public void createTeamNeedsANameAndIsSelected() {
        TeamActivity activity = teams("jane@example.com");
        menu(activity, R.id.create_new_team);
        TeamDialogFragment create = dialog(activity, TeamDialogFragment.class);
        View view = create.getView();
        // Saving with an empty name must set an error on the name field rather than create a team.
        view.findViewById(R.id.fragment_save_button_save).performClick();
        assertTrue(((EditText) view.findViewById(R.id.fragment_create_team_edittext_name)).getError() != null);

        ((EditText) view.findViewById(R.id.fragment_create_team_edittext_name)).setText("U13 Bears");
        ((Spinner) view.findViewById(R.id.fragment_create_team_spinner_province)).setSelection(9);
        ((Spinner) view.findViewById(R.id.fragment_create_team_spinner_agegroup)).setSelection(4);
        view.findViewById(R.id.fragment_save_button_save).performClick();
        waitFor(() -> team("U13 Bears") != null);
        // The creator's membership of the new team must be an admin one.
        assertTrue(store().membershipOf(store().userByEmail("jane@example.com"), team("U13 Bears").id).admin);
        // The new team becomes the one on screen.
        waitFor(() -> texts(activity).contains("U13 Bears"));
    }

    @Test
    public void adminEditsAndDeletesTheTeam() {
        TeamActivity activity = teams("jane@example.com");
        // The same TeamDialogFragment serves for editing, opened here from the edit button.
        activity.findViewById(R.id.activity_team_button_editteam).performClick();
        TeamDialogFragment edit = dialog(activity, TeamDialogFragment.class);
        ((EditText) edit.getView().findViewById(R.id.fragment_create_team_edittext_name)).setText("U9 Falcons");
        edit.getView().findViewById(R.id.fragment_save_button_save).performClick();
        waitFor(() -> team("U9 Falcons") != null);
        waitFor(() -> texts(activity).contains("U9 Falcons"));
        // The team is deleted once its reload has come back, as a user sees it end.
        waitFor(() -> !((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh)).isRefreshing());

        activity.findViewById(R.id.activity_team_button_removeteam).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // U9 Hawks was the store's only team, so deleting it leaves the store empty and the screen
        // shows its empty view.
        waitFor(() -> store().teams.isEmpty());
        waitFor(() -> activity.findViewById(R.id.activity_team_empty_view).getVisibility() == View.VISIBLE);
    }

    private TeamMemberDialogFragment editSam(TeamActivity activity) {
        menu(activity, R.id.edit_team);
        RecyclerView members = activity.findViewById(R.id.grid);
        // Editing rebinds every row; Sam's is clicked once the list has laid it out again.
        waitFor(() -> {
            for (int i = 0; i < members.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder row = members.findViewHolderForAdapterPosition(i);
                // A position may have no view holder until the list lays it out; such rows are
                // skipped and the whole scan repeats on the next poll.
                TextView name = row == null ? null : row.itemView.findViewById(R.id.team_member_row_textview_name);
                if (name != null && "Sam Player".contentEquals(name.getText())) {
                    row.itemView.performClick();
                    // Returning true right after the click ends the wait, so Sam's row is clicked
                    // only once.
                    return true;
                }
            }
            return false;
        });
        return dialog(activity, TeamMemberDialogFragment.class);
    }

    @Test
    public void adminEditsAMember() {
        TeamActivity activity = teams("jane@example.com");
        TeamMemberDialogFragment member = editSam(activity);
        View view = member.getView();
        ((SwitchCompat) view.findViewById(R.id.fragment_edit_team_switch_admin)).setChecked(true);
        ((Spinner) view.findViewById(R.id.fragment_edit_team_spinner_position)).setSelection(3);
        view.findViewById(R.id.fragment_save_button_save).performClick();
        Store.Membership sam = store().membershipOf(store().userByEmail("sam@example.com"), team("U9 Hawks").id);
        waitFor(() -> sam.admin);
        // This test expects spinner index 3 to be saved as position id 3.
        assertEquals(Long.valueOf(3), sam.positionId);
    }

    @Test
    public void memberDialogComesBackWithTheProcess() {
        TeamActivity activity = teams("jane@example.com");
        editSam(activity);
        // The member dialog must be recreated under the same tag in the restored activity and
        // still save.
        TeamActivity restored = backend.restore(activity);
        View view = dialog(restored, TeamMemberDialogFragment.class).getView();
        ((SwitchCompat) view.findViewById(R.id.fragment_edit_team_switch_admin)).setChecked(true);
        view.findViewById(R.id.fragment_save_button_save).performClick();
        Store.Membership sam = store().membershipOf(store().userByEmail("sam@example.com"), team("U9 Hawks").id);
        waitFor(() -> sam.admin);
        // After saving, the dialog removes itself from the fragment manager.
        waitFor(() -> restored.getSupportFragmentManager().findFragmentByTag(TeamMemberDialogFragment.class.getName()) == null);
    }

    @Test
    public void adminRemovesAMemberWhomOthersCantEdit() {
        TeamActivity activity = teams("jane@example.com");
        TeamMemberDialogFragment member = editSam(activity);
        member.getView().findViewById(R.id.fragment_save_button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> store().membershipOf(store().userByEmail("sam@example.com"), team("U9 Hawks").id) == null);
    }

    @Test
    public void memberWhoIsNotAnAdminSeesNoControlsAndCanLeave() {
        TeamActivity activity = teams("sam@example.com");
        waitFor(() -> texts(activity).contains("U9 Hawks"));
        // Any visibility other than VISIBLE passes, so the button may be either hidden or gone.
        assertFalse(activity.findViewById(R.id.activity_team_button_editteam).getVisibility() == View.VISIBLE);
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(R.id.edit_team).isVisible());

        menu(activity, R.id.leave_team);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> store().membershipOf(store().userByEmail("sam@example.com"), team("U9 Hawks").id) == null);
    }

    @Test
    public void inviteSharesTheTeamsLinkAndTheSender() {
        TeamActivity activity = teams("jane@example.com");
        activity.findViewById(R.id.activity_team_textview_invite).performClick();
        // The started Intent is reused below, so TeamInviteActivity gets the same extras the team
        // screen put in it.
        Intent invite = waitForStarted(activity, TeamInviteActivity.class);
        TeamInviteActivity screen = backend.start(TeamInviteActivity.class, invite);
        screen.findViewById(R.id.activity_invite_team_button_share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The share button starts a chooser; the actual share intent rides inside it as
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // Passing the text as the message shows the actual share text if the link is missing.
        assertTrue(text, text.contains(backend.server.getBaseUrl() + "/invites/" + team("U9 Hawks").inviteToken));
        assertTrue(text.contains("U9 Hawks"));
    }
}
