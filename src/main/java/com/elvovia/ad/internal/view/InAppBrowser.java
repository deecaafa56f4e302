/*
 * Static helpers only: isAvailable tells whether open can be used with a context, and open builds
 * a WebView, wraps it in a full-screen dialog and shows it. The WebView lives exactly as long as
 * the dialog and is destroyed when the dialog is dismissed, whether by the back key or in any
 * other way.
 */
package com.elvovia.ad.internal.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens a URL in a full-screen WebView over the current activity.
 */
public final class InAppBrowser {
    private InAppBrowser() {
    }

    /**
     * The dialog needs an activity window, and the device a WebView.
     */
    public static boolean isAvailable(Context context) {
        return context instanceof Activity
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
    }

    /**
     * Links open inside the WebView; the back key goes back in its history, then closes it.
     */
    public static void open(Context context, String url) {
        final WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    dismiss();
                }
            }
        };
        dialog.setContentView(webView);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Destroying the WebView here frees it no matter what closed the dialog.
                webView.destroy();
            }
        });
        webView.loadUrl(url);
        dialog.show();
    }
}
