/*
 * Plays one video whose address arrives in the launching intent's extras, either as a downloaded
 * local file or as an HLS stream. The player exists only while the screen is resumed: onResume
 * calls preparePlayer to build it and seek to the remembered position, and onPause calls
 * releasePlayer to record that position and free it. The position field is shared by those two
 * methods and by the saved-state code, so playback goes on from the same point after a pause or
 * after the activity is recreated. Playback errors are passed to the shared network error helper.
 */
package ca.zalvorio.hattrick.ui;

import android.net.Uri;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.ui.PlayerView;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.ui.base.BaseActivity;
import ca.zalvorio.hattrick.util.Util;

/**
 * Play a video.
 */
public class VideoActivity extends BaseActivity implements Player.Listener {

	/**
	 * Intent extra keys. onSaveInstanceState also writes them into the saved state, but onCreate
	 * reads them only from the intent.
	 */
	public static final String ARG_URL = "url";
	public static final String ARG_DOWNLOADED = "downloaded";
	/**
	 * Saved-state key for the playback position, which ExoPlayer gives in milliseconds.
	 */
	private static final String STATE_POSITION = "position";

	private String mUrl = null;
	private boolean mIsDownloaded;

	// Exoplayer fields
	private long mPlayerPosition;
	private PlayerView mPlayerView;
	/**
	 * Null while paused and non-null from preparePlayer until releasePlayer.
	 */
	private ExoPlayer mPlayer;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(ARG_URL, mUrl);
		outState.putBoolean(ARG_DOWNLOADED, mIsDownloaded);
		// Kept by releasePlayer in onPause, which runs before this.
		outState.putLong(STATE_POSITION, mPlayerPosition);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check for arguments
		Bundle args = getIntent().getExtras();
		if (args == null) {
			finish();
		} else {
			//noinspection ConstantConditions
			mUrl = args.getString(ARG_URL);
			mIsDownloaded = args.getBoolean(ARG_DOWNLOADED);
		}

		// A recreated screen goes on from where the video was.
		if (savedInstanceState != null) {
			mPlayerPosition = savedInstanceState.getLong(STATE_POSITION);
		}

		setContentView(R.layout.activity_video);

		mPlayerView = findViewById(R.id.player_view);
	}

	@Override
	public void onResume() {
		super.onResume();

		preparePlayer();
	}

	@Override
	public void onPause() {
		super.onPause();

		releasePlayer();
	}

	// Exoplayer methods

	private void preparePlayer() {
		// Create the player
		if (mPlayer == null) {
			// The player is built only when none exists, so a second call just resumes it. After
			// onPause the field is null again, so each resume builds a fresh player.
			mPlayer = new ExoPlayer.Builder(this).build();
			mPlayer.addListener(this);

			mPlayerView.setPlayer(mPlayer);

			Uri uri = Uri.parse(mUrl);
			// Downloaded videos play straight from their URI. Remote ones are wrapped in an HLS
			// source whose default data source factory does the reading.
			if (mIsDownloaded) {
				// Local video
				MediaItem mediaItem = MediaItem.fromUri(uri);
				mPlayer.setMediaItem(mediaItem);
			} else {
				// Need to create media source
				DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this);
				HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(
					MediaItem.fromUri(uri));

				mPlayer.setMediaSource(mediaSource);
			}
			// Seeking before prepare makes loading start at the restored point. On a first open
			// the position is 0.
			mPlayer.seekTo(mPlayerPosition);
			mPlayer.prepare();
		}

		// This runs on every call, whether or not a new player was just built.
		mPlayer.setPlayWhenReady(true);
	}

	private void releasePlayer() {
		if (mPlayer != null) {
			// The position is read before release, because the player can't be queried once it is
			// released.
			mPlayerPosition = mPlayer.getCurrentPosition();
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void onPlayerError(PlaybackException error) {
		Util.handleNetworkError(findViewById(android.R.id.content), error, false);
	}
}
