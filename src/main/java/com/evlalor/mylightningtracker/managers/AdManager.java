/*
 * Keeps one app-wide banner AdView and moves it between layout containers as activities change;
 * removeAds also hides an Appodeal ad. getInstance lazily creates the single instance. changeView
 * must be called before removeAds, because removeAds uses the activity that changeView stores.
 */
package com.evlalor.mylightningtracker.managers;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.appodeal.ads.Appodeal;
import com.google.android.gms.ads.AdView;

public class AdManager {

    private static AdManager instance;
    private Activity activity;


    private RelativeLayout adContainer;
    private AdView adView;



    private static final String[] testDeviceHashes = { "5A2F4495A3772B6694468FC4465D132B", "DAA609F61637D4328B8D6B9EAC639B67", "B3EEABB8EE11C2BE770B684D95219ECB", "EFDBDCB4C152789C893226C71C7DA537", "254C173DCC668954EA85063A3BF40D01" ,"92D7694C18125DB3D7BE59BAF475155D","89B9E6C61E8750D992B235804E9ABB2C", "9AD43F8BB158D316EE25B701C136B623", "523962D51C6F85956BE8BD328C5D9C11",  "523962D51C6F85956BE8BD328C5D9C11" ,"7E98B615334F1870336D0247AFD69DBE", "F554706F88979AB31BC3167506914BD2" ,"A55C32959BDEB30583942C72242F5928"};

    private AdManager(Context context) {

    }

    public void removeAds() {
        try {
            // With no banner only the Appodeal ad is hidden.
            if (adView != null) {
                adView.setVisibility(View.GONE);
                adContainer.removeView(adView);
                adView.destroy();
                adView = null;
            }
            Appodeal.hide(activity, 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdView getAd() {
        return adView;
    }

    /**
     * The new container is hidden whether or not a banner exists; the banner is inserted at index
     * 0 so it is drawn beneath the container's other children.
     */
    public void changeView(RelativeLayout newContainer, Activity theActivity) {
        Activity currentActivity = theActivity;
        this.activity = currentActivity;

        newContainer.setVisibility(View.GONE);

        if (adView != null) {
            if (adContainer != null) {
                // Detaches the banner from its old container, because a view can have only one
                // parent.
                adContainer.removeView(adView);
            }
            adContainer = newContainer;
            adContainer.addView(adView,0);
        }

    }

    public void updateAd() {
        if (adView == null) {
            return;
        }
    }

    /**
     * Synchronized so that two threads cannot both create an instance; contexts passed on later
     * calls are ignored.
     */
    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager(context);
        }
        return instance;
    }


}
