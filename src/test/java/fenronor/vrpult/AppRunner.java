/*
 * Chooses a scenario from the run property. The server and client cases write preferences through
 * Hosts before building MainActivity; the client case also passes a ClientService controller to
 * pult, which feeds it the start intents the activity issues. start follows activity launches one
 * after another, while pult polls the main looper and prints the device list whenever it changes
 * until its time is up. Both end by drawing the window into a PNG through screenshot.
 */
package fenronor.vrpult;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app in Robolectric, its host, as a person would; not part of the test suite.
 * -Drun=start (default): StartActivity as the launcher starts it, following each screen it opens
 * and saving a screenshot of each under target/screenshots/.
 * -Drun=server / -Drun=client: the controller as a server-mode or client-mode pult for -Dseconds
 * (default 120), printing its device list; the client plays its first named playlist item once
 * masks show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class AppRunner {
    /**
     * Counts captures within one run, so each file gets the next number.
     */
    private int shot = 0;

    @Test
    public void run() throws Exception {
        switch (System.getProperty("run", "start")) {
            case "server":
                Hosts.wifiAddress("127.0.0.1");
                // CinemaMode 3 opens the controller in cinema mode, where every mask is selected,
                // so commands reach all of them.
                Hosts.settings("CinemaMode", 3);
                pult(Robolectric.buildActivity(MainActivity.class).setup().get(), null);
                break;
            case "client":
                Hosts.settings("asServer", false);
                Hosts.settings("CinemaMode", 3);
                // playlistSourceType 1 takes the playlist from the masks, so the client has names
                // to play once masks report.
                Hosts.settings("playlistSourceType", 1);
                MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
                // The service controller goes to pult, which delivers the service's queued start
                // intents on each pass.
                pult(activity, Hosts.runClientService(null));
                break;
            default:
                start();
        }
    }

    private void start() throws Exception {
        Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        while (activity != null) {
            // idleFor advances the main looper's clock by two seconds, so posts delayed up to that
            // long run before the capture.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            screenshot(activity);
            // The real-time pause gives background work, such as a CallAPI request, time to
            // finish; idle then runs whatever it posted to the main thread.
            Thread.sleep(3500);
            shadowOf(Looper.getMainLooper()).idle();
            // The loop ends when a screen starts no other activity. Otherwise the next one is
            // built from the started intent, so its extras reach it.
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private void pult(MainActivity activity, ServiceController<ClientService> service) throws Exception {
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 120);
        boolean played = false;
        String shown = "";
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Every start intent queued since the last pass is delivered to the service in order.
            // In server mode service is null and this loop never runs.
            for (Intent started; service != null
                    && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                service.withIntent(started).startCommand(0, 1);
            }
            StringBuilder list = new StringBuilder();
            for (VRMask mask : Lists.vrMasks) {
                list.append(String.format(" [mask %d%s battery %d%% %s %s %s]", mask.getDeviceId(),
                        mask.isSelect() ? " selected" : "", mask.getBatteryLevel(), mask.getVideoName(),
                        mask.getVideoStatus(), mask.getVideoTextProgress()));
            }
            // Printing only on change keeps the output to one line per state change instead of ten
            // a second.
            if (!list.toString().equals(shown)) {
                shown = list.toString();
                System.out.println("device list:" + (shown.isEmpty() ? " empty" : shown));
            }
            // Plays at most once per run and only with a service, that is in client mode. Items
            // with empty names are skipped, and played stays true after the first item with a
            // name.
            for (int i = 0; service != null && !played && i < Lists.playlist.size(); i++) {
                if (Lists.playlist.get(i).getName().isEmpty()) continue;
                played = true;
                System.out.println("client plays " + Lists.playlist.get(i).getName());
                activity.playListItemClickPosition(i);
            }
            Thread.sleep(100);
        }
        // A last capture shows the screen as it stood when the time ran out.
        screenshot(activity);
    }

    private void screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current laid-out size, which follows the screen
        // qualifiers set in @Config.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, the first capture in a default run is saved as start-1-StartActivity.png.
        File file = new File("target/screenshots", System.getProperty("run", "start") + "-" + ++shot + "-"
                + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
