/*
 * Shows toasts through two shared static Toast instances, so a new message replaces the text of
 * the current one instead of stacking. sToast uses the default position. sTopToast sits at the
 * top-start corner, pushed down by the action bar height when there is one. Any call with a null
 * Context does nothing.
 */
package com.lge.hmdplayer.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class VToast {
    private static Toast sToast = null;
    private static Toast sTopToast = null;

    public static void show (Context c, int strId) {
        show(c, strId, Toast.LENGTH_SHORT);
    }
    public static void show (Context c, int strId, int length) {
        if (c != null) {
            // The length argument applies only when the shared toast is first created. Later calls
            // change just the text, so they keep the original duration.
            if (sToast == null) {
                sToast = Toast.makeText(c, strId, length);
            } else {
                sToast.setText(strId);
            }
            sToast.show();
        }
    }
    public static void show (Context c, String str) {
        show(c, str, Toast.LENGTH_SHORT);
    }
    public static void show (Context c, String str, int length) {
        if (c != null) {
            if(sToast == null) {
                sToast = Toast.makeText(c, str, length);
            } else {
                sToast.setText(str);
            }
            sToast.show();
        }
    }

    public static void showTop(Context c, int strId) {
        showTop(c, strId, Toast.LENGTH_SHORT, true);
    }

    public static void showTopNoReuse(Context c, int strId) {
        showTop(c, strId, Toast.LENGTH_SHORT, false);
    }

    /**
     * reuse false always creates a new toast, along with its given length. c must be an Activity,
     * or the cast below throws ClassCastException.
     */
    public static void showTop (Context c, int strId, int length, boolean reuse) {
        if (c != null) {
            if (sTopToast == null || !reuse) {
                sTopToast = Toast.makeText(c, strId, length);
            } else {
                sTopToast.setText(strId);
            }
            // With no action bar, the offset stays 0 and the toast sits at the very top.
            int nYpos = 0;
            ActionBar actionBar = ((Activity)c).getActionBar();
            if (actionBar != null) {
                nYpos = actionBar.getHeight();
            }
            sTopToast.setGravity(Gravity.TOP|Gravity.START, 0, nYpos);
            sTopToast.show();
        }
    }

}
