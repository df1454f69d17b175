// Stand-in for the ad SDK's banner view (not served here; ads are not rebuilt): a plain empty banner area.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads nothing: the banner area stays empty. */
    public void loadAd(AdRequest request) {
    }
}
