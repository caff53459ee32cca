/*
 * Runs MainActivity with the stored "CinemaMode" set to 3 and the Wi-Fi address set to loopback,
 * then starts VrMask processes that connect to port 6666, each from its own loopback address. A
 * raw socket then acts as a pult in client mode. The test follows one order of events: masks
 * appear in the list, pult lines are relayed, a stopped mask leaves, an address is reused, a
 * second connection from an address is closed, and the activity is recreated. All of it shares the
 * static Lists, so freshApp runs first.
 */
package fenronor.vrpult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Server mode: masks connect to ServerSide, show in the list, and leave; pults get their lines. */
@RunWith(RobolectricTestRunner.class)
public class ServerModeTest {
    private final List<Hosts.Stub> masks = new ArrayList<>();

    @After
    public void stopMasks() throws Exception {
        // The mask at index 0 has already been stopped in the test; destroying an ended process
        // and waiting on it returns at once.
        for (Hosts.Stub mask : masks) mask.stop();
    }

    @Test
    public void masksConnectShowAndLeave() throws Exception {
        // Clears the static mask list and playlist so that masks left over from another test are
        // not counted.
        Hosts.freshApp();
        Hosts.settings("CinemaMode", 3);
        // Set before the activity is built so that the address is in place when the activity
        // starts.
        Hosts.wifiAddress("127.0.0.1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Arguments are host, port, device id, local address to bind, then the videos in its
        // playlist.
        masks.add(new Hosts.Stub("VrMask.java", "127.0.0.1", "6666", "3", "127.0.0.3", "a.mp4", "b.mp4"));
        masks.add(new Hosts.Stub("VrMask.java", "127.0.0.1", "6666", "2", "127.0.0.2", "a.mp4"));
        // Mask 3 starts first, yet the list is expected to hold device 2 at index 0. The playlist
        // is checked as the mask sends it, joined with "/", and the battery and status are checked
        // as sent in a fresh mask's "work" lines.
        Hosts.until("both masks listed with their state", () -> activity.deviceListAdapter.getItemCount() == 2
                && Lists.vrMasks.get(0).getDeviceId() == 2 && Lists.vrMasks.get(1).getPlaylist().equals("a.mp4/b.mp4")
                && Lists.vrMasks.get(0).getBatteryLevel() == 100 && Lists.vrMasks.get(1).getVideoStatus().equals("stop"));
        // The entry at index 0 is expected to be selected with no user action.
        assertTrue(Lists.vrMasks.get(0).isSelect());

        // A pult in client mode connects too: it learns of both masks and its commands reach them.
        Socket pult = new Socket("127.0.0.1", 6666, InetAddress.getByName("127.0.0.9"), 0);
        PrintWriter toServer = new PrintWriter(pult.getOutputStream(), true);
        List<String> fromServer = Hosts.lines(pult.getInputStream());
        toServer.println("{\"from\":\"vrpult:7\",\"to\":\"server\",\"status\":\"connecting\"}");
        Hosts.until("the pult hears of mask 2 and gets mask 3's reports", () -> {
            synchronized (fromServer) {
                // The stream runs under the list's lock because the reader thread keeps adding
                // lines to the synchronized list.
                return fromServer.stream().anyMatch(l -> l.contains("vrmask:2") && l.contains("connecting"))
                        && fromServer.stream().anyMatch(l -> l.contains("vrmask:3") && l.contains("\"work\""));
            }
        });
        // The command is addressed to vrmask:3 alone.
        toServer.println("{\"from\":\"vrpult:7\",\"to\":\"vrmask:3\",\"status\":\"work\",\"command\":\"volume\",\"args\":\"20\"}");
        Hosts.until("mask 3 prints the pult's command", () -> masks.get(0).printed("vrmask:3 volume 20"));
        // Mask 2 must not print it, so the server routes a line by its "to" field and does not
        // broadcast it.
        assertTrue(!masks.get(1).printed("vrmask:2 volume 20"));

        // The refresh control keeps the list.
        activity.update(null);
        assertEquals(2, Lists.vrMasks.size());

        // masks.get(0) is device 3, the first mask started.
        masks.get(0).stop();
        Hosts.until("the stopped mask leaves, and the pult hears of it", () -> Lists.vrMasks.size() == 1
                && activity.deviceListAdapter.getItemCount() == 1 && fromServer.stream().anyMatch(l -> l.contains("disconnect")));
        assertEquals(2, Lists.vrMasks.get(0).getDeviceId());

        // Its address is free again once it has gone.
        masks.add(new Hosts.Stub("VrMask.java", "127.0.0.1", "6666", "3", "127.0.0.3", "a.mp4"));
        Hosts.until("the mask is back", () -> Lists.vrMasks.size() == 2 && Lists.vrMasks.get(1).getDeviceId() == 3);

        // A second connection from an address already connected is closed.
        try (Socket again = new Socket("127.0.0.1", 6666, InetAddress.getByName("127.0.0.2"), 0)) {
            // Without the timeout, a connection that stayed open would block the read forever. A
            // read of -1 means the server closed the connection.
            again.setSoTimeout(5000);
            assertEquals(-1, again.getInputStream().read());
        }

        // The screen is made anew (as on rotation): the masks stay connected and show on the new
        // screen only.
        controller.recreate();
        MainActivity recreated = controller.get();
        // Marks the old screen so that the final assertion shows later updates reach only the
        // recreated one.
        activity.main_video_name.setText("old screen");
        // "vrmask:2,3" addresses both masks in one line.
        toServer.println("{\"from\":\"vrpult:7\",\"to\":\"vrmask:2,3\",\"status\":\"work\",\"command\":\"play\",\"args\":\"a.mp4\"}");
        // A progress of at least 2 means mask 3 has sent work reports for two seconds of playback,
        // so a.mp4 is playing.
        Hosts.until("both play a.mp4 on the new screen", () -> Lists.vrMasks.size() == 2
                && Lists.vrMasks.get(1).getVideoProgress() >= 2 && recreated.main_video_name.getText().toString().equals("a.mp4"));
        assertEquals("old screen", activity.main_video_name.getText().toString());
        pult.close();
    }
}
