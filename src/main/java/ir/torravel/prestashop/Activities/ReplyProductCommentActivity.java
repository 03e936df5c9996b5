/*
 * Shows a form for replying to a product comment, driven entirely by the static data field, which
 * must be set before the activity starts. onCreate inflates the layout, then initViews binds the
 * views and processData fills labels, prefills the reply-to box and hides the name field for
 * logged-in users. The send button posts an add_product_comments request, and requestCompleted
 * routes its response to requestCompletedAddProductComments. That method shows any errors, or
 * returns the created data as JSON in the result intent and closes the screen.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Productcomments;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class ReplyProductCommentActivity extends RequestSupportActivity {
    private TextView labelToLabel;
    private TextView labelContentLabel;
    private TextView labelCustomerNameLabel;
    private EditText textBoxTo;
    private EditText textBoxContent;
    private EditText textBoxCustomerName;

    /**
     * Package-visible static input shared with the caller; it is read in every method below and is
     * never cleared here, so a later launch sees the last value assigned.
     */
    static Productcomments.GetProductCommentsData data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every later step dereferences data, so without it the activity closes before any layout
        // is inflated.
        if (data == null) {
            finish();
            return;
        }

        LayoutBuilder.setLayoutDirection(this);

        // Custom-app builds use a separate layout and set the title through initViewsCustom; both
        // branches translate the title through data.translate.
        if (G.isCustomApp()) {
            setContentView(R.layout.activity_reply_product_comment_custom);
            initViewsCustom(BaseActivity.CustomActivityType.Other, data.translate("Write a reply"));
        } else {
            setContentView(R.layout.activity_reply_product_comment);
            LayoutBuilder.setToolbarTitle(this, data.translate(("Write a reply")));
        }

        // initViews must follow setContentView because findViewById searches the inflated layout,
        // and processData relies on the fields initViews assigns.
        initViews();
        processData();
    }

    private void initViews() {
        labelToLabel = findViewById(R.id.replyProductCommentLabelTo);
        labelContentLabel = findViewById(R.id.replyProductCommentLabelContent);
        labelCustomerNameLabel = findViewById(R.id.replyProductCommentLabelCustomerName);

        textBoxTo = findViewById(R.id.replyProductCommentTextBoxTo);
        textBoxContent = findViewById(R.id.replyProductCommentTextBoxContent);
        textBoxCustomerName = findViewById(R.id.replyProductCommentTextBoxCustomerName);

        Button buttonAdvance = findViewById(R.id.replyProductCommentButtonAdvance);
        buttonAdvance.setText(data.translate("Send reply"));
        LayoutHelper.layoutAdvanceButton(buttonAdvance, true);
        buttonAdvance.setOnClickListener(view -> add());
    }

    private void processData() {
        LayoutBuilder.initDefaultLabel(labelToLabel, data.translate("Reply to"));

        LayoutBuilder.initDefaultLabel(labelContentLabel, data.translate("Reply"));

        textBoxTo.setText(data.reply_to);

        // A logged value of 1 hides both the name label and its text box.
        if (data.logged == 1) {
            labelCustomerNameLabel.setVisibility(View.GONE);
            textBoxCustomerName.setVisibility(View.GONE);
        } else {
            LayoutBuilder.initDefaultLabel(labelCustomerNameLabel, data.translate("Your name"));
        }
    }

    private void add() {
        HashMap<String, String> params = new HashMap<>();
        params.put("id_product", String.valueOf(data.id_product));
        params.put("id_product_comment", String.valueOf(data.id_product_comment));
        // The content is sent exactly as typed; nothing here rejects an empty reply.
        params.put("content", textBoxContent.getText().toString());

        // The name parameter is added only when logged is exactly 0.
        if (data.logged == 0) {
            params.put("customer_name", textBoxCustomerName.getText().toString());
        }

        // The returned token is kept in the inherited activeToken field; no progress state is
        // tracked here.
        activeToken = NetworkClass.sendRequestSimple(this, "add_product_comments", params);
    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        // When the base class returns false, the response is neither parsed nor acted on.
        if (!super.requestCompleted(success, token, action, response)) {
            return false;
        }

        if ("add_product_comments".equals(action)) {
            requestCompletedAddProductComments(response);
        }

        return true;
    }

    private void requestCompletedAddProductComments(String responseText) {
        Productcomments.AddProductCommentsResponse response = ToolsCore.jsonDecode(responseText, Productcomments.AddProductCommentsResponse.class);
        // A null result means the text could not be decoded, so a generic failure is reported.
        if (response == null) {
            ToolsCore.operationFailed();
        } else if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
        } else {
            // Errors can appear at two levels, the outer response and its data object, and each is
            // checked separately.
            if (response.data == null) {
                ToolsCore.operationFailed();
            } else {
                if (response.data.hasError) {
                    ToolsCore.displayErrors(this, response.data.errors);
                } else {
                    Intent intent = new Intent();
                    // The data object is re-encoded as JSON under the "data" extra before
                    // RESULT_OK is set and the activity finishes.
                    intent.putExtra("data", ToolsCore.jsonEncode(response.data));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }
}
