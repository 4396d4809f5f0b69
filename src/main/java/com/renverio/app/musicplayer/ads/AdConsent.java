package com.renverio.app.musicplayer.ads;

import android.content.Context;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.renverio.app.musicplayer.R;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * 광고 동의 처리 흐름:
 * 1) requestConsent() → ConsentInformation 으로 동의 상태 확인
 * 2) 동의가 필요한 지역이고 상태가 UNKNOWN 일 때만 showConsentForm() 호출
 * 3) showConsentForm() 내에서 PERSONALIZED → PA, NON_PERSONALIZED → NPA 로 설정 후 콜백 호출
 */
public class AdConsent {
    /**
     * Stored by AdManager.saveConsentChoice as PA=1, NPA=2 and UNKNOWN=0; AdManager loads no ads
     * while the stored value is UNKNOWN.
     */
    public enum ConsentChoice {
        NPA, PA, UNKNOWN
    }

    /**
     * On every path shown, requestConsent ends in one call to this, either directly or after the
     * consent form reports back.
     */
    public interface ConsentCallback {
        void onConsentResult(ConsentChoice choice);
    }

    /** 동의 폼이 필요 없는 지역인 경우 true로 설정 */
    private static boolean consentNotRequired = false;

    /**
     * This flag is static and nothing here sets it back to false, so once one update finds consent
     * not required it stays true for the rest of the process.
     */
    public static boolean getConsentNotRequired() {
        return consentNotRequired;
    }

    /** 보관용 폼 객체 */
    ConsentForm consentForm;

    /**
     * 개인정보 처리 방침 주소와 함께 동의 폼을 띄웁니다.
     * 1) PERSONALIZED → PA
     * 2) NON_PERSONALIZED → NPA
     * 3) 결정 없이 닫히거나 로드에 실패하면 UNKNOWN
     */
    private void showConsentForm(final Context context, final ConsentCallback callback) {
        // If parsing fails, null is what gets passed on to the form builder.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://privacy.example/home");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        ConsentForm.Builder formBuilder = new ConsentForm.Builder(context, privacyUrl);
        formBuilder.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormClosed(ConsentStatus status, Boolean userPrefersAdFree) {
                // status: PERSONALIZED / NON_PERSONALIZED / UNKNOWN
                switch (status) {
                    case PERSONALIZED:
                        // 사용자가 "개인화 광고 허용" 쪽을 눌렀으면 이 콜백이 호출됨
                        ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED);
                        callback.onConsentResult(ConsentChoice.PA);
                        consentForm = null;
                        return;

                    case NON_PERSONALIZED:
                        // 사용자가 "비개인화 광고" 쪽을 눌렀으면 이 콜백이 호출됨
                        ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                        callback.onConsentResult(ConsentChoice.NPA);
                        consentForm = null;
                        return;

                    // Unlike the two cases above, UNKNOWN is not written through
                    // ConsentInformation.
                    case UNKNOWN:
                        // 사용자가 폼을 닫거나 결정을 내리지 않았을 때
                        callback.onConsentResult(ConsentChoice.UNKNOWN);
                        consentForm = null;
                        return;
                }
            }

            @Override
            public void onConsentFormError(String s) {
                // 폼 로드 실패 시
                callback.onConsentResult(ConsentChoice.UNKNOWN);
                consentForm = null;
            }

            // This reads the consentForm field, so it relies on the field having been assigned
            // before loading was started.
            @Override
            public void onConsentFormLoaded() {
                // 폼이 로드되면 표시
                consentForm.show();
            }

            @Override
            public void onConsentFormOpened() {
                // 별도 처리 없음.
            }
        });
        formBuilder.withPersonalizedAdsOption();
        formBuilder.withNonPersonalizedAdsOption();
        // This must be assigned before the load request below, because the listener reads this
        // field once loading finishes.
        consentForm = formBuilder.build();
        // 폼 로드 요청
        consentForm.load();
    }

    /**
     * 동의 상태를 확인하는 메인 함수.
     * 1) 동의 상태를 불러와 확인 → 필요하면 showConsentForm() 호출
     * 2) 동의 상태에 따라 callback.onConsentResult(PA or NPA or UNKNOWN) 반환.
     */
    public void requestConsent(final Context context, final ConsentCallback callback) {
        // 광고 게시자 ID 배열
        String[] publisherIds = {"pub-0000000000000000"};

        // 동의 상태 갱신 요청
        ConsentInformation.getInstance(context).requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // The status switch below is reached only when this is true; otherwise the status
                // passed in is ignored.
                boolean isRequired = ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
                if (isRequired) {
                    // 동의가 필요한 지역일 때만 여기 진입
                    switch (consentStatus) {
                        case PERSONALIZED:
                            // 이미 내부 설정된 값('PERSONALIZED') 그대로 사용
                            callback.onConsentResult(ConsentChoice.PA);
                            return;

                        case NON_PERSONALIZED:
                            // 이미 내부 설정된 값('NON_PERSONALIZED') 그대로 사용
                            callback.onConsentResult(ConsentChoice.NPA);
                            return;

                        case UNKNOWN:
                            // 동의를 아직 받지 않았으므로, 폼을 띄워 동의 받아야 함
                            showConsentForm(context, callback);
                            return;
                    }
                } else {
                    // 동의가 필요 없는 지역 → 동의 없이 광고 가능
                    consentNotRequired = true;
                    // Regions where consent is not required are reported as PA, so they get the
                    // default, non-npa request.
                    callback.onConsentResult(ConsentChoice.PA);
                    return;
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // 동의 상태 갱신이 실패하면 콜백으로 실패 알림
                callback.onConsentResult(ConsentChoice.UNKNOWN);
                return;
            }
        });
    }

    /**
     * 동의 내역을 초기화하고 저장된 동의 값을 UNKNOWN 으로 되돌립니다.
     */
    public static void resetConsent(Context context) {
        ConsentInformation.getInstance(context).reset();
        // The stored choice becomes 0, so AdManager loads nothing until a new choice is saved.
        AdManager.saveConsentChoice(context, ConsentChoice.UNKNOWN);
        Toast.makeText(context, context.getString(R.string.ad_consent_is_reset), Toast.LENGTH_LONG).show();
    }
}
