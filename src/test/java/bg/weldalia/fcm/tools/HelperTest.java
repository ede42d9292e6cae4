/*
 * Drives Helper.sendRegistrationToServer against a local HTTPS RegistrationServer and compares the
 * form it records with the values planted in Android settings, preferences, TelephonyManager and
 * Build. Each test starts a fresh server on a fixed port and stops it afterwards. Results are read
 * after the main looper has run Volley's callback, so that Helper's log lines can be checked as
 * well.
 */
package bg.weldalia.fcm.tools;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import stubs.RegistrationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private RegistrationServer server;

    @Before
    public void startServer() throws Exception {
        HappyLog.setDebuggable(true);
        // The server's key store is the file named as the JVM trust store, so the client side of
        // the test accepts the server's certificate.
        server = new RegistrationServer(System.getProperty("javax.net.ssl.trustStore"));
    }

    @After
    public void stopServer() {
        HappyLog.setDebuggable(false);
        // The port is fixed at 8443, so a server left running would make the next test's server
        // fail to bind.
        server.stop();
    }

    /**
     * Clears the earlier records and drains the looper first, so the returned form comes from this
     * request only. It returns null when the server recorded nothing, as when it is stopped.
     */
    private Map<String, String> register(String msisdn) throws InterruptedException {
        server.registrations.clear();
        shadowOf(Looper.getMainLooper()).idle();
        Helper.sendRegistrationToServer(context, msisdn);
        // Volley posts the server's answer to the main looper; the next request waits for it.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            // Waits at most 200 × 50 ms = 10 s for Volley to post its answer. If none comes, the
            // test goes on and fails in its assertions.
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return server.registrations.values().stream().findFirst().orElse(null);
    }

    /**
     * Passes only if the first message containing ") -> " + message was attributed by HappyLog to
     * Helper.java. If no message matches, "none" is shown as the failure text.
     */
    private void assertLoggedByHelper(String message) {
        String line = ShadowLog.getLogsForTag("HappyCallWeb").stream().map(item -> item.msg)
                .filter(msg -> msg.contains(") -> " + message)).findFirst().orElse("none");
        assertTrue(line, line.startsWith("(Helper.java:"));
    }

    @Test
    public void sendsTheDeviceRegistration() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        context.getSharedPreferences("HappyCall", Context.MODE_PRIVATE).edit()
                .putString(Helper.TOKEN, "fcm-token").putString(Helper.DEVICE_IMSI, "284010123456789").apply();
        shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkOperatorName("A1 BG");
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-A525F");

        Map<String, String> expected = new TreeMap<>();
        expected.put("app_package", context.getPackageName());
        // The uid is the name-based UUID of the ANDROID_ID's bytes, not the raw ANDROID_ID.
        expected.put("device_uid", UUID.nameUUIDFromBytes("a1b2c3d4".getBytes()).toString());
        expected.put("device_token", "fcm-token");
        expected.put("device_imsi", "284010123456789");
        expected.put("device_operator", "A1 BG");
        expected.put("device_os_name", "android");
        expected.put("device_os_version", Build.VERSION.RELEASE);
        // The manufacturer "samsung" is capitalised and put in front, because the model does not
        // begin with it.
        expected.put("device_model", "Samsung SM-A525F");
        expected.put("msisdn", "359888123456");
        // TreeMap equality compares entries only, so the order of the form's fields does not
        // matter.
        assertEquals(expected, register("359888123456"));
        assertEquals("API_KEY_PLACEHOLDER", server.lastHeaders.getFirst("Api-Key"));
        assertEquals("application/x-www-form-urlencoded", server.lastHeaders.getFirst("Content-Type"));
        assertLoggedByHelper("Request: {");
        assertLoggedByHelper("Response: Registered device " + expected.get("device_uid"));
    }

    @Test
    public void logsAFailedRegistration() throws Exception {
        // With nothing listening, the request fails and Helper logs "On Error: ". register then
        // returns null.
        server.stop();
        register(null);
        assertLoggedByHelper("On Error: ");
    }

    @Test
    public void leavesOutANullOrEmptyMsisdn() throws Exception {
        assertFalse(register(null).containsKey("msisdn"));
        assertFalse(register("").containsKey("msisdn"));
    }

    @Test
    public void sendsMissingValuesAsEmptyAndAMissingOperatorAsNoSimCard() throws Exception {
        // This test sets no ANDROID_ID, token, IMSI or operator name, so those fields show
        // Helper's fallbacks.
        Map<String, String> form = register(null);
        assertEquals("", form.get("device_uid"));
        assertEquals("", form.get("device_token"));
        assertEquals("", form.get("device_imsi"));
        assertEquals("NO SIM CARD!", form.get("device_operator"));
    }

    @Test
    public void namesTheMakerOnlyWhenTheModelDoesNotStartWithIt() throws Exception {
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("google pixel 8");
        // "google pixel 8" begins with "Google" when case is ignored, so only the model is sent,
        // with its first letter upper-cased.
        assertEquals("Google pixel 8", register(null).get("device_model"));
        ShadowBuild.setManufacturer("xiaomi");
        ShadowBuild.setModel("Redmi Note 12");
        assertEquals("Xiaomi Redmi Note 12", register(null).get("device_model"));
    }
}
