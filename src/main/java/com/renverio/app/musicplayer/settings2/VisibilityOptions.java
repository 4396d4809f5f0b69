package com.renverio.app.musicplayer.settings2;

import android.content.Context;

import com.renverio.app.musicplayer.settings3.PrefsHelper;

// 보이기 옵션을 관리하는 클래스
public class VisibilityOptions {
    private static VisibilityOptions instance;
    private final Context context;

    private int visibilityOption;

    // 보이기 옵션을 초기화하는 생성자
    private VisibilityOptions(Context context) {
        // Keeps the application context so this long-lived singleton does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
        // Falls back to 2 when nothing has been stored under this key yet.
        this.visibilityOption = PrefsHelper.getInt(context, "VISIBILITY_OPTION_", 2);
    }

    // 싱글톤 인스턴스를 가져오는 메서드
    public static VisibilityOptions getInstance(Context context) {
        if (instance == null) {
            instance = new VisibilityOptions(context);
        }
        return instance;
    }

    // 보이기 옵션을 읽기 위한 게터 메서드
    public int getVisibilityOption() {
        return visibilityOption;
    }

    // 보이기 옵션을 설정하기 위한 메서드
    public void setVisibilityOption(int option) {
        // Updates the in-memory value and saves it under the same key the constructor reads.
        visibilityOption = option;
        PrefsHelper.putInt(context, "VISIBILITY_OPTION_", option);
    }
}
