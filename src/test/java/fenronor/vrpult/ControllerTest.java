/*
 * Exercises MainActivity in client mode with no server. Masks are added straight to Lists.vrMasks,
 * and results are read from views, popups, toasts and stored preferences. Each test starts from
 * Hosts.freshApp with asServer false. The helpers open popups from the main menu, wait for a mask
 * row before tapping it, and read back the playlist names.
 */
package fenronor.vrpult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The controller screen's own jobs, in client mode with no server: modes, playlist, popups. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    /**
     * The application context, so preferences read and written here are the ones the activities
     * use.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Hosts.freshApp();
        Hosts.settings("asServer", false);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Robolectric keeps the most recently shown popup, so after a tap this returns whatever that
     * tap opened.
     */
    private static View latestPopup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView();
    }

    /**
     * Taps item in the main menu and returns the popup it opened.
     */
    private View openFromMenu(MainActivity activity, int item) {
        activity.openMenu(activity.mainMenuView);
        latestPopup().findViewById(item).performClick();
        return latestPopup();
    }

    /**
     * Rows are laid out asynchronously, so the view holder is waited for before the click.
     */
    private static void tapMask(MainActivity activity, int position) throws InterruptedException {
        Hosts.until("mask row " + position, () -> activity.deviceList_RecyclerView.findViewHolderForAdapterPosition(position) != null);
        activity.deviceList_RecyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Adds a mask directly to the shared list, with its slash-separated playlist and selection
     * flag.
     */
    private static VRMask mask(int id, String playlist, boolean selected) {
        VRMask mask = new VRMask(id);
        mask.setPlaylist(playlist);
        mask.setSelect(selected);
        Lists.vrMasks.add(mask);
        return mask;
    }

    private static List<String> playlistNames() {
        List<String> names = new ArrayList<>();
        for (PlaylistItem item : Lists.playlist) names.add(item.getName());
        return names;
    }

    @Test
    public void modesFromThePopupAreKeptAcrossStarts() throws Exception {
        // 3 is the stored value for cinema mode, so the activity opens showing "Cinema".
        Hosts.settings("CinemaMode", 3);
        mask(1, "", false);
        mask(2, "", false);
        mask(3, "", false);
        MainActivity activity = start();
        assertEquals("Cinema", activity.currentMode.getText().toString());

        activity.setNewMode(activity.currentMode);
        // From cinema mode, the popup's first choice is multi.
        latestPopup().findViewById(R.id.first).performClick();
        assertEquals(CinemaModes.MULTI, Enums.cinemaModes);
        assertEquals("Multi", activity.currentMode.getText().toString());
        tapMask(activity, 0);
        tapMask(activity, 2);
        // Multi mode toggles each mask. Taps on masks 1 and 3 show "1/3", and a second tap on mask
        // 1 leaves "3".
        assertEquals("1/3", activity.selectedMask.getText().toString());
        tapMask(activity, 0);
        assertEquals("3", activity.selectedMask.getText().toString());

        // A second activity on the same app reads the mode the first one saved.
        MainActivity restarted = start();
        assertEquals(CinemaModes.MULTI, Enums.cinemaModes);
        assertEquals("Multi", restarted.currentMode.getText().toString());

        restarted.setNewMode(restarted.currentMode);
        // From multi mode, the first choice is single.
        latestPopup().findViewById(R.id.first).performClick();
        assertEquals(CinemaModes.SINGLE, Enums.cinemaModes);
        // Switching to single clears the selection left from multi mode, so mask 3 is no longer
        // selected.
        assertFalse(Lists.vrMasks.get(2).isSelect());
        tapMask(restarted, 1);
        assertEquals("2", restarted.selectedMask.getText().toString());
        assertTrue(Lists.vrMasks.get(1).isSelect() && !Lists.vrMasks.get(0).isSelect());

        restarted.setNewMode(restarted.currentMode);
        // From single mode, the second choice is cinema.
        latestPopup().findViewById(R.id.second).performClick();
        assertEquals(CinemaModes.CINEMA, Enums.cinemaModes);
        // Cinema selects every mask and shows "full", and it is stored as 3, the same value that
        // opened the first activity in cinema mode.
        assertEquals("full", restarted.selectedMask.getText().toString());
        assertTrue(Lists.vrMasks.get(0).isSelect() && Lists.vrMasks.get(2).isSelect());
        assertEquals(3, context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getInt("CinemaMode", 0));
    }

    @Test
    public void playlistComesFromTheFolderTheFileOrTheMasks() throws Exception {
        // The files are created empty in this folder and removed in finally, whatever the outcome.
        File folder = new File("/storage/emulated/0/360Content/");
        File video = new File(folder, "test_folder_video.mp4");
        File quiz = new File(folder, "test_folder_quiz.json");
        File other = new File(folder, "test_folder_notes.txt");
        File playlistFile = new File(folder, "playlist.txt");
        try {
            for (File file : new File[]{video, quiz, other}) Files.write(file.toPath(), new byte[0]);
            // Source type 2 builds the list from the folder: the .mp4 and .json files appear, the
            // .txt file does not.
            Hosts.settings("playlistSourceType", 2);
            MainActivity activity = start();
            assertTrue(playlistNames().contains(video.getName()) && playlistNames().contains(quiz.getName()));
            assertFalse(playlistNames().contains(other.getName()));

            // The playlist file holds names separated by slashes, giving three entries here.
            Files.write(playlistFile.toPath(), "intro.mp4/quiz_script/secret".getBytes());
            Enums.playlistSource = PlaylistSource.FILE;
            activity.createPlaylist();
            assertEquals(List.of("intro.mp4", "quiz_script", "secret"), playlistNames());
            Hosts.until("the playlist rows", () -> activity.playlist_RecyclerView.findViewHolderForAdapterPosition(2) != null);
            // Here intro.mp4 gets the video icon, quiz_script the quiz icon, and secret, which has
            // neither, the encrypted-video icon.
            int[] icons = {R.drawable.ic_playlist_item_icon_video, R.drawable.ic_icn_playlist_quiz,
                    R.drawable.ic_playlist_item_icon_encrypt_video};
            for (int i = 0; i < 3; i++) {
                View row = activity.playlist_RecyclerView.findViewHolderForAdapterPosition(i).itemView;
                android.widget.ImageView icon = row.findViewById(R.id.playlist_item_icon);
                assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            }

            // Only selected masks count. Masks 1 and 2 give a.mp4, b.mp4 and c.mp4, with the
            // shared b.mp4 listed once in first-seen order, and unselected mask 3's d.mp4 is left
            // out.
            mask(1, "a.mp4/b.mp4", true);
            mask(2, "b.mp4/c.mp4", true);
            mask(3, "d.mp4", false);
            Enums.playlistSource = PlaylistSource.MASK;
            activity.createPlaylist();
            assertEquals(List.of("a.mp4", "b.mp4", "c.mp4"), playlistNames());
        } finally {
            for (File file : new File[]{video, quiz, other, playlistFile}) file.delete();
        }
    }

    @Test
    public void settingsPopupSavesItsValues() throws Exception {
        MainActivity activity = start();
        View settings = openFromMenu(activity, R.id.start_settings_menu);
        ((EditText) settings.findViewById(R.id.pult_name)).setText("Hall 2");
        ((EditText) settings.findViewById(R.id.column_count)).setText("3");
        ((SeekBar) settings.findViewById(R.id.text_size)).setProgress(40);
        ((ViewPager) settings.findViewById(R.id.playlist_source)).setCurrentItem(1);
        // The new column count reaches the playlist grid while the popup is still open; the other
        // values are checked only after it is dismissed.
        Hosts.until("the grid takes three columns",
                () -> ((GridLayoutManager) activity.playlist_RecyclerView.getLayoutManager()).getSpanCount() == 3);
        ((CheckBox) settings.findViewById(R.id.is_server)).setChecked(true);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        // ViewPager page 1 is stored as playlistSourceType 1, next to the name, column count, text
        // size and server flag.
        android.content.SharedPreferences saved = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        assertEquals("Hall 2", saved.getString("pultName", ""));
        assertEquals(3, saved.getInt("ColumnCount", 0));
        assertEquals(40, saved.getInt("TextSize", 0));
        assertEquals(1, saved.getInt("playlistSourceType", 0));
        assertTrue(saved.getBoolean("asServer", false));
        // a change of server mode starts the controller again
        assertTrue(activity.isFinishing());
        // The restart targets MainActivity itself, so the new server setting applies from
        // creation.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersionLimitLaunchesLeftAndMail() throws Exception {
        // Seeds a device limit of 5 and a run count of 4 before the activity starts; the about
        // popup then shows 5 and 6.
        context.getSharedPreferences("License", Context.MODE_PRIVATE).edit()
                .putInt("DeviceSupportCount", 5).putInt("PasswordInterval", 10).commit();
        context.getSharedPreferences("AppStatistic", Context.MODE_PRIVATE).edit().putInt("RunCount", 4).commit();
        MainActivity activity = start();
        View about = openFromMenu(activity, R.id.start_about_menu);
        assertEquals("2.0.12", ((TextView) about.findViewById(R.id.code_version)).getText().toString());
        assertEquals("5", ((TextView) about.findViewById(R.id.device_limit)).getText().toString());
        assertEquals("6", ((TextView) about.findViewById(R.id.launch_count)).getText().toString());
        about.findViewById(R.id.mail_support).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The mail intent is wrapped in a chooser, so the recipient is read from the chooser's
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void notificationsShowTheirViewsAtTheTop() throws Exception {
        Notifications notifications = start().notifications;
        // Each notification is a toast with its own view, so the view id tells which one appeared;
        // every one must sit at a y offset of 200.
        Runnable[] shows = {notifications::InternetConnectionLostShowNotification,
                notifications::CloudServerConnectionLostShowNotification, notifications::UUIDNotFoundNotification,
                notifications::PlaylistErrorNotification, notifications::CheckingLicenseNotification};
        int[] views = {R.id.internet_connection_lost_notification, R.id.cloud_server_connection_lost_notification,
                R.id.uuid_not_found_notification, R.id.playlist_error_notification, R.id.checking_license_notification};
        for (int i = 0; i < shows.length; i++) {
            shows[i].run();
            Toast toast = ShadowToast.getLatestToast();
            assertEquals(views[i], toast.getView().getId());
            assertEquals(200, toast.getYOffset());
        }
    }

    @Test
    public void languagePopupGoesBackToTheMenu() throws Exception {
        MainActivity activity = start();
        View language = openFromMenu(activity, R.id.start_language_menu);
        language.findViewById(R.id.back_language_menu).performClick();
        // Back from the language popup reopens the main menu, recognised by its about entry.
        assertTrue(latestPopup().findViewById(R.id.start_about_menu) != null);
    }

    @Test
    public void vibratorVibratesForTheGivenTime() {
        // Vibrator here is the app's own class; the platform vibrator's shadow then confirms a 300
        // ms vibration.
        new Vibrator(context).VibroTime(300);
        android.os.Vibrator vibrator = (android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }
}
