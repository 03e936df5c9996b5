// Stand-in for PhotoView (com.github.chrisbanes:PhotoView), whose artifact no registry serves.
// It hands on to the served older release of the same library,
// com.github.chrisbanes.photoview:library:1.2.4, whose zoomable ImageView is
// uk.co.senab.photoview.PhotoView. That release consumes the touches that make a tap, so an
// OnClickListener is also handed to it as a tap listener.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        setOnViewTapListener(listener == null ? null : (view, x, y) -> listener.onClick(this));
    }
}
