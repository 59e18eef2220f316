/*
 * Stand-in for the Google Mobile Ads SDK's banner view (ad services are not rebuilt here): a plain
 * grey bar that shows no ad. It keeps the request it was asked to load and whether it is paused or
 * destroyed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest request;
    private boolean paused;
    private boolean destroyed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Only keeps the request: no ad is fetched or drawn, and no listener hears of it.
     */
    public void loadAd(AdRequest adRequest) {
        request = adRequest;
    }

    public AdRequest getAdRequest() {
        return request;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public void destroy() {
        destroyed = true;
        request = null;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
