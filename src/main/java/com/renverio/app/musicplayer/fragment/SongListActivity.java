/*
 * Shows the now playing list in a single NowPlayingListFragment, titled from the launch intent.
 * Back presses go first to that fragment, found by its tag, and fall through to the default
 * behaviour when it does not consume them.
 */
package com.renverio.app.musicplayer.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renverio.app.musicplayer.BackPressHandler;
import com.renverio.app.musicplayer.BaseActivity;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.fragments.NowPlayingListFragment;

/**
 * shows song list
 */
public class SongListActivity extends BaseActivity {

    /**
     * Packs the list title into the TITLE extra that onCreate uses as the screen title.
     */
    public static void startPlaylist(Context context, String songListTitle) {
        Intent intent = new Intent(context, SongListActivity.class);
        intent.putExtra("MODE", "CURRENT_PLAYLIST");
        intent.putExtra("TITLE", songListTitle);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Looks the fragment up by the tag given in onCreate's replace.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT");

        if (fragment instanceof BackPressHandler
                && ((BackPressHandler)fragment).handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_play_list_song);

            Fragment fragment = new NowPlayingListFragment();
            // A missing TITLE extra gives null from getStringExtra.
            setTitle(getIntent().getStringExtra("TITLE"));
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment, "FRAGMENT");
            ft.commit();
        }
        catch (Exception | Error e) {
            // Any failure in layout or fragment setup closes the activity.
            e.printStackTrace();
            finish();
        }
    }
}
