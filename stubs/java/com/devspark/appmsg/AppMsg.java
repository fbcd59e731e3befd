// Stand-in for com.devspark.appmsg.AppMsg (the AppMsg library, which no registry serves). A
// message is a coloured banner laid over the top of the activity's content for the style's
// duration; banners shown at the same time stack below each other.
package com.devspark.appmsg;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppMsg {

    public static final Style STYLE_ALERT = new Style(5000, R.color.alert);
    public static final Style STYLE_INFO = new Style(3000, R.color.info);

    private static final String CONTAINER_TAG = "com.devspark.appmsg.container";

    private final Activity activity;
    private final CharSequence text;
    private final Style style;

    private AppMsg(Activity activity, CharSequence text, Style style) {
        this.activity = activity;
        this.text = text;
        this.style = style;
    }

    public static AppMsg makeText(Activity context, CharSequence text, Style style) {
        return new AppMsg(context, text, style);
    }

    public static AppMsg makeText(Activity context, int resId, Style style) {
        return makeText(context, context.getResources().getText(resId), style);
    }

    /**
     * May be called from any thread; the banner is added on the UI thread.
     */
    public void show() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                if (content == null) {
                    return;
                }
                LinearLayout container = (LinearLayout) content.findViewWithTag(CONTAINER_TAG);
                if (container == null) {
                    container = new LinearLayout(activity);
                    container.setOrientation(LinearLayout.VERTICAL);
                    container.setTag(CONTAINER_TAG);
                    content.addView(container, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
                }
                container.bringToFront();

                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                        activity.getResources().getDisplayMetrics());
                final TextView banner = new TextView(activity);
                banner.setText(text);
                banner.setTextColor(Color.WHITE);
                banner.setGravity(Gravity.CENTER);
                banner.setPadding(padding, padding, padding, padding);
                banner.setBackgroundColor(activity.getResources().getColor(style.colorRes));
                container.addView(banner, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                final LinearLayout parent = container;
                banner.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        parent.removeView(banner);
                    }
                }, style.durationMs);
            }
        });
    }

    public static class Style {

        private final int durationMs;
        private final int colorRes;

        /**
         * @param durationMs how long the message stays, in milliseconds
         * @param colorRes   colour resource of the banner's background
         */
        public Style(int durationMs, int colorRes) {
            this.durationMs = durationMs;
            this.colorRes = colorRes;
        }
    }
}
