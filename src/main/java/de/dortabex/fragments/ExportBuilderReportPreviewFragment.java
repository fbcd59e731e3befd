/*
 * Shows HTML passed in the host activity's "html" intent extra inside a WebView with JavaScript
 * disabled. A progress HUD is displayed while the page loads. The string is read once in the
 * retained onCreate, and it falls back to an empty page, with a log entry, when the extra is
 * missing. onCreateView reloads that string every time the view is built.
 */
package de.dortabex.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import de.dortabex.R;
import de.dortabex.logging.L;
import de.dortabex.ui.custom.CustomProgressHud;

public class ExportBuilderReportPreviewFragment extends Fragment {
	private String html;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// retain this fragment
		setRetainInstance(true);

		// Reads the activity's intent rather than fragment arguments, so the HTML must be put on
		// the launching intent.
		Intent intent = getActivity().getIntent();
		if (intent != null && intent.hasExtra("html")) {
			html = intent.getExtras().getString("html");
		} else {
			L.e("html is empty");
			html = "";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(
				R.layout.fragment_exportbuilderreportpreview, container, false);

		final WebView myWebView = (WebView) view.findViewById(R.id.webview);

		// onPageStarted and onPageFinished bracket each load, so the HUD appears and is then
		// hidden.
		myWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// show ProgressHud
				startRefreshAnimation(R.string.empty_string);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// hide ProgressHud
				stopRefreshAnimation();
			}
		});
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(false);

		// The string is passed directly as UTF-8 text/html data with no base URL.
		myWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);


		return view;
	}

	/**
	 * Resolves the string resource id into the HUD's title and shows the HUD through the child
	 * fragment manager.
	 */
	public void startRefreshAnimation(int title) {
		CustomProgressHud.show(getResources().getString(title),
				getChildFragmentManager());
	}

	public void stopRefreshAnimation() {
		CustomProgressHud.hide();
	}

}
