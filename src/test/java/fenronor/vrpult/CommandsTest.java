package fenronor.vrpult;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The controller's commands reach the selected masks, which report their new state back. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    /**
     * Every started stub is kept here so stopMasks ends it even when an assertion fails.
     */
    private final List<Hosts.Stub> masks = new ArrayList<>();
    private MainActivity activity;

    @After
    public void stopMasks() throws Exception {
        for (Hosts.Stub mask : masks) mask.stop();
    }

    /**
     * Each stub prints its own id followed by the command it received, e.g. "vrmask:3 time 30".
     */
    private boolean bothPrinted(String command) {
        return masks.get(0).printed("vrmask:2 " + command) && masks.get(1).printed("vrmask:3 " + command);
    }

    /**
     * Checks the reported status of both list entries, proving the state came back from the masks
     * and was not just sent.
     */
    private boolean bothReport(String status) {
        return Lists.vrMasks.size() == 2 && Lists.vrMasks.get(0).getVideoStatus().equals(status)
                && Lists.vrMasks.get(1).getVideoStatus().equals(status);
    }

    /**
     * Opens the main menu and taps menuItem. A non-zero item is then tapped in the popup that tap
     * opened, which is dismissed afterwards; 0 means the menu entry acts on its own.
     */
    private void tapInMenu(int menuItem, int item) {
        activity.openMenu(activity.mainMenuView);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(menuItem).performClick();
        if (item != 0) {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            popup.getContentView().findViewById(item).performClick();
            popup.dismiss();
        }
    }

    @Test
    public void commandsReachTheSelectedMasks() throws Exception {
        Hosts.freshApp();
        Hosts.settings("CinemaMode", 3);
        Hosts.settings("playlistSourceType", 1);
        Hosts.wifiAddress("127.0.0.1");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        masks.add(new Hosts.Stub("VrMask.java", "127.0.0.1", "6666", "2", "127.0.0.2", "a.mp4", "b.mp4"));
        masks.add(new Hosts.Stub("VrMask.java", "127.0.0.1", "6666", "3", "127.0.0.3", "a.mp4", "b.mp4"));
        Hosts.until("the masks' playlist shows", () -> Lists.vrMasks.size() == 2 && Lists.playlist.size() == 2
                && activity.playlist_RecyclerView.findViewHolderForAdapterPosition(1) != null);

        // Row 1 is b.mp4, the second name in the masks' shared playlist.
        activity.playlist_RecyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Hosts.until("both play b.mp4", () -> bothPrinted("play b.mp4") && bothReport("play")
                && activity.main_video_name.getText().toString().equals("b.mp4"));

        // The tap waits until the button has moved to its pause state.
        Hosts.until("the button offers pause", () -> Enums.playPasueButtonState == PlayPasueButtonState.PAUSE);
        activity.set_play_pause.performClick();
        Hosts.until("both pause", () -> bothPrinted("pause") && bothReport("pause"));

        activity.main_seek_bar.setProgress(30);
        // The seek goes out through the listener's stop-tracking callback, as at the end of a
        // drag. Progress 30 reaches the masks as "time 30" and comes back as "00:30".
        shadowOf(activity.main_seek_bar).getOnSeekBarChangeListener().onStopTrackingTouch(activity.main_seek_bar);
        Hosts.until("both seek to 30 s", () -> bothPrinted("time 30")
                && Lists.vrMasks.get(1).getVideoTextProgress().equals("00:30"));

        tapInMenu(R.id.start_volume_menu, R.id.volume_fifty_percent);
        Hosts.until("both set volume 50", () -> bothPrinted("volume 50"));

        tapInMenu(R.id.run_centrize, 0);
        Hosts.until("both re-centre", () -> bothPrinted("tocenter"));

        activity.setStop(null);
        // After stop, the first mask's reported progress must be back at 0.
        Hosts.until("both stop", () -> bothPrinted("stop") && bothReport("stop")
                && Lists.vrMasks.get(0).getVideoProgress() == 0);

        // In single mode only the tapped mask is selected, and only it gets the next command.
        Enums.cinemaModes = CinemaModes.SINGLE;
        // The tap on row 1 selects mask 3 alone, and the playlist is rebuilt for it before its
        // first row is tapped.
        activity.deviceList_RecyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("3", activity.selectedMask.getText().toString());
        Hosts.until("the playlist of mask 3", () -> activity.playlist_RecyclerView.findViewHolderForAdapterPosition(0) != null);
        activity.playlist_RecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Hosts.until("mask 3 plays a.mp4", () -> masks.get(1).printed("vrmask:3 play a.mp4"));
        assertEquals(View.GONE, activity.isConnect.getVisibility());
        // Mask 2, no longer selected, must not have received the play command.
        assertEquals(false, masks.get(0).printed("vrmask:2 play a.mp4"));
    }
}
