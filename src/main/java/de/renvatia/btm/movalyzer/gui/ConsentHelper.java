/*
 * Asks the consent SDK for the stored ad-consent status and then loads the banner with a matching
 * request. requestConsentInfo starts the flow. Its callback either shows the consent form, for
 * UNKNOWN when the request comes from inside the EEA or from an unknown location, or calls
 * applyConsent directly. When the form closes, the user's choice is either applied or, for
 * ad-free, sends the user to the store page, and no ad is loaded. All results arrive through
 * asynchronous listener callbacks.
 */
package de.renvatia.btm.movalyzer.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Asks for ad consent and loads the banner ad with a request that respects the chosen status.
 */
public class ConsentHelper {

    private final Context context;
    private final com.google.android.gms.ads.AdView adView;
    /**
     * Kept in a field so that onConsentFormLoaded can show the form. It is assigned before load(),
     * so the callback finds it set.
     */
    private ConsentForm consentForm;

    public ConsentHelper(Context context, com.google.android.gms.ads.AdView adView) {
        this.context = context;
        this.adView = adView;
    }

    private void showConsentForm() {
        ConsentForm.Builder builder = new ConsentForm.Builder(context, getPrivacyUrl());
        builder.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean bUserPrefersAdFree) {
                // Choosing ad-free opens the store page and skips loading any ad.
                if(bUserPrefersAdFree) {
                    openMarketPage();
                } else {
                    applyConsent(consentStatus);
                }
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                Log.e("DsgvoHelper", "Error loading consent for. Error description=" + errorDescription);
            }

            @Override
            public void onConsentFormLoaded() {
                // The form can only be shown after loading has finished, so it is shown here and
                // not right after load().
                consentForm.show();
            }

            @Override
            public void onConsentFormOpened() {

            }
        });
        // Offers all three choices: personalized, non-personalized and ad-free.
        builder.withPersonalizedAdsOption();
        builder.withNonPersonalizedAdsOption();
        builder.withAdFreeOption();
        consentForm = builder.build();
        consentForm.load();
    }

    /**
     * Returns the fixed privacy-policy URL, or null after logging if it cannot be parsed.
     */
    private URL getPrivacyUrl() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://app-privacy.example/privacy-free.html");
        } catch(MalformedURLException e) {
            Log.e("DsgvoHelper", "Error opening privacy url");
        }
        return privacyUrl;
    }

    private void applyConsent(ConsentStatus consentStatus) {
        ConsentInformation.getInstance(context).setConsentStatus(consentStatus);
        Bundle extras = new Bundle();
        // Only NON_PERSONALIZED adds the "npa" = "1" extra. For PERSONALIZED, and for UNKNOWN when
        // applied directly, the extras bundle goes out empty.
        if(ConsentStatus.NON_PERSONALIZED.equals(consentStatus)) {
            extras.putString("npa", "1");
        }
        com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms.ads.AdRequest.Builder();
        builder.addNetworkExtrasBundle(AdMobAdapter.class,extras);
        com.google.android.gms.ads.AdRequest request = builder.build();
        // adView must be non-null here; SettingsFragment passes null but never reaches this path.
        adView.loadAd(request);
    }

    /**
     * Opens the app's store listing through a market: URI with ACTION_VIEW.
     */
    private void openMarketPage() {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=com.example.app"));
        context.startActivity(intent);
    }

    public void requestConsentInfo() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // When the update fails, nothing is applied and no ad request is made.
                Log.e("DsgvoHelper", "Error loading consent info. Error description=" + errorDescription);
            }

            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // UNKNOWN shows the form only when isRequestLocationInEeaOrUnknown() is true; otherwise
                // UNKNOWN is treated as PERSONALIZED, and any known status is applied as it is.
                if(consentStatus == ConsentStatus.UNKNOWN && ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                    showConsentForm();
                } else if(consentStatus == ConsentStatus.UNKNOWN && !ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                    applyConsent(ConsentStatus.PERSONALIZED);
                } else {
                    applyConsent(consentStatus);
                }
            }
        });
    }

    /**
     * Clears the consent information that ConsentInformation stored for this context.
     */
    public void resetConsent() {
        ConsentInformation.getInstance(context).reset();
    }

}
