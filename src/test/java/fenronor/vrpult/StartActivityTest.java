/*
 * Tests how StartActivity picks its next screen from the "License" and "AppStatistic" preferences.
 * With no status stored, it goes to ActivationActivity. An active licence opens MainActivity and
 * raises RunCount. A run count equal to PasswordInterval blocks offline, and a refusal from the
 * licence server stores "block". Each test first clears the cached License instance, so the
 * preferences written before the activity is built are read again.
 */
package fenronor.vrpult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launcher: splash, then the screen that the stored licence status allows. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * The "License" preferences that each test fills before StartActivity is built.
     */
    private SharedPreferences license;

    @Before
    public void setUp() throws Exception {
        Hosts.freshApp();
        license = RuntimeEnvironment.getApplication().getSharedPreferences("License", Context.MODE_PRIVATE);
    }

    /**
     * Waits 3.5 s of real time and then runs what is queued on the main looper, so that the splash
     * has passed before the started activity is checked.
     */
    private StartActivity startAndWait() throws InterruptedException {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns the drawable resource the status view's background was made from, which is compared
     * with the red or yellow circle.
     */
    private int statusCircle(StartActivity activity) {
        return shadowOf(activity.license_status.getBackground()).getCreatedFromResId();
    }

    @Test
    public void newInstallReachesActivation() throws Exception {
        StartActivity activity = startAndWait();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        // With nothing stored, the status circle is red.
        assertEquals(R.drawable.red_circule, statusCircle(activity));
        assertEquals("License not activate", activity.welcomingText.getText().toString());
    }

    @Test
    public void activeLicenceOpensTheControllerAndCountsTheLaunch() throws Exception {
        // LicNUM 42 is expected back as the text of the licence-number view.
        license.edit().putString("LicenseStatus", "active").putInt("LicNUM", 42).putInt("PasswordInterval", 10).commit();
        // With RunCount 7 and an interval of 10, the toast is expected to say "in 3 launches" (10
        // - 7) and the stored count to become 8.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppStatistic", Context.MODE_PRIVATE)
                .edit().putInt("RunCount", 7).commit();
        StartActivity activity = startAndWait();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("42", activity.licNumText.getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("через 3 запусков"));
        assertEquals(8, RuntimeEnvironment.getApplication().getSharedPreferences("AppStatistic", Context.MODE_PRIVATE)
                .getInt("RunCount", 0));
    }

    @Test
    public void everyIntervalLaunchesOfflineBlocks() throws Exception {
        // RunCount 10 equals the interval of 10. No activity starts, the status is rewritten to
        // offlineBlock and the circle turns yellow.
        license.edit().putString("LicenseStatus", "active").putInt("PasswordInterval", 10).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("AppStatistic", Context.MODE_PRIVATE)
                .edit().putInt("RunCount", 10).commit();
        StartActivity activity = startAndWait();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("offlineBlock", license.getString("LicenseStatus", ""));
        assertEquals(R.drawable.yellow_circule, statusCircle(activity));
    }

    @Test
    public void licenceServerRefusalBlocksTheLicence() throws Exception {
        // Starts the LicenseServer process on port 18081. It prints each request and answers every
        // one with "-1".
        Hosts.Stub server = new Hosts.Stub("LicenseServer.java", "18081");
        try {
            // The request must not be sent before the server prints its listening line, or the
            // connection would be refused.
            Hosts.until("the licence stand-in listens", () -> server.output.stream().anyMatch(l -> l.contains("listening")));
            // The request below goes to activity.SERVER_URL, and the check of the printed path
            // shows that this value came from the stored ServerUrl.
            license.edit().putString("LicenseStatus", "active").putInt("LicNUM", 42)
                    .putString("ServerUrl", "http://127.0.0.1:18081/cgi-bin/check_lic.pl").commit();
            StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
            // what onCreate sends when the launch count calls for a check and the machine is online
            new CallAPI(activity, RequsetName.CHECKLIC).execute(activity.SERVER_URL,
                    "{\"request_type\":\"checkLicense\",\"licenseNumber\":42}", "", "", "POST");
            // The "-1" answer turns the stored "active" status into "block".
            Hosts.until("the refusal is stored", () -> license.getString("LicenseStatus", "").equals("block"));
            // The server prints method, path and body, so this checks the exact request that was
            // sent.
            assertTrue(server.printed("POST /cgi-bin/check_lic.pl {\"request_type\":\"checkLicense\",\"licenseNumber\":42}"));
            assertEquals(R.drawable.yellow_circule, statusCircle(activity));
            // The same splash wait as startAndWait.
            Thread.sleep(3500);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull("a blocked licence does not open the controller", shadowOf(activity).getNextStartedActivity());
        } finally {
            // Stopping in finally frees port 18081 even if an assertion fails.
            server.stop();
        }
    }
}
