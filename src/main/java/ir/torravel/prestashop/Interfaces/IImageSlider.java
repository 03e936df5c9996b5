package ir.torravel.prestashop.Interfaces;

import android.view.ViewGroup;

import ir.torravel.prestashop.Classes.CircleIndicator;

/**
 * Interface for image slider component
 *
 */

public interface IImageSlider {
    // Get the slider view
    ViewGroup getView();

    // Get slider height
    int getSliderHeight();

    // Create circle indicator for slider
    CircleIndicator createIndicator();
}
