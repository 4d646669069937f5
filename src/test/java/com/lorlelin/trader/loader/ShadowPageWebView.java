package com.lorlelin.trader.loader;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView, which keeps only the last URL it was given, keeping all of them: the
 * pages loaded and the javascript: calls into them, which Robolectric doesn't run. finishPage plays
 * the WebView's part of telling the app its page has loaded.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
	private final List<String> urls = new ArrayList<>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		synchronized (urls) {
			urls.add(url);
		}
		super.loadUrl(url);
	}

	public static ShadowPageWebView of(WebView view) {
		return (ShadowPageWebView) Shadow.extract(view);
	}

	/** The URLs given so far, in order. */
	public List<String> urls() {
		synchronized (urls) {
			return new ArrayList<>(urls);
		}
	}

	/**
	 * The javascript: calls of a function given to the page loaded last, e.g.
	 * calls("html5Chart.refresh").
	 */
	public List<String> calls(String function) {
		List<String> list = new ArrayList<>();
		for (String url : urls())
			if (!url.startsWith("javascript:"))
				list.clear();
			else if (url.startsWith("javascript:" + function + "("))
				list.add(url.substring("javascript:".length()));
		return list;
	}

	/** The last page (not javascript:) URL loaded, reported as loaded to the app's WebViewClient. */
	public String finishPage(WebView view) {
		String page = null;
		for (String url : urls())
			if (!url.startsWith("javascript:"))
				page = url;
		view.getWebViewClient().onPageStarted(view, page, null);
		view.getWebViewClient().onPageFinished(view, page);
		return page;
	}
}
