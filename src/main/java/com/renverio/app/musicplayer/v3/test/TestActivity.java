/*
 * Hosts test screens, showing one fragment at a time in fragment_container and starting with
 * FileViewerFragment. The activity keeps a reference to the fragment it last showed. It uses that
 * reference to route a create-document result with code 43 to a DatabaseExportFragment, and to
 * offer Back first to a fragment that implements BackPressHandler.
 */
package com.renverio.app.musicplayer.v3.test;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renverio.app.musicplayer.BackPressHandler;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.fragments.FileViewerFragment;

import java.io.IOException;

import org.json.JSONException;

public class TestActivity extends AppCompatActivity {
    /**
     * Set only in showFragment, when the replace is queued, so it names the requested fragment
     * even before the commit has run.
     */
    private Fragment currentFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a successful result for request 43 is acted on, and only when the shown fragment is
        // a DatabaseExportFragment; otherwise the URI is ignored. Export errors are printed and
        // not shown to the user.
        if (requestCode == 43
                && resultCode == Activity.RESULT_OK) {
            // The result data contains a URI for the document the user created.
            if (resultData != null) {
                Uri uri = resultData.getData();
                // Perform operations on the document using its URI.
                try {
                    if(currentFragment instanceof DatabaseExportFragment) {
                        ((DatabaseExportFragment) currentFragment).exportDatabase(TestActivity.this, uri);
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // super runs for every result, so results for requests started through fragments are still
        // dispatched.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test);
        // onCreate always shows FileViewerFragment, so other screens are reached only through
        // showFragment.
        showFragment(new FileViewerFragment());
    }

    public void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        currentFragment = fragment;
        // replace removes whatever fragment is in the container before adding this one; commit
        // schedules the change rather than running it at once.
        transaction.replace(R.id.fragment_container, currentFragment);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // The current fragment gets the first chance to consume Back. If it does, the activity
        // stays open.
        if (currentFragment instanceof BackPressHandler
                && ((BackPressHandler) currentFragment).handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }
}
