/*
 * Entry activity that reads the launching intent, starts SplashActivity when needed and finishes
 * itself on every path through onCreate. An intent with a URI goes to handleData; without one,
 * only an action ending in "launchfrombrowser" that carries extras reaches handleBundle. That
 * method wraps the extras in a BundleInfo, which either attaches its extra data to a splash intent
 * when G reports no cookie, or processes its custom data directly.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import ir.torravel.prestashop.Classes.BundleHelper;
import ir.torravel.prestashop.Classes.BundleInfo;
import ir.torravel.prestashop.G;

public class LauncherActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // A URI takes precedence, so when it is present the action and extras are not examined.
        Uri data = intent.getData();
        if (data != null) {
            handleData(data);
        } else {
            final String action = intent.getAction();
            final Bundle bundle = intent.getExtras();
            if (action != null && action.endsWith("launchfrombrowser") && bundle != null) {
                handleBundle(bundle);
            }
        }
        finish();
    }
    
    private void handleData(Uri data) {
        data.getScheme();
        data.getHost();
        data.getPathSegments();
        
        // A splash screen is started only when MainActivity is not running; otherwise nothing is
        // launched and the activity just finishes.
        if (!MainActivity.alive) {
            Log.d("Handle Bundle", "LauncherActivity: MainActivity is not alive");
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
        }
    }
    
    private void handleBundle(Bundle bundle) {
        BundleInfo bundleInfo = new BundleInfo(this, bundle);
        // processExtraData runs with the helper already set and before startActivity, so anything
        // it places on the intent reaches SplashActivity.
        if (G.isCookieNull()) {
            Log.d("Handle Bundle", "LauncherActivity: Cookie is null");
            Intent intent = new Intent(this, SplashActivity.class);
            BundleHelper bundleHelper = new BundleHelper(intent);
            bundleInfo.setHelper(bundleHelper);
            bundleInfo.processExtraData();
            startActivity(intent);
            finish();
            return;
        }
        Log.d("Handle Bundle", "LauncherActivity: Cookie is not null");
        bundleInfo.processCustomData();
    }
}
