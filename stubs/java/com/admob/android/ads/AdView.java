package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the AdMob banner view, an ad service that is not rebuilt here: a plain View whose
 * ad calls do nothing.
 */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void requestFreshAd() {
    }

    /**
     * The interval is ignored here, whereas the AdMob banner view fetches a fresh ad at this
     * period in seconds.
     */
    public void setRequestInterval(int seconds) {
    }
}
