/*
 * Base pager adapter that tracks the fragment of the current primary page through a weak
 * reference, so holding it does not keep a destroyed fragment in memory. setPrimaryItem is final,
 * so subclasses can't skip the tracking. getCurrentFragment returns null before the first page is
 * made primary or once the fragment has been collected.
 */
package com.renverio.app.musicplayer.common;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

public abstract class WeakFragmentPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    private WeakReference<Fragment> currentFragment;

    public WeakFragmentPagerAdapter(androidx.fragment.app.FragmentManager fm) {
        super(fm);
    }

    // Remembers the fragment of the page that is now the primary item.
    @Override
    public final void setPrimaryItem(ViewGroup container, int position, Object obj) {
        // A new reference is made only when the primary object changes, including after the old
        // fragment was collected and get returned null.
        if (getCurrentFragment() != obj) {
            currentFragment = new WeakReference<>((Fragment) obj);
        }
        super.setPrimaryItem(container, position, obj);
    }

    public final Fragment getCurrentFragment() {
        if (currentFragment != null) {
            return currentFragment.get();
        } else return null;
    }
}
