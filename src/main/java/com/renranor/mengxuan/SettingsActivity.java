/*
 * Lets the user edit, check and save the server base URL, using the same preferences file and key
 * that MainActivity reads. Both buttons first normalize the typed text. Saving stores the URL and
 * closes the screen, so MainActivity's onResume picks up the change. Testing only sends a HEAD
 * request on a background thread and reports the result in a Toast.
 */
package com.renranor.mengxuan;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

/** 服务器地址设置页：原生界面，统一管理应用中的服务器地址。 */
public class SettingsActivity extends Activity {

    private EditText urlInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        urlInput = findViewById(R.id.serverUrlInput);
        // These literal names must match MainActivity's PREFS and KEY_SERVER_URL constants for the
        // two screens to share the URL.
        SharedPreferences sp = getSharedPreferences("app_config", MODE_PRIVATE);
        urlInput.setText(sp.getString("server_url", ""));

        findViewById(R.id.btnTest).setOnClickListener(v -> testConnection());
        findViewById(R.id.btnSave).setOnClickListener(v -> saveAndFinish());
    }

    /** 规范化地址：去空白、补 http(s) 协议、补结尾 /。 */
    private String normalizeUrl(String raw) {
        String url = raw == null ? "" : raw.trim();
        if (url.isEmpty()) return "";
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        return url;
    }

    private void saveAndFinish() {
        String url = normalizeUrl(urlInput.getText().toString());
        if (url.isEmpty()) {
            Toast.makeText(this, R.string.server_url_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The normalized form is written back into the field so the user sees exactly what is
        // stored.
        urlInput.setText(url);
        getSharedPreferences("app_config", MODE_PRIVATE)
                .edit().putString("server_url", url).apply();
        Toast.makeText(this, R.string.server_saved, Toast.LENGTH_SHORT).show();
        finish();
    }

    /** 子线程用 HttpURLConnection 测试地址（不依赖 WebView），结果回主线程弹 Toast。 */
    private void testConnection() {
        String url = normalizeUrl(urlInput.getText().toString());
        if (url.isEmpty()) {
            Toast.makeText(this, R.string.server_url_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        urlInput.setText(url);
        Button btn = findViewById(R.id.btnTest);
        // The button stays disabled to prevent overlapping tests until the background thread
        // restores it.
        btn.setEnabled(false);
        btn.setText(R.string.testing);

        new Thread(() -> {
            String result;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("HEAD");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                // Any HTTP status, even 404 or 500, is reported with the success prefix; only a
                // connection, timeout or URL failure uses the failure prefix.
                int code = conn.getResponseCode();
                result = getString(R.string.test_ok_prefix) + " HTTP " + code;
            } catch (Exception e) {
                result = getString(R.string.test_fail_prefix) + " " + e.getMessage();
            } finally {
                if (conn != null) conn.disconnect();
            }
            String msg = result;
            // Views may only be touched on the UI thread, so the result is posted back there.
            runOnUiThread(() -> {
                btn.setEnabled(true);
                btn.setText(R.string.btn_test);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            });
        }).start();
    }
}
