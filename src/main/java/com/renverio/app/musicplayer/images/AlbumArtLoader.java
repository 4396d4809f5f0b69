/*
 * Loads album art bitmaps from a per-album override file path, looked up through
 * AlbumImageOverrideDao, or otherwise from the media store's album-art content URI, and keeps them
 * in one shared LRU cache. Full-size and sampled images use separate keys. displayAlbumArt decodes
 * on the caller's thread. displayAlbumArtAsync tags the ImageView with a request and queues the
 * view, and a single lazily started worker thread decodes sampled images and posts them to the
 * main looper. Views can be rebound while loading, so the tag is rechecked after decoding and on
 * delivery; a mismatch re-queues the view. pendingViews and workerThread are guarded by the
 * loader's monitor, and the cache by its own lock.
 */
package com.renverio.app.musicplayer.images;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.SparseArray;
import android.widget.ImageView;

import com.renverio.app.musicplayer.database.repeat.AlbumImageOverrideDao;

import java.lang.ref.WeakReference;

public class AlbumArtLoader {
    private static AlbumArtLoader instance;
    private final Context context;

    /**
     * Capacity is in bytes because sizeOf returns each bitmap's byte count: 1024*1024*12 =
     * 12,582,912 bytes, so a 500x500 ARGB_8888 bitmap (4 bytes per pixel) costs 1,000,000 bytes.
     * The cache is static and shared by all callers.
     */
    private static final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(1024 * 1024 * 12) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * Bound to the main looper so that decoded bitmaps are applied to views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the view's hashCode, so enqueuing the same view twice replaces its entry instead of
     * adding a duplicate; weak references let views that are no longer held be dropped.
     */
    private SparseArray<WeakReference<ImageView>> pendingViews = new SparseArray<>();
    /**
     * Non-null while a LoadWorker is running; the worker clears it under the monitor as it exits,
     * which tells enqueueView to start a new one.
     */
    private Thread workerThread = null;

