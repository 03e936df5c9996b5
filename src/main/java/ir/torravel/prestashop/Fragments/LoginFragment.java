/*
 * Builds the login form: an email-or-mobile box, a password box with a show/hide toggle, a
 * forgot-password button and a login button. Button clicks are forwarded to the hosting
 * LoginActivity, which receives the text boxes themselves and does the work. The toggle button's
 * icon string is the only record of password visibility: switchPassword reads it to choose plain
 * or masked text, so the icon must be set before switchPassword runs.
 */
package ir.torravel.prestashop.Fragments;

import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ir.torravel.prestashop.Activities.LoginActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

public class LoginFragment extends Fragment
{

    private EditText textBoxEmailOrMobile;
    private EditText textBoxPassword;
    private CustomButton buttonSwitchPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A different layout is used for custom apps; both layouts must contain every view id
        // looked up in initViews, or the later calls on those views fail.
        View view = inflater.inflate(G.isCustomApp() ? R.layout.fragment_login_custom : R.layout.fragment_login, container, false);

        initViews(view);

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        // Reapplies the masking that matches the toggle's current icon once the views and their
        // saved state have been restored.
        switchPassword();
    }

    private void initViews(View view)
    {
        // May be null when the fragment is not attached; in that case the forget and login buttons
        // get no click listeners.
        LoginActivity activity = (LoginActivity) this.getActivity();

        LayoutBuilder.initDefaultLabel((TextView) view.findViewById(R.id.loginLabelEmailOrMobile), G.getConfiguration().registration_settings.email_or_mobile_label);
        LayoutBuilder.initDefaultLabel((TextView) view.findViewById(R.id.loginLabelPassword), Tr.trans("Password"));
        textBoxEmailOrMobile = view.findViewById(R.id.loginTextBoxEmailOrMobile);
        textBoxPassword = view.findViewById(R.id.loginTextBoxPassword);
        buttonSwitchPassword = view.findViewById(R.id.loginButtonShowHidePassword);
        buttonSwitchPassword.setText(null, "\ue82a");
        buttonSwitchPassword.setOnClickListener((v) ->
        {
            if (buttonSwitchPassword.getIcon().equals("\ue82b"))
                buttonSwitchPassword.setText(null, "\ue82a");
            else
                buttonSwitchPassword.setText(null, "\ue82b");

            switchPassword();
        });

        CustomButton buttonForget = view.findViewById(R.id.loginButtonForget);
        buttonForget.setText(Tr.trans("Forgot your password?"));
        buttonForget.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
        if (activity != null)
            buttonForget.setOnClickListener((v) -> activity.forget(textBoxEmailOrMobile));

        Button buttonAdvance = view.findViewById(R.id.loginButtonAdvance);
        buttonAdvance.setText(Tr.trans("Login"));
        LayoutHelper.layoutAdvanceButton(buttonAdvance, true);
        if (activity != null)
            buttonAdvance.setOnClickListener((v) -> activity.login(textBoxEmailOrMobile, textBoxPassword));
    }

    private void switchPassword()
    {
        // A null transformation method shows the text as typed; any other icon gets a new
        // PasswordTransformationMethod that masks it.
        if (buttonSwitchPassword.getIcon().equals("\ue82b"))
            textBoxPassword.setTransformationMethod(null);
        else
            textBoxPassword.setTransformationMethod(new PasswordTransformationMethod());
    }

}
