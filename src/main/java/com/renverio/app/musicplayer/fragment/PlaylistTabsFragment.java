/*
 * Shows two playlist pages, the song playlists and the repeat part playlists, in a ViewPager under
 * the tab strip of the shared playlist layout. The selected page index is restored when the view
 * is built and saved on each tab tap through an IntPref. Tab taps move the pager, pager swipes
 * update the tabs, and back presses go to the current page when it handles them.
 */
package com.renverio.app.musicplayer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renverio.app.musicplayer.BackPressHandler;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.IndexPrefs;
import com.renverio.app.musicplayer.common.IntPref;
import com.renverio.app.musicplayer.common.WeakFragmentPagerAdapter;
import com.renverio.app.musicplayer.fragments.PlaylistListFragment;
import com.renverio.app.musicplayer.fragments.PlaylistListFragment2;

/**
 * Hosts the song playlist and repeat part playlist tabs.
 */
public class PlaylistTabsFragment extends Fragment implements BackPressHandler {

    public static PlaylistTabsFragment newInstance() {
        return new PlaylistTabsFragment();
    }

    /**
     * Moves the pager to the tapped tab and saves its position for the next visit.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            viewPager.setCurrentItem(tab.getPosition());
            tabState.set(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before the view is built so onCreateView can restore the last page.
        tabState = IndexPrefs.playListViewPagerIndex(getContext(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_play_list_main, container, false);

        this.tabLayout = rootView.findViewById(R.id.playListSubTab);
        this.tabLayout.addOnTabSelectedListener(tabSelectedListener);
        // Relabels the two tabs the layout declares; no tabs are added, matching the adapter's
        // count of 2.
        this.tabLayout.getTabAt(0).setText(getString(R.string.tab_song_playlist));
        this.tabLayout.getTabAt(1).setText(getString(R.string.tab_repeat_part_playlist));

        this.viewPager = rootView.findViewById(R.id.childViewPager);
        this.pagerAdapter = new PlaylistPagerAdapter(getChildFragmentManager());
        this.viewPager.setAdapter(pagerAdapter);
        // Pager swipes update the tab strip, while tabSelectedListener drives the pager from tab
        // taps. Both are detached in onDestroyView.
        this.tabPageListener = new TabLayout.TabLayoutOnPageChangeListener(this.tabLayout);
        this.viewPager.addOnPageChangeListener(tabPageListener);

        // Restores the last saved page when the view is created.
        this.viewPager.setCurrentItem(this.tabState.get());
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The fields are left set after the listeners are removed, so a recreated view registers
        // the same tab listener again.
        this.tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        this.viewPager.removeOnPageChangeListener(tabPageListener);
        super.onDestroyView();
    }

    /**
     * Position 0 is PlaylistListFragment; position 1 and any other position give
     * PlaylistListFragment2.
     */
    private static class PlaylistPagerAdapter extends WeakFragmentPagerAdapter {

        public PlaylistPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int itemId) {
            switch (itemId) {
                case 0:
                    return new PlaylistListFragment();
                case 1:
                    return new PlaylistListFragment2();
                default:
                    return new PlaylistListFragment2();
            }
        }
    }

    private WeakFragmentPagerAdapter pagerAdapter;
    private IntPref tabState;
    private TabLayout.TabLayoutOnPageChangeListener tabPageListener;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    public boolean handleBackPress() {
        // Delegates to the current page, returning false when it is not a BackPressHandler.
        Fragment cur = pagerAdapter.getCurrentFragment();
        if (cur instanceof BackPressHandler) {
            return ((BackPressHandler) cur).handleBackPress();
        } else {
            return false;
        }
    }
}
