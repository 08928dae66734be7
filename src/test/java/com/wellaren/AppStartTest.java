/*
 * Builds MainActivity up to its resumed state, checks that the content frame holds the forum root
 * and that its browse list shows the two top-level forums, then lays out and draws the whole
 * window into a bitmap written as a PNG file.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.naa.songs.icon.group.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumRootFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app: MainActivity under Robolectric against stubs/forum_server.py, and saves a
 * picture of its first screen as target/first-screen.png. README: mvn test -Dtest=AppStartTest
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends ForumTestBase {
	@Test
	public void startsOnTheForumsOfTheTopLevel() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(root instanceof ForumRootFragment);
		ForumBrowseFragment browse = (ForumBrowseFragment) root.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
		// The forum tree loads on a background task, so the test waits for rows before reading
		// them.
		waitFor(() -> browse.listView.getCount() > 0);
		ListView list = browse.listView;
		assertEquals(2, list.getCount());
		assertEquals("Music", browse.forums.get(0).name);
		assertEquals("Off topic", browse.forums.get(1).name);

		View screen = activity.getWindow().getDecorView();
		// Exact specs give a fixed 1080 by 1920 layout, so the picture has the same size on every
		// run.
		screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 1080, 1920);
		// NATIVE graphics mode makes this drawing produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target folder must exist; FileOutputStream does not create it.
		try (FileOutputStream out = new FileOutputStream(new File("target", "first-screen.png"))) {
			// PNG is lossless, so the quality value 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
