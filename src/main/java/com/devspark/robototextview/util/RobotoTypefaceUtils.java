/*
 * Resolves a Typeface from a view's XML attributes through RobotoTypefaceManager and applies it to
 * a TextView or Paint. initView reads the attributes, typefaceFromAttrs picks between one typeface
 * code and a family, weight and style triple, and setUp applies the result with subpixel and
 * anti-alias flags.
 */
package com.devspark.robototextview.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.devspark.robototextview.R;

public final class RobotoTypefaceUtils {

    /**
     * Holds only static helpers, so the private constructor stops instances.
     */
    private RobotoTypefaceUtils() {
    }

    /**
     * Applies typeface to a view according to the arguments hold in passed
     * attributeSet
     * 
     * @param view
     *            the target view
     * @param context
     *            valid application context
     * @param attrs
     *            passed within view constructor.
     */
    public static void initView(@NonNull final TextView view, @NonNull Context context,
            @Nullable final AttributeSet attrs) {
        Typeface typeface;
        if(attrs!=null){
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RobotoTextView);
            // The typeface is resolved before recycle, because a recycled TypedArray must not be
            // read.
            typeface = typefaceFromAttrs(context, typedArray);
            typedArray.recycle();
        } else {
            // With no attributes the same code 4 is used that typefaceFromAttrs falls back to.
            typeface = RobotoTypefaceManager.obtainTypeface(context, 4);
        }
        
        setUp(view, typeface);
    }

    @NonNull
    public static Typeface typefaceFromAttrs(@NonNull final Context context, @NonNull final TypedArray arr) {
        // An explicit typeface attribute wins; family, weight and style are read only when it is
        // absent, each defaulting to 0.
        if (arr.hasValue(R.styleable.RobotoTextView_typeface)) {
            return RobotoTypefaceManager.obtainTypeface(context, arr.getInt(
                    R.styleable.RobotoTextView_typeface,
                    4));
        }
        return RobotoTypefaceManager.obtainTypeface(context, arr.getInt(R.styleable.RobotoTextView_fontFamily, 0),
                arr.getInt(R.styleable.RobotoTextView_textWeight, 0), arr.getInt(R.styleable.RobotoTextView_textStyle, 0));
    }

    public static void setUp(@NonNull final TextView view, @NonNull final Typeface typeface) {
        // OR-ing keeps the existing paint flags while adding the two.
        view.setPaintFlags(view.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        view.setTypeface(typeface);
    }

    public static void setUp(@NonNull final Paint paint, @NonNull final Typeface typeface) {
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
    }

}
