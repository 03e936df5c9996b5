package ir.torravel.prestashop.Interfaces;

import ir.torravel.prestashop.Modules.KfaDeliveryTime;

/**
 * Interface for handling delivery time option click callbacks
 *
 */

public interface IDeliverytimeOptionClickListener {
    // Called when a delivery time option is clicked
    void onDeliverytimeOptionClick(KfaDeliveryTime.Group clicked_group, KfaDeliveryTime.Option clicked_option);
}
