package com.callevik.vkmessenger;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class Helper {

    /**
     * The time for a message sent today, else its date. unixSeconds is the API's date.
     */
    public static String formatDialogDate(long unixSeconds) {
        Date date = new Date(unixSeconds * 1000);
        return new SimpleDateFormat(isToday(date) ? "HH:mm" : "dd.MM.yy", Locale.getDefault()).format(date);
    }

    /**
     * The time of the last visit: only the time for today, else the date and the time.
     */
    public static String formatStatusDate(Context context, int unixSeconds) {
        Date date = new Date(unixSeconds * 1000L);
        return new SimpleDateFormat(isToday(date) ? "HH:mm" : "dd.MM.yy HH:mm", Locale.getDefault()).format(date);
    }

    private static boolean isToday(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Russian plural rule: 1, 21, 31… take one; 2-4, 22-24… take few; the rest, 11-14 included,
     * take many.
     */
    public static String pluralForm(int n, String one, String few, String many) {
        n = Math.abs(n) % 100;
        if (n >= 11 && n <= 14)
            return many;
        switch (n % 10) {
            case 1:
                return one;
            case 2:
            case 3:
            case 4:
                return few;
            default:
                return many;
        }
    }

    public static String secondsToString(int seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * An http link to a static map image around the point; the host is the vkm.maps setting.
     */
    public static String getGoogleMapsLink(VKGeo geo) {
        String ll = geo.coordinates.trim().replace(' ', ',');
        return System.getProperty("vkm.maps", "http://maps.googleapis.com")
                + "/maps/api/staticmap?center=" + ll + "&zoom=15&size=300x200&sensor=false&markers=" + ll;
    }

    /**
     * A file Uri for a new camera photo under external storage.
     */
    public static Uri getOutputMediaFileUri() {
        File dir = new File(Environment.getExternalStorageDirectory(), "VKM/photos");
        dir.mkdirs();
        return Uri.fromFile(new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg"));
    }

    /**
     * Friends with a hint come first, highest hint first; the rest follow by name.
     */
    public static void sortFriends(ArrayList<VKUser> friends) {
        Collections.sort(friends, new Comparator<VKUser>() {
            @Override
            public int compare(VKUser a, VKUser b) {
                if (a.hint != b.hint)
                    return b.hint - a.hint;
                return a.compareTo(b);
            }
        });
    }
}
