/*
 * Drives a playlist menu's views and its search box. bindViews registers one container per
 * MenuState with a StateViewSwitcher and wires the buttons to the presenter's click listener. It
 * wires search only when a SearchListener is already set. Typed text is normalized and passed to
 * the listener, and the close and clear buttons report cancel or clear events. setState swaps the
 * visible container and focuses the search box in SEARCH_STATE. Two setters can show or hide the
 * change-order and create-playlist buttons after binding through viewsById.
 */
package com.renverio.app.musicplayer.playlist.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.WeakHashMap;

public class PlaylistMenuController {

    /**
     * Held weakly so the controller does not keep the search box alive. It is assigned as the last
     * step of bindViews, so it stays null when no SearchListener was set before binding.
     */
    private WeakReference<EditText> searchEditRef;
    private SearchListener listener;
    private boolean changeOrderVisible = false;
    public boolean selectAllVisible = true;
    public boolean sortVisible = true;
    public boolean searchVisible = true;
    public boolean editVisible = true;
    public boolean autoGenVisible = false;
    /**
     * Unlike the public flags, changeOrderVisible and createPlaylistVisible have setters that also
     * update an already-bound view.
     */
    private boolean createPlaylistVisible = false;
    /**
     * Key 0 holds the change-order button and key 1 the create-playlist button, both stored in
     * bindViews. Before binding, setViewVisible finds nothing and only the flag changes, which
     * bindViews applies later.
     */
    private final WeakHashMap<Integer, View> viewsById = new WeakHashMap<>();
    private final StateViewSwitcher<PlaylistMenuController.MenuState> stateSwitcher;

    public PlaylistMenuController(Context context){
        stateSwitcher = new StateViewSwitcher<>(context, PlaylistMenuController.MenuState.NORMAL_STATE);
    }

    /**
     * Returns the search box, or null if it has not been bound.
     * @return search box, or null.
     */
    private EditText getSearchEditText() {
        if(searchEditRef==null) return null;
        return searchEditRef.get();
    }

    private void closeSearch(View v_) {
        if(listener!=null) {
            listener.onSearchCancelled();
        }
    }

    /**
     * Clears the text and notifies only when a listener is set, but always hides the main-screen
     * clear button. setText fires the text watcher, so onSearchQueryChanged runs before
     * onSearchCleared.
     */
    private void clearSearchField(EditText editTxt, View clearSearchBtnInMain, View clearSearchBtn) {
        if(listener!=null) {
            editTxt.setText("");
            listener.onSearchCleared();
        }
        clearSearchBtnInMain.setVisibility(View.GONE);
    }

    /**
     * Unlike clearSearchField, every step here, including hiding both clear buttons, is skipped
     * when there is no listener.
     */
    private void clearSearchAndHide(EditText editTxt, View clearSearchBtnInMain, View clearSearchBtn) {
        if(listener!=null) {
            editTxt.setText("");
            listener.onSearchCleared();
            clearSearchBtnInMain.setVisibility(View.GONE);
            clearSearchBtn.setVisibility(View.GONE);
        }
    }

