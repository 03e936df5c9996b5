/*
 * Shows an update prompt built from version_info in StarterActivity.response, which must be set
 * before this screen starts, as the splash screen does. Accept opens the download link. Reject is
 * hidden when the update is forced; otherwise it either closes the screen or continues to the
 * welcome, login or main screen in the same order the splash screen uses.
 */
package ir.torravel.prestashop.Activities;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.StarterActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

public class UpdateActivity extends StarterActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutBuilder.setLayoutDirection(this);
        LayoutBuilder.setThemeColors(this);
        setContentView(R.layout.activity_update);

        initViews();
    }

    private void initViews() {
        // Shows the launcher icon of the package named by G.app_id, or hides the logo if that
        // package is not installed.
        displayLogo(findViewById(R.id.updateLogo));

        TextView primaryTitle = findViewById(R.id.updatePrimaryTitle);
        LayoutBuilder.initHeadingLabel(primaryTitle, response.data.version_info.primary_title);

        TextView secondaryTitle = findViewById(R.id.updateSecondaryTitle);
        // The secondary title, underlined across its full length, is shown only when a change log
        // exists, and tapping it opens the change log in a dialog.
        if (ToolsCore.isNullOrEmpty(response.data.version_info.change_log)) {
            secondaryTitle.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initDefaultLabel(secondaryTitle);
            SpannableString spanString = new SpannableString(response.data.version_info.secondary_title);
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            secondaryTitle.setText(spanString);
            secondaryTitle.setOnClickListener(v -> displayChangeLog());
        }

        CustomButton buttonAccept = findViewById(R.id.updateButtonAccept);
        buttonAccept.setText(response.data.version_info.accept_text, "\ue804");
        buttonAccept.setBackground(LayoutBuilder.createShape(response.data.version_info.accept_bg));
        buttonAccept.setTextColor(ToolsCore.fromHtml(response.data.version_info.accept_fg));
        buttonAccept.setOnClickListener(v -> update());
        // Extra-line values from 1 to 4 raise the minimum line count to 2 through 5; any other
        // value leaves the button's default.
        if (response.data.version_info.accept_extra_ines > 0 && response.data.version_info.accept_extra_ines < 5)
            buttonAccept.setMinLines(1 + response.data.version_info.accept_extra_ines);

        CustomButton buttonReject = findViewById(R.id.updateButtonReject);
        // A forced update hides reject, so accept is the only action.
        if (response.data.version_info.force == 1)
            buttonReject.setVisibility(View.GONE);
        else {
            buttonReject.setText(response.data.version_info.reject_text);
            buttonReject.setBackground(LayoutBuilder.createShape(response.data.version_info.reject_bg));
            buttonReject.setTextColor(ToolsCore.fromHtml(response.data.version_info.reject_fg));
            buttonReject.setOnClickListener(v -> {
                // A neutral reject just closes the prompt; otherwise the next screen follows the
                // priority welcome, forced login, then main.
                if (response.data.version_info.neutral_reject == 1) finish();
                else if (response.data.welcome != null) gotoWelcomeActivity();
                else if (response.data.force_login == 1) gotoLoginActivity();
                else gotoMainActivity();
            });
            if (response.data.version_info.reject_extra_ines > 0 && response.data.version_info.reject_extra_ines < 5)
                buttonReject.setMinLines(1 + response.data.version_info.reject_extra_ines);
        }
    }

    private void displayLogo(final ImageView logo) {
        try {
            Drawable drawable = getPackageManager().getApplicationIcon(G.app_id);
            logo.setImageDrawable(drawable);
        } catch (PackageManager.NameNotFoundException e) {
            logo.setVisibility(View.GONE);
        }
    }

    private void displayChangeLog() {
        ToolsCore.showDialogOk(this, response.data.version_info.change_log);
    }

    private void update() {
        ToolsCore.openLink(this, response.data.version_info.download_url, 0, null);
    }
}
