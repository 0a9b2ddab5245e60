// Stand-in for the VR SDK's CardboardActivity (device host); not the real SDK.
// An Activity that hands its resume and pause on to the CardboardView it was given.
package com.google.vrtoolkit.cardboard;

import android.app.Activity;

public class CardboardActivity extends Activity {
    private CardboardView mCardboardView;

    public void setCardboardView(CardboardView cardboardView) {
        mCardboardView = cardboardView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCardboardView != null) {
            mCardboardView.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mCardboardView != null) {
            mCardboardView.onPause();
        }
        super.onPause();
    }
}
