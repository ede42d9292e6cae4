/*
 * Posts a device-registration form to a fixed HTTPS endpoint through the shared Volley queue, and
 * holds constant keys used for intents, preferences and the JavaScript bridge.
 * sendRegistrationToServer reads the push token and IMSI from the HappyCall preferences under
 * TOKEN and device_imsi, so other code has to store them first; if they are missing, empty strings
 * are sent. The form values are gathered only when Volley calls getParams, so they reflect device
 * state at send time. The response or error is only logged.
 */
package bg.weldalia.fcm.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Helper {

    public static final String NOTIFICATION_EXTRAS = "notification_extras";
    public static final String NOTIFICATION_URL_EXTRA = "notification_url_extra";
    public static final String HTTPS = "https://";
    public static final String HTTP = "http://";
    public static final String NOTIF_TYPE_EXTERNAL = "external";
    public static final String NOTIF_TYPE_INTERNAL = "internal";
    public static final String JAVASCRIPT_INTERFACE_NAME = "Android";
    public static final String PREFS_NAME = "HappyCall";
    public static final String TOKEN = "TOKEN";
    public static final String URL_EXTRA_KEY = "URL";
    public static final String DEVICE_IMSI = "device_imsi";

    private static final String ANDROID = "android";
    private static final String NO_SIM_CARD = "NO SIM CARD!";
    private static final String URL = "https://registration.example:8443/device";
    private static final String APP_PACKAGE_PARAM = "app_package";
    private static final String DEVICE_OS_VERSION_PARAM = "device_os_version";
    private static final String DEVICE_OS_NAME_PARAM = "device_os_name";
    private static final String DEVICE_UID_PARAM = "device_uid";
    private static final String DEVICE_TOKEN_PARAM = "device_token";
    private static final String DEVICE_OPERATOR_PARAM = "device_operator";
    private static final String DEVICE_MODEL_PARAM = "device_model";
    private static final String DEVICE_MSISDN = "msisdn";
    public static final int allowToGetImsiOnly = 112;

    /**
     * Avoids repeating the brand when the model already begins with it, compared
     * case-insensitively: manufacturer "acme" with model "X100" gives "Acme X100", while
     * manufacturer "Acme" with model "acme x1" gives "Acme x1".
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest unchanged; null or empty input
     * returns an empty string.
     */
    private static String capitalize(String str) {

        if (str == null || str.length() == 0) {
            return "";
        }

        char first = str.charAt(0);

        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    @SuppressLint("HardwareIds")
    private static String getPhoneId(Context context) {
        try {
            // Turns ANDROID_ID into a name-based (MD5, version 3) UUID so the server always gets
            // the same fixed-format id. If the lookup returns null, getBytes throws and the catch
            // returns an empty id instead of breaking the request.
            String phoneId = UUID.nameUUIDFromBytes(Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID).getBytes()).toString();
            HappyLog.i("Device ID: " + phoneId, new LogDetails());
            return phoneId;
        } catch (Exception e) {
            HappyLog.e("ex: " + e.toString(), new LogDetails());
            return "";
        }
    }

    private static String getCarrierName(Context context) {

        // A missing telephony service and an empty network operator name both become the
        // NO_SIM_CARD text, so the operator field is never blank.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return NO_SIM_CARD;
        }
        String carrierName = manager.getNetworkOperatorName();
        if (carrierName == null || carrierName.isEmpty()) {
            return NO_SIM_CARD;
        }

        return carrierName;
    }

    public static void sendRegistrationToServer(final Context context, final String msisdn) {

        final SharedPreferences preferences = context.getSharedPreferences(Helper.PREFS_NAME, Context.MODE_PRIVATE);

        // This call only enqueues the request and returns at once. The two listeners run later,
        // delivered by Volley on the main thread by default.
        VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(
                new StringRequest(Request.Method.POST, URL,
                        response -> HappyLog.d("Response: " + response, new LogDetails()),
                        error -> HappyLog.e("On Error: " + error.toString(), new LogDetails())) {

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();

                        params.put(APP_PACKAGE_PARAM, context.getPackageName());
                        params.put(DEVICE_UID_PARAM, getPhoneId(context));
                        // Read when getParams runs, not when the request is built, so a token
                        // saved before Volley sends the request is still included.
                        params.put(DEVICE_TOKEN_PARAM, preferences.getString(TOKEN, ""));
                        params.put(DEVICE_OPERATOR_PARAM, getCarrierName(context));
                        params.put(DEVICE_OS_NAME_PARAM, ANDROID);
                        params.put(DEVICE_OS_VERSION_PARAM, String.valueOf(Build.VERSION.RELEASE));
                        params.put(DEVICE_MODEL_PARAM, getDeviceName());
                        params.put(DEVICE_IMSI, preferences.getString(DEVICE_IMSI, ""));
                        // msisdn is optional: null or empty leaves the key out of the form
                        // entirely rather than sending a blank value.
                        if (msisdn != null && !msisdn.isEmpty()) {
                            params.put(DEVICE_MSISDN, msisdn);
                        }

                        HappyLog.d("Request: " + params.toString(), new LogDetails());

                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Api-Key", "API_KEY_PLACEHOLDER");
                        // Matches the form encoding that Volley uses for the map returned by
                        // getParams.
                        headers.put("Content-Type", "application/x-www-form-urlencoded");
                        // Only header names are logged so the API key stays out of the log
                        HappyLog.d("Request headers: " + headers.keySet().toString(), new LogDetails());
                        return headers;
                    }
                });
    }
}