    private void setViewVisible(int viewId, boolean visible) {
        View view = viewsById.get(viewId);
        if(view!=null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * After binding, setChangeOrderVisible(true) shows the _changeOrder button at once. Before
     * binding, it only sets the flag that bindViews reads.
     */
    public void setChangeOrderVisible(boolean v) {
        changeOrderVisible = v;
        setViewVisible(0, v);
    }

    public void setCreatePlaylistVisible(boolean v) {
        createPlaylistVisible = v;
        setViewVisible(1, v);
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * Entering SEARCH_STATE moves focus to the search box, but only when a listener is set and the
     * weakly held box still exists.
     */
    public void setState(PlaylistMenuController.MenuState state) {
        stateSwitcher.setState(state);
        if(state==PlaylistMenuController.MenuState.SEARCH_STATE) {
            if(listener!=null) {
                EditText editText = getSearchEditText();
                if(editText!=null) {
                    editText.requestFocus();
                }
            }
        }
    }

    public enum MenuState {
        NORMAL_STATE,
        SELECT_STATE,
        CHANGE_ORDER_STATE,
        SEARCH_STATE,
        SELECT_ITEMS_TO_DO,
    }

    /**
     * 상태에 따른 유관한 리스너를 설정, 배열은 rootView 아래부터..
     * 리스너는 PlaylistMenuPresenter 가 설정
     * @param rootView menu container
     * @param listener click listener for menu actions
     */
    public void bindViews(View rootView, View.OnClickListener listener) {
        // 상태에 따른 뷰 all switch
        {
            // Each state maps to one container, and rootView must contain every id looked up in
            // this method because the results are used directly.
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
            View e = rootView.findViewById(R.id.btnAutoGen);
            e.setVisibility(autoGenVisible ? View.VISIBLE : View.GONE);
            e.setOnClickListener(listener);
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
            View e = rootView.findViewById(R.id.createPlayList);
            e.setVisibility(createPlaylistVisible ? View.VISIBLE : View.GONE);
            e.setOnClickListener(listener);
            viewsById.put(1, e);
        }
        // 검색 이벤트 소스 설정, 옵션 버튼 메인화면 노출 체크.
        View searchBtnInMain = rootView.findViewById(R.id._searchItem);
        // The main-screen clear button starts hidden and is shown below only if the box already
        // holds non-blank text. The search button shows only when a SearchListener is set and
        // searchVisible is true.
        View clearSearchBtnInMain = rootView.findViewById(R.id._clearSearchInMain);
        clearSearchBtnInMain.setVisibility(View.GONE);
        searchBtnInMain.setVisibility((this.listener!=null && searchVisible) ? View.VISIBLE : View.GONE);
        // Without a listener, binding stops here. The close and clear handlers, the text watcher
        // and searchEditRef are then never set, so setListener has to be called before bindViews.
        if(this.listener!=null) {
            searchBtnInMain.setOnClickListener(listener);
        }
        else {
            return;
        }
        EditText editTxt = rootView.findViewById(R.id.serchEditBox);
        rootView.findViewById(R.id.closeSeachBtn).setOnClickListener((v_) -> closeSearch(v_));
        clearSearchBtnInMain.setOnClickListener((v_) -> clearSearchField(editTxt, clearSearchBtnInMain, v_));
        // trim() makes whitespace-only text count as empty; for example, "  " leaves the clear
        // button hidden.
        String currentText = editTxt.getText().toString().trim();
        if(currentText.length()!=0) {
            clearSearchBtnInMain.setVisibility(View.VISIBLE);
        }
        View clearSearch = rootView.findViewById(R.id.clearSearch);
        clearSearch.setOnClickListener((v_)->clearSearchAndHide(editTxt, clearSearchBtnInMain, v_));
        // Detect change of search text.
        editTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The listener is checked again because setListener can replace or clear it after
                // binding.
                if(PlaylistMenuController.this.listener==null) {
                    return;
                }
                // The text is read from the box itself, passed through
                // AppUtils.removeSpacesAndQuotes, and uppercased with Locale.US so the result does
                // not depend on the device locale. For example, "abc" becomes "ABC". The clear
                // buttons are only ever shown here; hiding them is left to the clear handlers.
                String text = editTxt.getText().toString();
                text = AppUtils.removeSpacesAndQuotes(text);
                text = text.toUpperCase(Locale.US);
                if(text.length()!=0) {
                    clearSearchBtnInMain.setVisibility(View.VISIBLE);
                    clearSearch.setVisibility(View.VISIBLE);
                }
                PlaylistMenuController.this.listener.onSearchQueryChanged(text);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Stored last, so setState can focus the box only once all search wiring is in place.
        searchEditRef = new WeakReference<>(editTxt);
    }

    /**
     * Interface to listen search query changes
     */
    public interface SearchListener {
        /**
         * Called with the current search text.
         * @param query search text
         */
        void onSearchQueryChanged(String query);

        /**
         * Called when the search box is closed.
         */
        void onSearchCancelled();

        /**
         * Called when the search text has been cleared.
         */
        void onSearchCleared();
    }

}
