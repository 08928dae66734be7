/*
 * Routes menu clicks from the media player's bottom sheet. The sheet dialog is dismissed first if
 * it is showing. The item id then selects one of three static calls on ExoMediaPlayerFragment,
 * each given the held fragment: showTimer, showSpeed or enterPictureInPicture.
 */
package app.click;

import android.view.MenuItem;

import com.wellaren.activity.MenuBottomSheetDialog;
import com.wellaren.fragment.ExoMediaPlayerFragment;
import com.naa.songs.icon.group.R;

import app.widget.menu.sheet.MenuSheet;

public class ExoMediaPlayerMenuListener implements MenuSheet.OnMenuItemClickListener {
    public final ExoMediaPlayerFragment fragment;
    public final MenuBottomSheetDialog dialog;

    public ExoMediaPlayerMenuListener(final ExoMediaPlayerFragment fragment, final MenuBottomSheetDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Dismissing before the id checks means the sheet closes for every item, including ids
        // that match no branch.
        if (this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        if (item.getItemId() == R.id.menu_exo_media_player_timer) {
            ExoMediaPlayerFragment.showTimer(this.fragment);
            return true;
        }
        if (item.getItemId() == R.id.menu_exo_media_player_speed) {
            ExoMediaPlayerFragment.showSpeed(this.fragment);
            return true;
        }
        if (item.getItemId() == R.id.menu_exo_media_player_pip) {
            ExoMediaPlayerFragment.enterPictureInPicture(this.fragment);
            return true;
        }
        // Unmatched ids still return true, the same as the three handled ones.
        return true;
    }
}
