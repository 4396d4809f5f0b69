/*
 * Hosts the library's four pages (songs, albums, artists, folders) in a ViewPager under a tab
 * strip, and remembers the last chosen page in an IntPref. The first two tabs come from the layout
 * and onCreateView appends the other two, so tab positions line up with the adapter's positions 0
 * to 3. Tab taps drive the pager and save the index, while pager swipes update the tabs through
 * TabLayoutOnPageChangeListener. Back presses are passed to whichever page is current.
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
import com.renverio.app.musicplayer.fragments.AlbumSongListFragment;
import com.renverio.app.musicplayer.fragments.ArtistSongListFragment;
import com.renverio.app.musicplayer.fragments.FolderListFragment;
import com.renverio.app.musicplayer.fragments.SongListFragment2;

/**
 * Parent pages of {@link ArtistSongListFragment}, {@link FolderListFragment}
 * and so on.
 * @see ArtistSongListFragment
 * @see FolderListFragment
 */
public class LibraryTabsFragment extends Fragment implements BackPressHandler {

    public static LibraryTabsFragment newInstance() {
        return new LibraryTabsFragment();
    }

    /**
     * Each tap both moves the pager and persists the position, so that page is restored the next
     * time the view is built.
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
        // Loaded in onCreate, before any view exists, so onCreateView can restore the last page.
        tabState = IndexPrefs.songViewPagerIndex(getContext(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_play_list_main, container, false);

        this.tabLayout = rootView.findViewById(R.id.playListSubTab);
        // Registered before the extra tabs are added; getTabAt(0) and getTabAt(1) require the
        // layout to declare at least two tabs.
        this.tabLayout.addOnTabSelectedListener(tabSelectedListener);
        this.tabLayout.getTabAt(0).setText(getString(R.string.tab_song));
        this.tabLayout.getTabAt(1).setText(getString(R.string.tab_album_part));
        TabLayout.Tab artistTab = tabLayout.newTab();
        artistTab.setText(getString(R.string.tab_artist_part));
        tabLayout.addTab(artistTab);
        TabLayout.Tab folderTab = tabLayout.newTab();
        folderTab.setText(getString(R.string.tab_folder_part));
        tabLayout.addTab(folderTab);

        this.viewPager = rootView.findViewById(R.id.childViewPager);
        this.pagerAdapter = new LibraryPagerAdapter(getChildFragmentManager());
        this.viewPager.setAdapter(pagerAdapter);
        this.tabPageListener = new TabLayout.TabLayoutOnPageChangeListener(this.tabLayout);
        this.viewPager.addOnPageChangeListener(tabPageListener);

        // Restores the saved page; the page listener then moves the tab strip to match.
        this.viewPager.setCurrentItem(this.tabState.get());
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Runs after onDestroyView, which has already detached the listeners through these fields,
        // so clearing them here does not disturb that step.
        super.onDestroy();
        if(tabLayout!=null) {
            tabLayout.removeAllTabs();
            tabLayout = null;
        }
        if(viewPager!=null) {
            viewPager = null;
        }
        if(tabPageListener!=null) {
            tabPageListener = null;
        }
        if(pagerAdapter!=null) {
            pagerAdapter = null;
        }
        if(tabState!=null) {
            tabState = null;
        }
        if(tabSelectedListener!=null) {
            tabSelectedListener = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches both listeners while tabLayout and viewPager are still set; onDestroy clears
        // them afterwards.
        this.tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        this.viewPager.removeOnPageChangeListener(tabPageListener);
        super.onDestroyView();
    }

    /**
     * Positions 0 to 3 match the tab order built in onCreateView; getItem returns null for any
     * other position.
     */
    private static class LibraryPagerAdapter extends WeakFragmentPagerAdapter {

        public LibraryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int itemId) {
            switch (itemId) {
                case 0:
                    return new SongListFragment2();
                case 1:
                    return new AlbumSongListFragment();
                case 2:
                    return new ArtistSongListFragment();
                case 3:
                    return new FolderListFragment();
                default:
                    return null;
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
        // Asks the page the adapter reports as current; a page that is not a BackPressHandler
        // leaves the press unconsumed by returning false.
        Fragment cur = pagerAdapter.getCurrentFragment();
        if (cur instanceof BackPressHandler) {
            return ((BackPressHandler) cur).handleBackPress();
        } else {
            return false;
        }
    }
}
