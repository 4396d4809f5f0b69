/*
 * Builds a list row of up to seven configurable action buttons plus a favorite toggle. The layout
 * and behaviour of the row come from a bit set of menu flags given at construction. The row asks a
 * weakly held listener for everything dynamic (indent, favorite state, visibility) and routes each
 * click back to it. When that listener has been collected, the getters fall back to 0 or false and
 * clicks are dropped. The adapter creates the holder with createViewHolder, registers click ids
 * from bindClicks, and calls bindView, which passes the item to the holder's bind; dispatchClick
 * then turns a tapped view id into a flag through flagForButton.
 */
package com.renverio.app.musicplayer.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.common.LayoutUtils;
import com.renverio.app.musicplayer.list.AbstractItem;
import com.renverio.app.musicplayer.list.ItemManager;
import com.renverio.app.musicplayer.songlist.Iterations;

import java.lang.ref.WeakReference;

public class Mp3ControllerItem extends AbstractItem {

    /**
     * Slot order matters: position i here is the index passed to MenuItems.getFlagAt, so button2
     * maps to the flag at slot 2 of buttonFlags, and the holder fills its buttonViews array in the
     * same order.
     */
    private final int[] buttonIds = new int[]{R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6};

    /**
     * Bit set of MenuItems flags that decides which action each button slot carries and, through
     * FLAG_EXTRA, whether the favorite control appears at all.
     */
    private final int buttonFlags;
    public String subtitle = null;

    /**
     * Both references are weak so the row does not keep the context or listener alive; every use
     * must cope with get() returning null.
     */
    private final WeakReference<Context> contextRef;
    private final WeakReference<Mp3ControllerListener> listenerRef;

    public interface Mp3ControllerListener {
        void onButtonAction(Mp3ControllerItem item, int action);
        int getPosition(Mp3ControllerItem item);
        boolean isSongVisible(Mp3ControllerItem item);
        void onDeleteFile(Mp3ControllerItem controllerItem);
        void onEditRepeat(Mp3ControllerItem controllerItem);
        void onAddToPlaylist(Mp3ControllerItem controllerItem);
        boolean isFavoriteOn(Mp3ControllerItem controllerItem);
        void onFavorite(Mp3ControllerItem controllerItem);
        void onShowHide(Mp3ControllerItem controllerItem);
        void onWebSearch(Mp3ControllerItem controllerItem);
        void onRename(Mp3ControllerItem controllerItem);
        void onDelete(Mp3ControllerItem controllerItem);
    }

    public Mp3ControllerItem(Context context, ItemManager manager, Mp3ControllerListener listener, int buttonFlags) {
        super(manager);

        this.buttonFlags = buttonFlags;

        this.contextRef = new WeakReference<>(context);
        this.listenerRef = new WeakReference<>(listener);
    }

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {

        LayoutInflater i = LayoutInflater.from(viewGroup.getContext());

        View itemView = i.inflate(R.layout.layout_adapter_item_mp3_controller, viewGroup, false);

        return new Mp3ControllerViewHolder(itemView);
    }


