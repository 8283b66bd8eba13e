/*
 * Filters messages by severity and writes them to the Android log under one tag. Each public entry
 * point passes its message and severity to printLog, which drops it if that severity is switched
 * off. PrintNativeLog then picks the log call. The severity switches and the WTF switch are static
 * and shared by every caller, start as true, and change only through SetLogLevel.
 */
package com.calmebex.iapnative.core.utility;

import android.util.Log;

public class AN_Logger {
    private static String TAG = "AndroidNative";
    private static boolean m_enableWTFLogging = true;
    private static boolean m_info = true;
    private static boolean m_warning = true;
    private static boolean m_error = true;


    /**
     * The confirmation line always goes out through Log.wtf, whatever the new flags say, so the
     * chosen levels are recorded even when every severity is off.
     */
    public static void SetLogLevel (boolean info, boolean warning, boolean error, boolean enableWTFLogging) {
        m_info = info;
        m_warning = warning;
        m_error = error;
        m_enableWTFLogging = enableWTFLogging;

        Log.wtf(TAG, "Log Level is set info:" + info + " warning: " + warning + " error: " + error + " enableWTFLogging:" + enableWTFLogging);
    }

    public static void Log (String Msg) {
        printLog (Msg, AN_LoggerLogType.Info);
    }


    public static void LogWarning (String Msg) {
        printLog (Msg, AN_LoggerLogType.Warning);
    }

    public static void LogError(String Msg) {
        printLog (Msg, AN_LoggerLogType.Error);
    }

    private static void printLog (String Msg, AN_LoggerLogType logLevel) {


        // Each check below clears the flag only for its own severity, so a message is dropped
        // exactly when the switch for its level is off.
        boolean printAccepted = true;

        if (logLevel == AN_LoggerLogType.Info && !m_info)
            printAccepted = false;

        if (logLevel == AN_LoggerLogType.Warning && !m_warning)
            printAccepted = false;

        if (logLevel == AN_LoggerLogType.Error && !m_error)
            printAccepted = false;

        if (printAccepted) {
            int max_str_length = 1000;
            // A message longer than 1000 characters is still printed in full; it is only preceded
            // by a fixed notice line at the same level.
            if (Msg.length() > max_str_length) {
                PrintNativeLog ("Communication log to big to print it, we need to do something about it", logLevel);
                PrintNativeLog (Msg, logLevel);
            } else {
                PrintNativeLog (Msg, logLevel);
            }
        }

    }

    private static void PrintNativeLog (String Msg, AN_LoggerLogType logLevel) {

        // While WTF logging is on, every accepted message goes to Log.wtf and its severity is
        // ignored; otherwise Info maps to debug priority.
        if (m_enableWTFLogging) {
            Log.wtf(TAG, Msg);
        } else {
            switch (logLevel) {
                case Info:
                    Log.d(TAG, Msg);
                    break;
                case Warning:
                    Log.w(TAG, Msg);
                    break;
                case Error:
                    Log.e(TAG, Msg);
                    break;
            }
        }
    }
}
