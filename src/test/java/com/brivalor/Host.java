/*
 * Test helpers that play a device under Robolectric. serveServices runs on every pass of run and
 * turns the shadow application's queued start and stop requests into real service lifecycles. run
 * alternates main-looper time with real sleeps, so background threads make progress. The static
 * maps span tests, and a new application instance marks a new test, whose first pass ends the
 * earlier services.
 */
package com.brivalor;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, as a device does it: started services are created and get
 * their commands, stopped ones are destroyed, and the main looper runs while background work
 * (downloads, parsers, the player) goes on for real.
 */
public final class Host {

    /**
     * The application the last serveServices pass saw. A different one from RuntimeEnvironment
     * means a new test has begun.
     */
    private static Application sApplication;
    /**
     * One controller per service component, as a device keeps one instance of a service however
     * often it is started.
     */
    private static final Map<ComponentName, ServiceController<? extends Service>> sServices = new HashMap<>();
    /**
     * The start id of each running service's latest command, checked against the id given to
     * stopSelf.
     */
    private static final Map<ServiceController<? extends Service>, Integer> sLastStartIds = new HashMap<>();
    /**
     * Shared by all services and tests and never reset, so start ids only grow, starting at 1.
     */
    private static int sStartId;

    private Host() {
    }

    /**
     * As on a device, a ResultReceiver made with a Handler gets its result on that handler's thread
     * (Robolectric's own shadow calls it on the sender's thread, such as a service's worker thread).
     * robolectric.properties gives it to every test.
     */
    @Implements(ResultReceiver.class)
    public static class DeviceResultReceiver {
        @RealObject
        private ResultReceiver mReal;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            // The @Direct call runs the framework's own send rather than Robolectric's shadow of
            // it.
            reflector(Send.class, mReal).send(resultCode, resultData);
        }

