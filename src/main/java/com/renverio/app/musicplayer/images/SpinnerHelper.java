/*
 * Fills a Spinner from a list using an ArrayAdapter that draws each item with the support dropdown
 * item layout. It then selects the given starting position and attaches the caller's selection
 * listener.
 */
package com.renverio.app.musicplayer.images;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.renverio.app.musicplayer.R;

import java.util.List;

public class SpinnerHelper {
    private static class SpinnerArrayAdapter<T> extends ArrayAdapter<T> {
        public SpinnerArrayAdapter(Context context, List<T> objects) {
            super(context, R.layout.support_simple_spinner_dropdown_item, objects);
        }
    }

    // 스피너 설정 함수
    public static <T> void setupSpinner(
            Context context,
            View spinnerView,
            List<T> objects,
            int selectIndex,
            AdapterView.OnItemSelectedListener onItemSelectedListener
    ) {
        // The view must be a Spinner, or this cast throws ClassCastException.
        Spinner spinner = (Spinner)spinnerView;

        SpinnerArrayAdapter<T> adapter = new SpinnerArrayAdapter<>(context, objects);
        spinner.setAdapter(adapter);
        spinner.setSelection(selectIndex);
        spinner.setOnItemSelectedListener(onItemSelectedListener);
    }
}
