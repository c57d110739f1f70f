// Stand-in for Google Mobile Ads' banner (an ad service, not rebuilt here): an ad loads at once
// and shows as a plain placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows fixed placeholder text at once; the real banner fetches ads asynchronously.
     */
    public void loadAd(AdRequest request) {
        removeAllViews();
        TextView ad = new TextView(getContext());
        ad.setText("Ad");
        addView(ad);
    }
}
