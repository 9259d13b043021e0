/*
 * Hosts one WebView that shows the mobile pages of a configurable server, whose base URL is stored
 * in the preferences file that SettingsActivity also writes. Startup and each return to the
 * foreground go through maybeInit. It builds the WebView once and reloads the home page only when
 * the stored base URL differs from loadedUrl. Page events arrive through the PageCallback methods
 * and drive the loading bar, the error overlay and a hidden tap zone that opens settings after a
 * passphrase check. File inputs on the page are routed here by the chrome client and answered in
 * onActivityResult.
 */
package com.renranor.mengxuan;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the page callback so the WebView client installed in initWebView and maybeInit can
 * report page start, page finish and main-frame failures back here.
 */
public class MainActivity extends AppCompatActivity implements MengxuanWebViewClient.PageCallback {

    private static final String PREFS = "app_config";
    private static final String KEY_SERVER_URL = "server_url";
    /**
     * Written into preferences the first time none is stored; it ends with a slash because the
     * home path is appended to it directly.
     */
    private static final String DEFAULT_SERVER_URL = "https://www.app-server.example/";

    private static final int REQ_FILE_CHOOSER = 1001;

    private WebView webView;
    private ProgressBar loadingBar;
    private View errorView;
    private TextView errorMessage;
    /**
     * Pending answer for the page's file input, held from launching the picker until
     * onActivityResult; it is completed with null on cancel or failure.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * WebView history saved by onSaveInstanceState, kept until initWebView can restore it, then
     * cleared.
     */
    private Bundle pendingWebViewState;

    private View secretZone;
    private static final String SECRET_PASS = "YOUR_SECRET_PASS";
    /**
     * Twenty taps open the passphrase dialog, and each tap must come no more than 2.5 seconds
     * after the previous one.
     */
    private static final int SECRET_TAP_TIMES = 20;
    private static final long SECRET_TAP_INTERVAL_MS = 2500;
    /**
     * The hidden tap zone is shown only while the current page URL contains this path fragment.
     */
    private static final String SECRET_PAGE_MARK = "/mobile/member.php";
    private int secretTapCount = 0;
    private long secretLastTapTime = 0;

    /**
     * Base URL the WebView was last pointed at; maybeInit compares it with the stored one to
     * decide whether a reload is needed.
     */
    private String loadedUrl = null;
    // 防止每次 onResume 都弹 Toast + 跳设置页
    private boolean settingsPrompted = false;

    // 标记关键页加载失败，避免被后续空 finished/stop 回调误隐藏错误
    private boolean loadFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The saved history can only be applied once the WebView exists, so it is stashed here
        // until initWebView runs.
        if (savedInstanceState != null) {
            pendingWebViewState = savedInstanceState.getBundle("webview_state");
        }

        loadingBar = findViewById(R.id.loadingBar);
        errorView = findViewById(R.id.errorView);
        errorMessage = findViewById(R.id.errorMessage);

        secretZone = findViewById(R.id.secretZone);
        secretZone.setOnClickListener(v -> onSecretTap());

