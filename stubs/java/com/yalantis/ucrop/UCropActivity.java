// Stand-in for uCrop's UCropActivity: a small working replacement with no cropping UI. It decodes the
// source image, crops the largest centred rectangle of the requested aspect ratio, scales it down to fit
// the max result size, writes it as a JPEG to the output Uri and finishes with RESULT_OK (or RESULT_ERROR).
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri input = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            crop(input, output, intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0),
                    intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0), intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
            // The result carries only the output Uri, while the library's result also holds the
            // crop's aspect ratio, image width, height and offsets.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (IOException | RuntimeException e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    private void crop(Uri input, Uri output, float ratioX, float ratioY, int maxWidth, int maxHeight) throws IOException {
        if (input == null || output == null) throw new IOException("Input or output Uri is missing");
        Bitmap source;
        try (InputStream in = getContentResolver().openInputStream(input)) {
            source = BitmapFactory.decodeStream(in);
        }
        if (source == null) throw new IOException("Cannot decode image " + input);

        int w = source.getWidth();
        int h = source.getHeight();
        // The library lets the user choose the crop rectangle, but here it is fixed and centred: a
        // 4000×3000 image at 1:1 gives w = 3000, h = 3000 and offset x = 500.
        if (ratioX > 0 && ratioY > 0) {
            float ratio = ratioX / ratioY;
            if (w > h * ratio) w = Math.max(1, Math.round(h * ratio));
            else h = Math.max(1, Math.round(w / ratio));
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - w) / 2, (source.getHeight() - h) / 2, w, h);

        float scale = 1f;
        if (maxWidth > 0 && w > maxWidth) scale = Math.min(scale, (float) maxWidth / w);
        if (maxHeight > 0 && h > maxHeight) scale = Math.min(scale, (float) maxHeight / h);
        Bitmap result = scale < 1f
                ? Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true)
                : cropped;

        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            if (out == null || !result.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException("Cannot write " + output);
        }
    }
}
