// Stand-in for AdTrace of the AdTrace Android SDK (io.adtrace:android-sdk), which no registry
// serves. AdTrace is an ad and attribution service: this stand-in does nothing but lets the app's
// code run; no session is tracked and nothing is sent.
package io.adtrace.sdk;

public class AdTrace {

    private AdTrace() {
    }

    public static void onCreate(AdTraceConfig config) {
    }

    public static void onResume() {
    }

    public static void onPause() {
    }
}