    private AlbumArtLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AlbumArtLoader getInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored.
        if(instance == null) instance = new AlbumArtLoader(context);
        return instance;
    }

    public static String albumBitmapKey(long albumId) {
        return "ALBUMB:" + albumId;
    }
    public static String albumSmallKey(long albumId) {
        return "ALBUMS:" + albumId;
    }

    private static Bitmap getCachedBitmap(String bitmapKey) {
        synchronized (bitmapCache) {
            return bitmapCache.get(bitmapKey);
        }
    }
    private static void putCachedBitmap(String bitmapKey, Bitmap bitmap) {
        synchronized (bitmapCache) {
            bitmapCache.put(bitmapKey, bitmap);
        }
    }
    public static void removeCachedBitmap(String bitmapKey) {
        synchronized (bitmapCache) {
            bitmapCache.remove(bitmapKey);
        }
    }

    /**
     * The cache is checked first under albumBitmapKey, and an override file takes precedence over
     * the media store. Only non-null results are cached, so a failed decode is attempted again on
     * the next call.
     */
    public static Bitmap loadAlbumArt(Context context, long albumId) {
        Bitmap cachedBitmap = getCachedBitmap(albumBitmapKey(albumId));
        if(cachedBitmap != null) return cachedBitmap;

        String overridePath = AlbumImageOverrideDao.getOverridePath(context, albumId);

        Bitmap bitmap = null;
        if (overridePath == null) {
            Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) return null;
            bitmap = BitmapLoader.decodeUri(contentResolver, albumArtUri);
            if (bitmap != null) {
                putCachedBitmap(albumBitmapKey(albumId), bitmap);
            }
        } else {
            bitmap = BitmapLoader.decodeFile(overridePath);
            if (bitmap != null) {
                putCachedBitmap(albumBitmapKey(albumId), bitmap);
            }
        }

        return bitmap;
    }

    /**
     * On failure, fallbackAlpha is applied as a color filter and wantFullAlpha is used as a
     * drawable resource id.
     */
    public void displayAlbumArt(ImageView imageView, long albumId, int wantFullAlpha, int fallbackAlpha) {
        Bitmap bitmap = loadAlbumArt(context, albumId);
        if(bitmap != null) {
            // Clears any tint left on the view from an earlier fallback.
            imageView.setColorFilter(Color.TRANSPARENT);
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setColorFilter(fallbackAlpha);
            imageView.setImageResource(wantFullAlpha);
        }
    }

    // 앨범아트 비동기 로드 요청
    private static class AlbumArtRequest {
        /**
         * albumId is the only field isSameRequest compares; the other two affect only the fallback
         * display.
         */
        long albumId;
        int wantFullAlpha;
        int fallbackAlpha;

        public AlbumArtRequest(long albumId, int wantFullAlpha, int fallbackAlpha) {
            this.albumId = albumId;
            this.wantFullAlpha = wantFullAlpha;
            this.fallbackAlpha = fallbackAlpha;
        }

        // 이미지 로드 함수
        private static Bitmap loadBitmap(Context context, long albumId) {
            // Same lookup as loadAlbumArt, but decodes sampled (aiming at 100x100) and caches
            // under albumSmallKey; it does not check the cache first.
            String overridePath = AlbumImageOverrideDao.getOverridePath(context, albumId);

            Bitmap bitmap = null;
            if (overridePath == null) {
                Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
                ContentResolver contentResolver = context.getContentResolver();
                if (contentResolver == null) return null;
                bitmap = BitmapLoader.decodeUriSampled(contentResolver, albumArtUri);
                if (bitmap != null) {
                    putCachedBitmap(albumSmallKey(albumId), bitmap);
                }
            } else {
                bitmap = BitmapLoader.decodeFileSampled(overridePath);
                if (bitmap != null) {
                    putCachedBitmap(albumSmallKey(albumId), bitmap);
                }
            }

            return bitmap;
        }

        // 이미지 설정 함수
        public void applyTo(ImageView imageView, Bitmap bitmap) {
            if(bitmap != null) {
                imageView.setColorFilter(Color.TRANSPARENT);
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setColorFilter(fallbackAlpha);
                imageView.setImageResource(wantFullAlpha);
            }
        }

        // 이미지 요청 실행
        public Bitmap load(Context context) {
            return loadBitmap(context, albumId);
        }

        // 조건 검토 함수
        public boolean isSameRequest(AlbumArtRequest request) {
            // Two requests for the same album match even if their fallback values differ.
            if(albumId != request.albumId) return false;
            return true;
        }
    }

    // 이미지 로드 대기열 등록
    private void enqueueView(ImageView imageView) {
        synchronized (this) {
            pendingViews.put(imageView.hashCode(), new WeakReference<>(imageView));

            // The check and the start happen under the same lock the worker holds when it clears
            // workerThread, so a newly queued view is never left without a worker.
            if(workerThread == null) {
                workerThread = new Thread(new LoadWorker());
                workerThread.start();
            }
        }
    }

    // 이미지 로드 대기열 가져오기
    private ImageView takeNextPendingView() {
        synchronized (this) {
            // SparseArray orders entries by key, so index 0 is the view with the smallest
            // hashCode, not the oldest request. Null or cleared references are removed and
            // skipped.
            while(pendingViews.size() != 0) {
                WeakReference<ImageView> weakV = pendingViews.valueAt(0);
                if(weakV == null) {
                    pendingViews.removeAt(0);
                    continue;
                }

                ImageView imageView = weakV.get();
                pendingViews.removeAt(0);

                if(imageView != null) return imageView;
            }
        }
        return null;
    }

    // 백그라운드 이미지 로드 스레드
    private class LoadWorker implements Runnable {

        public LoadWorker() {
        }

        private void deliverBitmap(ImageView imageView, AlbumArtRequest request, Bitmap bitmap) {
            // Runs on the main thread; the tag is read again because the view may have been
            // rebound while the post was pending.
            AlbumArtRequest nowRequest = (AlbumArtRequest)imageView.getTag();

            if(!nowRequest.isSameRequest(request)) {
                enqueueView(imageView);
                return;
            }

            nowRequest.applyTo(imageView, bitmap);
        }


        @Override
        public void run() {
            while(true) {
                ImageView imageView = takeNextPendingView();
                if(imageView == null) {
                    synchronized (AlbumArtLoader.this) {
                        // Rechecks under the lock before exiting: a view queued after
                        // takeNextPendingView returned null would otherwise see workerThread still
                        // set, start no worker, and never load.
                        if(pendingViews.size() != 0) continue;
                        workerThread = null;
                    }
                    break;
                }

                AlbumArtRequest request = (AlbumArtRequest)imageView.getTag();

                // The decode runs on this background thread.
                Bitmap bitmap = request.load(context);

                AlbumArtRequest tag = (AlbumArtRequest)imageView.getTag();

                // If the view was rebound to another album during the decode, this bitmap is
                // dropped and the view is queued again so that its new request gets served.
                if(!tag.isSameRequest(request)) {
                    enqueueView(imageView);
                    continue;
                }

                handler.post(() -> deliverBitmap(imageView, request, bitmap));
            }
        }
    }

    // public 메소드
    public void displayAlbumArtAsync(ImageView imageView, long albumId, int wantFullAlpha, int fallbackAlpha, boolean isBgChange) {
        // Fast path: a cached sampled bitmap is shown at once. The tag is still replaced, so a
        // worker already decoding an older album for this view sees a mismatch.
        Bitmap bitmap = getCachedBitmap(albumSmallKey(albumId));

        if(bitmap != null) {
            imageView.setTag(new AlbumArtRequest(albumId, wantFullAlpha, fallbackAlpha));
            imageView.setColorFilter(Color.TRANSPARENT);
            imageView.setImageBitmap(bitmap);
            return;
        }

        // With isBgChange the fallback is shown while loading; otherwise the previous image stays
        // until delivery.
        if(isBgChange) {
            imageView.setColorFilter(fallbackAlpha);
            imageView.setImageResource(wantFullAlpha);
        }

        AlbumArtRequest request = new AlbumArtRequest(albumId, wantFullAlpha, fallbackAlpha);
        // The tag must be set before enqueueing, because the worker reads the request from it.
        imageView.setTag(request);
        enqueueView(imageView);
    }
}
