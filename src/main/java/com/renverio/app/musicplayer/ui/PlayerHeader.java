/*
 * Binds the player's header views, which show the title, artist, album art, favourite state and a
 * collapsible left menu, and passes button taps on to a Listener. refresh() reads the NowPlaying
 * singleton and caches the last album id, title and artist, so unchanged values don't touch the
 * views again. The left menu's open or closed state is saved to PreferenceStore when toggled and
 * restored in the constructor without animation. The header receives position and duration
 * callbacks from a PositionBroadcaster made in the constructor. release() unregisters it and
 * clears the context every other method relies on, so it must be the last call.
 */
package com.renverio.app.musicplayer.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.renverio.app.musicplayer.PreferenceStore;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.events.PositionBroadcaster;
import com.renverio.app.musicplayer.images.AlbumArtLoader;
import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.songlist.SongActions;

public class PlayerHeader implements PositionBroadcaster.PositionListener {
    private Context context;
    private View rightMenu;
    private ImageView albumImageView;
    private TextView titleView;
    private TextView artistView;
    private View favoriteButton;
    private ImageView favoriteOnImage;
    private ImageView favoriteOffImage;
    private View leftMenu;
    private View closeLeftMenuButton;
    private View expandLeftMenuButton;
    private View equalizerButton;
    private View playlistButton;

    private PositionBroadcaster notifier;
    /**
     * Starts at -1 so the first refresh without a cover bitmap loads art for any real album id.
     */
    private long lastAlbumId = -1;
    /**
     * Starts null, and TextUtils.equals(null, null) is true, so a null first title leaves the
     * view's existing text in place.
     */
    private String lastTitle;
    private String lastArtist;

    private Listener listener;

