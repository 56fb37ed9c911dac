/*
 * Preference row that hosts the activity's banner ad. On bind it sizes the ad container and the
 * row root to the activity's ad size through dpToPx and, on the first bind that finds an AdView,
 * loads it and attaches it with a PreferenceAdListener. The owner must assign activity before
 * binding; while it is null the row binds as a plain preference.
 */
package com.zalnovia.monomono;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import adsutil.PreferenceAdListener;

public class MyPreferenceAds extends Preference {
    public MainActivity activity;
    public FrameLayout adsContainer;
    public TextView adsStatusText;
    /**
     * Keeps the same AdView from being added again when the row is rebound, since a View can have
     * only one parent.
     */
    public boolean adsLoaded = false;

    public MyPreferenceAds(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyPreferenceAds(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPreferenceAds(Context context) {
        super(context);
    }

    /**
     * Computes densityDpi / 160 * dp; for example 50 dp at 480 dpi gives 3 * 50 = 150 px. Reads
     * activity, so it needs activity to be set.
     */
    public float dpToPx(float dpValue) {
        return activity.getResources().getDisplayMetrics().densityDpi / 160f * dpValue;
    }

    @Override
    public void onBindView(final View view) {
        super.onBindView(view);
        adsContainer = (FrameLayout) view.findViewById(R.id.ads_container);
        adsStatusText = (TextView) view.findViewById(R.id.ads_status_text);
        if (activity != null) {
            //match the height of the ad container to the banner
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) adsContainer.getLayoutParams();
            // The cast requires the container's parent to be a RelativeLayout.
            lp2.height = (int) dpToPx(activity.getAdSize().b);
            adsContainer.setLayoutParams(lp2);
            //attach the banner only once
            com.google.android.gms.ads.b_2 adView = activity.adView;
            // While activity.adView is still null nothing is attached and adsLoaded stays false,
            // so a later bind tries again.
            if (adView != null && adsContainer != null) {
                if (!adsLoaded) {
                    adView.a(new t1.e_2(new t1.e_2.a_2()));
                    adView.setAdListener(new PreferenceAdListener(this));
                    adsContainer.addView(adView);
                    adsContainer.invalidate();
                    adsLoaded = true;
                }
            }

            RelativeLayout rlAds = (RelativeLayout) view.findViewById(R.id.ads_container_layout);
            // The cast requires the row root to sit in a list; it gets the same pixel height as
            // the container so the row fits the banner.
            AbsListView.LayoutParams lp3 = (AbsListView.LayoutParams) rlAds.getLayoutParams();
            lp3.height = (int) dpToPx(activity.getAdSize().b);
            rlAds.setLayoutParams(lp3);
            rlAds.invalidate();
        }
    }
}
