/*
 * Player screen that hosts the song player and a left drawer holding the repeat-part list. Content
 * is built only once write-storage permission is granted; otherwise the activity asks for it and
 * finishes if refused. A view intent plays the given URI as a single-song queue, and a
 * notification launch reopens the main screen on back. It also runs an album-art flow: pick an
 * image, crop it to a square of at most 640 px, then store the cropped path as the album's image
 * override. A progress spinner can be shown and hidden on request.
 */
package com.renverio.app.musicplayer;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.renverio.app.musicplayer.ads2.AdConfig;
import com.renverio.app.musicplayer.audio.MemoryExtractor;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.common.ProgressBroadcasts;
import com.renverio.app.musicplayer.events.MediaPathResolver;
import com.renverio.app.musicplayer.fragments.RepeatPartListFragment2;
import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.database.repeat.AlbumImageOverrideDao;
import com.renverio.app.musicplayer.track.db.DbTransactions;
import com.renverio.app.musicplayer.library.playlist.SingleSongQueue;
import com.renverio.app.musicplayer.v2.repeatedit.EditorDialogs;
import com.yalantis.ucrop.UCrop;

import java.io.File;

public class PlayerActivity extends BaseActivity {

    /**
     * Set when launched with the FROM extra equal to Notification, so a back press then restarts
     * the main activity in a fresh task.
     */
    private boolean fromNotification =  false;
    private View drawerContainer;
    private DrawerLayout drawerLayout;
    private BroadcastReceiver configReceiver;
    private RepeatPartListFragment2 leftFragment;
    /**
     * Album whose image is being replaced; set by pickImageForAlbum and read when the crop result
     * is saved, so a second pick before the crop completes would overwrite it.
     */
    private long albumId = -1;
    private Uri croppedUri;
    /**
     * Becomes 1 once an image pick returns data; the crop result is saved only while it is 1.
     */
    private int imageSelectState = 0;

    /**
     * Returns true when the drawer was open and is now closing, false when nothing changed.
     */
    private boolean closeDrawerIfOpen() {
        if (drawerLayout.isDrawerOpen(drawerContainer)) {
            drawerLayout.closeDrawer(drawerContainer);
            return true;
        }
        return false;
    }

