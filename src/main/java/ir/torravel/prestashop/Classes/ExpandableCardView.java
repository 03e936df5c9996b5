/*
 * Drives a collapsible card inside an existing layout. init fills the header label, places the
 * given content view into the card's root and starts collapsed, and a tap on the header toggles
 * between expanded and collapsed. The open state lives in the header container's tag: 0 for
 * collapsed, 1 for expanded.
 */
package ir.torravel.prestashop.Classes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ir.torravel.prestashop.R;

public class ExpandableCardView {
    private ViewGroup layout;
    private View switchableView;
    private ConstraintLayout headContainer;
    private LinearLayout root;
    private TextView icon;
    private TextView labelHead;
    private ImageView separator;

    public ExpandableCardView(ViewGroup layout) {
        this.layout = layout;
        root = layout.findViewById(R.id.expandableCardViewRoot);
    }

    private void initViews() {
        headContainer = layout.findViewById(R.id.expandableCardViewHeadContainer);
        icon = layout.findViewById(R.id.expandableCardViewIcon);
        labelHead = layout.findViewById(R.id.expandableCardViewLabelHead);
        separator = layout.findViewById(R.id.expandableCardSeparator);
        // Makes the whole card visible whenever it is initialized.
        layout.setVisibility(View.VISIBLE);
    }

    public void init(String labelHeadStr, View switchableView, View.OnClickListener onClickListener) {
        initialize(labelHeadStr, switchableView, onClickListener);
    }

    public void init(String labelHeadStr, View switchableView) {
        initialize(labelHeadStr, switchableView, null);
    }

    private void initialize(String labelHeadStr, View switchableView, View.OnClickListener onClickListener) {
        initViews();
        LayoutBuilder.initDefaultLabel(labelHead, labelHeadStr);
        // A repeated init first removes the content view added before, so only one is attached.
        if (this.switchableView != null)
            root.removeView(this.switchableView);
        if (switchableView != null) {
            root.addView(switchableView);
            this.switchableView = switchableView;
        }
        // Sets the tag before the default listener can read it, so its Integer cast never meets a
        // missing tag.
        collapse();
        // A custom listener replaces the default toggle; the caller then opens the card with
        // expand.
        if (onClickListener != null)
            headContainer.setOnClickListener(onClickListener);
        else headContainer.setOnClickListener((view) -> {
            if ((Integer) headContainer.getTag() == 0)
                expand();
            else collapse();
        });
    }

    private void collapse() {
        headContainer.setTag(0);
        icon.setText(Fontello.DOWN);
        if (switchableView != null) {
            switchableView.setVisibility(View.GONE);
            // INVISIBLE keeps the separator's space while collapsed; with no content view the
            // separator is removed entirely.
            separator.setVisibility(View.INVISIBLE);
        } else separator.setVisibility(View.GONE);
    }

    public void expand() {
        headContainer.setTag(1);
        icon.setText(Fontello.UP);
        if (switchableView != null) {
            switchableView.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
        } else separator.setVisibility(View.GONE);
    }
}
