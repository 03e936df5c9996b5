/*
 * A pass-through activity: after base setup it runs the inherited notification-bundle check and
 * finishes at once, never setting a layout of its own.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.util.Log;

import ir.torravel.prestashop.Classes.RequestSupportActivity;

public class InternalLauncherActivity extends RequestSupportActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Handle Bundle", "InternalLauncherActivity: checkNotificationBundle");
		checkNotificationBundle();
        finish();
	}
}
