/*
 * Stand-in for the map SDK's SKMapViewHolder (com.zentatec.ngx.map): the layout that holds a map
 * view. It uses an SKMapSurfaceView child from its layout, or adds one.
 */
package com.zentatec.ngx.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SKMapViewHolder extends FrameLayout {

    public SKMapViewHolder(Context context) {
        super(context);
    }

    public SKMapViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SKMapSurfaceView getMapSurfaceView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof SKMapSurfaceView) {
                return (SKMapSurfaceView) getChildAt(i);
            }
        }
        SKMapSurfaceView view = new SKMapSurfaceView(getContext());
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }
}
