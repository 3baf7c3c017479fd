package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player, the host program that loads this plug-in: it holds the activity
 * that Unity runs in and prints each message sent to the game instead of delivering it.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * This only prints, unlike Unity, which calls the named method on the named GameObject with
     * the message.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        System.out.println("UnitySendMessage(" + object + ", " + method + ", " + message + ")");
    }
}
