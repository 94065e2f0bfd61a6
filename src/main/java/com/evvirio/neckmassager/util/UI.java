/*
 * Static helpers for screens: reading resources and theme attributes, decoding drawables, and
 * showing toasts, alerts and a progress HUD. Each works in the Context it is given.
 */
package com.evvirio.neckmassager.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.widget.Toast;

import com.kaopiz.kprogresshud.KProgressHUD;

public class UI {

    public interface OnDialogButton {
        void onClick(DialogInterface dialog);
    }

    /**
     * The returned TypedArray must be recycled by the caller after use.
     */
    public static TypedArray getResArray(Context context, int arrayRes) {
        return context.getResources().obtainTypedArray(arrayRes);
    }

    /**
     * The resource id that a theme attribute points to.
     */
    public static int getAttributeValue(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references through to the final resource; if the theme lacks the
        // attribute, resourceId stays 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    /**
     * Returns null when the resource can't be decoded as a bitmap, such as a vector drawable.
     */
    public static Bitmap readBitmap(Context context, int drawableId) {
        return BitmapFactory.decodeResource(context.getResources(), drawableId);
    }

    public static void toast(Context context, int stringRes) {
        Toast.makeText(context, stringRes, Toast.LENGTH_SHORT).show();
    }

    public static void alert(Context context, int title, int msg) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Both callbacks are called without a null check, so callers must pass handlers for both OK
     * and Cancel.
     */
    public static void alert(Context context, int title, int msg, OnDialogButton onOk, OnDialogButton onCancel) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onOk.onClick(dialog))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancel.onClick(dialog))
                .show();
    }

    /**
     * The HUD is returned already shown; the caller keeps the reference to dismiss it.
     */
    public static KProgressHUD showProgressHud(Context context, int labelRes) {
        return KProgressHUD.create(context)
                .setLabel(context.getString(labelRes))
                .show();
    }
}
