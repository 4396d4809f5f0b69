/*
 * A dialog that offers a choice between a simple and an advanced repeat mode, with a checkbox the
 * caller reads to decide whether the choice should be remembered. The layout and window size are
 * fixed in the constructor. Callers attach their own click listeners to the two buttons; the
 * dialog neither dismisses itself nor acts on those clicks.
 */
package com.renverio.app.musicplayer.v2.repeatedit.repeatmode;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;

import androidx.annotation.NonNull;

import com.renverio.app.musicplayer.R;

public class RepeatModeDialog extends Dialog {

    private CheckBox rememberCheckBox;

    public RepeatModeDialog(@NonNull Context context) {
        super(context);
        initView();
    }

    public boolean isRememberChoiceChecked() {
        return rememberCheckBox.isChecked();
    }

    private void initView() {
        setContentView(R.layout.layout_repeat_mode_selection_dialog);
        // The current window attributes are copied first so only width, height and gravity change,
        // giving a full-width, content-height window centred on screen.
        WindowManager.LayoutParams dialogParams = new WindowManager.LayoutParams();
        dialogParams.copyFrom(getWindow().getAttributes());
        dialogParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialogParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogParams.gravity = Gravity.CENTER;
        getWindow().setAttributes(dialogParams);

        rememberCheckBox = findViewById(R.id.check_box_remember_choice);
    }

    public void setAdvanceModeListener(View.OnClickListener listener) {
        findViewById(R.id.btn_advance_mode).setOnClickListener(listener);
    }

    public void setSimpleModeListener(View.OnClickListener listener) {
        findViewById(R.id.btn_simple_mode).setOnClickListener(listener);
    }
}
