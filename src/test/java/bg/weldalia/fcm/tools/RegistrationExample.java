package bg.weldalia.fcm.tools;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library's example, under Robolectric: does the app's part and registers the device with the
 * server at Helper's URL. Run by the README's command, with -Dtoken, -Dimsi and -Dmsisdn.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationExample {

    @Test
    public void registerTheDevice() throws InterruptedException {
        HappyLog.setDebuggable(true);
        // Copies the log lines to standard output, so the result is visible when run from the
        // command line.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(Helper.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(Helper.TOKEN, System.getProperty("token"))
                .putString(Helper.DEVICE_IMSI, System.getProperty("imsi")).apply();

        Helper.sendRegistrationToServer(context, System.getProperty("msisdn"));

        // Volley hands the server's answer to the main looper, which runs until it is logged.
        for (int i = 0; i < 300 && ShadowLog.getLogsForTag("HappyCallWeb").stream()
                .noneMatch(item -> item.msg.contains(") -> Response: ") || item.msg.contains(") -> On Error: ")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
