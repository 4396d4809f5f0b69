package com.renverio.app.musicplayer.playlist.ui;

import android.view.View;

import com.renverio.app.musicplayer.R;

/**
 * Presenter for the playback menu UI.
 */
public class PlaybackMenuPresenter implements PlayerController, View.OnClickListener {

    private PlaybackMenuController menuController;
    private final MenuControls controls;
    private final PlaybackMenuActions actions;

    /**
     * Binding happens in the constructor, so the presenter's update methods may be called as soon
     * as it exists. Each bindViews call appends more entries to the controller's state switcher.
     */
    public PlaybackMenuPresenter(PlaybackMenuController controller, PlaybackMenuActions actions, MenuControls controls, View rootView) {
        this.actions = actions;
        this.controls = controls;
        this.menuController = controller;
        this.menuController.bindViews(rootView, this);
    }

    // 최상위 클래스의 함수를 한번 더 추상화...
    private void closeMenu() {
        controls.closeMenu();
    }
    private void openSearch() {
        controls.openSearch();
    }

    private void selectAllItems() {
        controls.selectAllItems();
    }

    private void openChangeOrder() {
        controls.openChangeOrder();
    }

    private void onDelayClicked(View view) {
        actions.onDelayClicked(view);
    }

    private void onPlayingOrderClicked(View view) {
        actions.onPlayingOrderClicked(view);
    }

    private void onRepeatClicked(View view) {
        actions.onRepeatClicked(view);
    }

    private void onSpeedClicked(View view) {
        actions.onSpeedClicked(view);
    }

    private void onViewClicked(View view) {
        actions.onViewClicked(view);
    }

    private void createPlaylist() {
        actions.createPlaylist();
    }

    private void confirmSelection() {
        actions.confirmSelection();
    }

    private void onEditClicked(View view) {
        actions.onEditClicked(view);
    }

    private void onSelectAllClicked(View view) {
        actions.onSelectAllClicked(view);
    }

    private void onSortClicked(View view) {
        actions.onSortClicked(view);
    }

    /**
     * Sets or updates the current delay time.
     *
     * @param delaySeconds delay time
     */
    public void setDelayTime(int delaySeconds) {
        // Like the other update methods, this forwards to the controller and needs its views
        // bound, which the constructor has done.
        menuController.setDelayTime(delaySeconds);
    }

    /**
     * Displays the icon for repeat-one mode.
     */
    public void showRepeatOne() {
        menuController.showRepeatOne();
    }

    /**
     * Sets or updates the current repeat count.
     *
     * @param count number of times
     */
    public void setRepeatCount(int count) {
        menuController.setRepeatCount(count);
    }

    /**
     * Displays the icon for sequential mode.
     */
    public void showSequential() {
        menuController.showSequential();
    }

    /**
     * Displays the icon for shuffle mode.
     */
    public void showShuffle() {
        menuController.showShuffle();
    }

    /**
     * Holds nothing that needs releasing.
     */
    @Override
    public void release() {
    }

    /**
     * Sets or updates the current playback speed value.
     *
     * @param speed playback speed
     */
    public void setSpeed(float speed) {
        menuController.setSpeed(speed);
    }

    @Override
    public void setMenuState(PlaylistMenuController.MenuState state) {
        menuController.setState(state);
    }

    @Override
    public void onClick(View v) {
        // Handles the same list-menu ids as PlaylistMenuPresenter plus the playback buttons.
        // Unlisted ids are ignored.
        switch(v.getId()) {
            case R.id._changeOrder:
                openChangeOrder();
                break;
            case R.id.editBtn: case R.id._editBtn:
                onEditClicked(v);
                break;
            case R.id._searchItem:
                openSearch();
                break;
            // Falls through on purpose: the underscored layout runs selectAllItems and then
            // onSelectAllClicked.
            case R.id._selectAllLayout:
                selectAllItems();
                // falls through
            case R.id.selectAll: case R.id.selectAllLayout:
                onSelectAllClicked(v);
                break;
            case R.id._sortBtn:
                onSortClicked(v);
                break;
            case R.id.closeBtn:
            case R.id.cancel_button:
            case R.id.closeBtnInChangeOrder:
                closeMenu();
                break;
            case R.id.createPlayList:
                createPlaylist();
                break;
            case R.id.ok_button:
                confirmSelection();
                break;
            // 기타 재생 도중에 할 수 있는 일들...
            case R.id.playingOrder:
                onPlayingOrderClicked(v);
                break;
            case R.id.btnSpeed:
                onSpeedClicked(v);
                break;
            // The normal and select-state repeat buttons share one handler. The delay buttons
            // below do the same.
            case R.id.btnRepeat:
            case R.id.btnRepeatInSelect:
                onRepeatClicked(v);
                break;
            case R.id.btnDelay:
            case R.id.btnDelayInSelect:
                onDelayClicked(v);
                break;
            case R.id.viewBtn:
                onViewClicked(v);
                break;
        }
    }

    /**
     * Interface for handling playback menu actions.
     */
    public interface PlaybackMenuActions {
        /**
         * Handles view button action.
         *
         * @param view source view
         */
        void onViewClicked(View view);

        /**
         * Handles edit action.
         *
         * @param view source view
         */
        void onEditClicked(View view);

        /**
         * Handles playing order change action.
         *
         * @param view source view
         */
        void onPlayingOrderClicked(View view);

        /**
         * Creates a new playlist.
         */
        void createPlaylist();

        /**
         * Confirms current selection.
         */
        void confirmSelection();

        /**
         * Handles sort action.
         *
         * @param view source view
         */
        void onSortClicked(View view);

        /**
         * Handles repeat settings action.
         *
         * @param view source view
         */
        void onRepeatClicked(View view);

        /**
         * Handles delay settings action.
         *
         * @param view source view
         */
        void onDelayClicked(View view);

        /**
         * Handles select all action.
         *
         * @param view source view
         */
        void onSelectAllClicked(View view);

        /**
         * Handles speed change action.
         *
         * @param view source view
         */
        void onSpeedClicked(View view);
    }
}
