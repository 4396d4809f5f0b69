/*
 * Defines menu options as bit flags and fills a set of reusable menu views from a flag mask. The
 * flag constants, ALL_FLAGS and bindMenu share one order, so the n-th set flag returned by
 * getFlagAt and the n-th view filled by bindMenu line up. Each bind helper makes its view visible,
 * sets an icon and a label, and bindMenu hides whatever views are left.
 */
package com.renverio.app.musicplayer.library;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.AppUtils;

public class MenuItems {
    /**
     * Static initializers run top to bottom, so each constant below reads and then bumps this
     * counter: FLAG_ADD_TO_PLAYLIST = 1 << 0 = 1, FLAG_EDIT_REPEAT = 2, FLAG_WEB_SEARCH = 4, and
     * so on up to FLAG_EXTRA = 1 << 9 = 512. Inserting a constant shifts the bit of every constant
     * after it.
     */
    private static int nextFlagBit = 0;
    public static final int FLAG_ADD_TO_PLAYLIST = 1 << nextFlagBit++;
    public static final int FLAG_EDIT_REPEAT = 1 << nextFlagBit++;
    public static final int FLAG_WEB_SEARCH = 1 << nextFlagBit++;
    public static final int FLAG_DELETE_FILE = 1 << nextFlagBit++;
    public static final int FLAG_SHOW_HIDE = 1 << nextFlagBit++;
    public static final int FLAG_DELETE = 1 << nextFlagBit++;
    public static final int FLAG_RENAME = 1 << nextFlagBit++;
    public static final int FLAG_LINK_IMAGE = 1 << nextFlagBit++;
    public static final int FLAG_AUTO_GENERATE = 1 << nextFlagBit++;
    public static final int FLAG_EXTRA = 1 << nextFlagBit++;

    /**
     * The order here decides which flag getFlagAt returns for a position, so it has to stay in the
     * same order that bindMenu fills views.
     */
    private static int[] ALL_FLAGS = new int[] {
            FLAG_ADD_TO_PLAYLIST,
            FLAG_EDIT_REPEAT,
            FLAG_WEB_SEARCH,
            FLAG_DELETE_FILE,
            FLAG_SHOW_HIDE,
            FLAG_DELETE,
            FLAG_RENAME,
            FLAG_LINK_IMAGE,
            FLAG_AUTO_GENERATE,
            FLAG_EXTRA
    };

    /**
     * Walks ALL_FLAGS in order and counts only the flags set in the mask. For example, with flags
     * = 4 | 32 and at = 1, the loop skips 1 and 2, counts 4 as position 0, skips 8 and 16, and
     * returns 32. It returns -1 when at is negative or not below the number of set flags.
     */
    public static int getFlagAt(int flags, int at) {
        int count = 0;
        for (int i : ALL_FLAGS) {
            if ((flags & i) != 0) {
                if (at == count) {
                    return i;
                } else {
                    count++;
                }
            }
        }
        return -1;
    }

    // Fills the views in flag order and hides the ones left over
    public static void bindMenu(Context context, int flags, Mp3ControllerItem myItem, View[] itemViews) {
        // Counts the views used so far, so itemViews must hold at least one view for each handled
        // flag in the mask. Otherwise the array index goes out of bounds.
        int index = 0;
        if ((flags & FLAG_ADD_TO_PLAYLIST) != 0) {
            bindAddToPlaylist(context, itemViews[index++], myItem);
        }

        if ((flags & FLAG_EDIT_REPEAT) != 0) {
            bindEditRepeat(context, itemViews[index++]);
        }

        if ((flags & FLAG_WEB_SEARCH) != 0) {
            bindWebSearch(context, itemViews[index++]);
        }

        if ((flags & FLAG_DELETE_FILE) != 0) {
            bindDeleteFile(context, itemViews[index++]);
        }

        if ((flags & FLAG_SHOW_HIDE) != 0) {
            bindVisibility(context, itemViews[index++], myItem);
        }

        if ((flags & FLAG_DELETE) != 0) {
            bindDelete(context, itemViews[index++]);
        }

        if ((flags & FLAG_RENAME) != 0) {
            bindRename(context, itemViews[index++]);
        }

        if ((flags & FLAG_LINK_IMAGE) != 0) {
            bindLinkImage(context, itemViews[index++]);
        }

        if ((flags & FLAG_AUTO_GENERATE) != 0) {
            bindAutoGenerate(context, itemViews[index++]);
        }

        // Hiding the rest keeps a reused view from showing entries left over from an earlier mask.
        // The bind helpers set VISIBLE again on the next bind.
        while (index < itemViews.length) {
            itemViews[index++].setVisibility(View.GONE);
        }
    }

