/*
 * Drives ActivationActivity under Robolectric, once against a licence server run by Hosts.Stub and
 * once against a loopback port with nothing behind it. Each test starts from Hosts.freshApp and
 * points the "ServerUrl" preference at its target before tapping activate. Because the request
 * runs on a background task, Hosts.until polls for the resulting toast. Both tests then check that
 * the stored status stays notActive and the screen stays open.
 */
package fenronor.vrpult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Activation sends the number to the licence server; only its "1" would activate. */
@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {
    private SharedPreferences license;
    private ActivationActivity activity;

    @Before
    public void setUp() throws Exception {
        Hosts.freshApp();
        license = RuntimeEnvironment.getApplication().getSharedPreferences("License", Context.MODE_PRIVATE);
        activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
    }

    @Test
    public void refusedNumberStaysNotActive() throws Exception {
        Hosts.Stub server = new Hosts.Stub("LicenseServer.java", "18082");
        try {
            // The request is made only after the server reports it is listening; otherwise the
            // POST could hit a closed port and show the same refusal for the wrong reason.
            Hosts.until("the licence stand-in listens", () -> server.output.stream().anyMatch(l -> l.contains("listening")));
            license.edit().putString("ServerUrl", "http://127.0.0.1:18082/cgi-bin/check_lic.pl").commit();
            activity.licenseNumberText.setText("1234");
            activity.findViewById(R.id.activate).performClick();
            Hosts.until("the refusal is shown", () -> "Лицензия не активирована".equals(ShadowToast.getTextOfLatestToast()));
            // The server's printed line proves the method, path and exact JSON body, with the
            // number sent as a JSON integer rather than a string.
            assertTrue(server.printed("POST /cgi-bin/check_lic.pl {\"request_type\":\"activateLicense\",\"licenseNumber\":1234}"));
            assertEquals("notActive", license.getString("LicenseStatus", "notActive"));
            // The singleton is checked as well as the preferences, since ActivationResult updates
            // both only on success.
            assertEquals("notActive", License.getInstance(activity).getLicenseStatus());
            assertFalse(activity.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void emptyNumberOrNoServerShowsAMessage() throws Exception {
        // With the box empty, parsing fails and the prompt toast appears at once, so no polling is
        // needed.
        activity.findViewById(R.id.activate).performClick();
        assertEquals("Введите номер лицензии", ShadowToast.getTextOfLatestToast());

        // Nothing is expected to listen on port 9 here, so the connection fails and CallAPI's
        // empty answer produces the same not-activated toast.
        license.edit().putString("ServerUrl", "http://127.0.0.1:9/cgi-bin/check_lic.pl").commit();
        activity.licenseNumberText.setText("77");
        activity.findViewById(R.id.activate).performClick();
        Hosts.until("no connection is shown", () -> "Лицензия не активирована".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("notActive", license.getString("LicenseStatus", "notActive"));
        assertFalse(activity.isFinishing());
    }
}
