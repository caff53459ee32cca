package fenronor.vrpult;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.PopupWindow;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Updates over FTP, against Apache FtpServer on this machine as the update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder ftpRoot = new TemporaryFolder();
    private FtpServer server;
    private File releases;
    /**
     * The local file that downloads write to. It is deleted before and after each test so that a
     * file from another test cannot satisfy a length check.
     */
    private final File apk = new File("/storage/emulated/0/vrpult.apk");
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startFtpServer() throws Exception {
        Hosts.freshApp();
        // Creates the nested folder FENRONOR/vrpult_releases under the FTP root, where release
        // files are written.
        releases = ftpRoot.newFolder("FENRONOR", "vrpult_releases");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port. The real port is read back after start.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("pult");
        user.setPassword("secret");
        user.setHomeDirectory(ftpRoot.getRoot().getAbsolutePath());
        // Write permission is needed for the upload in filesTravelBothWays.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        Hosts.settings("ftp_ip", "127.0.0.1");
        // The listener's port is known only after start, and the cast is needed to reach it.
        Hosts.settings("ftp_port", ((DefaultFtpServer) server).getListener("default").getPort());
        Hosts.settings("ftp_username", "pult");
        Hosts.settings("ftp_password", "secret");
        // Copies the four stored values into the Settings statics. It must run after all four are
        // written.
        Settings.LoadSettings(context);
        apk.delete();
    }

    @After
    public void stopFtpServer() {
        server.stop();
        apk.delete();
    }

    private void release(String name, String content) throws Exception {
        Files.write(new File(releases, name).toPath(), content.getBytes());
    }

    @Test
    public void newestReleaseIsPicked() throws Exception {
        release("VRPult_v2.0.11.apk", "old");
        release("VRPult_v2.0.13.apk", "new");
        release("readme.txt", "");
        // "readme.txt" is left out, and 2.0.13 wins over 2.0.11.
        assertEquals("VRPult_v2.0.13.apk", new FTPClients(apk.getPath()).files_list());
    }

    @Test
    public void olderReleasesKeepThisVersion() throws Exception {
        release("VRPult_v1.9.5.apk", "older");
        release("VRPult_v2.0.9.apk", "older");
        // The result is VRPult_v2.0.12.apk, a name not on the server, so both older files lose.
        // For 2.0.9 to count as older than 2.0.12, versions must compare part by part as numbers
        // (9 < 12); as strings, "2.0.9" would sort after "2.0.12".
        assertEquals("VRPult_v2.0.12.apk", new FTPClients(apk.getPath()).files_list());
    }

    @Test
    public void filesTravelBothWays() throws Exception {
        release("VRPult_v2.0.13.apk", "release bytes");
        // Download reports success with true and writes the remote bytes to the local apk.
        assertTrue(new FTPClients(apk.getPath(), "/FENRONOR/vrpult_releases/VRPult_v2.0.13.apk").Download());
        assertArrayEquals("release bytes".getBytes(), Files.readAllBytes(apk.toPath()));

        // Sends the file just downloaded back under a new name. The check reads it straight from
        // the server's folder on disk.
        new FTPClients(apk.getPath(), "/FENRONOR/upload.apk").UploadToFTP();
        assertArrayEquals("release bytes".getBytes(), Files.readAllBytes(new File(ftpRoot.getRoot(), "FENRONOR/upload.apk").toPath()));

        // a file that is not there, or a refused login, is no download
        assertFalse(new FTPClients(apk.getPath(), "/FENRONOR/vrpult_releases/VRPult_v9.9.9.apk").Download());
        // The static is changed directly, so the next client logs in with the wrong password. Each
        // test's setup reloads the settings, so the change does not carry over.
        Settings.ftp_password = "wrong";
        assertFalse(new FTPClients(apk.getPath(), "/FENRONOR/vrpult_releases/VRPult_v2.0.13.apk").Download());
    }

    @Test
    public void startOffersTheNewerReleaseAndInstallsOnlyOwnSigned() throws Exception {
        // The content is not a signed apk, so it must be downloaded but not installed.
        release("VRPult_v2.0.13.apk", "not an apk signed as this app");
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        activity.CheckUpdate(activity);
        // CheckUpdate runs on another thread, so the test waits for the dialog rather than
        // checking it at once.
        Hosts.until("the offer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hosts.until("the download", () -> apk.length() > 0);
        // The "done" toast marks the end of the download, after which any install intent would
        // have been started.
        Hosts.until("the download ends", () -> "done".equals(ShadowToast.getTextOfLatestToast()));
        // Drains the started intents looking for ACTION_VIEW. A null at the end means the
        // installer was never asked.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && !Intent.ACTION_VIEW.equals(next.getAction())) next = shadowOf(activity).getNextStartedActivity();
        assertNull("an apk that is not signed as this app is not installed", next);
    }

    @Test
    public void aboutVersionTapDownloadsAndInstalls() throws Exception {
        release("vrpult.apk", "about download");
        Hosts.settings("asServer", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the main menu popup. Tapping its about item then opens the about popup, which
        // becomes the latest popup window.
        activity.openMenu(activity.mainMenuView);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.start_about_menu).performClick();
        PopupWindow about = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // This path downloads the release named vrpult.apk, with no version in its name.
        about.getContentView().findViewById(R.id.code_version).performClick();
        Hosts.until("the installer is asked", () -> {
            // Peek leaves the intent in place for the type check after the wait.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        assertArrayEquals("about download".getBytes(), Files.readAllBytes(apk.toPath()));
        // The intent asks for the apk MIME type, which is what sends it to the package installer.
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());
    }
}
