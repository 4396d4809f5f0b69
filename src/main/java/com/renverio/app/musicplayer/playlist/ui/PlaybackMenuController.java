/*
 * Drives the playback menu's views. bindViews gives each menu-state container to a
 * StateViewSwitcher, wires every button to one click listener (the PlaybackMenuPresenter passes
 * itself), and keeps the mode icons and value labels. The setters later update those icons and
 * labels, and setState swaps the visible container. Because those references are assigned only in
 * bindViews, it must run before any setter.
 */
package com.renverio.app.musicplayer.playlist.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.renverio.app.musicplayer.R;

import java.util.WeakHashMap;

/**
 * Controls the playback menu.
 */
public class PlaybackMenuController {
    /**
     * The show* methods keep exactly one of these three icons visible. All three are found under
     * the playingOrder view in bindViews and stay null until then.
     */
    private View shuffleIcon;
    private View sequentialIcon;
    private View repeatOneIcon;
    /**
     * The repeat count and the delay each appear twice, once in the normal control layout and once
     * in the select-state layout. Each setter writes the same text to both so they never disagree.
     */
    private TextView repeatCountText;
    private TextView delayTextCtrlPt;
    private TextView repeatCountInSelectText;
    private TextView delayTimeInSelectText;
    private TextView speedText;

    // Visibility of menu options.
    private boolean changeOrderVisible = false;
    /**
     * These flags are read only inside bindViews, so changing them after binding does not alter
     * views that are already bound.
     */
    public boolean selectAllVisible = true;
    public boolean sortVisible = false;
    public boolean editVisible = false;
    public boolean viewVisible = true;

    private final WeakHashMap<Integer, View> viewsById = new WeakHashMap<>();
    private final StateViewSwitcher<PlaylistMenuController.MenuState> stateSwitcher;

    /**
     * Starts the switcher in NORMAL_STATE. No container's visibility changes until setState is
     * called, because the switcher touches views only there.
     */
    public PlaybackMenuController(Context context){
        stateSwitcher = new StateViewSwitcher<>(context, PlaylistMenuController.MenuState.NORMAL_STATE);
    }

    /**
     * Sets or updates the current delay time.
     *
     * @param delaySeconds delay time
     */
    public void setDelayTime(int delaySeconds) {
        // Both labels are assigned only in bindViews, so it must have run first. For example, 5
        // shows "5" in both the control-panel and select-state labels.
        String text = Integer.toString(delaySeconds);
        delayTextCtrlPt.setText(text);
        delayTimeInSelectText.setText(text);
    }

