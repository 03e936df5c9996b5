package ir.torravel.prestashop.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.LayoutBuilder;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.PrestaShopClasses.ManufacturerCore;
import ir.torravel.prestashop.R;

/**
 * An adapter class for a recycler view to display a list of manufacturers/brands
 */
public class ManufacturerListAdapter extends RecyclerView.Adapter<ManufacturerListAdapter.ManufacturerListViewHolder>
{
    private final LayoutCore.Layout layout;
    private final Activity activity;
    private final int tileWidth;
    /**
     * Set once by doCalculations from the first created view, then read on every bind.
     */
    private int borderWidth, cornerRadiusInDp, diameterInPixels;
    private boolean calculationsDone = false;

    /**
     * The constructor
     * @param activity the activity containing the recycler view
     * @param layout the data related to the configuration of a layout
     * @param tileWidth the width of each item inside the recycler view in pixels
     */
    public ManufacturerListAdapter(Activity activity, LayoutCore.Layout layout, int tileWidth)
    {
        this.activity = activity;
        this.layout = layout;
        this.tileWidth = tileWidth;
    }

    private void doCalculations(int width)
    { // Calculating the dimension of each manufacturer tile and other attributes that only need to be done once
        // Only two border widths are used: 1 when a border color is given, else 0.
        borderWidth = ToolsCore.isNullOrEmpty(layout.border_color) ? 0 : 1;
        // Size defaults to 60dp when item_size is 0 or negative; the border width is subtracted in
        // dp before converting to pixels.
        diameterInPixels = ToolsCore.dpToPx((layout.item_size > 0 ? layout.item_size : 60) - borderWidth);
        // If the image is wider than the tile's content area, it shrinks to that width and the
        // corner radius scales by the same ratio. At density 2: item_size 100 with a border gives
        // 99dp = 198px; with width 150 and corner_radius 20, 40 * 150 / 198 = 30px, i.e. 15dp.
        // Multiplying before dividing keeps integer precision.
        if (diameterInPixels > width)
        {
            cornerRadiusInDp = ToolsCore.pxToDp(ToolsCore.dpToPx(layout.corner_radius) * width / diameterInPixels);
            diameterInPixels = width;
        }
        else cornerRadiusInDp = layout.corner_radius;
        calculationsDone = true;
    }

    @Override
    public ManufacturerListViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    { // Called by the RecyclerView.LayoutManager when it needs a new ViewHolder of the given type to represent an item
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.round_image_item, parent, false);
        view.getLayoutParams().width = tileWidth; // make each item as wide as space for a column
        // Runs only on the first created holder, using its padding, so all tiles must share
        // tileWidth and padding. A bind always follows a create, so the values are set before
        // processIcon reads them.
        if (!calculationsDone) doCalculations(tileWidth - view.getPaddingLeft() - view.getPaddingRight());
        return new ManufacturerListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ManufacturerListViewHolder holder, int position)
    { // Called by the RecyclerView.LayoutManager to display the data at the specified position
        ManufacturerCore.Manufacturer manufacturer = layout.manufacturers.get(position);
        processLabel(holder, manufacturer.name); // Initializing the manufacturer name display
        processIcon(holder, manufacturer);
        // With no image, null goes to the manufacturer page, while processIcon passes an empty
        // string to the loader.
        String imageUrl = manufacturer.image == null ? null : manufacturer.image.url;
        holder.container.setOnClickListener(view -> ToolsCore.gotoManufacturerPage(activity, manufacturer.id_manufacturer, manufacturer.name, imageUrl));
    }

    @Override
    public int getItemCount() {return layout.manufacturers.size();}

    private void processLabel(ManufacturerListViewHolder holder, String name)
    { // Initializing the display of item label
        // Only display_name 1 shows a label; name_position 0 puts it below the image, any other
        // value above. Both labels' visibility is set on every bind because recycled holders keep
        // their previous state.
        if (layout.display_name == 1) // if the label should actually be displayed
        { // determining where to put the label
            if (layout.name_position == LayoutCore.NamePositions.BOTTOM)
            {
                LayoutBuilder.initDefaultLabel(holder.labelBottom, name);
                holder.labelBottom.setVisibility(View.VISIBLE);
                holder.labelTop.setVisibility(View.GONE);
            }
            else
            {
                LayoutBuilder.initDefaultLabel(holder.labelTop, name);
                holder.labelTop.setVisibility(View.VISIBLE);
                holder.labelBottom.setVisibility(View.GONE);
            }
        }
        else
        { // removing the labels
            holder.labelBottom.setVisibility(View.GONE);
            holder.labelTop.setVisibility(View.GONE);
        }
    }

    private void processIcon(ManufacturerListViewHolder holder, ManufacturerCore.Manufacturer manufacturer)
    { // Initializing the display of icon
        // Every image gets the same square size computed in doCalculations.
        holder.imageView.getLayoutParams().width = diameterInPixels;
        holder.imageView.getLayoutParams().height = diameterInPixels;
        ImageClass.loadImage(manufacturer.image == null ? "" : manufacturer.image.url,
                holder.imageView, borderWidth, layout.border_color, cornerRadiusInDp);
    }

    /**
     * Keeping references to all of the individual views in each item of the RecyclerView
     * so that We won't have to call findViewById on the container, every time the ViewHolder is bound to data
     */
    class ManufacturerListViewHolder extends RecyclerView.ViewHolder
    {
        TextView labelBottom, labelTop;
        ImageView imageView;
        View container;

        ManufacturerListViewHolder(View container)
        {
            super(container);
            this.container = container;
            labelBottom = container.findViewById(R.id.roundItemLabelBottom);
            labelTop = container.findViewById(R.id.roundItemLabelTop);
            imageView = container.findViewById(R.id.roundItemImageView);
        }
    }
}
