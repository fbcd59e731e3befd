/*
 * Overrides measuring so the view takes the full width it is offered and a height that keeps the
 * drawable's intrinsic proportions, ignoring the height constraint. With no drawable, or a
 * drawable whose intrinsic width is not positive, it measures as a plain ImageView.
 */
package de.dortabex.ui.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {
    public ResizableImageView(Context context) {
        super(context);
    }
    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ResizableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (d != null) {
            // The size is taken whatever the spec mode, so an unspecified width can yield zero.
            int width = View.MeasureSpec.getSize(widthMeasureSpec);

            int intrinsicWidth = d.getIntrinsicWidth();
            // A drawable without intrinsic size reports -1; this check also avoids dividing by
            // zero.
            if(intrinsicWidth > 0) {
                // keep the drawable's aspect ratio at the available width
                int height = d.getIntrinsicHeight() * width / intrinsicWidth;
                // For a 200 by 100 drawable offered 400 pixels of width, the height is 100 * 400 /
                // 200 = 200.
                setMeasuredDimension(width, height);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
