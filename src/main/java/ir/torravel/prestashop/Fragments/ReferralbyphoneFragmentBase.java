/*
 * Shared base for the referral-by-phone tabs: keeps the ReferralbyphoneActivity host and the
 * current response. The response survives recreation by being stored as JSON under "response" in
 * the saved state, and also in the arguments bundle when one exists.
 */
package ir.torravel.prestashop.Fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ir.torravel.prestashop.Activities.ReferralbyphoneActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Modules.ReferralbyphoneCore;

public class ReferralbyphoneFragmentBase extends Fragment
{

    protected ReferralbyphoneActivity activity;
    protected ReferralbyphoneCore.GetReferralbyphoneResponse response;

    public void setResponse(ReferralbyphoneCore.GetReferralbyphoneResponse response)
    {
        // Arguments are written only if a bundle is already attached to the fragment; setResponse
        // does not create one.
        Bundle bundle = this.getArguments();
        if (bundle != null)
            bundle.putString("response", ToolsCore.jsonEncode(response));

        this.response = response;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        activity = (ReferralbyphoneActivity) context;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString("response", ToolsCore.jsonEncode(response));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A response given directly before onCreate wins over the saved copy.
        if (response == null && savedInstanceState != null)
            this.response = ToolsCore.jsonDecode(savedInstanceState.getString("response", null), ReferralbyphoneCore.GetReferralbyphoneResponse.class);
    }

}
