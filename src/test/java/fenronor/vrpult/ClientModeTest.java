package fenronor.vrpult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Client mode: ClientService finds a server by its multicast, mirrors the masks it reports and
 * sends the controller's commands through it, until it is stopped. The server here is the test's own socket, speaking
 * as a server-mode pult passes on its masks' lines.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientModeTest {

    @Test
    public void clientMirrorsTheServersMasksAndSendsThroughIt() throws Exception {
        Hosts.freshApp();
        Hosts.settings("asServer", false);
        Hosts.settings("CinemaMode", 3);
        try (ServerSocket server = new ServerSocket(6666, 1, InetAddress.getByName("127.0.0.5"));
             DatagramSocket announcer = new DatagramSocket()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // isConnect is visible while no server is connected; it hides once masks arrive and
            // shows again when the socket closes.
            assertEquals(View.VISIBLE, activity.isConnect.getVisibility());
            // MainActivity starts the service; the host runs it and reports it running.
            Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(ClientService.class.getName(), start.getComponent().getClassName());
            // Later start intents are not run on their own; the test passes each one to this
            // controller itself.
            ServiceController<ClientService> service = Hosts.runClientService(start);

            // Another device's longer packet on the group comes first, then the server's address.
            byte[] other = "vrpult-handset".getBytes();
            byte[] address = "127.0.0.5".getBytes();
            // The 100 ms accept timeout turns the loop into polling: each pass announces once and
            // waits briefly, for at most 100 passes, about ten seconds.
            server.setSoTimeout(100);
            Socket pult = null;
            for (int i = 0; i < 100 && pult == null; i++) {
                // The first five packets carry the other device's text, so the service must ignore
                // a packet that is not an address and still connect on a later one.
                byte[] packet = i < 5 ? other : address;
                announcer.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("224.0.0.3"), 8888));
                try {
                    pult = server.accept();
                } catch (java.net.SocketTimeoutException notYet) {
                }
            }
            // From here on each read waits at most ten seconds, so a missing line fails the test
            // instead of hanging it.
            pult.setSoTimeout(10000);
            BufferedReader fromPult = new BufferedReader(new InputStreamReader(pult.getInputStream()));
            PrintWriter toPult = new PrintWriter(pult.getOutputStream(), true);
            // The service's first line over the socket announces the pult as connecting.
            assertTrue(fromPult.readLine().contains("\"status\":\"connecting\""));
            // Masks 5 and 4 arrive in that order, each with a connecting line followed by a full
            // status line; "8" plus the id gives batteries 85 and 84.
            for (int id : new int[]{5, 4}) {
                toPult.println("{\"from\":\"vrmask:" + id + "\",\"to\":\"server\",\"status\":\"connecting\"}");
                toPult.println("{\"from\":\"vrmask:" + id + "\",\"to\":\"server\",\"status\":\"work\",\"batterylevel\":8" + id
                        + ",\"VideoName\":\"x.mp4\",\"VideoStatus\":\"play\",\"VideoProgress\":150,\"VideoDuration\":300,"
                        + "\"VideoTextProgress\":\"2:30\",\"playlist\":\"x.mp4/y.mp4\",\"quizAnswer\":\"0:1, 1:0\"}");
            }
            // Mask 4 must be first though it arrived second, so the list is ordered by id. The
            // reported "2:30" must come out padded as "02:30", both in the mask and on the main
            // time display.
            Hosts.until("both masks listed with their state", () -> activity.deviceListAdapter.getItemCount() == 2
                    && Lists.vrMasks.get(0).getDeviceId() == 4 && Lists.vrMasks.get(0).getBatteryLevel() == 84
                    && Lists.vrMasks.get(1).getVideoTextProgress().equals("02:30")
                    && activity.main_time.getText().toString().equals("02:30"));
            assertEquals(View.GONE, activity.isConnect.getVisibility());
            View row = activity.deviceList_RecyclerView.findViewHolderForAdapterPosition(0).itemView;
            // The row's progress bar takes VideoProgress as sent, 150 here against a duration of
            // 300.
            assertEquals(150, ((ProgressBar) row.findViewById(R.id.video_progress)).getProgress());
            // the quiz answers: the first letter right (green), the second wrong (red)
            Spanned answers = (Spanned) ((TextView) row.findViewById(R.id.quiz_answers)).getText();
            // The answers "0:1, 1:0" become the first two Cyrillic letters joined by a comma, each
            // carrying its own colour span.
            assertEquals("\u0410,\u0411", answers.toString());
            ForegroundColorSpan[] colours = answers.getSpans(0, answers.length(), ForegroundColorSpan.class);
            assertEquals(2, colours.length);
            // OR-ing in the alpha bits lets a span colour that differs from Color.RED only in
            // alpha still match.
            assertEquals(Color.RED, colours[1].getForegroundColor() | 0xFF000000);

            // A line that leaves out the battery and progress still refreshes the row.
            toPult.println("{\"from\":\"vrmask:4\",\"to\":\"server\",\"status\":\"work\",\"VideoName\":\"z.mp4\"}");
            Hosts.until("mask 4's row shows z.mp4", () -> ((TextView) activity.deviceList_RecyclerView
                    .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.video_name)).getText().toString().equals("z.mp4"));

            // setStop queues a DatagramSend start intent instead of writing to the socket; the
            // stop line appears only once the test delivers that intent.
            activity.setStop(null);
            Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals("DatagramSend", send.getStringExtra("Action"));
            service.withIntent(send).startCommand(0, 1);
            String command = fromPult.readLine();
            // In cinema mode both masks are targets, listed by id as "vrmask:4,5".
            assertTrue(command, command.contains("\"to\":\"vrmask:4,5\"") && command.contains("\"command\":\"stop\""));

            // The to-centre tap dismisses the menu, which asks the masks for their playlists
            // before the service runs; each request still goes out as it was made.
            Enums.playlistSource = PlaylistSource.MASK;
            activity.openMenu(activity.mainMenuView);
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.run_centrize).performClick();
            for (String expected : new String[]{"tocenter", "getPlaylist"}) {
                service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
                command = fromPult.readLine();
                assertTrue(command, command.contains("\"command\":\"" + expected + "\""));
            }

            // A disconnect status from mask 5 removes it from the mirrored list, leaving only mask
            // 4.
            toPult.println("{\"from\":\"vrmask:5\",\"to\":\"server\",\"status\":\"disconnect\"}");
            Hosts.until("the stopped mask leaves", () -> activity.deviceListAdapter.getItemCount() == 1);
            assertEquals(4, Lists.vrMasks.get(0).getDeviceId());

            // Closing the server's end breaks the service's connection, and the activity shows the
            // indicator again.
            pult.close();
            Hosts.until("the lost server is shown", () -> activity.isConnect.getVisibility() == View.VISIBLE);

            // A stopped service looks for no server and connects no more.
            service.destroy();
            // The accept timeout is still 100 ms, so twenty announcements give the destroyed
            // service about two seconds to react; any accepted connection fails the test.
            for (int i = 0; i < 20; i++) {
                announcer.send(new DatagramPacket(address, address.length, InetAddress.getByName("224.0.0.3"), 8888));
                try {
                    server.accept().close();
                    fail("the stopped service connected");
                } catch (java.net.SocketTimeoutException expected) {
                }
            }
        }
    }
}
