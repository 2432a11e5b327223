/*
 * Shows a dialog that lists teams, puts a checkmark on the current one and reports the tapped
 * row's position to the host activity. newInstance hands in the list and the current team through
 * setters, and onAttach binds the host as the listener. onCreateDialog builds an alert dialog
 * around a RecyclerView fed by the inner adapter, and onResume sizes the window. The adapter reads
 * the same mTeams and mCurrentTeam fields, so both must be set before the dialog is shown.
 */
package ca.zalvorio.hattrick.ui.team;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.data.gen.Team;

import java.util.List;

public class TeamPickerFragment extends DialogFragment {

    private List<Team> mTeams;
    private Team mCurrentTeam;
    private RecyclerView mRecyclerView;
    private TeamAdapter mTeamAdapter;

    /**
     * Set to the host activity in onAttach; a row tap calls it with the adapter position, which
     * indexes mTeams.
     */
    OnTeamSelectedListener mCallback;

    public interface OnTeamSelectedListener {
        public void onTeamSelected(int position);
    }

    /**
     * The list and current team go only into fields, not into the fragment's arguments.
     */
    public static TeamPickerFragment newInstance(List<Team> teams, Team currentTeam) {

        TeamPickerFragment fragment = new TeamPickerFragment();

        fragment.setTeams(teams);
        fragment.setCurrentTeam(currentTeam);

        return fragment;
    }

    public void setTeams(List<Team> teams) {
        mTeams = teams;
    }

    public void setCurrentTeam(Team currentTeam) {
        mCurrentTeam = currentTeam;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.team_switch_team_title);

        builder.setNegativeButton(getResources().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_team_picker, null);
        builder.setView(view);

        mTeamAdapter = new TeamAdapter();

        mRecyclerView = view.findViewById(R.id.fragment_team_picker_recyclerview);
        mRecyclerView.setAdapter(mTeamAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(App.sAppContext));

        // Scrolls so the current team starts in view; the position comes from indexOf, which
        // relies on Team equality, while the checkmark compares ids.
        if(mTeams != null && mCurrentTeam != null) {
            int activePosition = mTeams.indexOf(mCurrentTeam);
            mRecyclerView.getLayoutManager().scrollToPosition(activePosition);
        }

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // Without teams or a current team the adapter has nothing to bind and no checkmark to
        // compare against, so the dialog dismisses itself before binding a listener. This also
        // covers a fragment the system rebuilds through its no-argument constructor, since the
        // fields are then empty.
        if(mTeams == null || mCurrentTeam == null) {
            dismiss();
            return;
        }

        // A host that does not implement the listener fails here, with a message naming the
        // activity, instead of at the first row tap.
        try {
            mCallback = (OnTeamSelectedListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTeamSelectedListener");
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        int width = getResources().getDimensionPixelSize(R.dimen.popupwindow_width);
        int height = getResources().getDimensionPixelSize(R.dimen.popupwindow_height);

        // The dialog and its window exist only after onCreateDialog has run, so the fixed popup
        // size from dimension resources is applied here, on every resume.
        getDialog().getWindow().setLayout(width, height);
    }

    private class TeamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_team_picker_row, parent, false);
            return new RowViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            final Team team = mTeams.get(position);

            RowViewHolder rowViewHolder = (RowViewHolder) holder;

            rowViewHolder.mName.setText(team.getName());

            // The ids are compared with equals, so equal values held in distinct objects still
            // match. INVISIBLE rather than GONE keeps the checkmark's space, so names stay aligned
            // across rows.
            int visibility = team.getId().equals(mCurrentTeam.getId()) ? View.VISIBLE : View.INVISIBLE;
            rowViewHolder.mCheckmark.setVisibility(visibility);
        }

        @Override
        public int getItemCount() {
            return mTeams.size();
        }

        private class RowViewHolder extends RecyclerView.ViewHolder {

            public TextView mName;
            public ImageView mCheckmark;

            public RowViewHolder(View view) {

                super(view);

                mName = view.findViewById(R.id.fragment_team_picker_row_textview_name);
                mCheckmark = view.findViewById(R.id.fragment_team_picker_row_imageview_checkmark);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition gives the row's current index in mTeams, and that
                        // index is what the host receives; the dialog closes after each pick.
                        mCallback.onTeamSelected(getAdapterPosition());
                        dismiss();
                    }
                });
            }
        }
    }
}
