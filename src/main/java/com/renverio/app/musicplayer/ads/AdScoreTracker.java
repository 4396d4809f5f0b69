package com.renverio.app.musicplayer.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.renverio.app.musicplayer.settings3.PrefsHelper;

/**
 * Keeps one score per ad index in preferences, and the score decays over time. Index 0 to 2 lines
 * up with the key arrays and adUnitIds, and any other index throws.
 */
public class AdScoreTracker {
    // 기본 10분 간격
    private static long scoreIntervalMillis = 10 * 60 * 1000; // 10 minute

    // 광고 A, B, C 각각의 마지막 이벤트 시간과 점수를 저장할 키
    private static final String[] lastEventTimeKeys = {
            "KeyLastAdEventTimeA",
            "KeyLastAdEventTimeB",
            "KeyLastAdEventTimeC"
    };
    private static final String[] scoreKeys = {
            "KeyAdScoreA",
            "KeyAdScoreB",
            "KeyAdScoreC"
    };

    /**
     * 광고 A, B, C를 위한 광고 단위 ID 배열
     */
    public static final String[] adUnitIds = {
            "ca-app-pub-0000000000000000/0000000001",
            "ca-app-pub-0000000000000000/0000000002",
            "ca-app-pub-0000000000000000/0000000003"
    };

    /**
     * 광고 유닛별 점수를 가져옵니다.
     * @param adIndex 0=광고A, 1=광고B, 2=광고C
     * @return 현재 점수
     */
    public static int getScore(Context context, int adIndex) {
        // If the time was never stored, it reads as 0, so the elapsed time spans the whole epoch
        // and the score comes out as 0.
        int score = PrefsHelper.getInt(context, scoreKeys[adIndex], 0);
        long lastEventTime = PrefsHelper.getLong(context, lastEventTimeKeys[adIndex], 0L);

        // 경과 시간
        long timeDiff = System.currentTimeMillis() - lastEventTime;

        // 감소 점수 계산
        score -= (int) (timeDiff / scoreIntervalMillis);

        // The stored value can be negative, but the score read back never is.
        return score >= 0 ? score : 0;
    }

    /**
     * 광고가 닫힐 때 호출되며, 아무 처리도 하지 않습니다.
     * @param adIndex 0=광고A, 1=광고B, 2=광고C
     */
    public static void onAdClosed(Context context, int adIndex) {
    }

    /**
     * 이벤트가 발생했을 때 점수를 1 증가시킵니다.
     * @param adIndex 0=광고A, 1=광고B, 2=광고C
     */
    public static void incrementScore(Context context, int adIndex) {
        // 현재 점수와 마지막 이벤트 시간을 가져옴
        int currentScore = getScore(context, adIndex);
        // Decay is applied before the timestamp is reset, so the stored value is the decayed score
        // plus one. A decayed 2 becomes 3, and the decay clock restarts.
        int newScore = currentScore + 1;
        PrefsHelper.putLong(context, lastEventTimeKeys[adIndex], System.currentTimeMillis());
        PrefsHelper.putInt(context, scoreKeys[adIndex], newScore);
        notifyScoreChanged(context);
    }

    /**
     * 이벤트가 발생했을 때 점수를 주어진 값만큼 증가시킵니다.
     * @param adIndex 0=광고A, 1=광고B, 2=광고C
     * @param score 더할 점수
     */
    public static void addScore(Context context, int adIndex, int score) {
        // 현재 점수와 마지막 이벤트 시간을 가져옴
        int currentScore = getScore(context, adIndex);
        // A negative argument can store a value below zero, and getScore then reads it as 0.
        int newScore = currentScore + score;
        PrefsHelper.putLong(context, lastEventTimeKeys[adIndex], System.currentTimeMillis());
        PrefsHelper.putInt(context, scoreKeys[adIndex], newScore);
        notifyScoreChanged(context);
    }

    /**
     * 현재 점수가 >= 3이면 true, 아니면 false를 반환합니다.
     * @param adIndex 0=광고A, 1=광고B, 2=광고C
     */
    public static boolean shouldShowAd(Context context, int adIndex) {
        // The threshold is 3. With the 10-minute decay, a score of 3 drops below this after 10
        // minutes with no events.
        return getScore(context, adIndex) >= 3;
    }

    /**
     * 점수 변화를 알리는 로컬 브로드캐스트를 보냅니다.
     */
    public static void notifyScoreChanged(Context context) {
        Intent intent = new Intent("AD_SCORE_CHANGED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 점수 변경 이벤트를 수신하기 위한 로컬 브로드캐스트 리시버를 등록합니다.
     */
    public static BroadcastReceiver registerScoreListener(Context context, final int adIndex, final ScoreListener listener) {
        IntentFilter filter = new IntentFilter("AD_SCORE_CHANGED");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast does not say which index changed, so every receiver re-reads the
                // score for its own adIndex.
                boolean showAd = shouldShowAd(context, adIndex);
                listener.onScoreResult(showAd);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Keep this object, because it is what unregisterScoreListener needs.
        return receiver;
    }

    /**
     * 등록된 로컬 브로드캐스트 리시버를 해제합니다.
     */
    public static void unregisterScoreListener(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * 점수 결과를 전달하는 콜백 인터페이스
     */
    public interface ScoreListener {
        void onScoreResult(boolean shouldShowAd);
    }
}
