package ru.ralvodex.myugra.www;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.ralvodex.myugra.base.BaseFragment;

/**
 * Shows the web page of a link; links followed on the page open here too. The host activity must
 * implement {@link OnReceiveTitleListener}.
 */
public class WebFragment extends BaseFragment {

    public static final String TAG = WebFragment.class.getSimpleName();

    private static final String KEY_LINK = "link";

    private OnReceiveTitleListener mOnReceiveTitleListener;

    private WebView mWebView;

    /**
     * Set once the first page has loaded and the fragment reported ready.
     */
    private boolean mPageLoaded;

    public interface OnReceiveTitleListener {
        void onReceivedTitle(WebFragment sender, String title);
    }

    public static WebFragment newInstance(String link) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(KEY_LINK, link);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mOnReceiveTitleListener = (OnReceiveTitleListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPageLoaded = false;
        mWebView = new WebView(getActivity());
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        mWebView.setWebViewClient(new PageClient());
        mWebView.setWebChromeClient(new TitleClient());

        // After recreation the page history comes back from the saved state.
        if (savedInstanceState == null || mWebView.restoreState(savedInstanceState) == null) {
            String url = getLinkUrl();
            if (url.length() > 0) {
                mWebView.loadUrl(url);
            } else {
                // Nothing to show without a link.
                onUnrecoverableError();
            }
        }
        return mWebView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mWebView.setWebViewClient(null);
        mWebView.setWebChromeClient(null);
        mWebView.destroy();
        mWebView = null;
    }

    /**
     * Goes one page back in the page history.
     *
     * @return false if there is no page to go back to
     */
    public boolean goBackIfPossible() {
        boolean result = false;
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            result = true;
        }
        return result;
    }

    /**
     * The link as given, with "http://" added when it has no scheme (e.g. "www.site.ru").
     */
    private String getLinkUrl() {
        String link = getArguments().getString(KEY_LINK);
        if (link == null) {
            link = "";
        }
        link = link.trim();
        if (link.length() > 0 && Uri.parse(link).getScheme() == null) {
            link = "http://" + link;
        }
        return link;
    }

    private class PageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links of the page open in this view.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The content is shown once the first page has loaded, or failed to.
            if (!mPageLoaded && isAdded()) {
                mPageLoaded = true;
                onFragmentReady();
            }
        }
    }

    private class TitleClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (isAdded()) {
                mOnReceiveTitleListener.onReceivedTitle(WebFragment.this, title);
            }
        }
    }
}
