/*
 * Base activity for order steps that adds an optional save-cart button to the toolbar and sends a
 * cart name chosen by the user to the server. initPreInvoiceButton shows and styles the button
 * when the cart data allows it. A click opens a name dialog through addPreInvoice, and a non-blank
 * name is sent by sendPreInvoiceRequest, whose token is stored in activeToken. The reply comes
 * back through requestCompleted, which passes add_keyuppsavedcarts results to
 * requestCompletedAddKeyupsavedcarts to show errors or a message.
 */
package ir.torravel.prestashop.Classes;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.prestashop.CoreClasses.SimpleResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CartCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class OrderStepActivity extends RequestSupportActivity {

    protected void initPreInvoiceButton(CartCore.CommonGetCartData data) {
        // When keyuppsavedcarts_can_add is 0, the button stays hidden and gets no click handler.
        if (data.keyuppsavedcarts_can_add == 0) {
            return;
        }
        // add_text labels the toolbar button, while add_prompt is passed on as okButtonText and
        // becomes the dialog's label.
        final String promptText = data.keyuppsavedcarts_add_text;
        final String okButtonText = data.keyuppsavedcarts_add_prompt;
        final CustomButton saveCartButton = findViewById(R.id.toolbarButton1);
        saveCartButton.setText(promptText, "\uf0f6");
        saveCartButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        saveCartButton.setVisibility(View.VISIBLE);
        if (G.isCustomApp()) {
            final View customHeader = findViewById(R.id.innerActivityCustomHeader);
            // The header's height is known only after layout, so it is read in a posted runnable
            // and applied as the main container's top padding, keeping the content below the
            // header.
            customHeader.post(() -> {
                final int headerHeight = customHeader.getMeasuredHeight();
                findViewById(R.id.orderStepMainContainer).setPadding(0, headerHeight, 0, 0);
            });
        } else {
            // Outside the custom app, the button gets 8dp margins and padding and a shape built
            // from the primary and header icon colors.
            final int margin8 = ToolsCore.dpToPx(8);
            LinearLayout.LayoutParams saveCartButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            saveCartButtonLayoutParams.setMargins(margin8, margin8, margin8, margin8);
            saveCartButton.setLayoutParams(saveCartButtonLayoutParams);
            saveCartButton.setPadding(margin8, margin8, margin8, margin8);
            saveCartButton.setBackground(LayoutBuilder.createShape(G.getConfiguration().colors.primary, 3, G.getConfiguration().colors.header_icons, 1));
        }
        saveCartButton.setOnClickListener((v) -> addPreInvoice(okButtonText));
    }

    private void addPreInvoice(String promptText) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.get_identity, null);
        final TextView label = dialogView.findViewById(R.id.getIdentityLabel);
        LayoutBuilder.initDefaultLabel(label, promptText);
        final EditText edtText = dialogView.findViewById(R.id.getIdentityEditText);
        builder.setView(dialogView);
        // A blank or whitespace-only name closes the dialog without sending anything.
        builder.setPositiveButton(Tr.trans("OK"), (dialog, which) -> {
            final String name = edtText.getText().toString();
            if (!ToolsCore.isNullOrWhiteSpace(name)) {
                sendPreInvoiceRequest(name);
            }
        });
        builder.setNegativeButton(
                Tr.trans("Cancel"),
                (dialog, which) -> dialog.cancel()
        );
        LayoutBuilder.prepareDialogWindow(builder.create(), true);
    }

    private void sendPreInvoiceRequest(String name) {
        final HashMap<String, String> parameters = new HashMap<>();
        parameters.put("name", name);
        activeToken = NetworkClass.sendRequestSimple(this, "add_keyuppsavedcarts", parameters);
    }

    @Override
    public boolean requestCompleted(boolean success, String token, String action, String response) {
        // When the parent rejects the reply, false is returned and no action here is handled.
        if (!super.requestCompleted(success, token, action, response)) {
            return false;
        }
        // Only the save-cart action is handled here; any other action returns true untouched.
        if ("add_keyuppsavedcarts".equals(action)) {
            requestCompletedAddKeyupsavedcarts(response);
        }
        return true;
    }

    private void requestCompletedAddKeyupsavedcarts(String jsonData) {
        // Errors are checked at two levels, because the outer response and its data each carry
        // their own error flag and list. A missing response or missing data counts as a failed
        // operation, and only full success shows data.message.
        final SimpleResponseCore.SimpleResponse response = ToolsCore.jsonDecode(jsonData, SimpleResponseCore.SimpleResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
        } else if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
        } else if (response.data == null) {
            ToolsCore.operationFailed();
        } else if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
        } else {
            ToolsCore.displayInfo(response.data.message);
        }
    }
}
