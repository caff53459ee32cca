package fenronor.vrpult;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

/** Test helpers: the stand-ins in stubs/ as processes, waiting on the app, fresh static state. */
final class Hosts {

    /** A stand-in from stubs/ running as its own process, with the lines it printed. */
    static final class Stub {
        final Process process;
        final List<String> output;

        Stub(String file, String... args) throws Exception {
            List<String> command = new ArrayList<>(List.of(
                    System.getProperty("java.home") + "/bin/java", "stubs/" + file));
            Collections.addAll(command, args);
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            output = lines(process.getInputStream());
        }

        boolean printed(String line) {
            synchronized (output) {
                return output.contains(line);
            }
        }

        void stop() throws InterruptedException {
            process.destroy();
            process.waitFor();
        }
    }

    /** The lines that a stream brings, gathered as they come. */
    static List<String> lines(InputStream stream) {
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(stream))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    /** Runs the main looper and waits, up to 30 s, until the condition holds. */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(100);
        }
        fail("timed out waiting for: " + what);
    }

    /** A new app: the licence is read again from its preferences, and no mask or item is left. */
    static void freshApp() throws Exception {
        Field instance = License.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Lists.vrMasks.clear();
        Lists.playlist.clear();
        Enums.playPasueButtonState = PlayPasueButtonState.PLAY;
    }

    /** The pult's Wi-Fi address, which ServerSide announces. */
    static void wifiAddress(String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    static void settings(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    /** MainActivity has asked for ClientService: the host runs it and reports it running. */
    static ServiceController<ClientService> runClientService(Intent start) {
        Context context = RuntimeEnvironment.getApplication();
        ServiceController<ClientService> service = Robolectric.buildService(ClientService.class, start).create();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, ClientService.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        return service;
    }

    private Hosts() {
    }
}
