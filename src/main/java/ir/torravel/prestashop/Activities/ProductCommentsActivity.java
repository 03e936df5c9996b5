/*
 * Shows the reviews for one product. onCreate reads the product id and title from the intent,
 * builds one of two layouts and sends "get_product_comments". requestCompleted routes the reply to
 * a handler that, on success, stores it in response and calls processResponse to set up the add
 * buttons, the adapter and the summary card. Adding and replying open separate activities, passing
 * response.data through their static data fields, and the results come back in onActivityResult,
 * which merges the new comment into the comments list in place. Votes and reports are further
 * requests whose replies patch the single row that findIndex locates. Every later action reads
 * response.data, so add, reply, vote and report depend on the first load having succeeded.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.ProductCommentsAdapter;
import ir.torravel.prestashop.Classes.BaseActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.LayoutHelper;
import ir.torravel.prestashop.Classes.NetworkClass;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.Classes.SimpleRatingBar;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Productcomments;
import ir.torravel.prestashop.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class ProductCommentsActivity extends RequestSupportActivity {

    /**
     * Request codes for startActivityForResult. onActivityResult treats both the same way, because
     * each returns a JSON string under the "data" extra.
     */
    private static final int ADD_COMMENT = 1;
    private static final int REPLY_COMMENT = 2;

    private int id_product;
    private String title;
    /**
     * Holds the last successful "get_product_comments" reply and is null until it arrives. Its
     * data object is mutated in place after adds, votes and reports, and the adapter is notified
     * afterwards.
     */
    private Productcomments.GetProductCommentsResponse response;
    private CardView infoContainer;
    private TextView labelInfo;
    private SimpleRatingBar ratingBarAverage;
    /**
     * Stays null unless button_add_style is 1 or 2 and the layout contains the button, which is
     * why the call-to-action overrides check it for null.
     */
    private Button floatingActionButton;
    private ViewGroup container;
    private RecyclerView recyclerView;
    private ProductCommentsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutBuilder.setLayoutDirection(this);
        // Extras are read before the layout is chosen so that title is ready for the toolbar or
        // for initViewsCustom.
        initExtras();
        // Custom builds use their own layout and pass the title through initViewsCustom. Otherwise
        // the title is set on the standard toolbar. Either way, initViews then binds the shared
        // view ids.
        if (G.isCustomApp()) {
            setContentView(R.layout.activity_product_comments_custom);
            initViewsCustom(BaseActivity.CustomActivityType.Other);
        } else {
            setContentView(R.layout.activity_product_comments);
            LayoutBuilder.setToolbarTitle(this, title);
        }
        initViews();
        requestResponse();
    }

    /**
     * When offline, switches to retry mode without sending anything, and the retry button calls
     * this method again. Otherwise it hides the content and the call-to-action views and shows the
     * progress bar until processResponse reveals the container.
     */
    private void requestResponse() {
        if (NetworkClass.disconnected(this)) {
            switchToRetryMode(Tr.trans("Please check your internet connection."));
            return;
        }
        container.setVisibility(View.GONE);
        hideCallToActionView();
        showProgressBar();
        HashMap<String, String> data = new HashMap<>();
        data.put("id_product", String.valueOf(id_product));
        activeToken = NetworkClass.sendRequestSimpleNoDialog(this, "get_product_comments", data);
    }

    /**
     * button_add_style picks the add entry points: 0 gives only the toolbar button, 1 only the
     * floating button, 2 both, and any other value neither.
     */
    private void processResponse() {
        if (response.data.button_add_style == 0 || response.data.button_add_style == 2) {
            CustomButton button = findViewById(R.id.toolbarButton1);
            // The translated label is passed only in the custom app. The standard build passes
            // null, so only the icon argument is given.
            button.setText(G.isCustomApp() ? response.data.translate("Write a review") : null, "\ue800");
            button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
            button.setOnClickListener(v -> add());
            button.setVisibility(View.VISIBLE);
        }
        LayoutHelper.layoutStarRating(ratingBarAverage, response.data, -1.0F);
        if (response.data.button_add_style == 1 || response.data.button_add_style == 2) {
            // The assignment and null test happen together because the floating button is missing
            // from layouts that lack this id.
            if ((floatingActionButton = findViewById(R.id.productCommentsButtonAdd)) != null) {
                GradientDrawable background = new GradientDrawable();
                background.setShape(GradientDrawable.OVAL);
                background.setColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_bg));
                floatingActionButton.setBackground(background);
                floatingActionButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_fg));
                floatingActionButton.setOnClickListener(v -> add());
                floatingActionButton.setVisibility(View.VISIBLE);
            }
        }
        // The adapter is created before the empty check so that the comments list is non-null even
        // in empty mode, where a later add inserts into it.
        initAdapter();
        // An empty list shows the server's empty message and action. In that mode the
        // call-to-action button calls add().
        if (response.data.comments.size() == 0) {
            switchToEmptyMode(response.data.empty_message, response.data.empty_action, "\ue800");
        } else {
            displayInfo();
        }
        // progressBar is the inherited field that findViews assigned.
        progressBar.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case ADD_COMMENT:
            case REPLY_COMMENT:
                // requireNonNull throws if the returned intent carries no extras at all.
                Productcomments.AddProductCommentsData json = ToolsCore.jsonDecode(Objects.requireNonNull(data.getExtras()).getString("data"), Productcomments.AddProductCommentsData.class);
                if (json == null) {
                    return;
                }
                response.data.can_add_comment = json.can_add_comment;
                response.data.add_warning = json.add_warning;
                if (json.moderation_active == 0) {
                    response.data.info = json.info;
                    response.data.averageTotal = json.averageTotal;
                    displayInfo();
                    // Reports the new average to the calling screen, rounded to a whole number, so
                    // 3.6 is sent as "4".
                    setResult(RESULT_OK, new Intent().putExtra("averageTotal", String.valueOf(Math.round(json.averageTotal))));
                    int index = -1;
                    String sort = response.data.order_way.toLowerCase();
                    // An id_parent below 1 marks a top-level comment. In "desc" order it goes to
                    // index 0 as the newest entry; otherwise it is appended.
                    if (json.comment.id_parent < 1) {
                        if (sort.equals("desc")) {
                            response.data.comments.add(0, json.comment);
                        } else {
                            response.data.comments.add(json.comment);
                        }
                    } else {
                        // For a reply in "desc" order, it is placed directly after its parent, so
                        // a parent at index 2 gives index 3. In ascending order, the scan walks
                        // the contiguous run made of the parent and its existing replies and
                        // inserts after the last one. For example, with [A id 5, R1 parent 5, R2
                        // parent 5, B id 8], the matches give index 1, 2 and 3, B breaks the loop,
                        // and the reply lands at index 3. If the parent is not found, index stays
                        // -1 and nothing is inserted, although the info and the average were
                        // already updated.
                        int i = 0;
                        if (sort.equals("desc")) {
                            while (i < response.data.comments.size()) {
                                if (response.data.comments.get(i).id_product_comment == json.comment.id_parent) {
                                    index = i + 1;
                                    break;
                                }
                                i++;
                            }
                        } else {
                            while (i < response.data.comments.size()) {
                                Productcomments.Comment c = response.data.comments.get(i);
                                if (c.id_product_comment == json.comment.id_parent || c.id_parent == json.comment.id_parent) {
                                    index = i + 1;
                                } else if (index > -1) {
                                    break;
                                }
                                i++;
                            }
                        }
                        if (index > -1) {
                            response.data.comments.add(index, json.comment);
                        }
                    }
                    // A full refresh is used because the insert position varies.
                    // hideCallToActionView leaves empty mode if the list was empty before this
                    // addition.
                    adapter.notifyDataSetChanged();
                    hideCallToActionView();
                }
                // The server message is shown whether or not moderation held the comment back.
                ToolsCore.displayInfo(json.message);
                break;
        }
    }

    /**
     * A missing id_product defaults to 0 and a missing title stays null. Both are simply left
     * unset if there is no intent.
     */
    private void initExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        title = intent.getStringExtra("title");
        id_product = intent.getIntExtra("id_product", 0);
    }

    /**
     * progressBar is inherited from the base activity but is bound here with the other views.
     */
    private void findViews() {
        recyclerView = findViewById(R.id.commonRecyclerView);
        container = findViewById(R.id.productCommentsContainer);
        progressBar = findViewById(R.id.commonProgressBar);
        infoContainer = findViewById(R.id.productCommentsInfoContainer);
        ratingBarAverage = findViewById(R.id.productCommentsRatingAverage);
        labelInfo = findViewById(R.id.productCommentsLabelInfo);
        LayoutBuilder.initDefaultLabel(labelInfo);
        LayoutHelper.layoutCardViewStatic(infoContainer);
    }

    private void initViews() {
        findViews();
        initCallToActionViews();
    }

    @Override
    protected void initViewsCustom(BaseActivity.CustomActivityType customActivityType) {
        super.initViewsCustom(customActivityType, title, "product_comments");
        findViews();
        initCallToActionViews();
        findViewById(R.id.collapsingToolbarLayout).setPadding(0, LayoutBuilder.getActionBarSize() * 2, 0, 0);
    }

    @Override
    protected void initCallToActionViews() {
        super.initCallToActionViews();
        callToActionButton.setOnClickListener(v -> {
            if (callToActionMode == CALL_TO_ACTION_MODE_EMPTY) {
                add();
            } else if (callToActionMode == CALL_TO_ACTION_MODE_RETRY) {
                requestResponse();
            }
        });
    }

    /**
     * A missing list is replaced with an empty one so that later inserts in onActivityResult have
     * a list to work on. A new adapter is built on each successful load.
     */
    private void initAdapter() {
        if (response.data.comments == null) {
            response.data.comments = new ArrayList<>();
        }
        adapter = new ProductCommentsAdapter(this, response.data, response.data.comments);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * The card is hidden only when the info text is empty and the average is exactly 0. Otherwise
     * it shows the text and the average as stars.
     */
    private void displayInfo() {
        if (ToolsCore.isNullOrEmpty(response.data.info) && response.data.averageTotal == 0) {
            infoContainer.setVisibility(View.GONE);
        } else {
            labelInfo.setText(response.data.info);
            ratingBarAverage.setRating(response.data.averageTotal);
            infoContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void showCallToActionView() {
        super.showCallToActionView();
        infoContainer.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        if (floatingActionButton != null) {
            floatingActionButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void hideCallToActionView() {
        super.hideCallToActionView();
        infoContainer.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        if (floatingActionButton != null) {
            floatingActionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does a linear search by comment id and returns the first matching position, or -1 when the
     * id is not in the list.
     */
    private int findIndex(int id_product_comment) {
        for (int i = 0; i < response.data.comments.size(); i++) {
            if (response.data.comments.get(i).id_product_comment == id_product_comment) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sends "1" for useful and "0" otherwise. The reply is handled by
     * requestCompletedVoteProductComments.
     */
    public void vote(int id_product_comment, boolean isUseful) {
        HashMap<String, String> data = new HashMap<>();
        data.put("id_product_comment", String.valueOf(id_product_comment));
        data.put("value", isUseful ? "1" : "0");
        activeToken = NetworkClass.sendRequestSimple(this, "vote_product_comments", data);
    }

    /**
     * The report request is sent only after the user confirms a yes/no dialog that shows the
     * server's confirmation text.
     */
    public void report(int id_product_comment) {
        ToolsCore.showDialogYesNo(this, response.data.report_confirmation_text, (dialog, which) -> {
            HashMap<String, String> data = new HashMap<>();
            data.put("id_product_comment", String.valueOf(id_product_comment));
            activeToken = NetworkClass.sendRequestSimple(this, "report_product_comments", data);
        });
    }

    /**
     * Records the target comment id and title on the shared data before handing it to the reply
     * screen. These fields stay set on response.data afterwards.
     */
    public void reply(int id_product_comment, String title) {
        response.data.id_product_comment = id_product_comment;
        response.data.reply_to = title;
        ReplyProductCommentActivity.data = response.data;
        startActivityForResult(new Intent(this, ReplyProductCommentActivity.class), REPLY_COMMENT);
    }

    /**
     * When can_add_comment is 0, shows the server's warning instead of opening the add screen.
     */
    private void add() {
        if (response.data.can_add_comment == 0) {
            ToolsCore.displayWarning(response.data.add_warning);
            return;
        }
        AddProductCommentActivity.data = response.data;
        startActivityForResult(new Intent(this, AddProductCommentActivity.class), ADD_COMMENT);
    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        if (!super.requestCompleted(success, token, action, response)) {
            if (action.equals("get_product_comments")) {
                switchToRetryMode(Tr.trans("Operation failed."));
            }
            return false;
        }
        switch (action) {
            case "vote_product_comments":
                requestCompletedVoteProductComments(response);
                break;
            case "report_product_comments":
                requestCompletedReportProductComments(response);
                break;
            case "get_product_comments":
                requestCompletedGetProductComments(response);
                break;
        }
        return true;
    }

    /**
     * Each of the four failure shapes (no parse, top-level error, missing data, error inside data)
     * leads to retry mode, and errors are listed when the reply carries them. Only a full success
     * replaces response.
     */
    private void requestCompletedGetProductComments(String data) {
        Productcomments.GetProductCommentsResponse json = ToolsCore.jsonDecode(data, Productcomments.GetProductCommentsResponse.class);
        if (json == null) {
            switchToRetryMode(Tr.trans("Operation failed."));
        } else if (json.hasError) {
            switchToRetryMode(Tr.trans("Operation failed."));
            ToolsCore.displayErrors(this, json.errors);
        } else if (json.data == null) {
            switchToRetryMode(Tr.trans("Operation failed."));
        } else if (json.data.hasError) {
            switchToRetryMode(Tr.trans("Operation failed."));
            ToolsCore.displayErrors(this, json.data.errors);
        } else {
            response = json;
            processResponse();
        }
    }

    /**
     * Uses the same checks as the list load but never switches modes. On success it patches the
     * row and then shows the server message.
     */
    private void requestCompletedVoteProductComments(String data) {
        Productcomments.VoteProductCommentsResponse json = ToolsCore.jsonDecode(data, Productcomments.VoteProductCommentsResponse.class);
        if (json == null) {
            ToolsCore.operationFailed();
        } else if (json.hasError) {
            ToolsCore.displayErrors(this, json.errors);
        } else if (json.data == null) {
            ToolsCore.operationFailed();
        } else if (json.data.hasError) {
            ToolsCore.displayErrors(this, json.data.errors);
        } else {
            afterVote(json.data);
            ToolsCore.displayInfo(json.data.message);
        }
    }

    private void requestCompletedReportProductComments(String data) {
        Productcomments.ReportProductCommentsResponse json = ToolsCore.jsonDecode(data, Productcomments.ReportProductCommentsResponse.class);
        if (json == null) {
            ToolsCore.operationFailed();
        } else if (json.hasError) {
            ToolsCore.displayErrors(this, json.errors);
        } else if (json.data == null) {
            ToolsCore.operationFailed();
        } else if (json.data.hasError) {
            ToolsCore.displayErrors(this, json.data.errors);
        } else {
            afterReport(json.data.id_product_comment);
            ToolsCore.displayInfo(json.data.message);
        }
    }

    /**
     * Copies can_vote and both vote display values onto the matching row and redraws only that
     * row. Ids not in the list are ignored.
     */
    private void afterVote(Productcomments.VoteProductCommentsData json) {
        int index = findIndex(json.id_product_comment);
        if (index > -1) {
            response.data.comments.get(index).can_vote = json.can_vote;
            response.data.comments.get(index).vote_down_display = json.vote_down_display;
            response.data.comments.get(index).vote_up_display = json.vote_up_display;
            adapter.notifyItemChanged(index);
        }
    }

    /**
     * Clears can_report on the matching row and redraws only that position. Unknown ids are
     * ignored.
     */
    private void afterReport(int id_product_comment) {
        int index = findIndex(id_product_comment);
        if (index > -1) {
            response.data.comments.get(index).can_report = 0;
            adapter.notifyItemChanged(index);
        }
    }
}
