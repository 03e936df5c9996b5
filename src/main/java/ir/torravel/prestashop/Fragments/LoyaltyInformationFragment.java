/*
 * Shows the loyalty summary: up to four text rows (message, categories, minimal loyalty, total
 * points) and an optional transform button that calls back into LoyaltyActivity. Each row is
 * hidden when its text is null or empty. The inflated view is kept in a field, so reset can redraw
 * the same rows in place with a new response.
 */
package ir.torravel.prestashop.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.LoyaltyCore;
import ir.torravel.prestashop.R;

public class LoyaltyInformationFragment extends LoyaltyFragmentBase
{

    /**
     * Null until onCreateView inflates the layout; reset uses it to tell whether there is anything
     * to redraw.
     */
    private View view;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        activity.information = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (response == null || response.data == null)
            return null;

        view = inflater.inflate(R.layout.fragment_loyalty_information, container, false);

        initViews();

        return view;

    }

    /**
     * initialize ux components of this form and add event handler
     */
    private void initViews()
    {
        processLabel(view, response.data.message, R.id.loyaltyInformationMessageContainer, R.id.loyaltyInformationLabelMessage, R.id.loyaltyInformationMessageIcon);
        processLabel(view, response.data.categories, R.id.loyaltyInformationCategoriesContainer, R.id.loyaltyInformationLabelCategories, R.id.loyaltyInformationCategoriesIcon);
        processLabel(view, response.data.minimal_loyalty_text, R.id.loyaltyInformationMinimalLoyaltyContainer, R.id.loyaltyInformationLabelMinimalLoyalty, R.id.loyaltyInformationMinimalLoyaltyIcon);
        processLabel(view, response.data.total_points, R.id.loyaltyInformationTotalPointsContainer, R.id.loyaltyInformationLabelTotalPoints, R.id.loyaltyInformationTotalPointsIcon);

        CustomButton button = view.findViewById(R.id.loyaltyInformationButtonTransformation);
        // Only the value 1 shows the button; any other value hides it, which also hides a button
        // left visible by an earlier response when reset redraws.
        if (response.data.transformation_allowed == 1)
        {
            button.setText(response.data.transformation_text);
            LayoutBuilder.setDefaultButtonShape(button, true);
            button.setOnClickListener((v) -> activity.transform());
            button.setVisibility(View.VISIBLE);
        }
        else
            button.setVisibility(View.GONE);
    }

    /**
     * layout, label and icon are view ids. Setting VISIBLE explicitly in the else branch lets a
     * row hidden by an earlier response reappear after reset.
     */
    private void processLabel(View view, String text, int layout, int label, int icon)
    {
        if (ToolsCore.isNullOrEmpty(text))
            view.findViewById(layout).setVisibility(View.GONE);
        else
        {
            LayoutBuilder.initDefaultLabel((TextView) view.findViewById(label), text);
            ((TextView) view.findViewById(icon)).setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            view.findViewById(layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * If onCreateView returned null for missing data, view stays null and only the response is
     * stored.
     */
    public void reset(LoyaltyCore.GetLoyaltyResponse response)
    {
        setResponse(response);

        if (view != null)
            initViews();
    }

}
