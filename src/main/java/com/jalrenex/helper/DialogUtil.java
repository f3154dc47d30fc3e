/*
 * Builds and shows a modal message dialog from the dialog_message layout, with one or two buttons
 * and an optional title and icon. All three public entry points go through show. A null negative
 * label is what hides the second button. Both buttons share one click listener, which dismisses
 * the dialog first and then reports the pressed button by comparing the clicked view's id with
 * btn_ok.
 */
package com.jalrenex.helper;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jalrenex.R;

/**
 * Modal message dialogs. They close only through their buttons, and the callback, when given,
 * runs after the dialog is dismissed.
 */
public final class DialogUtil {

    public interface CallBack {
        /**
         * True for the positive (or only) button, false for the second one.
         */
        void onDismiss(boolean isOk);
    }

    private DialogUtil() {
    }

    public static void showDialogSingleButton(Context context, @StringRes int message, CallBack callBack) {
        // Passes an icon of 0 and an empty title, so the title row is hidden; the button text
        // comes from R.string.ok.
        show(context, 0, "", context.getString(message), context.getString(R.string.ok), null, callBack);
    }

    /**
     * An empty or null title shows no title. An icon of 0 shows no icon.
     */
    public static void showDialogSingleButton(Context context, int icon, String title, String message, String button, CallBack callBack) {
        show(context, icon, title, message, button, null, callBack);
    }

    public static void showDialogTwoButton(Context context, int icon, String title, String message, String positive, String negative, CallBack callBack) {
        show(context, icon, title, message, positive, negative, callBack);
    }

    private static void show(Context context, int icon, String title, String message, String positive, String negative, final CallBack callBack) {
        final Dialog dialog = new Dialog(context);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_message);
        dialog.setCancelable(false);
        TextView txt_title = (TextView) dialog.findViewById(R.id.txt_title);
        if (title == null || title.isEmpty())
            txt_title.setVisibility(View.GONE);
        else {
            txt_title.setText(title);
            // The icon sits to the left of the title text and is applied only when a title is
            // shown, so an icon given with no title never appears.
            txt_title.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        }
        ((TextView) dialog.findViewById(R.id.txt_message)).setText(message);
        Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        btn_ok.setText(positive);
        if (negative == null)
            btn_cancel.setVisibility(View.GONE);
        else
            btn_cancel.setText(negative);
        // The result is decided by v.getId(): the btn_ok view yields true and btn_cancel yields
        // false.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callBack != null)
                    callBack.onDismiss(v.getId() == R.id.btn_ok);
            }
        };
        btn_ok.setOnClickListener(listener);
        btn_cancel.setOnClickListener(listener);
        dialog.show();
        // The layout is set after show, so the dialog spans the screen width and wraps its height.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
