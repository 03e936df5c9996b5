/*
 * Shared base for the loyalty tabs: holds the LoyaltyActivity host and the current loyalty
 * response. The response survives recreation by being JSON-encoded under the key "response" in the
 * saved state and, when an arguments bundle exists, in the arguments too.
 */
package ir.torravel.prestashop.Fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ir.torravel.prestashop.Activities.LoyaltyActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Modules.LoyaltyCore;

public class LoyaltyFragmentBase extends Fragment
{

    protected LoyaltyActivity activity;
    protected LoyaltyCore.GetLoyaltyResponse response;

    public void setResponse(LoyaltyCore.GetLoyaltyResponse response)
    {
        Bundle bundle = this.getArguments();
        if (bundle != null)
            bundle.putString("response", ToolsCore.jsonEncode(response));

        this.response = response;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Throws ClassCastException if the host is not a LoyaltyActivity.
        activity = (LoyaltyActivity) context;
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

        // A response already set through setResponse before onCreate takes priority over the saved
        // copy.
        if (response == null && savedInstanceState != null)
            this.response = ToolsCore.jsonDecode(savedInstanceState.getString("response", null), LoyaltyCore.GetLoyaltyResponse.class);
    }

}