        @ForType(ResultReceiver.class)
        interface Send {
            @Direct
            void send(int resultCode, Bundle resultData);
        }
    }

    /**
     * As on a device, where each start of the app is a new process, each application has its own
     * LocalBroadcastManager: the support library's singleton would otherwise outlive its test, and
     * the app's parts left running by earlier tests would share it with the later ones.
     * robolectric.properties gives it to every test.
     */
    @Implements(LocalBroadcastManager.class)
    public static class ProcessLocalBroadcastManager {
        private static final Map<Context, LocalBroadcastManager> sInstances = new HashMap<>();

        @Implementation
        protected static LocalBroadcastManager getInstance(Context context) {
            Context application = (context == null) ? RuntimeEnvironment.getApplication() : context.getApplicationContext();
            LocalBroadcastManager instance = sInstances.get(application);
            if (instance == null) {
                // Clearing the library's static instance makes the real getInstance build a fresh
                // manager for this application instead of returning an earlier application's one.
                ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
                instance = reflector(GetInstance.class).getInstance(application);
                sInstances.put(application, instance);
            }
            return instance;
        }

        @ForType(LocalBroadcastManager.class)
        interface GetInstance {
            @Static
            @Direct
            LocalBroadcastManager getInstance(Context context);
        }
    }

    /** Runs the device for at most {@code millis} of real time, until {@code until} holds. */
    public static boolean run(long millis, BooleanSupplier until) {
        // Each pass advances the main looper's clock by 50 ms and runs what fell due, serves
        // service requests, and only then tests until. A true condition still costs one pass, and
        // a null until always runs to the deadline and returns false.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            serveServices();
            if (until != null && until.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The real sleep lets worker threads post their results before the next looper
                // pass; an interrupt ends the run with false.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * What a device has and Robolectric lacks: the launcher's icon of the app, and a media player
     * that plays the streams the stand-in server serves (the mounts that
     * stubs/data/provisioning.txt marks ok). An earlier test's services end first.
     */
    public static void prepare() throws IOException {
        serveServices();
        // Each line holds a mount and a status; only lines of two fields whose status is "ok" are
        // registered.
        for (String line : Files.readAllLines(Paths.get("stubs/data/provisioning.txt"))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2 && fields[1].equals("ok")) {
                // A duration of 24 hours (86,400,000 ms) and no preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://live.stream.example:80/" + fields[0]),
                        new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
            }
        }
    }

    /**
     * Starts the station app as the launcher does, for a returning user who has accepted the
     * sample configuration's privacy policy and last listened to {@code stationId} (null: none),
     * and runs it until loading has finished.
     */
    public static com.brivalor.stdapp.MainActivity launch(String stationId) throws IOException {
        prepare();
        Application application = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so MainActivity sees these values as soon as it is created.
        application.getSharedPreferences("PrivacyPolicyDialog", 0).edit().putString("PrivacyPolicyVersion", "2024-01").commit();
        application.getSharedPreferences("MainActivity", 0).edit().putString("LastStationId", stationId).commit();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(application, com.brivalor.stdapp.MainActivity.class);
        com.brivalor.stdapp.MainActivity activity =
                Robolectric.buildActivity(com.brivalor.stdapp.MainActivity.class, intent).setup().get();
        // The result is ignored, so after 30 s the activity is returned even with the splash still
        // shown.
        run(30000, () -> activity.findViewById(com.brivalor.stdapp.R.id.stdApp_splash).getVisibility() != android.view.View.VISIBLE);
        return activity;
    }

    /** Opens the drawer menu and taps the entry labelled {@code label}, as a user picks a screen. */
    public static void openFromDrawer(com.brivalor.stdapp.MainActivity activity, String label) {
        activity.openDrawerMenu();
        // Drawing frames lets the drawer slide open and its rows be laid out before they are
        // searched.
        frames(activity.getWindow().getDecorView());
        AbsListView menu = (AbsListView) activity.findViewById(com.brivalor.stdapp.R.id.stdApp_main_drawer_menu)
                .findViewById(R.id.tritonApp_listWidget_listView);
        ArrayList<View> found = new ArrayList<>();
        // A list view's children are only its shown rows, so the entry must be on screen.
        for (int i = 0; found.isEmpty(); i++) {
            menu.getChildAt(i).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        }
        tap(found.get(0));
        run(500, null);
    }

    /** A finger's tap on the middle of {@code view}, given to its window as a device does. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates match the root view the events go to, e.g. a view at (100, 200) of
        // size 80 by 40 is tapped at (140, 220).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        frames(view.getRootView());
    }

    /** The device draws the window a while, which also moves animations such as the drawer's slide on. */
    public static void frames(View window) {
        // The window must already be laid out, since createBitmap rejects a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            // run(16, null) usually makes two passes before its deadline, so each frame moves the
            // main looper about 100 ms, some 2 s over the 20 frames.
            run(16, null);
            window.draw(canvas);
        }
    }


    /**
     * Ends the services a test left running, as a device ends the app's process: their parsers are
     * released, so none answers on the main thread while the next test sets its device up.
     */
    public static void end() {
        // destroy runs each service's onDestroy. sApplication and the start id counter are kept.
        for (ServiceController<? extends Service> controller : sServices.values()) {
            controller.destroy();
        }
        sServices.clear();
        sLastStartIds.clear();
    }

    /** The running instance of a service, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        // Built like the component of an explicit start intent for cls, so only services started
        // through serveServices are found.
        ServiceController<? extends Service> controller =
                sServices.get(new ComponentName(RuntimeEnvironment.getApplication(), cls));
        return controller == null ? null : (T) controller.get();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void serveServices() {
        Application application = RuntimeEnvironment.getApplication();
        // The first pass in a new test sets the launcher icon and ends the earlier test's services
        // before any new start is served.
        if (application != sApplication) {
            shadowOf(application.getPackageManager()).setApplicationIcon(application.getPackageName(),
                    application.getResources().getDrawable(application.getApplicationInfo().icon, null));
            // As a device ends the app's process before its next start, the services an earlier
            // test left running end, and so do the broadcasts they leave on ending.
            boolean ended = !sServices.isEmpty();
            end();
            // ended was taken before end() emptied the map, so the sticky broadcasts are cleared
            // only if an earlier test left services running.
            if (ended) {
                ((Map<?, ?>) ReflectionHelpers.getField(shadowOf(ShadowInstrumentation.getInstrumentation()), "stickyIntents")).clear();
            }
            sApplication = application;
        }
        ShadowApplication shadow = shadowOf(application);
        Intent intent;
        // Starts are served before stops, so a start and a stop queued in one pass create the
        // service and then destroy it.
        while ((intent = shadow.getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            ServiceController controller = sServices.get(component);
            try {
                if (controller == null) {
                    // The class is loaded by the component name, so start intents must be
                    // explicit. The controller is built once, so onCreate runs only on the first
                    // start.
                    controller = Robolectric.buildService((Class) Class.forName(component.getClassName()), intent).create();
                    sServices.put(component, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Each start delivers onStartCommand with flags 0 and a new start id, e.g. a second
            // start of a running service gets the next id without another onCreate.
            controller.withIntent(intent).startCommand(0, ++sStartId);
            sLastStartIds.put(controller, sStartId);
        }
        while ((intent = shadow.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = sServices.remove(intent.getComponent());
            if (controller != null) {
                controller.destroy();
            }
        }
        // A service is stopped by stopSelf(), or by stopSelf(startId) for its latest command.
        for (Iterator<ServiceController<? extends Service>> it = sServices.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controller = it.next();
            ShadowService service = shadowOf(controller.get());
            // With commands 3 and 4 delivered, stopSelf(3) leaves the service running while
            // stopSelf(4) destroys it.
            if (service.isStoppedBySelf() && (service.getStopSelfId() == 0 || service.getStopSelfId() == sLastStartIds.get(controller))) {
                // Removal goes through the iterator, since changing the map directly while
                // iterating would throw ConcurrentModificationException.
                it.remove();
                sLastStartIds.remove(controller);
                controller.destroy();
            }
        }
    }
}
