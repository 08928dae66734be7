/*
 * Each test opens MainActivity with an ACTION_VIEW intent for a local MP3 address, which makes it
 * show ExoMediaPlayerFragment in content_frame. The tests then drive the fragment's static helpers
 * for the sleep timer, speed and picture-in-picture, as well as its menu sheet and cast button.
 * The newest dialog is reached through ShadowDialog, and the main looper is idled after each
 * action so clicks, dismissals and delayed callbacks run. Native graphics mode lets the cast test
 * draw and read real pixels.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteButton;

import com.naa.songs.icon.group.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MenuBottomSheetDialog;
import com.wellaren.fragment.ExoMediaPlayerFragment;
import com.wellaren.provider.MediaRouteActionProviderEx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.click.RecyclerItemClickSupport;
import app.widget.menu.sheet.MenuSheet;

/** The player that MainActivity shows for an audio or video address, its menu sheet and cast button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPlayerTest {
	public MainActivity activity;
	public ExoMediaPlayerFragment player;

	@Before
	public void openAudio() {
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/song.mp3"), "audio/mpeg");
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// The cast holds because an audio MIME type makes MainActivity put the player in
		// content_frame.
		player = (ExoMediaPlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	public MenuBottomSheetDialog openSheet() {
		// Clicking menu_more posts the sheet; idling lets it show before getLatestDialog is read.
		shadowOf(activity).clickMenuItem(R.id.menu_more);
		shadowOf(Looper.getMainLooper()).idle();
		return (MenuBottomSheetDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks an item of the list dialog shown last. */
	public static void pick(int index) {
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// getChildAt returns only rows that have been laid out, so index must be a visible row;
		// the index is also passed as the item id.
		list.performItemClick(list.getChildAt(index), index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sheetListsTheThreeItemsAndAPickDismissesItAndRunsTheAction() {
		MenuBottomSheetDialog sheet = openSheet();
		assertEquals(3, sheet.menuSheet.items.size());
		assertEquals("Sleep timer", sheet.menuSheet.items.get(0).getTitle().toString());
		assertEquals("Speed", sheet.menuSheet.items.get(1).getTitle().toString());
		assertEquals("Picture in picture", sheet.menuSheet.items.get(2).getTitle().toString());
		// One child view per menu item shows the sheet built a row for each of the three.
		assertEquals(3, sheet.menuSheet.getChildCount());

		// Child 1 is Speed: the click must dismiss the sheet and then open the speed list dialog.
		sheet.menuSheet.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(sheet.isShowing());
		AlertDialog speed = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(speed.isShowing());
		assertEquals(6, speed.getListView().getCount());
		// Unconsumed without a long-click listener.
		assertFalse(sheet.menuSheet.getChildAt(0).performLongClick());
	}

	@Test
	public void longClickListenerGetsThePressedPosition() {
		MenuSheet sheet = new MenuSheet(activity, R.menu.exo_media_player_menu);
		// A one-element array lets the lambda write the position, since captured locals must be
		// effectively final.
		int[] pressed = { -1 };
		RecyclerItemClickSupport.of(sheet).setItemLongClickListener((parent, position, view) -> {
			pressed[0] = position;
			return true;
		});
		// Attaching the sheet to the window makes it lay out and create its item views; the idle
		// runs that layout.
		activity.addContentView(sheet, new ViewGroup.LayoutParams(300, 400));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sheet.getChildAt(2).performLongClick());
		assertEquals(2, pressed[0]);
	}

	@Test
	public void timerPausesPlaybackOnceItsTimeHasPassedAndOffCancelsIt() {
		ExoMediaPlayerFragment.showTimer(player);
		// Option 1 is shown to fire between 14 and 16 minutes: playing at 14, paused at 16.
		pick(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
		assertTrue(player.player.getPlayWhenReady());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertFalse(player.player.getPlayWhenReady());

		// Restarts playback, arms the same timer again, then picks option 0 (off); 20 idle minutes
		// with no pause prove the timer was cancelled.
		player.player.play();
		ExoMediaPlayerFragment.showTimer(player);
		pick(1);
		ExoMediaPlayerFragment.showTimer(player);
		pick(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
		assertTrue(player.player.getPlayWhenReady());
	}

	@Test
	public void speedPickSetsThePlayersSpeed() {
		ExoMediaPlayerFragment.showSpeed(player);
		// Index 2 is checked at first, marking the current speed; picking index 4 must give 1.5.
		assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
		pick(4);
		assertEquals(1.5f, player.player.getPlaybackParameters().speed, 0.001);
	}

	@Test
	public void pictureInPicturePutsTheActivityInThatMode() {
		ExoMediaPlayerFragment.enterPictureInPicture(player);
		assertTrue(activity.isInPictureInPictureMode());
	}

	@Test
	public void castButtonsRemoteIndicatorIsTintedWithThePrimaryColour() {
		MediaRouteActionProviderEx provider = (MediaRouteActionProviderEx) MenuItemCompat
				.getActionProvider(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_cast));
		MediaRouteButton button = provider.onCreateMediaRouteButton();
		// An exact 96 by 96 measure and layout give the button a size; without them it would draw
		// nothing.
		button.measure(View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.EXACTLY));
		button.layout(0, 0, 96, 96);
		Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		button.draw(new Canvas(bitmap));
		int primary = activity.getResources().getColor(R.color.primary);
		int tinted = 0;
		for (int x = 0; x < 96; x++) {
			for (int y = 0; y < 96; y++) {
				// Counts only pixels exactly equal to the primary colour, so blended edges don't
				// count.
				tinted += bitmap.getPixel(x, y) == primary ? 1 : 0;
			}
		}
		// More than 20 such pixels show the remote indicator was drawn in the tint, not just
		// drawn.
		assertTrue(tinted > 20);
	}
}
