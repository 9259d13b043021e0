/*
 * Passes WebView load events to a PageCallback and decides which navigations stay inside the
 * WebView. onPageStarted and onPageFinished call onPageLoading and onPageLoaded. onReceivedError
 * and onReceivedHttpError pass on only failures of the main frame. Both shouldOverrideUrlLoading
 * overloads end in the string version. It keeps URLs that start with serverUrl and hands every
 * other URL to startActivity with ACTION_VIEW.
 */
package com.renranor.mengxuan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Reports main-frame page events to its PageCallback and keeps links under serverUrl in the
 * WebView; any other link goes to an outside app.
 */
public class MengxuanWebViewClient extends WebViewClient {

    /** Implemented by the screen that shows the loading bar and the error view. */
    public interface PageCallback {
        void onPageLoading();
        void onPageLoaded();
        /**
         * errorCode is the WebResourceError code, and description is that error's text.
         */
        void onMainFrameError(int errorCode, String description);
        void onMainFrameHttpError(int statusCode);
    }

    private final String serverUrl;
    private final PageCallback callback;

    public MengxuanWebViewClient(String serverUrl, PageCallback callback) {
        this.serverUrl = serverUrl;
        this.callback = callback;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        callback.onPageLoading();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        callback.onPageLoaded();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // 图片、脚本等子资源出错不影响已加载的页面
        if (request.isForMainFrame()) {
            // getDescription returns a CharSequence. String.valueOf turns it into a String, and a
            // null description becomes "null".
            callback.onMainFrameError(error.getErrorCode(), String.valueOf(error.getDescription()));
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                    WebResourceResponse errorResponse) {
        if (request.isForMainFrame()) {
            callback.onMainFrameHttpError(errorResponse.getStatusCode());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request overload passes its URL to the string overload, so both apply one rule.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith(serverUrl)) return false;
        // 站外链接、tel:、mailto: 等交给外部应用；没有应用能打开时忽略
        try {
            // Any other URL, such as "tel:10086" or another host, becomes an ACTION_VIEW intent on
            // the same URI.
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // 无可处理的应用
        }
        // Returns true even when no app could open the URL, so the WebView never loads an
        // off-server URL itself.
        return true;
    }
}
