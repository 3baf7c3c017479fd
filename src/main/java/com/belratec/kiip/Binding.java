/*
 * Bridges calls from Unity scripts to the Kiip SDK. Each public method stores its arguments in
 * fields and posts a Runnable to the UI thread of UnityPlayer.currentActivity, which makes the
 * matching Kiip call there. kiipInit creates the SDK instance and registers this object as its
 * view listener; the other methods reach that instance through Kiip.getInstance(). Request results
 * come back through the four RequestListener fields, which log the outcome and show any returned
 * Resource, and a finished session start also begins feeding location fixes to Kiip. Fullscreen
 * show and dismiss callbacks tell the Unity scene to pause and resume.
 */
package com.belratec.kiip;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import me.lorlato.android.util.LocationHelper;
import me.lorlato.api.Kiip;
import me.lorlato.api.KiipException;
import me.lorlato.api.Resource;

public class Binding implements Kiip.ViewListener {

    /**
     * The achievement id and the leaderboard id and score are kept in fields and read by the
     * posted Runnable when it runs on the UI thread, not when the public method is called.
     */
    private String achievementId;
    private String appKey;
    private String appSecret;
    private String leaderboardId;
    private int score;

    public Binding() { }

    public void kiipInit(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        // Kiip.init and setViewListener run together on the UI thread, so view callbacks are
        // registered on the same instance that init just created.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Initialize Kiip SDK on the UI thread.
                Kiip.init(UnityPlayer.currentActivity, Binding.this.appKey, Binding.this.appSecret);
                Kiip.getInstance().setViewListener(Binding.this);
            }
        });
    }

    public void kiipStartSession() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Start a session
                Kiip.getInstance().startSession(UnityPlayer.currentActivity, mStartSessionListener);
            }
        });
    }

    public void kiipEndSession() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // End a session
                Kiip.getInstance().endSession(UnityPlayer.currentActivity, mEndSessionListener);
            }
        });
    }

    public void kiipUnlockAchievement(String achievementId) {
        this.achievementId = achievementId;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlock an achievement with a listener
                Kiip.getInstance().unlockAchievement(
                        Binding.this.achievementId,
                        mUnlockAchievementListener
                );
            }
        });

    }

    public void kiipUpdateLeaderboard(int score, String leaderboardId) {
        this.leaderboardId = leaderboardId;
        this.score = score;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Update a leaderboard score with a listener
                Kiip.getInstance().saveLeaderboard(
                        Binding.this.leaderboardId,
                        Binding.this.score,
                        mUpdateLeaderboardListener
                );
            }
        });
    }

    /*
    Kiip SDK requests
     */

    private Kiip.RequestListener<Resource> mStartSessionListener
            = new Kiip.RequestListener<Resource>() {
        @Override
        public void onFinished(Kiip kiip, Resource resource) {
            // A non-null resource means the server returned a promo; the branch only changes the
            // log text.
            if (resource != null) {
                log("Start Session Finished w/ Promo");

            } else {
                log("Start Session Finished No Promo");
            }

            // This call runs in both branches, so the resource passed here may be null.
            kiip.showResource(resource);

            // Once the session has started, feed location updates to Kiip.
            LocationHelper locationHelper
                    = new LocationHelper(UnityPlayer.currentActivity);
            // Uses LocationHelper's default 30-second timeout. Fixes go to mLocationListener,
            // which may also receive null when no provider exists or no fix arrives before the
            // timeout.
            locationHelper.requestLocationUpdates(mLocationListener);
        }

        @Override
        public void onError(Kiip kiip, KiipException exception) {
            log("Start Session Failed: (" + exception.getCode()
                    + ") " + exception.getMessage());
        }
    };

    private Kiip.RequestListener<Resource> mEndSessionListener
            = new Kiip.RequestListener<Resource>() {
        @Override
        public void onFinished(Kiip kiip, Resource resource) {
            log("End Session Finished");

            // Unlike the achievement listener, this does not check the resource for null before
            // showing it.
            kiip.showResource(resource);
        }

        @Override
        public void onError(Kiip kiip, KiipException exception) {
            log("End Session Failed: (" + exception.getCode()
                    + ") " + exception.getMessage());
        }
    };

    private Kiip.RequestListener<Resource> mUnlockAchievementListener
            = new Kiip.RequestListener<Resource>() {
        @Override
        public void onFinished(Kiip kiip, Resource resource) {
            log("Achievement Unlocked");

            if (resource != null) {
                log("With Reward");

                // Only a non-null reward resource is shown.
                kiip.showResource(resource);
            } else {
                log("No Reward");
            }
        }

        @Override
        public void onError(Kiip kiip, KiipException exception) {
            log("Unlock Achievement Failed: (" + exception.getCode()
                    + ") " + exception.getMessage());
        }
    };

    private Kiip.RequestListener<Resource> mUpdateLeaderboardListener
            = new Kiip.RequestListener<Resource>() {
        @Override
        public void onFinished(Kiip kiip, Resource resource) {
            log("Leaderboard Updated");

            // Like the end-session listener, this shows the resource without a null check.
            kiip.showResource(resource);
        }

        @Override
        public void onError(Kiip kiip, KiipException exception) {
            log("Update Leaderboard Failed: (" + exception.getCode()
                    + ") " + exception.getMessage());
        }
    };

    /**
     * Passes all location data directly to the Kiip instance.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Every location from LocationHelper is forwarded here, including a null one, with
            // null as the second argument.
            Kiip.getInstance().setUserLocation(location, null);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    };

    /*
    Kiip Callback
      */

    @Override
    public void onNotificationDidShow(Resource resource) {
        log("NotificationDidShow");
    }

    @Override
    public void onNotificationDidDismiss(Resource resource, boolean clicked) {
        log("NotificationDidDismiss(" + clicked + ")");
    }

    @Override
    public void onFullscreenDidShow(Resource resource) {
        log("FullscreenDidShow");

        // Calls the method pauseGame on the Unity GameObject named "Main Camera", passing the
        // string as its argument, so the game stops while the fullscreen view covers it.
        UnityPlayer.UnitySendMessage("Main Camera", "pauseGame",
                "onFullscreenDidShow: pauseGame");
    }

    @Override
    public void onFullscreenDidDismiss(Resource resource) {
        log("FullscreenDidDismiss");

        // Mirrors the pause in onFullscreenDidShow by calling resumeGame on the same GameObject
        // once the fullscreen view closes.
        UnityPlayer.UnitySendMessage("Main Camera", "resumeGame",
                "onFullscreenDidDismiss: resumeGame");
    }

    /**
     * Only writes a verbose log line under the tag "kiipbinding".
     */
    private void log(final String message) {
        Log.v("kiipbinding", message);
    }
}
