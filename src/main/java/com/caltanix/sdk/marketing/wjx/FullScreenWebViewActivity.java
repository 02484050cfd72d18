/*
 * Full-screen activity that shows the survey URL from its "url" extra in a WebView. It shows a
 * loading dialog until a page finishes, handles file uploads from the page, and has one close path
 * that reports to CGWjxHelper.onClose. The back key and the return_game button close it as a
 * cancel. A navigation whose URL carries a non-empty sojumpindex closes it as completed. The
 * closed flag lets only the first close report, and onDestroy reports a cancel when the activity
 * finishes without going through closeWebView. The layout, views and dialog style are all looked
 * up by name through ResourceUtils.
 */
package com.caltanix.sdk.marketing.wjx;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.view.DDCommonLoadingDialog;

public class FullScreenWebViewActivity extends Activity {
    /**
     * Pending page upload callback. onShowFileChooser sets it, and onActivityResultAboveL answers
     * it and then clears it.
     */
    ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Request code for the chooser, checked again when the result comes back.
     */
    int FILE_CHOOSER_RESULT_CODE = 1008;
    public WebView webView;
    public String url;
    public DDCommonLoadingDialog dialog;
    private boolean closed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this);
        this.url = getIntent().getStringExtra("url");
        // init must run first because it creates webView; loadUrl skips the load when webView is
        // null.
        loadUrl(this.url);
    }

    public void showLoading() {
        // The dialog is created on the first call and reused after that.
        if (dialog == null) {
            int styleId = ResourceUtils.getStyleId(this, "WJXFullScreenDialogTheme");
            dialog = new DDCommonLoadingDialog(this, styleId);
        }
        dialog.show();
    }

    public void closeLoading() {
        // Does nothing when no dialog exists or it is already hidden, so it can run from
        // onPageFinished, closeWebView and onDestroy alike.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called; the back key goes through closeWebView as a cancel.
        closeWebView(false);
    }

    public void init(Activity context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        int layoutId = ResourceUtils.getLayoutId(context, "wjx_webview");
        View view = layoutInflater.inflate(layoutId, null);
        setContentView(view);
        int webId = ResourceUtils.getId(context, "web_view");
        webView = view.findViewById(webId);
        int closeId = ResourceUtils.getId(context, "return_game");
        view.findViewById(closeId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWebView(false);
            }
        });

        // A zero color plus zero alpha makes the WebView background fully transparent.
        webView.setBackgroundColor(0);
        webView.getBackground().setAlpha(0);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBlockNetworkImage(false);
        // HTTPS pages are never allowed to load HTTP sub-resources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Every navigation request is checked for sojumpindex; the default result from
                // super then decides whether the load goes on.
                overrideUrlLoading(url);
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs for every page that finishes, while showLoading runs only once from
                // loadUrl.
                closeLoading();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true means this activity must answer the callback, which
                // onActivityResultAboveL does.
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity(fileChooserParams.getAcceptTypes());
                return true;
            }
        });
    }

    public void openImageChooserActivity(String[] mimeTypes) {
        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.setType("*/*");
        contentIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(Intent.createChooser(contentIntent, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        onActivityResultAboveL(requestCode, resultCode, intent);
    }

    private void overrideUrlLoading(String url) {
        try {
            Uri uri = Uri.parse(url);
            // For example "...?sojumpindex=3" closes as completed, while a present but empty value
            // does nothing. Any parse failure is printed and ignored.
            String sojumpindex = uri.getQueryParameter(CGWjxHelper.SO_JUMP_INDEX);
            if (!TextUtils.isEmpty(sojumpindex)) {
                closeWebView(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        // Results for other request codes, or results that arrive with no pending callback, are
        // ignored.
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) {
            return;
        }
        Uri[] results = null;
        // A cancel, or a result with no intent, leaves results null, which the callback receives
        // as no file chosen.
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // When the intent carries both clip data and a data string, the single data URI
                // replaces the clip list.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        // Cleared after the one answer, so a later result finds no callback and returns early.
        uploadMessageAboveL = null;
    }

    @Override
    protected void onDestroy() {
        // Hides the dialog before the activity goes away.
        closeLoading();
        // Closed some other way, e.g. its task cleared, the survey still reports a cancel.
        if (!closed && isFinishing()) {
            onClose(false);
        }
        super.onDestroy();
        // The WebView is destroyed after super.onDestroy and then set to null, so a later loadUrl
        // skips the load.
        if (webView != null) {
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    public void closeWebView(boolean status) {
        // Only the first close reports, so later sojumpindex URLs or a back press are ignored.
        if (closed) {
            return;
        }
        // Set before finish, so the onDestroy that follows sees it and does not report a second
        // time.
        closed = true;
        LogUtil.terminal(new CGNormalReportLog.Builder("FullScreenWebViewActivity", CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("closeWebView status :" + status)
                .build());
        closeLoading();
        finish();
        onClose(status);
    }

    public void loadUrl(String url) {
        showLoading();
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    private void onClose(boolean status) {
        // Forwards to the singleton, which clears its busy flag and tells the delegate.
        CGWjxHelper.getInstance().onClose(status);
    }
}
