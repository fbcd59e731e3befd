package de.dortabex.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;
import org.json.JSONException;

import de.dortabex.R;
import de.dortabex.logging.L;
import de.dortabex.ui.easydialog.EDAutoTextElement3;

/**
 * Shows an HTML text in an editable WebView. Saving reports the edited HTML to the listener
 * given with setContent and closes the dialog.
 */
public class WebViewDialogFragment extends DialogFragment {

    private EDAutoTextElement3.OnTextChangedListener listener;

    public static WebViewDialogFragment newInstance(String html) {
        WebViewDialogFragment fragment = new WebViewDialogFragment();
        Bundle args = new Bundle();
        args.putString("html", html);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the listener that receives the edited HTML.
     */
    public void setContent(EDAutoTextElement3.OnTextChangedListener listener) {
        this.listener = listener;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_webview_edit, container);

        final WebView webView = view.findViewById(R.id.webview);
        // JavaScript is needed to read the edited body back.
        webView.getSettings().setJavaScriptEnabled(true);
        String html = getArguments() != null ? getArguments().getString("html") : null;
        webView.loadDataWithBaseURL(null, "<body contenteditable=\"true\">" + (html == null ? "" : html) + "</body>",
                "text/html", "utf-8", null);

        view.findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.evaluateJavascript("document.body.innerHTML", value -> {
                    // The result is a JSON string literal.
                    try {
                        if (listener != null) {
                            listener.onTextChanged(new JSONArray("[" + value + "]").getString(0));
                        }
                    } catch (JSONException e) {
                        L.e(e, "could not read the edited text");
                    }
                    dismiss();
                });
            }
        });
        return view;
    }
}
