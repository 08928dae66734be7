/*
 * Builds an ExoPlayer when the view is created, binds it to the player view and starts the
 * ARG_MEDIA_URI item, then releases it when the view is destroyed, so player is non-null only
 * between those two callbacks. The options menu adds a cast button limited to routes that support
 * remote playback, and a more button that opens a bottom sheet whose listener gets this fragment.
 * The static helpers act on the fragment passed in: the sleep timer posts one pausing Runnable on
 * the main-thread handler, and the speed dialog reads and sets the player's speed.
 */
package com.wellaren.fragment;

import android.app.PictureInPictureParams;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.naa.songs.icon.group.R;
import com.wellaren.activity.MenuBottomSheetDialog;

import app.click.ExoMediaPlayerMenuListener;

/**
 * Plays the media address ARG_MEDIA_URI in a player view with play, pause and seek controls. Its
 * menu holds the cast button and a sheet of sleep timer, speed and picture-in-picture.
 */
public class ExoMediaPlayerFragment extends Fragment {
	/**
	 * Indexed by the picked row of sleep_timer_entries, so both must keep the same order and
	 * length; 0 means no timer.
	 */
	public static final int[] SLEEP_MINUTES = { 0, 15, 30, 60 };
	/**
	 * The rows of the speed dialog in order; the labels are built from these values.
	 */
	public static final float[] SPEEDS = { 0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f };

	public ExoPlayer player;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable sleepTimer = new Runnable() {
		@Override
		public void run() {
			// Does nothing once the view and its player are gone.
			if (player != null) {
				player.pause();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the fragment's onCreateOptionsMenu is never called.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.exo_media_player, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		player = new ExoPlayer.Builder(requireContext()).build();
		((StyledPlayerView) view.findViewById(R.id.player_view)).setPlayer(player);
		player.setMediaItem(MediaItem.fromUri(getArguments().getString("ARG_MEDIA_URI")));
		player.prepare();
		player.setPlayWhenReady(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops a pending sleep timer so it cannot fire after the player is released.
		handler.removeCallbacks(sleepTimer);
		player.release();
		player = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.exo_media_player_option_menu, menu);
		MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat
				.getActionProvider(menu.findItem(R.id.menu_cast));
		provider.setRouteSelector(new MediaRouteSelector.Builder()
				.addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_more) {
			MenuBottomSheetDialog dialog = new MenuBottomSheetDialog(requireContext(), R.menu.exo_media_player_menu);
			dialog.setOnMenuItemClickListener(new ExoMediaPlayerMenuListener(this, dialog));
			dialog.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Pauses playback once the picked time has passed; Off cancels a timer that is set. */
	public static void showTimer(final ExoMediaPlayerFragment fragment) {
		new AlertDialog.Builder(fragment.requireContext()).setTitle(R.string.sleep_timer)
				.setItems(R.array.sleep_timer_entries, (dialog, which) -> {
					// Removing first keeps at most one timer pending, so a new choice replaces the
					// old one.
					fragment.handler.removeCallbacks(fragment.sleepTimer);
					if (SLEEP_MINUTES[which] > 0) {
						// The long literal keeps the product in long: row 2 gives 30 * 60000 =
						// 1800000 ms.
						fragment.handler.postDelayed(fragment.sleepTimer, SLEEP_MINUTES[which] * 60000L);
					}
				}).show();
	}

	/** The speeds from 0.5x to 2x, the current one checked. */
	public static void showSpeed(final ExoMediaPlayerFragment fragment) {
		String[] labels = new String[SPEEDS.length];
		int checked = -1;
		for (int i = 0; i < SPEEDS.length; i++) {
			// Float concatenation gives labels such as "0.5x", "1.0x" and "1.25x".
			labels[i] = SPEEDS[i] + "x";
			// Exact float comparison; a speed outside the list leaves checked at -1, so no row is
			// checked.
			if (SPEEDS[i] == fragment.player.getPlaybackParameters().speed) {
				checked = i;
			}
		}
		new AlertDialog.Builder(fragment.requireContext()).setTitle(R.string.speed)
				.setSingleChoiceItems(labels, checked, (dialog, which) -> {
					fragment.player.setPlaybackSpeed(SPEEDS[which]);
					dialog.dismiss();
				}).show();
	}

	public static void enterPictureInPicture(ExoMediaPlayerFragment fragment) {
		fragment.requireActivity().enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
	}
}