    private void setupContent(){
        // Full screen only when the remote config's player flag is set.
        if (new AdConfig().isPlayerActivityFullScreen()) {
            AppUtils.keepScreenOn(this);
        }
		
        Intent intent = getIntent();
        if (intent != null) {
            if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())) {
                Uri uri = intent.getData();
                // Records the opened URI as a crash-report key, using the text null when the
                // intent carries none.
                FirebaseCrashlytics.getInstance().setCustomKey("uri", uri == null ? "null" : uri.toString());

                PlaceholderSong song = new PlaceholderSong();
                song.setUri(uri);

                // Wraps the URI in a placeholder song, resolves its media path, and sends the
                // one-song queue to the service to start playback.
                HMediaService.sendPlaySource(this, SingleSongQueue.create(this, song, MediaPathResolver.resolve(this, uri, song)));
            }
            else if ("Notification".equalsIgnoreCase(intent.getStringExtra("FROM"))) {
                fromNotification = true;
            }
        }

        setContentView(R.layout.activity_fragment_player);

		// 기본 플레이어 설정
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, SongPlayerFragment.newInstance());
        ft.commit();        

        // The drawer's repeat-part list is kept in leftFragment so back presses can be offered to
        // it first.
        FragmentTransaction ft1 = getSupportFragmentManager().beginTransaction();
        leftFragment = new RepeatPartListFragment2();
        ft1.replace(R.id.fragment_container_left, leftFragment);
        ft1.commit();

        drawerContainer = findViewById(R.id.drawer_layout);
        drawerLayout = findViewById(R.id.drawer);

        View editButton = findViewById(R.id.btn_enter_edit);
        editButton.setOnClickListener(this::onEditClick);
    }

    private void launchImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 1 is matched in onActivityResult; the permission request also uses 1 but
        // arrives through onRequestPermissionsResult instead.
        startActivityForResult(intent, 1);
    }

    private void onEditClick(View v){
        final NowPlaying np = NowPlaying.getInstance();
        if(np.ready) {
            // 일단 저장한다.
            long progress = np.progress;
            // 서비스 일단 stop.
            HMediaService.sendClose(this);

            // Track id, art URI and the progress captured before closing are passed to the
            // edit-choice dialog, and the drawer is closed if it was open.
            EditorDialogs.showEditChoice(this, np.id, np.artUri, progress);
            closeDrawerIfOpen();
        }
    }

    /**
     * Runs inside DbTransactions.writeWithTransaction and stores the cropped file's path against
     * the album id chosen in pickImageForAlbum.
     */
    private void saveAlbumArt(SQLiteDatabase db) {
        AlbumImageOverrideDao.saveOverride(db, albumId, croppedUri.getPath());
    }

	// albumId값을 공유변수로 사용한다.
    public void pickImageForAlbum(long albumId) {
        this.albumId = albumId;
        launchImagePicker();
    }

    public void openDrawer() {
        drawerLayout.openDrawer(drawerContainer);
    }

    //////////////////////////// 프로그레스 처리하는 부분
    private ProgressDialog progressDialog = null;

    /**
     * Creates and shows the spinner only if none exists, so repeated calls keep a single dialog;
     * hideProgress dismisses it and allows a new one.
     */
    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.please_wait_a_moment));
            progressDialog.show();
        }
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void onImageCropComplete(int resultCode){
        // 크랍된 이미지 저장
        if (resultCode == RESULT_OK) {
            // Saves only after a pick has completed in this activity, so a crop result without a
            // prior pick writes nothing.
            if (imageSelectState == 1) {
                DbTransactions.writeWithTransaction(this, this::saveAlbumArt);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // UCrop delivers its result here after options.start below.
            case UCrop.REQUEST_CROP:
                onImageCropComplete(resultCode);
                break;
            case 1:
                // With no data, such as when the picker is dismissed, nothing is changed.
                if (data == null) {
                    return;
                }
                imageSelectState = 1;

                Uri inputUri = data.getData();
                if (inputUri != null) {
                    // The crop writes straight into the album's override image file, and
                    // croppedUri keeps that location for saveAlbumArt.
                    File outputFile = AlbumImageOverrideDao.getAlbumImageFile(this, albumId);
                    croppedUri = Uri.fromFile(outputFile);
                    UCrop options = UCrop.of(inputUri, croppedUri);
                    // 9:9 is a square ratio, and the result is capped at 640 by 640 pixels.
                    options.withAspectRatio(9, 9);
                    options.withMaxResultSize(640, 640);
                    options.start(this);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(drawerContainer)) {
            // With the drawer open, the list fragment gets the back press first; the drawer closes
            // only if the fragment didn't consume it.
            if (leftFragment != null && !leftFragment.handleBackPress()) {
                drawerLayout.closeDrawer(drawerContainer);
            }
        } else {
            super.onBackPressed();
            // 알림에서 진입한 경우 메인 화면을 새로 연다.
            if(fromNotification){
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature request has to come before setContentView, which happens later in
        // setupContent; the bar is then hidden.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Content is built now if the permission is already granted, otherwise once the request
        // returns to onRequestPermissionsResult.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            setupContent();
        }

        // Registered whether or not permission is granted, and unregistered in onDestroy.
        configReceiver = ProgressBroadcasts.register(this);

        // If MemoryExtractor reports caching in progress, the normal-dialog start broadcast is
        // sent right away.
        if (MemoryExtractor.isCaching) {
            ProgressBroadcasts.sendStartNormalDialog(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (leftFragment != null) {
            leftFragment = null;
        }
        drawerContainer = null;
        // Unregisters the receiver registered in onCreate before the activity is destroyed.
        ProgressBroadcasts.unregister(this, configReceiver);
        configReceiver = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // An empty result, which Android returns when the request is interrupted, counts
                // as denied and finishes the activity.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setupContent();
                } else {
                    // permission denied
                    finish();
                }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
