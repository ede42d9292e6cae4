/*
 * Sends log lines to Android logcat under one fixed tag, but only while a single static flag is
 * on. The message overloads prefix the text with the calling class and line, which LogDetails
 * reads from a fresh stack trace. The Throwable overloads instead pass the exception to Log, which
 * prints its own stack trace.
 */
package bg.weldalia.fcm.tools;

import android.util.Log;

/**
 * Every method is a no-op until the app switches logging on with setDebuggable(true).
 */
public class HappyLog {

    /**
     * Static and shared by every caller in the process, and false until setDebuggable is called.
     */
    private static boolean isDebuggable;

    private static String appTag = "HappyCallWeb";

    public static void setDebuggable(boolean debuggable){
        isDebuggable = debuggable;
    }

    public static void v(String message, LogDetails logDetails){

        if (isDebuggable){
            // getDetails has to be called directly from this method, because it skips exactly two
            // frames (itself and this method); wrapping the call in another helper would report
            // the wrong class and line.
            Log.v(appTag, logDetails.getDetails(message));
        }
    }

    public static void i(String message, LogDetails logDetails){

        if (isDebuggable){
            Log.i(appTag, logDetails.getDetails(message));
        }
    }

    public static void w(String message, LogDetails logDetails){

        if (isDebuggable){
            Log.w(appTag, logDetails.getDetails(message));
        }
    }

    public static void d(String message, LogDetails logDetails){

        if (isDebuggable){
            Log.d(appTag, logDetails.getDetails(message));
        }
    }
    public static void e(String message, LogDetails logDetails){

        if (isDebuggable){
            Log.e(appTag, logDetails.getDetails(message));
        }
    }

    public static void wtf(String message, LogDetails logDetails){

        if (isDebuggable){
            Log.wtf(appTag, logDetails.getDetails(message));
        }
    }

    public static void e(String preMessage, Throwable throwable){

        if (isDebuggable){
            // The throwable's stack trace already shows where the error happened, so no LogDetails
            // prefix is added.
            Log.e(appTag, preMessage,  throwable);
        }
    }

    public static void wtf(String preMessage, Throwable throwable){

        if (isDebuggable){
            Log.wtf(appTag, preMessage,  throwable);
        }
    }
}
