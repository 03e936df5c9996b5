/*
 * Launch-stage activity that forwards to the update, welcome, login or main screen. Before opening
 * the main screen, it hands its static shop info response to MainActivity. It also lets BundleInfo
 * act on its own Intent's extras, through a BundleHelper that wraps the new Intent.
 */
package ir.torravel.prestashop.Classes;

import android.content.Intent;
import android.util.Log;

import ir.torravel.prestashop.Activities.LoginActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.UpdateActivity;
import ir.torravel.prestashop.Activities.WelcomeActivity;
import ir.torravel.prestashop.CoreClasses.WebServiceCore;

public class StarterActivity
    extends RequestSupportActivity
{
    private static final int LOGIN = 1;

    public static WebServiceCore.GetShopInfoResponse response;

    protected void gotoUpdateActivity()
    {
        startActivity(new Intent(this, UpdateActivity.class));
    }

    protected void gotoWelcomeActivity()
    {
        startActivity(new Intent(this, WelcomeActivity.class));
    }

    protected void gotoLoginActivity()
    {
        Intent i = new Intent(this, LoginActivity.class);
        i.putExtra("noGuest", true);
        // Login starts for a result under request code LOGIN, with noGuest set to true.
        startActivityForResult(i, LOGIN);
    }

    protected void gotoMainActivity()
    {
        // response must be set before this call; it reaches the main screen through MainActivity's
        // static field.
        MainActivity.response = response;
        Intent i = new Intent(this, MainActivity.class);

        //handle bundle
        BundleHelper helper = new BundleHelper(i);
        BundleInfo bundleInfo = new BundleInfo(this, this.getIntent().getExtras());
        bundleInfo.setHelper(helper);

        // Custom data is tried only when no extra data was processed, so at most one of the two is
        // acted on; the main screen starts in every case.
        if(bundleInfo.processExtraData())
        {
            Log.d("Handle Bundle", "StarterActivity: Extra data found");
        }
        else
        {
            Log.d("Handle Bundle", "StarterActivity: No extra data");

            if(bundleInfo.processCustomData())
            {
                Log.d("Handle Bundle", "StarterActivity: Custom data found");
            }
            else
            {
                Log.d("Handle Bundle", "StarterActivity: No custom data");
            }
        }

        startActivity(i);
    }
}
