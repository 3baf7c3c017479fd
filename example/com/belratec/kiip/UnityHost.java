/*
 * Runs a script of lines against Binding inside a Robolectric activity, as Unity and the person
 * using the device would. Each line's first word is either an action or the name of a Binding
 * method, called with the line's remaining words as arguments. The actions are tap the
 * notification, close the latest dialog, wait a number of seconds on the main looper, or simulate
 * a GPS fix. After each line the main looper is idled until a new kiipbinding log entry appears or
 * two seconds pass, so each answer prints before the next line runs.
 */
package com.belratec.kiip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part under Robolectric: calls Binding's methods by name, and the person's and the
 * device's part, from the lines of the file -Dcalls. README runs it; no test does.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        Binding binding = new Binding();

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] words = line.split(" ");
            System.out.println("> " + line);
            // The count is taken before the action so the wait below can tell this line's answer
            // from older entries.
            int logged = ShadowLog.getLogsForTag("kiipbinding").size();
            if (words[0].equals("tap")) {
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
            } else if (words[0].equals("close")) {
                ShadowDialog.getLatestDialog().dismiss();
            } else if (words[0].equals("wait")) {
                // For example, "wait 5" moves the main looper's clock five seconds, which is
                // enough to fire the notification's five-second timer.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words[1])));
            } else if (words[0].equals("location")) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(words[1]));
                fix.setLongitude(Double.parseDouble(words[2]));
                fix.setAccuracy(Float.parseFloat(words[3]));
                shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
            }
            for (Method method : Binding.class.getDeclaredMethods()) {
                if (method.getName().equals(words[0])) {
                    // Every declared method with that name is called. A word becomes an int where
                    // the parameter is int and otherwise stays a String, so "m 3 x" on a method
                    // taking (int, String) passes 3 and "x". More words than parameters makes the
                    // type lookup throw, and fewer makes invoke throw.
                    Object[] args = new Object[words.length - 1];
                    for (int i = 0; i < args.length; i++) {
                        boolean number = method.getParameterTypes()[i] == int.class;
                        args[i] = number ? (Object) Integer.parseInt(words[i + 1]) : words[i + 1];
                    }
                    method.invoke(binding, args);
                }
            }
            // Until the line's answer is logged, or 2 s.
            long end = System.currentTimeMillis() + 2000;
            // The sleeps give the HTTP thread time to answer, so a line that logs nothing costs
            // the full two seconds.
            while (ShadowLog.getLogsForTag("kiipbinding").size() == logged && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
    }
}
