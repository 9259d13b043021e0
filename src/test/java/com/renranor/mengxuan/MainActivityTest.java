/*
 * Drives MainActivity under Robolectric. It checks loading the saved server's home page, reactions
 * to page events, back, resume and recreation, the hidden tap zone that guards settings, and the
 * way file-chooser results reach the page. Each test first calls start, which saves a server under
 * "app_config" and builds the activity. Assertions then read the activity and WebView captured by
 * bind. Page events are fed by calling the activity's WebViewClient directly, with fake requests,
 * errors and responses built by the helpers below.
 */
package com.renranor.mengxuan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SERVER = "https://shop.example/";
    private static final String HOME = SERVER + "mobile/index.php";
    private static final String MEMBER = SERVER + "mobile/member.php";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    private void start(String server) {
        Context context = RuntimeEnvironment.getApplication();
        // The activity reads its server from this key, so the address must be stored before the
        // activity is built.
        context.getSharedPreferences("app_config", Context.MODE_PRIVATE)
                .edit().putString("server_url", server).commit();
        // setup runs create through resume and visible, so the first page load has already been
        // requested when it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bind();
    }

    private void bind() {
        // Called again after recreate, because the controller then holds a new activity and a new
        // WebView.
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
    }

    private WebViewClient client() {
        // Returns the client the activity set on its WebView, so the tests exercise its real
        // callbacks.
        return shadowOf(webView).getWebViewClient();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String errorText() {
        return ((TextView) activity.findViewById(R.id.errorMessage)).getText().toString();
    }

    /** The WebView's part: a finished load of url, as the engine reports it. */
    private void finishLoading(String url) {
        webView.loadUrl(url);
        client().onPageStarted(webView, url, null);
        client().onPageFinished(webView, url);
    }

    /**
     * Only getUrl and isForMainFrame matter to the client. The flag decides whether an error
     * reaches the error view.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return description; }
        };
    }

    private static WebResourceResponse status(int code) {
        // The code varies per test: 502 for the error-view text, 404 for a sub-resource. The
        // reason phrase is not checked.
        return new WebResourceResponse("text/html", "utf-8", code, "Bad Gateway",
                Collections.emptyMap(), null);
    }

    private Class<?> startedActivity() {
        // Takes the next started intent off the queue and returns its target class, or null when
        // nothing was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : shadowOf(next).getIntentClass();
    }

    // ---------- start and page lifecycle ----------

    @Test
    public void startLoadsTheSavedServersHomePage() {
        start(SERVER);
        // The home page is the server address plus "mobile/index.php".
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.loadingBar));
    }

    @Test
    public void offlineStartShowsNoNetworkAndLoadsNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the activity treats the device as offline from its first start.
        shadowOf(cm).setActiveNetworkInfo(null);
        start(SERVER);
        assertEquals(View.VISIBLE, visibility(R.id.errorView));
        assertEquals(activity.getString(R.string.error_no_network), errorText());
        // Offline, no URL is loaded at all.
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void finishedPageHidesLoadingBarAndShowsSecretZoneOnlyOnMemberPage() {
        start(SERVER);
        // The query string shows that any URL starting with the member page counts, not only an
        // exact match.
        finishLoading(MEMBER + "?tab=1");
        assertEquals(View.GONE, visibility(R.id.loadingBar));
        assertEquals(View.VISIBLE, visibility(R.id.secretZone));

        webView.loadUrl(HOME);
        client().onPageStarted(webView, HOME, null);
        assertEquals(View.VISIBLE, visibility(R.id.loadingBar));
        // secretZone is hidden as soon as a new load starts, before that load finishes.
        assertEquals(View.GONE, visibility(R.id.secretZone));
        client().onPageFinished(webView, HOME);
        assertEquals(View.GONE, visibility(R.id.secretZone));
    }

    @Test
    public void mainFrameErrorsShowErrorViewThatTheFollowingFinishKeeps() {
        start(SERVER);
        client().onPageStarted(webView, HOME, null);
        client().onReceivedError(webView, request(HOME, true), error(-2, "net::ERR_NAME_NOT_RESOLVED"));
        // The onPageFinished that follows a failed load leaves the error view showing.
        client().onPageFinished(webView, HOME);
        assertEquals(View.VISIBLE, visibility(R.id.errorView));
        // A network error shows the fixed error_message text, not the engine's description.
        assertEquals(activity.getString(R.string.error_message), errorText());

        client().onPageStarted(webView, HOME, null);
        // Starting a new load hides the previous error.
        assertEquals(View.GONE, visibility(R.id.errorView));
        client().onReceivedHttpError(webView, request(HOME, true), status(502));
        client().onPageFinished(webView, HOME);
        assertEquals(View.VISIBLE, visibility(R.id.errorView));
        // For HTTP errors the status code appears in the message. errorText is also the failure
        // message.
        assertTrue(errorText(), errorText().contains("502"));
    }

    @Test
    public void subResourceErrorsLeaveTheLoadedPageAlone() {
        start(SERVER);
        finishLoading(HOME);
        // Sub-resource failures, where isForMainFrame is false, leave the error view hidden
        // whatever their code.
        client().onReceivedError(webView, request(SERVER + "logo.png", false), error(-6, "refused"));
        client().onReceivedHttpError(webView, request(SERVER + "app.js", false), status(404));
        assertEquals(View.GONE, visibility(R.id.errorView));
    }

    @Test
    public void offServerLinksGoToAnOutsideAppAndServerLinksStay() {
        start(SERVER);
        // A server URL returns false and starts nothing, so the WebView loads it in place.
        assertFalse(client().shouldOverrideUrlLoading(webView, request(SERVER + "mobile/cart.php", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A tel: link is overridden and sent out as an ACTION_VIEW intent carrying the same URI.
        assertTrue(client().shouldOverrideUrlLoading(webView, request("tel:10086", true)));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("tel:10086"), outside.getData());
    }

    // ---------- error view, back and resume ----------

    @Test
    public void retryHidesErrorAndReloadsAndErrorSettingsOpensSettings() {
        start(SERVER);
        // There is no onPageStarted here, so the error view comes straight from onReceivedError.
        client().onReceivedError(webView, request(HOME, true), error(-2, "failed"));
        activity.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, visibility(R.id.errorView));
        // Retry hides the error view and calls reload exactly once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        activity.findViewById(R.id.btnErrorSettings).performClick();
        assertEquals(SettingsActivity.class, startedActivity());
    }

    @Test
    public void backGoesBackInWebViewButFinishesOverTheErrorView() {
        start(SERVER);
        // Makes the WebView report history it can go back to.
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        client().onReceivedError(webView, request(HOME, true), error(-2, "failed"));
        // While the error view is showing, back finishes the activity even though the WebView
        // could go back. goBack stays at one call.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeAfterANewServerIsSavedLoadsItsHomeAndKeepsItsLinks() {
        start(SERVER);
        // Stops the activity and saves another server while it is in the background.
        controller.pause().stop();
        String other = "http://other.example/";
        activity.getSharedPreferences("app_config", Context.MODE_PRIVATE)
                .edit().putString("server_url", other).commit();
        // After restart and resume, the activity loads the new server's home page. It also treats
        // the new server's URLs as its own links.
        controller.restart().resume();
        assertEquals(other + "mobile/index.php", shadowOf(webView).getLastLoadedUrl());
        assertFalse(client().shouldOverrideUrlLoading(webView, request(other + "mobile/cart.php", true)));
    }

    @Test
    public void recreateRestoresHistoryWithoutLoadingHomeAgain() {
        start(SERVER);
        // Two history entries are pushed. After recreate, a list of size two and MEMBER as the
        // last URL show that history was restored and HOME was not loaded again.
        shadowOf(webView).pushEntryToHistory(HOME);
        shadowOf(webView).pushEntryToHistory(MEMBER);
        controller.recreate();
        // recreate replaces the activity, so the fields must be bound again.
        bind();
        assertEquals(2, webView.copyBackForwardList().getSize());
        assertEquals(MEMBER, shadowOf(webView).getLastLoadedUrl());
    }

    // ---------- secret zone ----------

    private static EditText findEditText(View view) {
        // Searches the views depth-first for the first EditText, the dialog's password field, and
        // returns null if there is none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void tapSecretZone(int times) {
        for (int i = 0; i < times; i++) activity.findViewById(R.id.secretZone).performClick();
    }

    private void answerPassword(String password) {
        // The newest dialog is taken to be the password AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(password);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that work queued by the positive button, such as the toast or
        // the settings launch, runs before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twentyQuickTapsOpenThePasswordDialogThatGuardsSettings() {
        start(SERVER);
        // The tap zone is shown only on the member page, so that page is loaded first.
        finishLoading(MEMBER);
        // Nineteen quick taps open nothing. The twentieth opens the password dialog.
        tapSecretZone(19);
        assertNull(ShadowDialog.getLatestDialog());
        tapSecretZone(1);
        answerPassword("wrong");
        assertEquals(activity.getString(R.string.secret_wrong_password), ShadowToast.getTextOfLatestToast());
        assertNull(startedActivity());

        // After a wrong password, another full run of twenty taps is needed to reopen the dialog.
        tapSecretZone(20);
        // The padded entry is accepted, so spaces around the password do not count.
        answerPassword("  YOUR_SECRET_PASS  ");
        assertEquals(SettingsActivity.class, startedActivity());
    }

    @Test
    public void aPauseOfMoreThanTheIntervalStartsTheCountAgain() throws InterruptedException {
        start(SERVER);
        finishLoading(MEMBER);
        tapSecretZone(19);
        // A 2.6 s gap exceeds the tap interval, so the next tap starts a new count. 1 + 19 = 20
        // then opens the dialog.
        Thread.sleep(2600);
        tapSecretZone(1);
        assertNull(ShadowDialog.getLatestDialog());
        tapSecretZone(19);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---------- file upload ----------

    @Test
    public void fileChooserOpensThePickerAndHandsEveryResultToThePage() {
        start(SERVER);
        // Single-element arrays let the callback lambda record results that the loop can read.
        Uri[][] received = new Uri[1][];
        boolean[] answered = new boolean[1];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        Uri a = Uri.parse("content://media/1");
        Uri b = Uri.parse("content://media/2");

        Intent single = new Intent().setData(a);
        Intent clip = new Intent();
        ClipData clipData = ClipData.newRawUri("", a);
        clipData.addItem(new ClipData.Item(b));
        clip.setClipData(clipData);
        // Each row holds a result code, the returned intent and the URIs the page must get. The
        // cases are a single data URI, a ClipData of two items, and a cancel answered with null.
        Object[][] results = {{Activity.RESULT_OK, single, new Uri[]{a}},
                {Activity.RESULT_OK, clip, new Uri[]{a, b}},
                {Activity.RESULT_CANCELED, null, null}};
        for (Object[] result : results) {
            // Reset each round, so the assertion proves this round's callback ran.
            answered[0] = false;
            shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> {
                answered[0] = true;
                received[0] = uris;
            }, params);
            // Each chooser must launch a picker for a result. It uses ACTION_GET_CONTENT with the
            // accepted type, and allows multiple picks because the mode is MODE_OPEN_MULTIPLE.
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
            assertEquals("image/*", picker.intent.getType());
            assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
            shadowOf(activity).receiveResult(picker.intent, (Integer) result[0], (Intent) result[1]);
            // The callback must be answered every time, with null on cancel, or the WebView will
            // not open another file chooser.
            assertTrue(answered[0]);
            assertArrayEquals((Uri[]) result[2], received[0]);
        }
    }
}