    /**
     * root must contain every id looked up here, because each found view is used right away
     * without a null check.
     */
    public PlayerHeader(Context context, View root) {
        this.context = context;

        rightMenu = root.findViewById(R.id.rightMenu);
        leftMenu = root.findViewById(R.id.leftMenu);
        closeLeftMenuButton = root.findViewById(R.id.closeLeftMenuBtn);
        expandLeftMenuButton = root.findViewById(R.id.expandLeftMenuBtn);
        equalizerButton = root.findViewById(R.id.btnEqualizer);
        playlistButton = root.findViewById(R.id.btnPlayList);
        favoriteOffImage = root.findViewById(R.id.imageFavoriteOff);
        favoriteOnImage = root.findViewById(R.id.imageFavoriteOn);
        titleView = root.findViewById(R.id.textTitle);
        artistView = root.findViewById(R.id.textArtist);
        albumImageView = root.findViewById(R.id.imageAlbumImage);
        favoriteButton = root.findViewById(R.id.favorite);

        rightMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may never have been set, or release() may have cleared it, so each
                // tap checks for null first.
                if (listener != null) {
                    listener.showMoreMenu(rightMenu);
                }
            }
        });

        closeLeftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu slides out and is set GONE only when the animation ends, so it stays
                // visible while it moves.
                Animation animation = AnimationUtils.loadAnimation(PlayerHeader.this.context, R.anim.move_left_out);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        leftMenu.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // The expand button appears at once, not after the slide, so the user can reopen
                // the menu while it is still closing.
                expandLeftMenuButton.setVisibility(View.VISIBLE);

                // Saving the state here lets the constructor restore the same layout the next time
                // the header is built.
                PreferenceStore.getInstance(PlayerHeader.this.context).setLeftMenuExpanded(false);

                leftMenu.startAnimation(animation);
            }
        });

        expandLeftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation animation = AnimationUtils.loadAnimation(PlayerHeader.this.context, R.anim.move_right_in);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        expandLeftMenuButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // The menu must be visible before the slide-in starts, or the animation would play
                // on a hidden view. The expand button is hidden only at the end.
                leftMenu.setVisibility(View.VISIBLE);

                PreferenceStore.getInstance(PlayerHeader.this.context).setLeftMenuExpanded(true);

                leftMenu.startAnimation(animation);
            }
        });

        equalizerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.openEqualizerFromMenu();
                }
            }
        });

        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.openPlaylistFromMenu();
                }
            }
        });

        // Applies the saved state directly, with no animation, so the header opens in its last
        // layout.
        if (PreferenceStore.getInstance(PlayerHeader.this.context).isLeftMenuExpanded()) {
            leftMenu.setVisibility(View.VISIBLE);
            expandLeftMenuButton.setVisibility(View.GONE);
        } else {
            leftMenu.setVisibility(View.GONE);
            expandLeftMenuButton.setVisibility(View.VISIBLE);
        }

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.toggleFavorite();
                }
            }
        });

        // Passes this header as the position listener; release() removes it again.
        notifier = new PositionBroadcaster(this);
    }

    @Override
    public void onPositionChanged(long position) {
        // The position value is ignored. Each update asks the loader for art by album id only,
        // with no check of the cover bitmap or of lastAlbumId.
        NowPlaying song = NowPlaying.getInstance();
        long albumId = song.albumId;
        int fallbackColor = AppUtils.resolveThemeAttr(context, R.attr.icAlbumDefaultColor, false);
        AlbumArtLoader.getInstance(context).displayAlbumArt(albumImageView, albumId, R.drawable.ic_action_album_default, fallbackColor);
    }

    @Override
    public void onDurationChanged(long duration) {
        // Duration changes reload the album art in the same way, again by album id alone.
        NowPlaying song = NowPlaying.getInstance();
        long albumId = song.albumId;
        int fallbackColor = AppUtils.resolveThemeAttr(context, R.attr.icAlbumDefaultColor, false);
        AlbumArtLoader.getInstance(context).displayAlbumArt(albumImageView, albumId, R.drawable.ic_action_album_default, fallbackColor);
    }

    public void release() {
        // The null check lets release() run more than once without failing.
        if (notifier != null) {
            notifier.removeListener(this);
            notifier = null;
        }
        listener = null;
        context = null;
    }

    public void refresh() {
        NowPlaying song = NowPlaying.getInstance();
        // An embedded cover bitmap is shown directly. This branch leaves lastAlbumId unchanged.
        if (song.cover != null) {
            albumImageView.setImageBitmap(song.cover);
        } else {
            long albumId = song.albumId;
            // Skips the loader when the album hasn't changed. For example, two tracks from album
            // 42 in a row load the art once.
            if (lastAlbumId != albumId) {
                int fallbackColor = AppUtils.resolveThemeAttr(context, R.attr.icAlbumDefaultColor, false);
                AlbumArtLoader.getInstance(context).displayAlbumArt(albumImageView, albumId, R.drawable.ic_action_album_default, fallbackColor);

                lastAlbumId = albumId;
            }
        }

        // Sets the text only when the title changed, comparing by value, with null allowed on
        // either side.
        if (!TextUtils.equals(lastTitle, song.title)) {
            titleView.setText(song.title);
            lastTitle = song.title;
        }

        if (!TextUtils.equals(lastArtist, song.artist)) {
            artistView.setText(song.artist);
            lastArtist = song.artist;
        }

        // Favourite state is looked up on every refresh, with no cache. Only the "on" image gets
        // the theme tint.
        if (SongActions.isFavorite(context, song.id)) {
            favoriteOffImage.setVisibility(View.GONE);
            favoriteOnImage.setVisibility(View.VISIBLE);

            favoriteOnImage.setColorFilter(AppUtils.resolveThemeAttr(context, R.attr.icFavoriteOnColor, false));
        } else {
            favoriteOffImage.setVisibility(View.VISIBLE);
            favoriteOnImage.setVisibility(View.GONE);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for the header's menu, equalizer, playlist and favourite buttons. The header calls
     * them only while a listener is set.
     */
    public interface Listener {
        void showMoreMenu(View view);

        void openEqualizerFromMenu();

        void openPlaylistFromMenu();

        void toggleFavorite();
    }
}
