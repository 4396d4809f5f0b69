/*
 * Shows a popup whose four checkable items toggle which extra elements the now-playing view
 * displays, keeping the chosen state in the public flags. Each call to show inflates a fresh menu
 * and copies the flags into the check marks. A click flips the matching flag and notifies the
 * listener, so the flags carry over between shows of the same instance.
 */
package com.renverio.app.musicplayer.menus;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.settings2.MenuIconTinter;

public class NowPlayingMenu {

    public boolean showSpeed = false;
    public boolean showRepeat = false;
    public boolean showDelay = false;
    public boolean showImage = false;

    /**
     * Flips the flag for a recognised item and then notifies the listener, which must be non-null.
     * An unknown id returns before the listener runs. Both paths return false, which reports the
     * click as not consumed.
     */
    private boolean onItemSelected(OnDisplayChangedListener listener, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_show_speed -> showSpeed = !showSpeed;
            case R.id.menu_show_repeat -> showRepeat = !showRepeat;
            case R.id.menu_show_delay -> showDelay = !showDelay;
            case R.id.menu_show_image -> showImage = !showImage;
            default -> {
                return false;
            }
        }
        listener.onChanged();
        return false;
    }

    public interface OnDisplayChangedListener {
        void onChanged();
    }

    public void show(Context context, View anchorView, OnDisplayChangedListener listener) {
        MenuInflater menuInflater = new MenuInflater(context);
        PopupMenu popupMenu = new PopupMenu(context, anchorView);
        menuInflater.inflate(R.menu.menu_now_playing_view, popupMenu.getMenu());

        popupMenu.getMenu().findItem(R.id.menu_show_speed).setChecked(showSpeed);
        popupMenu.getMenu().findItem(R.id.menu_show_repeat).setChecked(showRepeat);
        popupMenu.getMenu().findItem(R.id.menu_show_delay).setChecked(showDelay);
        popupMenu.getMenu().findItem(R.id.menu_show_image).setChecked(showImage);

        popupMenu.setOnMenuItemClickListener(item -> onItemSelected(listener, item));

        MenuIconTinter.tintMenu(context, popupMenu.getMenu());
        popupMenu.show();
    }
}
