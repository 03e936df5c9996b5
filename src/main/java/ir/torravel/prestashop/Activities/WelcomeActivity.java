/*
 * Builds the welcome screen from the welcome block of the response inherited from StarterActivity.
 * A blank title or text is hidden, and tapping the button sends the user either to login or to the
 * main screen.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.StarterActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.R;

public class WelcomeActivity extends StarterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutBuilder.setLayoutDirection(this);

        LayoutBuilder.setThemeColors(this);
        setContentView(R.layout.activity_welcome);
        initViews();
    }

    private void initViews() {
        TextView welcomePrimaryTitle = findViewById(R.id.welcomePrimaryTitle);
        // The title is hidden when null, empty or whitespace only, whereas the text below is
        // hidden only when null or empty.
        if (ToolsCore.isNullOrWhiteSpace(response.data.welcome.title)) {
            welcomePrimaryTitle.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initHeadingLabel(welcomePrimaryTitle, response.data.welcome.title);
        }

        TextView welcomePrimaryText = findViewById(R.id.welcomePrimaryText);
        if (ToolsCore.isNullOrEmpty(response.data.welcome.text)) {
            welcomePrimaryText.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initDefaultLabel(welcomePrimaryText, response.data.welcome.text);
        }

        CustomButton welcomeButton = findViewById(R.id.welcomeButtonAccept);
        // A missing button label falls back to the translated "OK".
        if (ToolsCore.isNullOrEmpty(response.data.welcome.button)) {
            welcomeButton.setText(Tr.trans("OK"));
        } else {
            welcomeButton.setText(response.data.welcome.button);
        }
        LayoutBuilder.setDefaultButtonShape(welcomeButton, true);

        welcomeButton.setOnClickListener(view -> {
            // Only a force_login value of exactly 1 routes to login; any other value opens the
            // main screen.
            if (response.data.force_login == 1) {
                gotoLoginActivity();
            } else {
                gotoMainActivity();
            }
        });
    }
}
