package com.renverio.app.musicplayer;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renverio.app.musicplayer.fragments.SongListFragment2;

/**
 * Library-wide song search: the full song list, opened straight in its search mode.
 */
public class SearchActivity extends BaseActivity {

    private boolean searchOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_list_song);

        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, new SongListFragment2(), "FRAGMENT");
            ft.commit();
        } else {
            searchOpened = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The list's views exist from here on, so its search bar can be opened once.
        if (!searchOpened) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT");
            if (fragment instanceof SongListFragment2) {
                ((SongListFragment2) fragment).openSearch();
                searchOpened = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT");
        if (fragment instanceof BackPressHandler && ((BackPressHandler) fragment).handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }
}
