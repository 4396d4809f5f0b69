/*
 * Base activity that applies the app theme before the activity is created, then obtains the
 * playback manager singleton for this context.
 */
package com.renverio.app.musicplayer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.renverio.app.musicplayer.common.ThemeUtils;
import com.renverio.app.musicplayer.playback.PlaybackManager;

public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyTheme(this);
		// 이게 생성하기 전에 테마를 설정해야 한다.
		super.onCreate(savedInstanceState);
		PlaybackManager.getInstance(this);
	}

}
