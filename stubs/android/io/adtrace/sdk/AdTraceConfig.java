// Stand-in for AdTraceConfig of the AdTrace Android SDK (io.adtrace:android-sdk), which no
// registry serves. AdTrace is an ad and attribution service: this stand-in only holds the
// settings so that the app's code runs; nothing is tracked or sent.
package io.adtrace.sdk;

import android.content.Context;

public class AdTraceConfig {
    final Context context;
    final String appToken;
    final String environment;

    public AdTraceConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }
}
