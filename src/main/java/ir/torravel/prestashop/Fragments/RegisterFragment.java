/*
 * Runs the registration form shown inside LoginActivity. It picks a custom or default layout and
 * labels one or two identity fields according to the registration settings. It renders the
 * configured legal text with clickable links and hands both text boxes to LoginActivity.register
 * when the advance button is pressed. Each link click either shows HTML content in a dialog or
 * opens a URL, with the mode chosen by the link's action.
 */
package ir.torravel.prestashop.Fragments;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ir.torravel.prestashop.Activities.LoginActivity;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.CoreClasses.ConfigurationCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

public class RegisterFragment extends Fragment {

    private EditText textBoxIdentity1;
    /**
     * Hidden in single-field mode, but still passed to register together with the first box.
     */
    private EditText textBoxIdentity2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view;
        // Both layouts must contain every view id that initViews and initLegalText look up.
        if (G.isCustomApp()) {
            view = inflater.inflate(R.layout.fragment_register_custom, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_register, container, false);
        }

        initViews(view);

        return view;
    }

    private void initViews(View view) {
        TextView labelIdentity1 = view.findViewById(R.id.registerLabelIdentity1);
        TextView labelIdentity2 = view.findViewById(R.id.registerLabelIdentity2);
        textBoxIdentity1 = view.findViewById(R.id.registerTextBoxIdentity1);
        textBoxIdentity2 = view.findViewById(R.id.registerTextBoxIdentity2);

        ConfigurationCore.RegistrationSettings settings = G.getConfiguration().registration_settings;
        // In dual mode a setting decides whether Email or Mobile comes first. In single mode the
        // configured label is used and the second label and box are hidden.
        if (settings.isDualFieldRegistrationEnabled()) {
            if (settings.isEmailFirstFieldForRegistration()) {
                LayoutBuilder.initDefaultLabel(labelIdentity1, Tr.trans("Email"));
                LayoutBuilder.initDefaultLabel(labelIdentity2, Tr.trans("Mobile"));
            } else {
                LayoutBuilder.initDefaultLabel(labelIdentity1, Tr.trans("Mobile"));
                LayoutBuilder.initDefaultLabel(labelIdentity2, Tr.trans("Email"));
            }
        } else {
            LayoutBuilder.initDefaultLabel(labelIdentity1, settings.email_or_mobile_label);
            labelIdentity2.setVisibility(View.GONE);
            textBoxIdentity2.setVisibility(View.GONE);
        }

        initLegalText(view);

        Button buttonAdvanceRegister = view.findViewById(R.id.registerButtonAdvance);
        buttonAdvanceRegister.setText(Tr.trans("Create an account"));
        LayoutHelper.layoutAdvanceButton(buttonAdvanceRegister, true);
        // The cast expects LoginActivity as host; the null check only covers a fragment with no
        // activity, in which case the button gets no listener.
        LoginActivity loginActivity = (LoginActivity) getActivity();
        if (loginActivity != null) {
            buttonAdvanceRegister.setOnClickListener(v -> loginActivity.register(textBoxIdentity1, textBoxIdentity2));
        }
    }

    private void initLegalText(View view) {
        TextView labelPrivacyPolicyTitle = view.findViewById(R.id.registerLabelPrivacyPolicyTitle);
        ConfigurationCore.RegistrationSettings.LegalInformation legal_information = G.getConfiguration().registration_settings.legal_information;
        // Without legal information the legal text view is hidden and no spans are built.
        if (legal_information == null) {
            labelPrivacyPolicyTitle.setVisibility(View.GONE);
            return;
        }

        SpannableString ss = new SpannableString(legal_information.text);
        if (legal_information.links != null)
            for (ConfigurationCore.RegistrationSettings.LegalInformation.Link link : legal_information.links) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        handleLink(link);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Overrides the default link look, colouring the phrase with link_fg and
                        // underlining it.
                        super.updateDrawState(ds);
                        ds.setColor(ToolsCore.fromHtml(legal_information.link_fg));
                        ds.setUnderlineText(true);
                    }
                };

                int startIndexOfLink = legal_information.text.indexOf(link.clickable);
                if (startIndexOfLink > -1) {
                    ss.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + link.clickable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        labelPrivacyPolicyTitle.setText(ss);
        // LinkMovementMethod is what routes taps on the spans to their onClick handlers; without
        // it the links would not respond.
        labelPrivacyPolicyTitle.setMovementMethod(LinkMovementMethod.getInstance());

        labelPrivacyPolicyTitle.setTextColor(ToolsCore.fromHtml(legal_information.text_fg));
        labelPrivacyPolicyTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, legal_information.font_size);
        // Line height is scaled only on API 28 and later, where setLineHeight exists, and only for
        // factors above 1. For example, a 40px line with factor 1.5 becomes 60px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && legal_information.line_height > 1)
            labelPrivacyPolicyTitle.setLineHeight((int) (labelPrivacyPolicyTitle.getLineHeight() * legal_information.line_height));
    }

    private void handleLink(ConfigurationCore.RegistrationSettings.LegalInformation.Link link) {
        switch (link.action) {
            case "content":
                // Uses the flagged Html.fromHtml on API 24 and later, and the single-argument form
                // on older releases.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    ToolsCore.showDialogOk(getActivity(), Html.fromHtml(link.content, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    ToolsCore.showDialogOk(getActivity(), Html.fromHtml(link.content));
                }
                break;
            case "url_browser":
                // The two URL actions differ only in the mode argument, 0 or 1, passed to
                // openLink; any other action value does nothing.
                ToolsCore.openLink(getActivity(), link.url, 0, link.clickable, false);
                break;
            case "url_app":
                ToolsCore.openLink(getActivity(), link.url, 1, link.clickable, false);
                break;
        }
    }
}
