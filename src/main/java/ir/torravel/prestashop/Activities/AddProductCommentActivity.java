/*
 * Shows a form for writing a product review, built from the static `data` object, which the caller
 * must set before this screen starts. If `data` is missing, the screen closes at once. `onCreate`
 * picks a layout. `initViews` binds the widgets and the post button. `processData` fills or hides
 * the reward banner, the title field and the name field, and inflates one star-rating row per
 * criterion. Tapping the button runs `add()`, which posts the text and the 1–5 ratings as
 * `add_product_comments`. On success, `requestCompleted` returns the reply's data as a JSON "data"
 * extra with `RESULT_OK`.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.Classes.SimpleRatingBar;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Productcomments;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class AddProductCommentActivity extends RequestSupportActivity {
    /**
     * Static so the launching code can hand over the review settings before this screen starts.
     * Every method here reads it without changing it, and a null value makes `onCreate` finish
     * immediately.
     */
    static Productcomments.GetProductCommentsData data;

    private LinearLayout criterionContainer;
    private CardView rewardContainer;
    private TextView labelRewardMessage;
    private TextView labelRewardSymbol;
    private TextView labelTitleLabel;
    private TextView labelContentLabel;
    private TextView labelCustomerNameLabel;
    private EditText textBoxTitle;
    private EditText textBoxContent;
    private EditText textBoxCustomerName;

    /**
     * Maps each criterion id to its rating bar. `processData` fills it and `add()` reads it to
     * build the ratings JSON. If two criteria share an id, the later bar replaces the earlier one,
     * so only one rating is sent for that id although both rows are shown.
     */
    private SparseArray<SimpleRatingBar> mapRatingStars = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without settings there is nothing to show or post, so the screen closes before any
        // layout is set.
        if (data == null) {
            finish();
            return;
        }

        LayoutBuilder.setLayoutDirection(this);

        if (G.isCustomApp()) {
            setContentView(R.layout.activity_add_product_comment_custom);
            initViewsCustom(BaseActivity.CustomActivityType.Other, data.translate("Write a review"), "product_comments");
        } else {
            setContentView(R.layout.activity_add_product_comment);
            LayoutBuilder.setToolbarTitle(this, data.translate("Write a review"));
        }

        // `initViews` must run before `processData`, because `processData` uses the widget fields
        // it assigns.
        initViews();
        processData();
    }

    private void initViews() {
        criterionContainer = findViewById(R.id.addProductCommentCriterionContainer);

        rewardContainer = findViewById(R.id.productCommentsRewardContainer);
        labelRewardMessage = findViewById(R.id.productCommentsLabelRewardMessage);
        labelRewardSymbol = findViewById(R.id.productCommentsLabelRewardSymbol);
        LayoutHelper.layoutCardViewStatic(rewardContainer);

        labelTitleLabel = findViewById(R.id.addProductCommentLabelTitle);
        labelContentLabel = findViewById(R.id.addProductCommentLabelContent);
        labelCustomerNameLabel = findViewById(R.id.addProductCommentLabelCustomerName);

        textBoxTitle = findViewById(R.id.addProductCommentTextBoxTitle);
        textBoxContent = findViewById(R.id.addProductCommentTextBoxContent);
        textBoxCustomerName = findViewById(R.id.addProductCommentTextBoxCustomerName);

        Button buttonAdvance = findViewById(R.id.addProductCommentButtonAdvance);
        buttonAdvance.setText(data.translate("Post comment"));
        LayoutHelper.layoutAdvanceButton(buttonAdvance, true);
        buttonAdvance.setOnClickListener(view -> add());
    }

    private void processData() {
        if (ToolsCore.isNullOrEmpty(data.reward_message)) {
            rewardContainer.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initDefaultLabel(labelRewardMessage, data.reward_message);
            LayoutBuilder.initDefaultLabel(labelRewardSymbol);
            rewardContainer.setVisibility(View.VISIBLE);
        }

        LayoutBuilder.initDefaultLabel(labelTitleLabel, data.translate("Comment title"));
        LayoutBuilder.initDefaultLabel(labelContentLabel, data.translate("Comment content"));

        // The title field is hidden only for 0. `add()` sends a title only when `need_title` is 1.
        if (data.need_title == 0) {
            labelTitleLabel.setVisibility(View.GONE);
            textBoxTitle.setVisibility(View.GONE);
        }

        // A logged-in customer is not asked for a name. `add()` sends `customer_name` whenever
        // `logged` is not 1.
        if (data.logged == 1) {
            labelCustomerNameLabel.setVisibility(View.GONE);
            textBoxCustomerName.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initDefaultLabel(labelCustomerNameLabel, data.translate("Your name"));
        }

        if (data.criterions != null && data.criterions.size() > 0) {
            LayoutInflater layoutInflater = getLayoutInflater();

            for (Productcomments.Criterion criterion : data.criterions) {
                // Inflated with `attachToRoot` false and added to the container explicitly below,
                // after its label and stars are set up.
                View view = layoutInflater.inflate(R.layout.add_product_comment_criterion, criterionContainer, false);
                TextView labelLabel = view.findViewById(R.id.addProductCommentCriterionLabel);
                LayoutBuilder.initDefaultLabel(labelLabel, criterion.name);
                labelLabel.setTextDirection((G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR));
                SimpleRatingBar ratingBar = view.findViewById(R.id.addProductCommentCriterionRatingBar);
                // Every criterion starts at `default_criterion_value` until the user changes it.
                LayoutHelper.layoutStarRating(ratingBar, data, data.default_criterion_value);
                criterionContainer.addView(view);
                mapRatingStars.put(criterion.id_product_comment_criterion, ratingBar);
            }
        }
    }

    private void add() {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id_product", String.valueOf(data.id_product));

        if (data.need_title == 1) {
            parameters.put("title", textBoxTitle.getText().toString());
        }

        if (data.logged != 1) {
            parameters.put("customer_name", textBoxCustomerName.getText().toString());
        }

        parameters.put("content", textBoxContent.getText().toString());

        HashMap<Integer, Integer> ratings = new HashMap<>();

        // Only ratings between 1 and 5 are sent
        for (int i = 0; i < mapRatingStars.size(); i++) {
            int criterionId = mapRatingStars.keyAt(i);
            SimpleRatingBar ratingBar = mapRatingStars.valueAt(i);
            // Fractional star values are rounded, so 3.5 becomes 4 and 0.4 becomes 0. A result of
            // 0 is then skipped by the range check.
            int ratingInt = Math.round(ratingBar.getRating());

            if (ratingInt > 0 && ratingInt <= 5) {
                ratings.put(criterionId, ratingInt);
            }
        }

        // With no criteria, or no rating in range, this sends an empty JSON map.
        parameters.put("criterion", ToolsCore.jsonEncode(ratings));

        // The returned token is kept in the inherited `activeToken` field, and the reply comes
        // back through `requestCompleted`.
        activeToken = NetworkClass.sendRequestSimple(this, "add_product_comments", parameters);
    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        // When the base class rejects the completion, nothing here runs.
        if (!super.requestCompleted(success, token, action, response)) {
            return false;
        }

        if ("add_product_comments".equals(action)) {
            requestCompletedAddProductComments(response);
        }

        return true;
    }

    private void requestCompletedAddProductComments(String response) {
        // Errors are checked in two layers: first on the outer reply, then on its data. A reply
        // that cannot be decoded, or that lacks data, counts as a failed operation.
        Productcomments.AddProductCommentsResponse addProductCommentsResponse = ToolsCore.jsonDecode(response, Productcomments.AddProductCommentsResponse.class);

        if (addProductCommentsResponse == null) {
            ToolsCore.operationFailed();
        } else if (addProductCommentsResponse.hasError) {
            ToolsCore.displayErrors(this, addProductCommentsResponse.errors);
        } else if (addProductCommentsResponse.data == null) {
            ToolsCore.operationFailed();
        } else if (addProductCommentsResponse.data.hasError) {
            ToolsCore.displayErrors(this, addProductCommentsResponse.data.errors);
        } else {
            Intent resultIntent = new Intent();
            // The decoded data is encoded to JSON again so the calling screen gets it as a string
            // extra.
            resultIntent.putExtra("data", ToolsCore.jsonEncode(addProductCommentsResponse.data));
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }
}
