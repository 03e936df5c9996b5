/*
 * Shows a referral-by-phone screen with Information, Invitations and Friends tabs, all built from
 * a static response that must be set before launch. Each fragment is given that same response
 * object, and in RTL layouts the tab order is reversed. New invitations return from
 * AddInvitationActivity to onActivityResult, which inserts them into the invitations list and
 * notifies that fragment. A resend is sent as a request, and its reply updates one invitation's
 * date.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.Classes.SectionsPagerAdapter;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Fragments.ReferralbyphoneFriendsFragment;
import ir.torravel.prestashop.Fragments.ReferralbyphoneInformationFragment;
import ir.torravel.prestashop.Fragments.ReferralbyphoneInvitationsFragment;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.ReferralbyphoneCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ReferralbyphoneActivity extends RequestSupportActivity {

    private static final int ADD_INVITATION = 1;
    /**
     * Read in onCreate, which finishes the activity at once when response is null.
     */
    static ReferralbyphoneCore.GetReferralbyphoneResponse response;
    static String title;

    public ReferralbyphoneInformationFragment information;
    public ReferralbyphoneInvitationsFragment invitations;
    public ReferralbyphoneFriendsFragment friends;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning right after finish() skips building the layout for a screen that has no data.
        if (response == null) {
            finish();
            return;
        }
        LayoutBuilder.setLayoutDirection(this);
        if (G.isCustomApp()) {
            setContentView(R.layout.activity_referralbyphone_custom);
            initViewsCustom(BaseActivity.CustomActivityType.Other, title);
            setBreadCrumbImageForAccountOption("module-referralbyphone");
        } else {
            setContentView(R.layout.activity_referralbyphone);
            LayoutBuilder.setToolbarTitle(this, title);
        }
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case ADD_INVITATION:
                // In "desc" order the new invitation goes first at index 0; any other direction
                // appends it.
                ReferralbyphoneCore.AddReferralbyphoneData json = ToolsCore.jsonDecode(data.getStringExtra("data"), ReferralbyphoneCore.AddReferralbyphoneData.class);
                if (json == null) {
                    return;
                }
                if (response.data.invitations_direction.equals("desc")) {
                    response.data.invitations.add(0, json.invitation);
                } else {
                    response.data.invitations.add(json.invitation);
                }
                invitations.afterAdd();
                ToolsCore.displayInfo(json.message);
                break;
        }
    }

    private void initViews() {
        TabLayout tabLayout = findViewById(R.id.referralbyphoneTabs);
        ViewPager viewPager = findViewById(R.id.referralbyphoneContainer);
        information = new ReferralbyphoneInformationFragment();
        information.setResponse(response);
        invitations = new ReferralbyphoneInvitationsFragment();
        invitations.setResponse(response);
        friends = new ReferralbyphoneFriendsFragment();
        friends.setResponse(response);
        ArrayList<Fragment> fragments = new ArrayList<>();
        // In RTL the fragments and titles are both reversed, so Information sits at the last
        // position. setCurrentItem(tabCount - 1) then opens it, which is index 2 with three tabs.
        if (G.getLocalization().is_rtl == 1) {
            fragments.add(friends);
            fragments.add(invitations);
            fragments.add(information);
        } else {
            fragments.add(information);
            fragments.add(invitations);
            fragments.add(friends);
        }
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // These two listeners keep the pager and the tabs in step in both directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        ArrayList<String> titles = new ArrayList<>();
        if (G.getLocalization().is_rtl == 1) {
            titles.add(response.data.translate("Friends"));
            titles.add(response.data.translate("Invitations"));
            titles.add(response.data.translate("Information"));
            viewPager.setCurrentItem(tabLayout.getTabCount() - 1);
        } else {
            titles.add(response.data.translate("Information"));
            titles.add(response.data.translate("Invitations"));
            titles.add(response.data.translate("Friends"));
            viewPager.setCurrentItem(0);
        }
        // Titles are applied by position, and any tab index that the layout lacks is skipped.
        for (int i = 0; i < titles.size(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setText(titles.get(i));
            }
        }
        LayoutBuilder.initTabLayout(tabLayout);
    }

    /**
     * A non-empty invitation_warning blocks adding and is shown to the user instead.
     */
    public void add() {
        if (!ToolsCore.isNullOrEmpty(response.data.invitation_warning)) {
            ToolsCore.displayWarning(response.data.invitation_warning);
            return;
        }
        AddInvitationActivity.data = response.data;
        startActivityForResult(new Intent(this, AddInvitationActivity.class), ADD_INVITATION);
    }

    public void resend(int id_referralbyphone) {
        HashMap<String, String> data = new HashMap<>();
        data.put("id_referralbyphone", String.valueOf(id_referralbyphone));
        activeToken = NetworkClass.sendRequestSimple(this, "resend_referralbyphone", data);
    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        if (!super.requestCompleted(success, token, action, response)) {
            return false;
        }
        if ("resend_referralbyphone".equals(action)) {
            requestCompletedResendReferralbyphone(response);
        }
        return true;
    }

    private void requestCompletedResendReferralbyphone(String data) {
        ReferralbyphoneCore.ResendReferralbyphoneResponse json = ToolsCore.jsonDecode(data, ReferralbyphoneCore.ResendReferralbyphoneResponse.class);
        if (json == null) {
            ToolsCore.operationFailed();
        } else if (json.hasError) {
            ToolsCore.displayErrors(this, json.errors);
        } else if (json.data == null) {
            ToolsCore.operationFailed();
        } else if (!json.data.hasError) {
            // Finds the invitation by id, copies the new date_display and refreshes that row
            // through the fragment, stopping at the first match. An unknown id just shows the
            // message.
            for (int i = 0; i < response.data.invitations.size(); i++) {
                if (response.data.invitations.get(i).id_referralbyphone == json.data.id_referralbyphone) {
                    response.data.invitations.get(i).date_display = json.data.date_display;
                    invitations.update(i);
                    break;
                }
            }
            ToolsCore.displayInfo(json.data.message);
        } else {
            ToolsCore.displayErrors(this, json.data.errors);
        }
    }
}
