/*
 * Shows one card for each attachment in a static list filled in before launch, each with its name,
 * an optional description and a download button that opens the attachment's link. onCreate
 * finishes at once when no list is set. Otherwise it inflates the layout for the app type, looks
 * up the container through initViews or the overridden initViewsCustom, and has processAttachments
 * fill it.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.AttachmentCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class AttachmentsActivity extends RequestSupportActivity
{
    private LinearLayout container;

    /**
     * Must be set before the activity starts; null closes the screen before any layout is
     * inflated.
     */
    static ArrayList<AttachmentCore.Attachment> attachments;
    static String title;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (attachments == null)
        {
            finish();
            return;
        }
        LayoutBuilder.setLayoutDirection(this);
        if (G.isCustomApp())
        {
            setContentView(R.layout.activity_attachments_custom);
            initViewsCustom(CustomActivityType.Other);
        }
        else
        {
            setContentView(R.layout.activity_attachments);
            LayoutBuilder.setToolbarTitle(this, title);
            initViews();
        }
        processAttachments();
    }

    private void initViews()
    {
        container = findViewById(R.id.activityAttachmentsContainer);
    }

    /**
     * This override of the one-argument form also looks up the container, which processAttachments
     * needs on the custom path; the title comes from the static field.
     */
    @Override
    protected void initViewsCustom(CustomActivityType type)
    {
        super.initViewsCustom(type, title);
        container = findViewById(R.id.activityAttachmentsContainer);
    }

    private void processAttachments()
    {
        for (AttachmentCore.Attachment a : attachments)
        {
            // Inflated with attachToRoot false so the card gets the container's layout params; it
            // is added by hand at the end of the loop.
            CardView item = (CardView) getLayoutInflater().inflate(R.layout.attachment_item, container, false);
            TextView labelName = item.findViewById(R.id.attachmentItemLabelName);
            TextView labelDescription = item.findViewById(R.id.attachmentItemLabelDescription);
            CustomButton button = item.findViewById(R.id.attachmentItemButtonDownload);
            LayoutBuilder.initDefaultLabel(labelName, a.name);
            // A null or blank description hides its label instead of leaving an empty line.
            if(ToolsCore.isNullOrWhiteSpace(a.description))
                labelDescription.setVisibility(View.GONE);
            else
                LayoutBuilder.initDefaultLabel(labelDescription, a.description);
            // When a size is present the label becomes "Download (size)", for example "Download (2
            // MB)"; an empty size gives just the translated "Download".
            button.setText(
                    ToolsCore.isNullOrEmpty(a.file_size_display) ?
                        Tr.trans("Download") :
                        String.format("%s (%s)", Tr.trans("Download"), a.file_size_display),
                    "\ue805");
            LayoutBuilder.setDefaultButtonShape(button, true);
            button.setOnClickListener(v  -> startDownload(a));
            container.addView(item);
        }
    }

    private void startDownload(AttachmentCore.Attachment a)
    {
        // The URL, target and name are passed to ToolsCore.openLink, which decides how the link is
        // opened.
        ToolsCore.openLink(this,a.url,a.target,a.name);
    }
}