    /**
     * Displays the icon for repeat-one mode.
     */
    public void showRepeatOne() {
        // The guard skips the update when bindViews has not yet located the icons.
        if(sequentialIcon!=null && shuffleIcon!=null) {
            sequentialIcon.setVisibility(View.GONE);
            repeatOneIcon.setVisibility(View.VISIBLE);
            shuffleIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Sets or updates the current repeat count.
     *
     * @param count number of times
     */
    public void setRepeatCount(int count) {
        String text = Integer.toString(count);
        repeatCountText.setText(text);
        repeatCountInSelectText.setText(text);
    }

    /**
     * Displays the icon for sequential mode.
     */
    public void showSequential() {
        if(sequentialIcon!=null && shuffleIcon!=null) {
            sequentialIcon.setVisibility(View.VISIBLE);
            repeatOneIcon.setVisibility(View.GONE);
            shuffleIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Displays the icon for shuffle mode.
     */
    public void showShuffle() {
        if(sequentialIcon!=null && shuffleIcon!=null) {
            sequentialIcon.setVisibility(View.GONE);
            repeatOneIcon.setVisibility(View.GONE);
            shuffleIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets or updates the current playback speed value.
     *
     * @param speed playback speed
     */
    public void setSpeed(float speed) {
        // Float.toString renders 1.5f as "1.5" and 1f as "1.0".
        speedText.setText(Float.toString(speed));
    }

    /**
     * Updates the visible menu layout based on the current active state.
     *
     * @param state menu state
     */
    public void setState(PlaylistMenuController.MenuState state) {
        // The enum is the one shared with PlaylistMenuController. The switcher shows the matching
        // container with a fade-in and hides the others.
        stateSwitcher.setState(state);
    }

    /**
     * Binds all menu view state groups and click handlers used by this menu.
     *
     * @param rootView menu container
     * @param listener click listener for menu actions
     */
    public void bindViews(View rootView, View.OnClickListener listener) {
        // 상태에 따른 뷰 all switch
        {
            // Each MenuState maps to one container. rootView must contain every id looked up in
            // this method, because the lookup results are used directly.
            stateSwitcher.addView(PlaylistMenuController.MenuState.NORMAL_STATE, rootView.findViewById(R.id.firstLayout));
            stateSwitcher.addView(PlaylistMenuController.MenuState.SELECT_STATE, rootView.findViewById(R.id.optionMenu));
            stateSwitcher.addView(PlaylistMenuController.MenuState.SEARCH_STATE, rootView.findViewById(R.id.layout_search_edit));
            stateSwitcher.addView(PlaylistMenuController.MenuState.CHANGE_ORDER_STATE, rootView.findViewById(R.id.layout_change_order));
            stateSwitcher.addView(PlaylistMenuController.MenuState.SELECT_ITEMS_TO_DO, rootView.findViewById(R.id.select_to_do_layout));
        }
        {
            rootView.findViewById(R.id.closeBtnInChangeOrder).setOnClickListener(listener);
        }
        {
            // Both select-all views share the same listener. In PlaybackMenuPresenter the
            // underscored one selects every item and then falls through to onSelectAllClicked,
            // while selectAllLayout and selectAll only trigger onSelectAllClicked.
            View e = rootView.findViewById(R.id._selectAllLayout);
            e.setVisibility(selectAllVisible ? View.VISIBLE : View.GONE);
            e.setOnClickListener(listener);
            rootView.findViewById(R.id.selectAllLayout).setOnClickListener(listener);
        }
        {
            rootView.findViewById(R.id.closeBtn).setOnClickListener(listener);
            rootView.findViewById(R.id.selectAll).setOnClickListener(listener);
        }
        {
            View e = rootView.findViewById(R.id._changeOrder);
            e.setVisibility(changeOrderVisible ? View.VISIBLE : View.GONE);
            e.setOnClickListener(listener);
            viewsById.put(0, e);
        }
        {
            View e = rootView.findViewById(R.id._sortBtn);
            e.setVisibility(sortVisible ? View.VISIBLE : View.GONE);
            e.setOnClickListener(listener);
        }
        {
            View e = rootView.findViewById(R.id._editBtn);
            e.setVisibility(editVisible ? View.VISIBLE : View.GONE);
            e.setOnClickListener(listener);
            e = rootView.findViewById(R.id.editBtn);
            e.setVisibility(editVisible ? View.VISIBLE : View.GONE);
            e.setOnClickListener(listener);
        }
        {
            rootView.findViewById(R.id.ok_button).setOnClickListener(listener);
            rootView.findViewById(R.id.cancel_button).setOnClickListener(listener);
        }
        {
            View playingOrder = rootView.findViewById(R.id.playingOrder);
            playingOrder.setOnClickListener(listener);
            // The icon references are kept for showRepeatOne, showSequential and showShuffle.
            this.sequentialIcon = playingOrder.findViewById(R.id.imageSequential);
            this.shuffleIcon = playingOrder.findViewById(R.id.imageShuffle);
            this.repeatOneIcon = playingOrder.findViewById(R.id.imageRepeatOne);
        }
        {
            View repeat = rootView.findViewById(R.id.btnRepeat);
            // Clicks land on the button containers. The text views inside them are kept for
            // setRepeatCount and setDelayTime.
            this.repeatCountText = repeat.findViewById(R.id.textRepeatCount);
            repeat.setOnClickListener(listener);
            View delay = rootView.findViewById(R.id.btnDelay);
            this.delayTextCtrlPt = delay.findViewById(R.id.textDelayTime);
            delay.setOnClickListener(listener);
        }
        {
            View v_ = rootView.findViewById(R.id.btnRepeatInSelect);
            v_.setOnClickListener(listener);
            this.repeatCountInSelectText = v_.findViewById(R.id.textRepeatCountInSelect);
            v_ = rootView.findViewById(R.id.btnDelayInSelect);
            v_.setOnClickListener(listener);
            this.delayTimeInSelectText = v_.findViewById(R.id.textDelayTimeInSelect);
        }
        {
            View e = rootView.findViewById(R.id.btnSpeed);
            this.speedText = e.findViewById(R.id.textSpeed);
            e.setOnClickListener(listener);
        }
        {
            // viewVisible defaults to true, so the view button shows unless the flag is cleared
            // before binding.
            View e = rootView.findViewById(R.id.viewBtn);
            e.setOnClickListener(listener);
            e.setVisibility(viewVisible ? View.VISIBLE : View.GONE);
        }
    }

}
