package com.callevik.vkmessenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.callevik.vkmessenger.ui.R;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ApiServer;

import java.io.File;
import java.net.URI;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as a device does it: starts the launcher activity, follows the activities it
 * starts, runs the main looper and draws the screen.
 */
public class Host {

    /** Starts the API stand-in where the vkm.api setting points. */
    public static ApiServer startApi() throws Exception {
        return ApiServer.start(URI.create(System.getProperty("vkm.api")).getPort());
    }

    /**
     * The API stand-in around one test, where vkm.api points; afterwards the activities the test
     * started are closed, then the stand-in stops.
     */
    public static class StandIn extends ExternalResource {
        private ApiServer server;

        @Override
        protected void before() throws Throwable {
            server = startApi();
        }

        @Override
        protected void after() {
            try {
                closeAll();
            } finally {
                server.stop();
            }
        }

        public void pause() {
            server.pause();
        }

        public void listen() throws IOException {
            server.listen();
        }

        public List<String> log() {
            return server.log();
        }

        public void stop() {
            server.stop();
        }
    }

    /** A content provider of the device that the tests read from: it takes no writes. */
    public abstract static class ReadOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Starts the manifest's launcher activity and, if it hands over and finishes, the next one. */
    public static Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        try {
            main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            Activity activity = start(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main);
            return activity.isFinishing() ? follow(activity) : activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs in on the login screen as a person does and returns the screen it opens. */
    public static Activity logIn(String phone, String password) {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.et_login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login_login).performClick();
        waitFor("login", login::isFinishing);
        return follow(login);
    }

    private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        T activity = controller.setup().get();
        idle();
        return activity;
    }

    /** Sends a started activity to the background, as another app coming up does. */
    public static void pause(Activity activity) {
        controller(activity).pause();
    }

    public static void resume(Activity activity) {
        controller(activity).resume();
        idle();
    }

    private static ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> controller : started)
            if (controller.get() == activity)
                return controller;
        throw new IllegalArgumentException(activity + " was not started here");
    }

    /** Closes every activity a test started, as leaving the app does. */
    public static void closeAll() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        started.clear();
        idle();
    }

    /** Starts the activity that the given one started last. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The rows of a list, headers and footers left out. */
    public static <T> List<T> rows(ListView list) {
        List<T> rows = new ArrayList<T>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++)
            rows.add((T) list.getItemAtPosition(i));
        return rows;
    }

    /** A row's view as the list's adapter makes it. */
    public static View rowView(ListView list, int row) {
        return list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
    }

    /** Draws the activity's window into a PNG. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = 480, height = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
