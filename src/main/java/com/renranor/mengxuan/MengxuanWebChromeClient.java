/*
 * Hands the page's file input requests to MainActivity, which opens the system picker and later
 * answers the callback.
 */
package com.renranor.mengxuan;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class MengxuanWebChromeClient extends WebChromeClient {

    private final MainActivity activity;

    public MengxuanWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // 交给 Activity 启动文件选择器，返回 true 表示由应用处理回调
        activity.launchFileChooser(filePathCallback, fileChooserParams);
        // Returning true means the callback will be completed, which launchFileChooser does on
        // success, cancel or failure.
        return true;
    }
}
