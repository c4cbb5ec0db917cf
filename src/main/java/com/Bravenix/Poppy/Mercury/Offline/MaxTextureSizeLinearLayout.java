/*
 * A layout that copies the canvas's maximum bitmap width and height into the static TextureLimits
 * fields. Its constructors enable drawing so that onDraw runs, and onDraw disables it again after
 * the first pass, so the limits are read once per view.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * This layout sets {@see TextureLimits#maxWidth} and
 * {@see TextureLimits#maxHeight}
 * the first time it's drawn, by getting
 * {@see Canvas#getMaximumBitmapWidth()} and
 * {@see Canvas#getMaximumBitmapHeight()}.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup is flagged as not drawing by default, so clearing the flag lets the first
        // draw reach onDraw.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The getMaximumBitmap methods need API 14 and are read only from a hardware canvas;
        // otherwise the fields are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Drawing is turned off after the first pass even when no limit was read, so later frames
        // skip this work.
        setWillNotDraw(true);
    }
}
