package com.renverio.app.musicplayer;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.renverio.app.musicplayer.fragments.SongListFragment2;

/**
 * Global search: the all-songs list with its in-list search opened at once. Typing filters the
 * songs, and tapping one plays it.
 */
public class SearchActivity extends BaseActivity {

    private boolean searchOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new SongListFragment2(), "FRAGMENT")
                    .commitNow();
        } else {
            searchOpened = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The list's view exists only from here on, so the search bar is opened now, once.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT");
        if (!searchOpened && fragment instanceof SongListFragment2) {
            searchOpened = true;
            ((SongListFragment2) fragment).openSearch();
        }
    }

    @Override
    public void onBackPressed() {
        // The list first leaves search or selection mode. Once it is back in normal mode, Back
        // closes the screen.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT");
        if (fragment instanceof BackPressHandler
                && ((BackPressHandler) fragment).handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }
}
