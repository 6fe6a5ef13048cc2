/*
 * Displays a web page, given as the intent's data URI, in a WebView with JavaScript turned on, and
 * keeps all link navigation inside the view. onCreate reads the URI and an optional title,
 * configures the view, then posts the load so it runs after onCreate returns. Any failure stores a
 * message in mErrorReason and opens an error dialog whose OK button finishes the activity. The
 * back key walks back through the WebView history before it leaves the screen.
 */
package kr.co.draledor.pops;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class WebViewActivity extends Activity {

    public static final String TAG = "WebViewActivity";

    public static final String ACTION_WEB_VIEW = "kr.co.draledor.pops.action.WEB_VIEW";
    public static final String EXTRA_WEB_TITLE = "kr.co.draledor.pops.extra.WEB_TITLE";


    private static final int DIALOG_NOTICE_ERROR = 100;

    private Uri mWebUri;
    /**
     * Message for the error dialog. It must be set before showDialog, because onCreateDialog reads
     * it when it builds the dialog.
     */
    private String mErrorReason;
    private WebView mWebView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_activity);
        mWebView = (WebView) findViewById(R.id.webView);

        String actionName =  getIntent().getAction();
        if(ACTION_WEB_VIEW.equals(actionName)) {
            mWebUri = getIntent().getData();
            // A missing URI shows the error and returns before the WebView is configured or any
            // load is posted.
            if(mWebUri == null) {
                mErrorReason = "Invalid URL Address";
                showDialog(DIALOG_NOTICE_ERROR);
                return;
            }

            String title = getIntent().getStringExtra(EXTRA_WEB_TITLE);
            if(!TextUtils.isEmpty(title)) setTitle(title);
        }


        setWebViewSetting();

        // The Handler is bound to the thread running onCreate, so the load runs later on that same
        // thread, once the current lifecycle call has finished.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Any exception thrown while building the URL string or starting the load is
                // reported through the error dialog instead of crashing the activity.
                try {
                    mWebView.loadUrl(mWebUri.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    mErrorReason = ex.getMessage();
                    showDialog(DIALOG_NOTICE_ERROR);
                }
            }
        });

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_NOTICE_ERROR:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(mErrorReason)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebViewSetting() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        mWebView.setWebViewClient(new DXWebViewClient());
        // onJsAlert replaces the page's alert with a native dialog that cannot be cancelled.
        // Returning true tells the WebView that the alert is handled, and the page script waits
        // until OK calls result.confirm().
        mWebView.setWebChromeClient(new WebChromeClient() {
                                        @Override
                                        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                                            new AlertDialog.Builder(WebViewActivity.this)
                                                    .setTitle("AlertDialog")
                                                    .setMessage(message)
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            result.confirm();
                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .create()
                                                    .show();
                                            return true;
                                        }
                                    }

        );
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps back through the WebView history; only when there is none does the
        // default handling run and leave the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()){
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    private class DXWebViewClient extends WebViewClient {

        /**
         * Loads every requested URL in this same view and returns true, so the system does not
         * hand the link to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