    // Returns the menu flag of the button with the given view id, or -1 if it is not one of the buttons.
    private int flagForButton(int resId) {
        // Linear search over the seven slot ids; an id such as R.id.favorite or R.id.btnSettings
        // finds no slot and yields -1.
        int idx = -1;

        for (int i=0, l=buttonIds.length; i<l; ++i) {
            if (resId == buttonIds[i]) {
                idx = i;
                break;
            }
        }

        if (idx == -1) {
            return idx;
        }

        return MenuItems.getFlagAt(buttonFlags, idx);
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * The value the listener returns from getPosition is used unchanged as the start margin in dp;
     * with no listener it is 0.
     */
    private int getIndentDp() {
        int index = 0;
        Mp3ControllerListener listener = listenerRef.get();
        if (listener != null) {
            index = listener.getPosition(this);
        }

        return index;
    }

    /**
     * Defaults to false when the listener is gone, so bind then shows the off icon.
     */
    private boolean isFavorite() {
        boolean isFavorite = false;
        Mp3ControllerListener listener = listenerRef.get();
        if (listener != null) {
            isFavorite = listener.isFavoriteOn(this);
        }

        return isFavorite;
    }

    /**
     * Gives the adapter every id it must attach click handlers to: the seven slots plus favorite
     * and btnSettings, all of which later arrive in dispatchClick.
     */
    public static void bindClicks(Iterations.IntVisitor v) {
        Iterations.forEachInt(new int[]{
                R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6,

                R.id.favorite, R.id.btnSettings
        }, v);
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    public boolean isChecked() {
        boolean isChecked = false;
        Mp3ControllerListener listener = listenerRef.get();
        if (listener != null) {
            isChecked = listener.isSongVisible(this);
        }

        return isChecked;
    }

    public void setSubtitle(String newSubtitle) {
        subtitle = newSubtitle;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder) {

        // If the context has been collected, the holder is left showing whatever it was last bound
        // to.
        Context context = contextRef.get();

        if (context == null) {
            return;
        }

        Mp3ControllerViewHolder holder = (Mp3ControllerViewHolder) viewHolder;

        holder.bind(context, this);
    }

    @Override
    public void onClick() {
    }

    @Override
    public void dispatchClick(int i, View view) {
        Mp3ControllerListener listener = listenerRef.get();
        if (listener == null) {
            return;
        }

        // Slot clicks are resolved to a flag first; the favorite view has no slot, so it is
        // matched by its id further down.
        int flag = flagForButton(i);

        if (flag == MenuItems.FLAG_ADD_TO_PLAYLIST) {
            listener.onAddToPlaylist(this);
        }
        else if (flag == MenuItems.FLAG_DELETE_FILE) {
            listener.onDeleteFile(this);
        }
        else if (flag == MenuItems.FLAG_EDIT_REPEAT) {
            listener.onEditRepeat(this);
        }
        else if (flag == MenuItems.FLAG_DELETE) {
            listener.onDelete(this);
        }
        else if (flag == MenuItems.FLAG_SHOW_HIDE) {
            // Only show/hide and favorite refresh the row after the listener acts; the other
            // actions leave rebinding to the listener.
            listener.onShowHide(this);
            notifyChanged();
        }
        else if (flag == MenuItems.FLAG_WEB_SEARCH) {
            listener.onWebSearch(this);
        }
        else if (flag == MenuItems.FLAG_RENAME) {
            listener.onRename(this);
        }
        else if (i == R.id.favorite) {
            listener.onFavorite(this);
            notifyChanged();
        }
        else if (flag == MenuItems.FLAG_AUTO_GENERATE) {
            // Only this flag goes through the generic onButtonAction, passing the flag itself as
            // the action value.
            listener.onButtonAction(this, flag);
        }
        else {
            // Clicks matched by none of the branches above fall through to the base class.
            super.dispatchClick(i, view);
        }
    }

    private static class Mp3ControllerViewHolder extends RecyclerView.ViewHolder {
        private final View[] buttonViews = new View[7];
        private final View depthView;
        private final View favoriteView;
        private final ImageView favoriteOffIcon;
        private final ImageView favoriteOnIcon;
        /**
         * boundIndent caches the last applied margin so a rebind with the same value skips the
         * layout change; because it starts at 0, a first bind with indent 0 leaves the inflated
         * margin untouched.
         */
        private int boundFlags;
        private int boundIndent;

        public Mp3ControllerViewHolder(View v) {
            super(v);

            boundIndent = 0;
            boundFlags = 0;

            buttonViews[0] = v.findViewById(R.id.button0);
            buttonViews[1] = v.findViewById(R.id.button1);
            buttonViews[2] = v.findViewById(R.id.button2);
            buttonViews[3] = v.findViewById(R.id.button3);
            buttonViews[4] = v.findViewById(R.id.button4);
            buttonViews[5] = v.findViewById(R.id.button5);
            buttonViews[6] = v.findViewById(R.id.button6);

            favoriteView = v.findViewById(R.id.favorite);
            favoriteOffIcon = v.findViewById(R.id.imageFavoriteOff);
            favoriteOnIcon = v.findViewById(R.id.imageFavoriteOn);
            depthView = v.findViewById(R.id.depth1);
        }

        public void bind(Context context, Mp3ControllerItem item) {

            int indentDp = item.getIndentDp();

            if (boundIndent != indentDp) {
                boundIndent = indentDp;

                LayoutUtils.setStartMarginDp(depthView, indentDp);
            }

            // Flags are reapplied on every bind because a recycled holder may last have shown a
            // row with a different flag set.
            boundFlags = item.buttonFlags;

            MenuItems.bindMenu(context, boundFlags, item, buttonViews);

            if ((boundFlags & MenuItems.FLAG_EXTRA) != 0) {
                favoriteView.setVisibility(View.VISIBLE);

                if (item.isFavorite()) {
                    favoriteOffIcon.setVisibility(View.GONE);
                    favoriteOnIcon.setVisibility(View.VISIBLE);

                    // The on icon is tinted from the theme attribute each time it is shown; the
                    // off icon keeps its own colours.
                    int color = AppUtils.resolveThemeAttr(context, R.attr.icFavoriteOnColor, false);
                    favoriteOnIcon.setColorFilter(color);
                }
                else {
                    favoriteOffIcon.setVisibility(View.VISIBLE);
                    favoriteOnIcon.setVisibility(View.GONE);
                }
            }
            else {
                favoriteView.setVisibility(View.GONE);
            }
        }
    }
}