        findViewById(R.id.btnRetry).setOnClickListener(v -> retryLoad());
        findViewById(R.id.btnErrorSettings).setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));

        // Back walks the WebView history first and closes the activity only when there is nothing
        // to go back to or the error overlay is up.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // 错误页显示时不拦截返回，直接退出
                if (webView != null && errorView.getVisibility() != View.VISIBLE && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        maybeInit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        settingsPrompted = false;
        maybeInit();
        // 错误页显示时回到前台：如果设了地址就直接重试
        if (errorView != null && errorView.getVisibility() == View.VISIBLE && !getServerUrl().isEmpty()) {
            retryLoad();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes cookies to storage when leaving the foreground, so cookies set by the pages
        // persist if the process is killed.
        CookieManager.getInstance().flush();
    }

    private void maybeInit() {
        String serverUrl = getServerUrl();
        if (serverUrl.isEmpty()) {
            if (!settingsPrompted) {
                settingsPrompted = true;
                Toast.makeText(this, R.string.please_set_server, Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, SettingsActivity.class));
            }
            return;
        }
        if (webView == null) {
            initWebView(serverUrl);
        } else if (!serverUrl.equals(loadedUrl)) {
            webView.setWebViewClient(new MengxuanWebViewClient(serverUrl, this));
            loadHome(serverUrl);
        }
    }

    private void initWebView(String serverUrl) {
        webView = findViewById(R.id.webView);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        // Compatibility mode lets a secure page load some insecure subresources instead of
        // blocking all of them.
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setSupportZoom(false);
        ws.setMediaPlaybackRequiresUserGesture(false);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);

        webView.setWebViewClient(new MengxuanWebViewClient(serverUrl, this));
        webView.setWebChromeClient(new MengxuanWebChromeClient(this));

        // 旋转等场景：恢复 WebView 状态
        WebBackForwardList restored = null;
        // restoreState returns null when the bundle cannot be applied. An empty history is treated
        // the same way, so either case falls back to a fresh home load instead of a blank view.
        if (pendingWebViewState != null) {
            restored = webView.restoreState(pendingWebViewState);
            pendingWebViewState = null;
        }
        if (restored != null && restored.getSize() > 0) {
            // Marking the URL as loaded stops the maybeInit call from onResume reloading the home
            // page over the restored history.
            loadedUrl = serverUrl;
        } else {
            loadHome(serverUrl);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            Bundle state = new Bundle();
            webView.saveState(state);
            outState.putBundle("webview_state", state);
        }
    }

    private void loadHome(String serverUrl) {
        loadedUrl = serverUrl;
        hideError();
        if (!isNetworkAvailable()) {
            showError(getString(R.string.error_no_network));
            return;
        }
        loadFailed = false;
        showLoading();
        webView.loadUrl(serverUrl + "mobile/index.php");
    }

    /**
     * Reloads the current page when the WebView has one, so a retry stays on the page that failed;
     * otherwise it starts again from the home path.
     */
    private void retryLoad() {
        String serverUrl = getServerUrl();
        if (serverUrl.isEmpty()) {
            startActivity(new Intent(this, SettingsActivity.class));
            return;
        }
        if (!isNetworkAvailable()) {
            showError(getString(R.string.error_no_network));
            return;
        }
        hideError();
        loadFailed = false;
        showLoading();
        loadedUrl = serverUrl;
        if (webView != null && webView.getUrl() != null) {
            webView.reload();
        } else if (webView != null) {
            webView.loadUrl(serverUrl + "mobile/index.php");
        }
    }

    /** 通过 NetworkCapabilities 判断是否有 Wi-Fi、蜂窝或以太网连接；出错时按可用处理。 */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null at any step of the chain (the service, the active network or its
            // capabilities) counts as offline.
            if (cm == null) return false;
            Network network = cm.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            // Only these three transports count; a network that reports none of them is treated as
            // unavailable.
            return caps != null && (
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                 || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                 || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        } catch (Exception e) {
            return true;
        }
    }

    private void showLoading() { loadingBar.setVisibility(View.VISIBLE); }
    private void hideLoading() { loadingBar.setVisibility(View.GONE); }

    private void showError(String message) {
        hideLoading();
        errorMessage.setText(message);
        errorView.setVisibility(View.VISIBLE);
        // Moves the overlay to the top of its parent's drawing order, above the WebView.
        errorView.bringToFront();
        // Any error hides the tap zone and drops any tap streak in progress.
        secretTapCount = 0;
        if (secretZone != null) secretZone.setVisibility(View.GONE);
    }

    private void hideError() { errorView.setVisibility(View.GONE); }

    // ---------- PageCallback ----------

    @Override
    public void onPageLoading() {
        // A new navigation clears the failure flag and any overlay left from the previous page.
        loadFailed = false;
        hideError();
        showLoading();
        if (secretZone != null) secretZone.setVisibility(View.GONE); // 等加载完成后 URL 已更新再判定
        secretTapCount = 0;
    }

    @Override
    public void onPageLoaded() {
        hideLoading();
        if (!loadFailed) hideError(); // 仅当确实加载成功时才清错误页
        // Zone visibility is decided after the error check, so an overlay that is still showing
        // keeps the zone hidden.
        applySecretZone();
    }

    @Override
    public void onMainFrameError(int errorCode, String description) {
        loadFailed = true;
        // Connectivity is checked again to choose between the generic message and the offline
        // message; the error code and description are not shown.
        String msg = isNetworkAvailable()
                ? getString(R.string.error_message)
                : getString(R.string.error_no_network);
        showError(msg);
    }

    @Override
    public void onMainFrameHttpError(int statusCode) {
        loadFailed = true;
        // The status code is passed as a format argument, so a 502 response shows 502 in the
        // message.
        showError(getString(R.string.error_server_down, statusCode));
    }

    private void applySecretZone() {
        if (webView == null || secretZone == null) return;
        String url = webView.getUrl();
        boolean onAccount = url != null && url.contains(SECRET_PAGE_MARK);
        // 错误页显示时不显示暗码区域
        boolean errVisible = errorView.getVisibility() == View.VISIBLE;
        secretZone.setVisibility(onAccount && !errVisible ? View.VISIBLE : View.GONE);
        // Leaving the marked page ends any tap streak, so taps cannot be collected across pages.
        if (!onAccount) secretTapCount = 0;
    }

    private void onSecretTap() {
        long now = System.currentTimeMillis();
        // A gap longer than the interval restarts the streak. After 19 quick taps and a 3 second
        // pause, the next tap makes the count 1, not 20.
        if (now - secretLastTapTime > SECRET_TAP_INTERVAL_MS) secretTapCount = 0;
        secretLastTapTime = now;
        if (++secretTapCount >= SECRET_TAP_TIMES) {
            // The count is reset before the dialog opens, so each later dialog needs another full
            // streak.
            secretTapCount = 0;
            showSecretPasswordDialog();
        }
    }

    private void showSecretPasswordDialog() {
        final EditText input = new EditText(this);
        // The visible-password variation shows the typed characters and turns off suggestions, so
        // punctuation swapped in by the keyboard can be seen.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        input.setHint(R.string.secret_password_hint);
        new AlertDialog.Builder(this)
                .setTitle(R.string.secret_dialog_title)
                .setView(input, 48, 16, 48, 0)
                .setPositiveButton(R.string.secret_confirm, (d, w) -> {
                    // 校验前把全角/变体符号（含 ¥ 等）归一化为半角
                    if (isSecretValid(input.getText().toString())) {
                        startActivity(new Intent(this, SettingsActivity.class));
                    } else {
                        Toast.makeText(this, R.string.secret_wrong_password, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * 口令校验：先把常见输入法的全角/变体符号折叠回半角 ASCII 再比对。
     * 防止某些输入法把口令中的某个标点（如 $）换成全角、¥ 等其它符号导致校验失败。
     */
    private static boolean isSecretValid(String raw) {
        if (raw == null) return false;
        StringBuilder b = new StringBuilder();
        // The input is trimmed, and only the listed variants are folded, so a typed ＄ or ¥ becomes
        // $. Every other character is kept, so the comparison is otherwise exact and
        // case-sensitive.
        for (char c : raw.trim().toCharArray()) {
            switch (c) {
                case '～':
                case '~': b.append('~'); break;  // ~
                case '！':
                case '!': b.append('!'); break;  // !
                case '＠':
                case '@': b.append('@'); break;  // @
                case '＃':
                case '#': b.append('#'); break;  // #
                case '＄':
                case '¥':
                case '￥':
                case '$': b.append('$'); break;  // $
                case '％':
                case '%': b.append('%'); break;  // %
                default:  b.append(c);           // 其它字符原样保留
            }
        }
        return SECRET_PASS.contentEquals(b);
    }

    /**
     * Always returns a non-empty URL. When nothing is stored, the default is saved with apply and
     * returned, so the settings field shows it afterwards.
     */
    public String getServerUrl() {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        String url = sp.getString(KEY_SERVER_URL, "");
        if (url.isEmpty()) {
            url = DEFAULT_SERVER_URL;
            sp.edit().putString(KEY_SERVER_URL, url).apply();
        }
        return url;
    }

    public void launchFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // WebView expects each file callback to be answered, so a request that is still open is
        // completed with null before the new one replaces it.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;

        String type = "*/*";
        if (params != null && params.getAcceptTypes() != null
                && params.getAcceptTypes().length > 0 && params.getAcceptTypes()[0] != null
                && params.getAcceptTypes()[0].contains("/")) {
            type = params.getAcceptTypes()[0];
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        // Multiple selection is requested only when the page's input allows several files.
        if (params != null
                && params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        try {
            startActivityForResult(intent, REQ_FILE_CHOOSER);
        } catch (Exception e) {
            try {
                Intent fallback = new Intent(Intent.ACTION_GET_CONTENT);
                fallback.addCategory(Intent.CATEGORY_OPENABLE);
                fallback.setType("*/*");
                startActivityForResult(fallback, REQ_FILE_CHOOSER);
            } catch (Exception e2) {
                fileCallback = null;
                callback.onReceiveValue(null);
                Toast.makeText(this, R.string.cannot_open_picker, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_FILE_CHOOSER) {
            Uri[] uris = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            // 兜底：parseResult 返回 null 时直接从 data 中取 URI
            if (uris == null && resultCode == RESULT_OK && data != null) {
                // A single pick arrives in getData and multiple picks arrive as ClipData items.
                // Null item URIs are skipped, and an empty set leaves the result null.
                if (data.getData() != null) {
                    uris = new Uri[]{data.getData()};
                } else if (data.getClipData() != null) {
                    ClipData clip = data.getClipData();
                    List<Uri> list = new ArrayList<>();
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        Uri u = clip.getItemAt(i).getUri();
                        if (u != null) list.add(u);
                    }
                    if (!list.isEmpty()) uris = list.toArray(new Uri[0]);
                }
            }
            // The field is cleared after use so a later chooser request cannot answer this
            // callback a second time.
            if (fileCallback != null) {
                fileCallback.onReceiveValue(uris);
                fileCallback = null;
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass teardown, and the field is nulled so the
        // null checks elsewhere treat it as gone.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
