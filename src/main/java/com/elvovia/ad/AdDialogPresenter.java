/*
 * Shows an ad as a modal AlertDialog built from the ad's dialog settings instead of an inline
 * view. The positive button reports a click at the ad view's current playback position to the
 * controller. The negative button and the back key report a close. prepare() creates the dialog
 * and must run before start(), which otherwise shows nothing; destroy() dismisses whatever was
 * built.
 */
package com.elvovia.ad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Presents the ad's dialog settings as an AlertDialog; it has no container view. prepare() builds
 * the dialog and start() shows it.
 */
final class AdDialogPresenter implements AdContainer {
    private final Context context;
    final BaseAdView adView;
    final FiveAdController actionHandler;
    @Nullable
    private Dialog dialog;
    private final com.elvovia.ad.internal.ad.Ad.AdAssetSet.DialogSettings dialogContent;

    AdDialogPresenter(
        Context context,
        BaseAdView adView,
        FiveAdController actionHandler,
        com.elvovia.ad.internal.ad.Ad.AdAssetSet.DialogSettings dialogContent) {
        this.context = context;
        this.adView = adView;
        this.actionHandler = actionHandler;
        this.dialogContent = dialogContent;
    }

    @Override
    public final void start() {
        // If start() runs before prepare(), the dialog is still null, so the call does nothing and
        // raises no error.
        if (dialog == null) {
            return;
        }
        dialog.show();
    }

    @Override
    public final void destroy() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public final FrameLayout getContainerView() {
        // A dialog presenter has no view to embed, so callers must expect a null container.
        return null;
    }

    @Override
    public final void prepare() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(dialogContent.title);
        TextView textView = new TextView(context);
        textView.setText(dialogContent.message);
        builder.setView(textView);
        // When the settings give no positive label, a fixed default label is used.
        builder.setPositiveButton(dialogContent.positiveButtonText != null ? dialogContent.positiveButtonText : "Install",
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Any exception from the controller is sent to Logger instead of
                        // propagating out of the dialog's click callback.
                        try {
                            actionHandler.onClick(adView.getCurrentPosition());
                        } catch (Throwable e) {
                            Logger.reportError(e);
                        }
                    }
                });
        // When the settings give no negative label, a fixed default label is used.
        builder.setNegativeButton(dialogContent.negativeButtonText != null ? dialogContent.negativeButtonText : "Cancell",
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            actionHandler.close(adView.getCurrentPosition());
                        } catch (Throwable e) {
                            Logger.reportError(e);
                        }
                    }
                });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                try {
                    // Back dismisses the dialog itself and then reports the close; returning true
                    // consumes the key. Other keys return false so the dialog's default handling
                    // still runs.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialogInterface.dismiss();
                        actionHandler.close(adView.getCurrentPosition());
                        return true;
                    }
                    return false;
                } catch (Throwable e) {
                    Logger.reportError(e);
                    return false;
                }
            }
        });
        dialog = builder.create();
        // Taps outside the dialog do not cancel it, so a user can only leave through the buttons
        // or the back key, each of which reports to the controller.
        dialog.setCanceledOnTouchOutside(false);
    }
}
