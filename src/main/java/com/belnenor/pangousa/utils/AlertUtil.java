/*
 * Builds and shows dialogs in two styles. The createCustomDialog overloads fill in defaults and
 * all funnel into the two eight-argument versions, which build a platform AlertDialog and return
 * it unshown. The showDecoratedDialog overloads wrap a message in a centred TextView or take any
 * view, place it in the decorated_dialog layout, wire the buttons and show the dialog at once. A
 * missing listener is replaced by dismissing the dialog, and texts may be given either as string
 * resource ids or as plain objects.
 */
package com.belnenor.pangousa.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnenor.pangousa.R;

public class AlertUtil {

    /**
     * Shared fallback for every button given no listener of its own; it holds no state, so one
     * instance serves all dialogs.
     */
    private static DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    public static Dialog createCustomDialog(Context context, int title, String message, boolean cancelable, int yesButton) {
        // Passing -1 as noButton and null listeners gives a dialog with only a positive button
        // that just dismisses it.
        return createCustomDialog(context, title, message, cancelable, yesButton, -1, null, null);
    }

    public static Dialog createCustomDialog(Context context, int title, int message, boolean cancelable, int yesButton) {
        return createCustomDialog(context, title, message, cancelable, yesButton, -1, null, null);
    }

    public static Dialog createCustomDialog(Context context, int title, int message, boolean cancelable, int yesButton,
                                                   DialogInterface.OnClickListener listener) {
        return createCustomDialog(context, title, message, cancelable, yesButton, -1, listener, null);
    }

    public static Dialog createCustomDialog(Context context, int title, int message, boolean cancelable, int yesButton,
                                                   int noButton, DialogInterface.OnClickListener listener) {
        return createCustomDialog(context, title, message, cancelable, yesButton, noButton, listener, null);
    }

    public static Dialog createCustomDialog(Context context, int title, int message, boolean cancelable, int yesButton,
                                                   int noButton, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        // The title argument is passed to setTitle as a string resource.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(cancelable).setTitle(title)
                .setMessage(message).setPositiveButton(yesButton, yesListener == null ? listener : yesListener);

        // -1 is the sentinel for no negative button; any other value is used as that button's
        // string resource id.
        if (noButton != -1) {
            builder.setNegativeButton(noButton, noListener == null ? listener : noListener);
        }

        return builder.create();
    }

    public static Dialog createCustomDialog(Context context, int title, String message, boolean cancelable, int yesButton,
                                                   int noButton, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        // Same steps as the version above; only the message is given as text instead of a resource
        // id.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(cancelable).setTitle(title)
                .setMessage(message).setPositiveButton(yesButton, yesListener == null ? listener : yesListener);

        if (noButton != -1) {
            builder.setNegativeButton(noButton, noListener == null ? listener : noListener);
        }

        return builder.create();
    }

    public static void showDecoratedDialog(Context context, Object title, View view) {
        // view is a View, so this resolves to the View overload rather than the Object-message
        // one; with null positive text the dialog shows only the close control.
        showDecoratedDialog(context, title, view, null, null, null, null);
    }

    public static void showDecoratedDialog(Context context, Object title, Object message, Object positiveText,
                                           Object negativeText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        // The message is placed in a full-width, horizontally centred TextView and then handled
        // like any other content view.
        TextView tv = new TextView(context);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setGravity(Gravity.CENTER_HORIZONTAL);

        setFieldText(tv, message);
        showDecoratedDialog(context, title, tv, positiveText, negativeText, positiveListener, negativeListener);
    }

    public static void showDecoratedDialog(Context context, Object title, View content, Object positiveText,
                                           Object negativeText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        // A plain Dialog with a translucent, title-less theme lets the decorated_dialog layout
        // draw its own title and buttons instead of the platform frame.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.decorated_dialog);

        TextView titleText = (TextView) dialog.findViewById(R.id.title);
        setFieldText(titleText, title);

        ((ViewGroup) dialog.findViewById(R.id.dialog_content)).addView(content);

        TextView positiveTextView = (TextView) dialog.findViewById(R.id.dialog_ok_button);
        TextView negativeTextView = (TextView) dialog.findViewById(R.id.dialog_cancel_button);

        setFieldText(positiveTextView, positiveText);
        // With no positive text the whole button row and divider are hidden and only the close
        // control is shown, which simply dismisses; the negative arguments are then ignored.
        if (positiveText == null) {
            dialog.findViewById(R.id.horizontal_view).setVisibility(View.GONE);
            dialog.findViewById(R.id.buttons_container).setVisibility(View.GONE);
            dialog.findViewById(R.id.close_dialog).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                }
            });
        } else {
            positiveTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Without a listener the click just dismisses; with one, the dialog stays open
                    // unless the listener dismisses it itself.
                    if (positiveListener == null) {
                        dialog.dismiss();
                    } else {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });

            // A null negative text leaves a single positive button and hides the separator line.
            if (negativeText == null) {
                negativeTextView.setVisibility(View.GONE);
                dialog.findViewById(R.id.line).setVisibility(View.GONE);
            } else {
                setFieldText(negativeTextView, negativeText);
                if (negativeListener != null) {
                    // As a cancel listener, negativeListener also runs when the dialog is
                    // cancelled (Back), but not when a listener dismisses it after its button.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }

                negativeTextView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Same rule as the positive button: a listener replaces dismissal rather
                        // than running before it.
                        if (negativeListener == null) {
                            dialog.dismiss();
                        } else {
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                });
            }
        }

        dialog.show();
    }

    private static void setFieldText(TextView field, Object data) {
        // An Integer is taken as a string resource id, such as an R.string value; any other object
        // is shown via toString, and null becomes an empty string, so a Long prints its digits.
        if (data instanceof Integer) {
            field.setText((Integer) data);
        } else {
            field.setText(data == null ? "" : data.toString());
        }
    }
}
