/*
 * Routes a playlist menu's clicks and search events to two receivers. Menu-level operations (open
 * search, change order, select all, close) go to MenuControls, and playlist actions go to
 * PlaylistMenuActions. The presenter registers itself as the controller's SearchListener before
 * binding and forwards each normalized query to the actions. It closes the menu when the search is
 * cancelled or cleared, and setMenuState hands state changes to the controller.
 */
package com.renverio.app.musicplayer.playlist.ui;

import android.view.View;

import com.renverio.app.musicplayer.R;

public class PlaylistMenuPresenter implements PlayerController, View.OnClickListener, PlaylistMenuController.SearchListener {

    private PlaylistMenuController controller;
    private final MenuControls mainListener;
    // 플레이리스트와 관련된 행동 Action 들 정의.
    private final PlaylistMenuActions actions;


    public interface PlaylistMenuActions {
        void autoGenerate();
        void searchQueryChanged(String text);
        void onEditClicked(View view);
        void createPlaylist();
        void confirmSelection();
        void onSortClicked(View view);
        void onSelectAllClicked(View view);
    }

    public PlaylistMenuPresenter(PlaylistMenuController controller, PlaylistMenuActions actions, MenuControls mainListener, View rootView) {
        this.actions = actions;
        this.mainListener = mainListener;
        this.controller = controller;
        // This order is required: bindViews wires the search box only if a listener is already
        // set, and otherwise it hides the search button and returns early.
        controller.setListener(this);
        this.controller.bindViews(rootView, this);
    }

    // 최상위 클래스의 함수를 한번 더 추상화...
    private void closeMenu() {
        mainListener.closeMenu();
    }
    private void openSearch() {
        mainListener.openSearch();
    }

    private void selectAllItems() {
        mainListener.selectAllItems();
    }

    private void openChangeOrder() {
        mainListener.openChangeOrder();
    }

    private void autoGenerate() {
        actions.autoGenerate();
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

    @Override
    public void release() {
    }

    @Override
    public void setMenuState(PlaylistMenuController.MenuState state) {
        controller.setState(state);
    }

    @Override
    public void onSearchCancelled() {
        closeMenu();
    }

    @Override
    public void onSearchQueryChanged(String query) {
        actions.searchQueryChanged(query);
    }

    /**
     * Clearing the search closes the menu, the same as cancelling it.
     */
    @Override
    public void onSearchCleared() {
        closeMenu();
    }

    @Override
    public void onClick(View v) {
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
            // The main-screen select-all view first selects every item through MenuControls. It
            // then falls through to the same onSelectAllClicked action used by the other two
            // select-all views.
            case R.id._selectAllLayout:
                selectAllItems();
                // falls through
            case R.id.selectAll: case R.id.selectAllLayout:
                onSelectAllClicked(v);
                break;
            case R.id._sortBtn:
                onSortClicked(v);
                break;
            // btnAutoGen is hidden unless the controller's autoGenVisible flag was true at
            // binding, and that flag defaults to false.
            case R.id.btnAutoGen:
                autoGenerate();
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
        }
    }
}
