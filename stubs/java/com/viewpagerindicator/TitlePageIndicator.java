// Stand-in for com.viewpagerindicator.TitlePageIndicator (ViewPagerIndicator library, whose only
// served build targets the old support ViewPager): a strip with the titles of an androidx
// ViewPager's pages (PagerAdapter.getPageTitle). The current title is bold and underlined, and
// tapping a title selects its page.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

public class TitlePageIndicator extends PagerIndicatorView {

    /**
     * These colours are fixed, and so is the 15sp text size below; the library reads its colours
     * and text size from XML attributes and its theme style, which this stub ignores.
     */
    private static final int COLOR_SELECTED = 0xFF33B5E5;
    private static final int COLOR_TEXT = 0xFF666666;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
                getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(COLOR_SELECTED);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textHeight = textPaint.descent() - textPaint.ascent();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measureHeight(heightMeasureSpec,
                (int) (textHeight + dp(20)) + getPaddingTop() + getPaddingBottom()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        int selected = Math.round(currentPage + pageOffset);
        float baseline = (getHeight() - getPaddingBottom() + getPaddingTop()) / 2f
                - (textPaint.descent() + textPaint.ascent()) / 2f;
        for (int i = 0; i < count; i++) {
            CharSequence title = viewPager.getAdapter().getPageTitle(i);
            textPaint.setColor(i == selected ? COLOR_SELECTED : COLOR_TEXT);
            textPaint.setTypeface(i == selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            canvas.drawText(title == null ? "" : title.toString(),
                    getPaddingLeft() + pageWidth * (i + 0.5f), baseline, textPaint);
        }
        float left = getPaddingLeft() + pageWidth * (currentPage + pageOffset);
        canvas.drawRect(left, getHeight() - getPaddingBottom() - dp(3), left + pageWidth,
                getHeight() - getPaddingBottom(), linePaint);
    }

    /**
     * A tap selects the page under it (with no padding, x 250 of 300 px over 3 pages gives page
     * 2); the library instead steps one page per side tap and fake-drags the pager.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = getPageCount();
        if (count == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
            int page = (int) ((event.getX() - getPaddingLeft()) / pageWidth);
            viewPager.setCurrentItem(Math.max(0, Math.min(count - 1, page)));
            performClick();
        }
        return true;
    }
}
