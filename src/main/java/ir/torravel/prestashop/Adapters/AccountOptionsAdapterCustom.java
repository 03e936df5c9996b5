/*
 * Shows account options as custom-styled tiles whose colors and shadows come from the global
 * configuration's custom_colors. The constructor starts a fetch for the image URL of each option
 * that has an image. Styling that depends only on configuration (tile background and shadow, an
 * optional icon background and the text color) is applied once per holder in onCreateViewHolder.
 * onBindViewHolder sets only the per-option title, click target and icon, and taps go to
 * AccountOptionCore.gotoOption with the option's action and title.
 */
package ir.torravel.prestashop.Adapters;

import static ir.torravel.prestashop.Classes.GraphicHelper.createBackground;
import static ir.torravel.prestashop.Classes.GraphicHelper.createShadows;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.fromHtml;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.getListItemHeight;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.isNullOrWhiteSpace;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import ir.torravel.prestashop.Classes.ImageClass;
import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.AccountOptionCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class AccountOptionsAdapterCustom extends RecyclerView.Adapter<AccountOptionsAdapterCustom.AccountOptionViewHolder> {

    private final RequestSupportActivity activity;
    private final ArrayList<AccountOptionCore.AccountOption> accountOptions;

    public AccountOptionsAdapterCustom(RequestSupportActivity activity, ArrayList<AccountOptionCore.AccountOption> accountOptions) {
        this.activity = activity;
        this.accountOptions = accountOptions;
        fetchIcons();
    }

    /**
     * Skips only options whose image object is null, so an image with a blank url is still passed
     * to fetchImage, unlike in onBindViewHolder, which also checks the url.
     */
    private void fetchIcons() {
        for (AccountOptionCore.AccountOption accountOption : accountOptions)
            if (accountOption.image != null)
                ImageClass.fetchImage(accountOption.image.url);
    }

    static class AccountOptionViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView textView;
        final View backgroundView;

        AccountOptionViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.accountOptionItemCustomImageView);
            textView = v.findViewById(R.id.accountOptionItemCustomTextView);
            backgroundView = v.findViewById(R.id.accountOptionItemCustomBackgroundView);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public AccountOptionsAdapterCustom.AccountOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_option_item_custom, parent, false);
        AccountOptionViewHolder viewHolder = new AccountOptionViewHolder(v);

        // The colors are read when the holder is created, so a reused holder keeps the colors
        // configured at that time rather than rereading them on each bind.
        int bgColor = fromHtml(G.getConfiguration().custom_colors.account_bg);
        int fgColor = fromHtml(G.getConfiguration().custom_colors.account_fg);
        int shadowColor = fromHtml(G.getConfiguration().custom_colors.account_sh);
        // h is the list item height for this activity, and it is passed as the height argument to
        // both createBackground and createShadows.
        int h = getListItemHeight(activity);

        GradientDrawable gradientDrawable = createBackground(bgColor, h);
        // The tile is drawn as a shadowed background on backgroundView, which is also the view
        // that receives taps in onBindViewHolder.
        viewHolder.backgroundView.setBackground(createShadows(gradientDrawable, shadowColor, 8, h, 1, 2));

        // The icon background is optional: when account_icon_bg is blank, the image view keeps
        // whatever background its layout gives it.
        if (!isNullOrWhiteSpace(G.getConfiguration().custom_colors.account_icon_bg)) {
            gradientDrawable = createBackground(fromHtml(G.getConfiguration().custom_colors.account_icon_bg), h);
            viewHolder.imageView.setBackground(createShadows(gradientDrawable, shadowColor, 8, h, 1, 2, 2, 3));
        }

        viewHolder.textView.setTextColor(fgColor);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AccountOptionsAdapterCustom.AccountOptionViewHolder holder, int position) {
        final AccountOptionCore.AccountOption accountOption = accountOptions.get(position);
        holder.backgroundView.setOnClickListener(view -> AccountOptionCore.gotoOption(activity, accountOption.action, accountOption.title));
        holder.textView.setText(accountOption.title);
        // An option with an image but a blank url takes the else branch, the same as an option
        // with no image.
        if (accountOption.image != null && !isNullOrWhiteSpace(accountOption.image.url)) {
            ImageClass.loadImage(activity, accountOption.image.url, holder.imageView, G.getConfiguration().custom_colors.account_cf);
        } else {
            // Cancelling the pending load first stops an image requested by an earlier bind of
            // this recycled holder from arriving after the icon has been cleared.
            Picasso.get().cancelRequest(holder.imageView);
            holder.imageView.setImageResource(0);
        }
    }

    @Override
    public int getItemCount() {
        return accountOptions.size();
    }
}
