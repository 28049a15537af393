/*
 * Abstract Robolectric base for the app's tests. Before each test it resets the app's static
 * state; after each test it ends any buffering and stops the local server. It offers helpers to
 * start MainActivity, open activities from the intents they start, run the main looper and poll a
 * condition. Tests that need the network call startServer and setWifi themselves.
 */
package com.zenrevio.pas6.pas6;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import server.GameServer;

/**
 * Starts the app as a user would, with its singletons reset, and waits for its tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class QuizTestBase {

    GameServer server;

    @Before
    public void resetApp() throws Exception {
        // These statics outlive a test within the same JVM; clearing them makes startApp build
        // fresh singletons.
        NetworkManager.instance = null;
        NetworkManager.buffering = false;
        NetworkManager.netInfo = null;
        // The field is looked up by its name, so renaming QuizMaster's instance field breaks every
        // test at setup.
        Field instance = QuizMaster.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Banner flags and links are cleared so that ad state from one test does not reach the
        // next.
        QuizMaster.display_middle_banner = false;
        QuizMaster.display_bottom_banner = false;
        QuizMaster.link = null;
        QuizMaster.banner_link = null;
        // Cleared so the drawer shows at start again, which the drawer test relies on.
        VideoActivity.drawer_drawn = false;
        // Robolectric binds Facebook's ad-id lookup to a null service, which Facebook's SDK
        // would fail on, in whichever test runs after a share.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Google's services check reads the manifest's version once per JVM. Facebook's SDK runs that
        // check on a background thread, which may end after its test, when the app is gone, and leave
        // a miss that the ads SDK then throws on. Reading it here, first and with the app in place, keeps it.
        GooglePlayServicesUtil.isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() throws Exception {
        // Ends a media chain that would otherwise retry a missing server, before the next test.
        NetworkManager.bufferSize = 0;
        // waitFor fails the test if buffering has not stopped within 10 s.
        waitFor(() -> !NetworkManager.buffering);
        // server stays null when the test never called startServer or when that call threw.
        if (server != null) {
            server.stop();
        }
    }

    void startServer() throws Exception {
        // AppLauncher treats an IOException from this constructor as a server already listening on
        // that port.
        server = new GameServer(8765, new File("stubs/data"));
    }

    void setWifi() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Makes the shadow ConnectivityManager report a connected Wi-Fi network; this must be
        // called before startApp for the start to see it.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    MainActivity startApp() {
        // setup drives the activity through create, start and resume. idle then runs the
        // main-thread work that creation posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Taps Play on a fresh menu and opens the quiz it starts. */
    VideoActivity openQuiz() {
        MainActivity main = startApp();
        main.findViewById(R.id.playButton).performClick();
        // Robolectric records the intent that the Play click started instead of launching it, so
        // it is opened here by hand.
        return (VideoActivity) open(shadowOf(main).getNextStartedActivity());
    }

    android.app.Activity open(Intent intent) {
        try {
            // Builds whichever activity class the intent names and passes the intent itself, so
            // its extras reach the new activity.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            android.app.Activity activity = (android.app.Activity) Robolectric.buildActivity(type.asSubclass(android.app.Activity.class), intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // A class name that does not load fails the test.
            throw new AssertionError(e);
        }
    }

    static void idle() {
        // Runs every message already due on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Moves the looper clock forward and runs the messages that fall due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time because AsyncTask work runs on real background
        // threads; the idle call after each 20 ms sleep delivers their onPostExecute.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }

    static File working(String name) {
        // Resolves the name against MainActivity.workingDirectory, so startApp must have run
        // first.
        return new File(MainActivity.workingDirectory, name);
    }
}
