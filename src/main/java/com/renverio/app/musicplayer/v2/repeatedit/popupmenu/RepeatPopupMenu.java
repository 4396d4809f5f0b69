/*
 * Shows a popup menu anchored to a view that toggles three display options (waveform, seek buttons
 * and A-B set buttons) and offers zoom in and zoom out. The current state of each option is read
 * once from the listener before the menu appears, and that snapshot ticks the checkable items.
 * Each toggle sends the listener the opposite of the snapshot. Zoom actions go straight to the
 * listener. Both zoom items are disabled when the waveform is hidden, and icons are tinted just
 * before the popup is shown.
 */
package com.renverio.app.musicplayer.v2.repeatedit.popupmenu;

import android.content.Context;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.popup.PopupMenuBuilder;
import com.renverio.app.musicplayer.settings2.MenuIconTinter;

public class RepeatPopupMenu {

    public interface RepeatMenuListener {
        boolean isWaveFormShown();
        void setWaveFormShown(boolean isWaveFormShown);
        boolean isSeekButtonsShown();
        void setSeekButtonsShown(boolean isSeekButtonsShown);
        boolean isAbSetButtonsShown();
        void setAbSetButtonsShown(boolean isAbSetButtonsShown);
        void onZoomIn();
        void onZoomOut();
    }

    /**
     * Each call builds a new inflater and popup, so no menu state carries over between calls. The
     * listener's three getters run before the popup is shown.
     */
    public void showMenu(Context context, View topViewIcon, RepeatMenuListener menuListener) {
        MenuInflater inflater = new MenuInflater(context);
        final PopupMenu pm = new PopupMenu(context, topViewIcon);
        inflater.inflate(R.menu.menu_top_view, pm.getMenu());
        // The click lambda reuses these captured values instead of asking the listener again, so a
        // click always requests the inverse of what the menu showed when it opened.
        boolean isWaveFormShown = menuListener.isWaveFormShown();
        boolean isSeekButtonsShown = menuListener.isSeekButtonsShown();
        boolean isAbSetButtonsShown = menuListener.isAbSetButtonsShown();
        pm.getMenu().findItem(R.id.show_wave_form_view).setChecked(isWaveFormShown);
        pm.getMenu().findItem(R.id.show_seek_buttons).setChecked(isSeekButtonsShown);
        pm.getMenu().findItem(R.id.show_ab_set_buttons).setChecked(isAbSetButtonsShown);
        // Zoom items go through PopupMenuBuilder.disableMenuItem only when the waveform is hidden;
        // when it is shown they keep their inflated state.
        if(isWaveFormShown == false) {
            PopupMenuBuilder.disableMenuItem(pm.getMenu().findItem(R.id.zoomIn));
            PopupMenuBuilder.disableMenuItem(pm.getMenu().findItem(R.id.zoomOut));
        }

        pm.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.show_ab_set_buttons:
                    menuListener.setAbSetButtonsShown(!isAbSetButtonsShown);
                    break;

                case R.id.show_seek_buttons:
                    menuListener.setSeekButtonsShown(!isSeekButtonsShown);
                    break;

                case R.id.show_wave_form_view:
                    menuListener.setWaveFormShown(!isWaveFormShown);
                    break;

                case R.id.zoomIn:
                    menuListener.onZoomIn();
                    break;

                case R.id.zoomOut:
                    menuListener.onZoomOut();
                    break;
            }
            // Returning false leaves the click unconsumed, so any default handling for the item
            // still runs after the listener call.
            return false;
        });

        // Tinting runs after every item has been checked or disabled and before show, so it sees
        // the final menu.
        MenuIconTinter.tintMenu(context, pm.getMenu());
        pm.show();
    }
}
