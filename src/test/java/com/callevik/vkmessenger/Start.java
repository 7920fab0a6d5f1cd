package com.callevik.vkmessenger;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.ApiServer;

/**
 * The start command (README): starts the API stand-in where vkm.api and vkm.maps point, then
 * Robolectric, the app's host here, starts the launcher activity as a device would and writes what
 * the screen shows to target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ApiServer api = Host.startApi();
        try {
            Activity activity = Host.launch();
            System.out.println(activity.getClass().getSimpleName() + " shown in " + Host.screenshot(activity, "start"));
        } finally {
            api.stop();
        }
    }
}
