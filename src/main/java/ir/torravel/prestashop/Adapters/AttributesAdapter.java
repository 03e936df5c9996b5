/*
 * Shows the values of one product attribute as tappable tiles, drawn as color swatches (optionally
 * with a pattern image) when isColor is true, and otherwise as plain labels. Selection is stored
 * in each SimpleAttribute's isSelected flag. A tap calls setSelected, which makes the tapped item
 * the only selected one, redraws only the rows whose flag changed, scrolls to the item and reports
 * to ProductPageActivity.attributeChanged. The RecyclerView used for scrolling is captured in
 * onAttachedToRecyclerView, so setSelected needs the adapter to be attached first.
 */
package ir.torravel.prestashop.Adapters;

import static ir.torravel.prestashop.CoreClasses.ToolsCore.dpToPx;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.fromHtml;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.isNullOrEmpty;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Transformation;

import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.SimpleAttribute;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class AttributesAdapter extends RecyclerView.Adapter<AttributesAdapter.AttributeViewHolder> {
    /**
     * Computed once in the constructor: strokes are 1 dp when deselected and 2 dp when selected,
     * and eightDp is the swatch corner radius.
     */
    private int selectedColor, deselectedColor, thickStroke, thinStroke, eightDp;
    private ArrayList<SimpleAttribute> attributes;
    private RecyclerView recyclerView;
    private ProductPageActivity activity;
    private boolean isColor;

    public AttributesAdapter(ProductPageActivity activity, ArrayList<SimpleAttribute> attributes, boolean isColor) {
        this.selectedColor = fromHtml("#2f9cf4");
        this.deselectedColor = fromHtml("#cdcdcd");
        this.thinStroke = dpToPx(1);
        this.thickStroke = dpToPx(2);
        this.eightDp = dpToPx(8);

        this.activity = activity;
        this.attributes = attributes;
        this.isColor = isColor;
    }

    /**
     * An index outside 0..size-1 clears every flag. Only rows whose flag actually flips get
     * notifyItemChanged; for example, moving the selection from 2 to 5 rebinds just rows 2 and 5.
     */
    public void setSelected(int index) {
        for (int i = 0; i < attributes.size(); i++) {
            boolean select = i == index;
            if (attributes.get(i).isSelected != select) {
                attributes.get(i).isSelected = select;
                notifyItemChanged(i);
            }
        }
        recyclerView.scrollToPosition(index);
        // There is no early return, so selecting the already-selected item still scrolls and still
        // notifies the activity.
        activity.attributeChanged(false, true);
    }

    /**
     * Linear scan that returns the first flagged attribute. It returns null when none is flagged,
     * for example after an out-of-range setSelected.
     */
    public SimpleAttribute getSelected() {
        for (int i = 0; i < attributes.size(); i++)
            if (attributes.get(i).isSelected)
                return attributes.get(i);
        return null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    class AttributeViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView imageView;
        ConstraintLayout container;

        AttributeViewHolder(View v) {
            super(v);
            textView = v.findViewById(R.id.attributeTextView);
            imageView = v.findViewById(R.id.attributeImageView);
            container = (ConstraintLayout) v;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public AttributesAdapter.AttributeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(isColor ? R.layout.attribute_color : R.layout.attribute_radio, parent, false);
        if (isColor) {
            ViewGroup colorContainer = v.findViewById(R.id.attributeColorContainer);
            // The swatch width has a floor of 56 dp: a configured product_color_width of 40 gives
            // 56 dp and 80 gives 80 dp. It is set once per holder.
            colorContainer.getLayoutParams().width = dpToPx(Math.max(G.getConfiguration().product_color_width, 56));
        }
        return new AttributeViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AttributesAdapter.AttributeViewHolder holder, int position) {
        final SimpleAttribute attribute = attributes.get(position);

        holder.textView.setText(attribute.name);
        if (isColor) {
            GradientDrawable gDrawable = new GradientDrawable();
            gDrawable.setShape(GradientDrawable.RECTANGLE);
            gDrawable.setCornerRadius(eightDp);

            // The swatch fill comes from the attribute's color string with a thin border in the
            // deselected color. Selection is never shown on the swatch itself, only on the
            // container below.
            gDrawable.setColor(fromHtml(attribute.color));
            gDrawable.setStroke(thinStroke, deselectedColor);

            holder.imageView.setBackground(gDrawable);

            if (isNullOrEmpty(attribute.pattern)) {
                // Clearing the image keeps a recycled holder from still showing the previous
                // attribute's pattern.
                holder.imageView.setImageResource(0);
            } else {
                // The pattern image gets the same 8 dp corners and thin deselected border as the
                // swatch drawable.
                Transformation transformation = new RoundedTransformationBuilder()
                        .borderColor(deselectedColor)
                        .borderWidth(thinStroke)
                        .cornerRadius(eightDp)
                        .oval(true)
                        .build();
                ImageClass.loadImage(activity, attribute.pattern, holder.imageView, transformation);
            }
        }

        // Applies in both modes: the container's border is the only selection indicator. The
        // corner radius of 3 is in raw pixels, unlike the dp-converted sizes above.
        GradientDrawable gDrawable = new GradientDrawable();
        gDrawable.setShape(GradientDrawable.RECTANGLE);
        gDrawable.setCornerRadius(3);

        if (attribute.isSelected) {
            gDrawable.setStroke(thickStroke, selectedColor);
        } else {
            gDrawable.setStroke(thinStroke, deselectedColor);
        }

        holder.container.setBackground(gDrawable);

        // Uses the position passed to this bind. Rows are rebound through notifyItemChanged
        // whenever their selection flips, which refreshes the listener.
        holder.container.setOnClickListener(view -> setSelected(position));
    }

    @Override
    public int getItemCount() {
        return attributes.size();
    }
}
