// Stand-in for a zoomable photo view: a plain ImageView is enough to show the picture.
package com.customphotoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