    /**
     * When the item has a subtitle, the row shows that text with the tinted "added" icon. When it
     * has none, the row shows the plain add icon and label.
     */
    private static void bindAddToPlaylist(Context context, View itemViews, Mp3ControllerItem item) {
        itemViews.setVisibility(View.VISIBLE);
        ImageView v1 = itemViews.findViewById(R.id.imageView);
        TextView v2 = itemViews.findViewById(R.id.textView);
        String subtitle = item.subtitle;
        if (subtitle != null) {
            v1.setImageResource(R.drawable.ic_baseline_library_add_check_24);
            v1.setColorFilter(AppUtils.resolveThemeAttr(context, R.attr.icFavoriteOnColor, false));
            v2.setText(subtitle);
        } else {
            // The tint is cleared because a view reused from the subtitle case would otherwise
            // keep the favourite colour.
            v1.clearColorFilter();
            v1.setImageResource(R.drawable.ic_baseline_library_add_24);
            v2.setText(R.string.add_to_playlist);
        }
    }

    private static void bindAutoGenerate(Context context, View itemViews) {
        bindItem(context, itemViews, R.drawable.ic_baseline_auto_graph_24, R.string.auto_generate);
    }

    /**
     * Resolves the label from a string resource id.
     */
    private static void bindItem(Context context, View itemViews, int iconId, int textId) {
        itemViews.setVisibility(View.VISIBLE);
        ImageView v1 = itemViews.findViewById(R.id.imageView);
        TextView v2 = itemViews.findViewById(R.id.textView);
        v1.setImageResource(iconId);
        v2.setText(context.getString(textId));
    }

    /**
     * Same as bindItem, but it takes the label as a literal string.
     */
    private static void bindTextItem(Context context, View itemViews, int iconId, String textId) {
        itemViews.setVisibility(View.VISIBLE);
        ImageView v1 = itemViews.findViewById(R.id.imageView);
        TextView v2 = itemViews.findViewById(R.id.textView);
        v1.setImageResource(iconId);
        v2.setText(textId);
    }

    private static void bindDeleteFile(Context context, View itemViews) {
        bindItem(context, itemViews, R.drawable.ic_baseline_delete_forever_24, R.string.delete_file);
    }

    private static void bindDelete(Context context, View itemViews) {
        bindItem(context, itemViews, R.drawable.ic_baseline_delete_24, R.string.delete);
    }

    private static void bindEditRepeat(Context context, View itemViews) {
        bindItem(context, itemViews, R.drawable.ic_content_cut_black_24dp, R.string.edit_repeat_part);
    }

    private static void bindLinkImage(Context context, View itemViews) {
        bindTextItem(context, itemViews, R.drawable.ic_baseline_image_24, "Link Image");
    }

    private static void bindRename(Context context, View itemViews) {
        bindItem(context, itemViews, R.drawable.ic_baseline_edit_24, R.string.rename);
    }

    /**
     * A checked item offers Hide, and an unchecked one offers Show.
     */
    private static void bindVisibility(Context context, View itemViews, Mp3ControllerItem myItem) {
        int iconId, textId;
        if (myItem.isChecked()) {
            iconId = R.drawable.ic_baseline_visibility_off_24;
            textId = R.string.hide;
        } else {
            iconId = R.drawable.ic_baseline_visibility_24;
            textId = R.string.show;
        }
        bindItem(context, itemViews, iconId, textId);
    }

    private static void bindWebSearch(Context context, View itemViews) {
        bindItem(context, itemViews, R.drawable.ic_baseline_language_24, R.string.web_search);
    }
}
