package com.renverio.app.musicplayer.images;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.InputStream;

public class BitmapLoader {

    // 이미지 크기 조절 계산
    public static int computeInSampleSize(BitmapFactory.Options options, int requestWidth, int requestHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > requestHeight || width > requestWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= requestHeight
                    && (halfWidth / inSampleSize) >= requestWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    // Uri를 이용하여 비트맵 디코딩
    public static Bitmap decodeUri(ContentResolver contentResolver, Uri uri) {
        // Any failure, including running out of memory, is logged and returns null.
        try (InputStream inputStream = contentResolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(inputStream);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    // 파일을 이용하여 비트맵 디코딩
    public static Bitmap decodeFile(String path) {
        try (InputStream inputStream = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(inputStream);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    // Uri를 이용하여 비트맵 디코딩 (크기 조절 포함)
    public static Bitmap decodeUriSampled(ContentResolver contentResolver, Uri uri) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds pass only fills outWidth and outHeight. It consumes the stream, so the pixels
        // are decoded from a second stream.
        try (InputStream inputStream = contentResolver.openInputStream(uri)) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        // Decode bitmap with inSampleSize set
        try (InputStream inputStream = contentResolver.openInputStream(uri)) {
            // Calculate inSampleSize
            options.inSampleSize = computeInSampleSize(options, 100, 100);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeStream(inputStream, null, options);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    // 파일을 이용하여 비트맵 디코딩 (크기 조절 포함)
    public static Bitmap decodeFileSampled(String path) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Uses the same two-pass scheme as decodeUriSampled and reopens the file for the second
        // pass.
        try (InputStream inputStream = new FileInputStream(path)) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        // Decode bitmap with inSampleSize set
        try (InputStream inputStream = new FileInputStream(path)) {
            // Calculate inSampleSize
            options.inSampleSize = computeInSampleSize(options, 100, 100);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeStream(inputStream, null, options);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
