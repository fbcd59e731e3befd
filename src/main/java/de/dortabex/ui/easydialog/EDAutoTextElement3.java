/*
 * Shows an HTML value in a WebView row with the label hidden, and sizes the WebView's parent from
 * a rough count of block tags in that HTML. The side button opens a WebViewDialogFragment with the
 * current value and the change listener, which is how edits come back. getElementView binds a new
 * or recycled row through a tagged ViewHolder and remembers its TextView and WebView, so
 * setValueText can push later values into both.
 */
package de.dortabex.ui.easydialog;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.dortabex.R;
import de.dortabex.fragments.WebViewDialogFragment;
import de.dortabex.helpers.DeviceHelper;

/**
 * An easydialog element which shows its HTML value in a WebView.
 * Its button opens a WebViewDialogFragment with the current value.
 */
public class EDAutoTextElement3 implements EDElement {

    public interface OnTextChangedListener {
        void onTextChanged(String text);
    }

    private OnTextChangedListener onTextChangedListener;
    private Context context;
    private LayoutInflater inflater;
    private String labelText;
    private String valueText;
    private String hintText;
    private boolean multiLine;
    private String tableName;
    private String columnName;
    private TextView textValue;
    /**
     * WebView of the last bound row, reloaded by setValueText.
     */
    private WebView mWebValue;
    private FragmentManager fm;



    /**
     * Stores the value and, once a row is bound, shows it parsed as HTML in the TextView and
     * reloads the WebView. The listener is not called.
     */
    public void setValueText(String valueText) {
        this.valueText = valueText;
        if (textValue != null) {
            textValue.setText(Html.fromHtml(valueText));
            loadDataToWebview(mWebValue, valueText);
        }
    }

    /**
     *
     * @param webView WebView to load the data into
     * @param data Data to be loaded in WebView
     */
    private void loadDataToWebview(WebView webView, String data) {
        // A null WebView is skipped. Each load installs fresh default clients, loads the data as
        // UTF-8 HTML with no base URL, enables vertical scrolling and then resizes the view.
        if (webView != null) {
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new WebViewClient());
            webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
            webView.setVerticalScrollBarEnabled(true);
            setWebViewHeightBasedOnContent(webView, data);
        }
    }

    /**
     *
     * @param webView WebView
     * @param description HTML content shown in the WebView
     */
    private void setWebViewHeightBasedOnContent(WebView webView, String description) {

        // A null description leaves the height unchanged. Otherwise the height is 12 dp per piece
        // from splitting on "<p", "<li", "<ul" and "<ol", and a split with no match still yields
        // one piece. Plain text therefore counts 4 and gets 48 dp, while "<p>a</p><p>b</p>" counts
        // 3 + 1 + 1 + 1 = 6 and gets 72 dp. The WebView's parent must be a RelativeLayout, because
        // its layout params are the ones changed.
        if (description != null) {
            int tagCount = description.split("<p").length + description.split("<li").length + description.split("<ul").length + description.split("<ol").length;
            if (tagCount == 0) {
                ((RelativeLayout) webView.getParent()).getLayoutParams().height = (int) DeviceHelper.pxFromDp(context, 150);
            } else {
                ((RelativeLayout) webView.getParent()).getLayoutParams().height = (int) DeviceHelper.pxFromDp(context, tagCount * 12);
            }
        }
    }

    /**
     * Creates a new EDAutoTextElement3
     *
     * @param context  The device context
     * @param labelText The label text to display
     */
    public EDAutoTextElement3(FragmentManager fm, Context context, String labelText, String valueText, String hintText, boolean multiLine, String tableName, String columnName, OnTextChangedListener onTextChangedListener) {
        this.fm = fm;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.labelText = labelText;
        this.valueText = valueText;
        this.hintText = hintText;
        this.multiLine = multiLine;
        this.tableName = tableName;
        this.columnName = columnName;
        this.onTextChangedListener = onTextChangedListener;
    }

    /**
     * Returns the EDELEMENT_TYPE_TEXT_AUTO ordinal for adapter view typing.
     */
    @Override
    public int getViewType() {
        return EDElementType.EDELEMENT_TYPE_TEXT_AUTO.ordinal();
    }

    /**
     * The layout type is ignored.
     */
    @Override
    public void setLayoutType(EDAdapter.EDAdapterLayoutType layoutType) {
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public View getElementView(View convertView) {
        final ViewHolder viewHolder;
        // New rows are inflated from ed_autotext_element3 with a WebView child, and their holder
        // is stored as the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ed_autotext_element3, null);

            viewHolder = new ViewHolder(
                    (TextView) convertView.findViewById(R.id.text_label),
                    (TextView) convertView.findViewById(R.id.text_value),
                    (WebView) convertView.findViewById(R.id.webview),
                    (ImageButton) convertView.findViewById(R.id.button));
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The label is always hidden, even when labelText is set.
        viewHolder.textLabel.setVisibility(View.GONE);

        // Reloads the WebView on every bind, so a recycled row shows this element's HTML.
        loadDataToWebview(viewHolder.webValue, valueText);

        viewHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the value and the listener as they are at click time, both read
                // through the getters.
                WebViewDialogFragment mDialogFragment = WebViewDialogFragment.newInstance(getValueText());
                mDialogFragment.setContent(getOnTextChangedListener());
                // The context must be an AppCompatActivity, or this cast throws
                // ClassCastException.
                FragmentTransaction ft = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                Fragment prev = ((AppCompatActivity) context).getSupportFragmentManager().findFragmentByTag("Dialog Fragment");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // Shown through the constructor's FragmentManager under the same tag that the
                // lookup above searches for.
                mDialogFragment.show(fm, "Dialog Fragment");
            }
        });
        // Remembers both views, so setValueText targets the latest row.
        textValue = viewHolder.textValue;
        mWebValue = viewHolder.webValue;
        return convertView;
    }

    /**
     * Returns the stored value, including any value set through setValueText after the bind.
     */
    public String getValueText() {
        return valueText;
    }

    public OnTextChangedListener getOnTextChangedListener() {
        return onTextChangedListener;
    }

    /**
     * Replaces the listener; later button clicks pass the new one to the dialog.
     */
    public void setOnTextChangedListener(OnTextChangedListener onValueSelectedListener) {
        this.onTextChangedListener = onValueSelectedListener;
    }

    /**
     * Per-row cache of child views, kept as the row's tag.
     */
    private static class ViewHolder {
        final TextView textLabel;
        final TextView textValue;
        final WebView webValue;
        final ImageButton button;

        private ViewHolder(TextView textLabel, TextView textValue, WebView webValue, ImageButton button) {
            this.textLabel = textLabel;
            this.textValue = textValue;
            this.webValue = webValue;
            this.button = button;
        }
    }

}
