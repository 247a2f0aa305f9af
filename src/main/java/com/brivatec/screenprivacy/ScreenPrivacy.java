/*
 * Hides the app's content while the Cordova app is paused. On pause it sets the window's secure
 * flag and lays a full-size solid overlay over the decor view; on resume it clears the flag and
 * removes the overlay. Both callbacks share the overlay field and do their work on the UI thread.
 */
package com.brivatec.screenprivacy;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.apache.cordova.CordovaPlugin;

public class ScreenPrivacy extends CordovaPlugin {

    /**
     * Non-null only while the overlay is attached, so repeated pauses add one overlay and the next
     * pause after a resume builds a new one.
     */
    private FrameLayout privacyOverlay;

    @Override
    public void onPause(boolean multitasking) {
        Activity activity = cordova.getActivity();
        activity.runOnUiThread(() -> {
            activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            );

            // Cover the content while the app is in the background
            if (privacyOverlay == null) {
                privacyOverlay = new FrameLayout(activity);
                privacyOverlay.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ));
                privacyOverlay.setBackgroundColor(0xFF13306F);
                ((ViewGroup) activity.getWindow().getDecorView()).addView(privacyOverlay);
            }
        });
    }

    @Override
    public void onResume(boolean multitasking) {
        Activity activity = cordova.getActivity();
        activity.runOnUiThread(() -> {
            // Clearing FLAG_SECURE allows screenshots and recents previews again while in the
            // foreground.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

            if (privacyOverlay != null) {
                ((ViewGroup) activity.getWindow().getDecorView()).removeView(privacyOverlay);
                privacyOverlay = null;
            }
        });
    }
}
