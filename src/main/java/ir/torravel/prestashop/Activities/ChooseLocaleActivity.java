/*
 * Lets the user pick a language and a currency, stores them in the cookie and restarts the
 * application. chooseLocale supplies optional texts that replace the default label, button and
 * intro wording. Each spinner is filled in the order of its localization list, so a spinner
 * position is also the list index that confirmLocale reads back. A section whose list is null is
 * hidden and left unchanged on confirm.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.ChooseLocaleCore;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.LocalizationCore;
import ir.torravel.prestashop.CoreClasses.NotificationTopicCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class ChooseLocaleActivity extends RequestSupportActivity {
    /**
     * Must be assigned before the activity starts, since initViews reads its fields without a null
     * check.
     */
    public static ChooseLocaleCore.ChooseLocale chooseLocale;
    /**
     * Set to true by confirmLocale just before the restart.
     */
    public static Boolean passed = false;
    private Spinner spinnerLanguage;
    private Spinner spinnerCurrency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_locale);

        //region Full Screen
        try {
            // Any failure while switching to full screen is ignored, so the screen still opens.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception ignored) {
        }
        //endregion

        //region View initialization
        initViews();
        //endregion
    }

    private void initViews() {
        // Full screen
        LayoutBuilder.fullScreen(findViewById(R.id.chooseLocaleContainer));

        // Free text
        TextView labelFreeText;
        labelFreeText = findViewById(R.id.chooseLocaleLabelFreeText);
        // The intro text is hidden entirely when it is null or empty; otherwise it is styled as a
        // default label.
        if (ToolsCore.isNullOrEmpty(chooseLocale.free_text))
            labelFreeText.setVisibility(View.GONE);
        else
            LayoutBuilder.initDefaultLabel(labelFreeText, chooseLocale.free_text);

        // Header
        TextView labelLanguage;
        TextView labelCurrency;
        labelLanguage = findViewById(R.id.chooseLocaleLabelLanguage);
        labelCurrency = findViewById(R.id.chooseLocaleLabelCurrency);

        spinnerLanguage = findViewById(R.id.chooseLocaleSpinnerLanguage);
        spinnerCurrency = findViewById(R.id.chooseLocaleSpinnerCurrency);
        ViewGroup spinnerLanguageContainer = findViewById(R.id.chooseLocaleSpinnerLanguageContainer);
        ViewGroup spinnerCurrencyContainer = findViewById(R.id.chooseLocaleSpinnerCurrencyContainer);
        Button confirmButton = findViewById(R.id.chooseLocaleConfirmButton);
        LayoutBuilder.setDefaultButtonShape(confirmButton, true);
        confirmButton.setOnClickListener(v -> confirmLocale());

        if (!ToolsCore.isNullOrEmpty(chooseLocale.button_text))
            confirmButton.setText(chooseLocale.button_text);
        // Language
        ArrayList<LocalizationCore.Language> languages = G.getLocalization().languages;
        // When no languages are loaded, both the label and the spinner's container are hidden.
        if (languages == null) {
            labelLanguage.setVisibility(View.GONE);
            spinnerLanguageContainer.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initDefaultLabel(labelLanguage);
            if (!ToolsCore.isNullOrEmpty(chooseLocale.language_text))
                labelLanguage.setText(chooseLocale.language_text);
            ArrayAdapter<String> spinnerAdapter = LayoutBuilder.getStringArrayAdapter(this);
            for (int i = 0; i < G.getLocalization().languages.size(); i++)
                spinnerAdapter.add(G.getLocalization().languages.get(i).name);
            spinnerLanguage.setAdapter(spinnerAdapter);
        }
        // Currency
        if (G.getLocalization().currencies == null) {
            labelCurrency.setVisibility(View.GONE);
            spinnerCurrencyContainer.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initDefaultLabel(labelCurrency);
            if (!ToolsCore.isNullOrEmpty(chooseLocale.currency_text))
                labelCurrency.setText(chooseLocale.currency_text);
            ArrayAdapter<String> spinnerAdapter = LayoutBuilder.getStringArrayAdapter(this);
            for (int i = 0; i < G.getLocalization().currencies.size(); i++)
                spinnerAdapter.add(G.getLocalization().currencies.get(i).name);
            spinnerCurrency.setAdapter(spinnerAdapter);
        }
    }

    private void confirmLocale() {
        //region Save new options
        CookieCore.Cookie cookie = G.getCookie();
        //Language
        ArrayList<LocalizationCore.Language> languages = G.getLocalization().languages;
        if (languages != null) {
            // getSelectedItemPosition returns -1 when nothing is selected. The range check then
            // keeps the cookie's previous language, and the currency below follows the same rule.
            int selectedLanguageIndex = spinnerLanguage.getSelectedItemPosition();
            if (selectedLanguageIndex >= 0 && selectedLanguageIndex < languages.size()) {
                LocalizationCore.Language selectedLanguage = G.getLocalization().languages.get(selectedLanguageIndex);
                cookie.id_lang = selectedLanguage.id_lang;
                cookie.lang_iso_code = selectedLanguage.iso_code;
            }
        }
        //endregion

        //region Currency
        ArrayList<LocalizationCore.Currency> currencies = G.getLocalization().currencies;
        if (currencies != null) {
            int selectedCurrencyIndex = spinnerCurrency.getSelectedItemPosition();
            if (selectedCurrencyIndex >= 0 && selectedCurrencyIndex < currencies.size())
                cookie.id_currency = currencies.get(selectedCurrencyIndex).id_currency;
        }
        //endregion

        //region Save changes to the disk
        cookie.write();
        //endregion

        //region Topic changes
        NotificationTopicCore.setLanguageTopics();
        //endregion

        passed = true;
        // By this point the cookie has been written to disk and the notification language topics
        // updated, so the choice is saved before the restart.
        ToolsCore.restartApplication();
    }
}
