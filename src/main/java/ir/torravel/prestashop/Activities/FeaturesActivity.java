/*
 * Builds a product feature table at runtime from the static featureGroups list, which must be set
 * before launch or the activity finishes. Each group that has features gets a heading and a
 * separator, followed by one row per feature. A row holds a name cell and a value column, split by
 * a configured percentage. Row building is posted to the container so it runs after onCreate
 * returns. All colours, fonts and text direction are read from the global configuration and
 * localization.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.FeatureCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class FeaturesActivity extends RequestSupportActivity {
    /**
     * Padding shared by every value cell, converted from 8 dp once when the class loads.
     */
    private static final int eightDp = ToolsCore.dpToPx(8);
    private LinearLayout featuresContainer;
    private Typeface iconTypeface;
    private Typeface textTypeface;

    /**
     * Set before launch and shared statically; a null list closes the activity in onCreate before
     * any layout is chosen.
     */
    static ArrayList<FeatureCore.FeatureGroup> featureGroups;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutBuilder.setLayoutDirection(this);
        // Read before the layout branch, because both branches use name as the title.
        initExtras();

        if (featureGroups == null) {
            finish();
            return;
        }

        if (G.isCustomApp()) {
            setContentView(R.layout.activity_features_custom);
            initViewsCustom(BaseActivity.CustomActivityType.Other);
        } else {
            setContentView(R.layout.activity_features);
            LayoutBuilder.setToolbarTitle(this, name);
        }

        // The icon font is applied to value_type -1 and 1 cells in createFeature; the text font is
        // used for all other values. Both must be loaded before the posted build runs.
        iconTypeface = ResourcesCompat.getFont(this, R.font.appsys3_fontello);
        textTypeface = LayoutBuilder.getFont(this);

        initViews();
    }

    private void initExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        name = intent.getStringExtra("title");
    }
    private void initViews() {
        featuresContainer = findViewById(R.id.featuresContainer);

        // on post
        featuresContainer.post(this::processFeatureGroups);
    }
    @Override
    protected void initViewsCustom(BaseActivity.CustomActivityType type) {
        super.initViewsCustom(type, name);
    }

    // process all feature groups - on post
    private void processFeatureGroups() {
        for (FeatureCore.FeatureGroup featureGroup : featureGroups) {
            // Groups with a null or empty feature list are skipped entirely, so no heading or
            // separator is drawn for them.
            if (featureGroup.features == null || featureGroup.features.size() == 0) continue;
            createFeatureGroup(featureGroup);
        }
    }

    // process one feature group
    private void createFeatureGroup(FeatureCore.FeatureGroup featureGroup) {
        TextView label = createGroup(featureGroup);
        featuresContainer.addView(label);

        ImageView separator = (ImageView) getLayoutInflater().inflate(R.layout.separator_h, featuresContainer, false);
        separator.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_separator));
        featuresContainer.addView(separator);

        // Sets the share of the row, in percent, given to the name cell. The configured value is
        // used when it lies in 1..99, otherwise 35. For example, 35 gives the name weight 35 and
        // the value column 100 - 35 = 65.
        int nameWidth = (G.getConfiguration().feature_name_width >= 1 && G.getConfiguration().feature_name_width <= 99) ? G.getConfiguration().feature_name_width : 35;
        for (FeatureCore.Feature feature : featureGroup.features) {
            createFeature(feature, nameWidth);
        }
    }
    private TextView createGroup(FeatureCore.FeatureGroup featureGroup) {
        TextView row = (TextView) getLayoutInflater().inflate(R.layout.feature_group, featuresContainer, false);

        // A hidden group name is still added to the container, but as GONE, so the separator below
        // it still shows.
        if (featureGroup.hide_group_name == 1) {
            row.setVisibility(View.GONE);
        } else {
            row.setText(featureGroup.name);
            row.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_group_fg));
            row.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_group_bg));

            if (G.getLocalization().is_rtl == 1) {
                row.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }
        return row;
    }
    private void createFeature(FeatureCore.Feature feature, int nameWidth) {
        LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.feature, featuresContainer, false);

        // The name and container weights add up to 100, so nameWidth acts as a percentage of the
        // row. A single params object is reused for every value cell of this feature.
        LinearLayout.LayoutParams paramsName = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, nameWidth);
        LinearLayout.LayoutParams paramsContainer = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 100 - nameWidth);
        LinearLayout.LayoutParams paramsValue = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);

        // name
        TextView textBoxName = row.findViewById(R.id.featureLabelName);
        textBoxName.setLayoutParams(paramsName);
        textBoxName.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_name_fg));
        textBoxName.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_name_bg));
        textBoxName.setText(feature.name);
        if (G.getLocalization().is_rtl == 1) {
            textBoxName.setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        // container
        LinearLayout valueContainer = row.findViewById(R.id.featureValuesContainer);
        valueContainer.setLayoutParams(paramsContainer);

        // values
        for (FeatureCore.FeatureValue featureValue : feature.values) {
            TextView textValue = new TextView(this);
            textValue.setGravity(Gravity.CENTER_VERTICAL);
            textValue.setLayoutParams(paramsValue);
            textValue.setPadding(eightDp, eightDp, eightDp, eightDp);

            // Types -1 and 1 draw a glyph from the icon font, each with its own colour pair and an
            // explicit text direction. Any other type shows the value text in the normal colours.
            switch (featureValue.value_type) {
                case -1:
                    textValue.setTypeface(iconTypeface);
                    textValue.setText("\ue80d");
                    textValue.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_value_no_fg));
                    textValue.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_value_no_bg));

                    textValue.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

                    break;

                case 1:
                    textValue.setTypeface(iconTypeface);
                    textValue.setText("\ue804");
                    textValue.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_value_yes_fg));
                    textValue.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_value_yes_bg));

                    textValue.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

                    break;

                default:
                    textValue.setTypeface(textTypeface);
                    textValue.setText(featureValue.value);
                    textValue.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_value_normal_fg));
                    textValue.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_value_normal_bg));
                    break;
            }

            valueContainer.addView(textValue);
        }

        // separator for this feature
        ImageView separator = row.findViewById(R.id.feature_separator);
        separator.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_separator));

        // The row is added only after its value cells are filled, so it lands below the heading
        // and separator added by createFeatureGroup.
        featuresContainer.addView(row);
    }
}
