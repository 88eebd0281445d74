/*
 * Static helpers that read styled attribute values. Colours and drawables given as resource
 * references are first looked up through ResourceManager. When there is no reference or that
 * lookup returns null, the TypedArray's own value is used. Dimensions that point at theme
 * attributes are resolved against the context's theme. TextAppearance uses these helpers to fill
 * its fields, and createTextAppearance builds one from a style reference.
 */
package ui.textappearance;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import resources.ResourceManager;

public class AttributeResolver {

	/**
	 * hasValue is checked first because getResourceId returns 0 both for a missing value and for a
	 * literal colour such as #FF0000. Both of these go straight to the TypedArray's own
	 * getColorStateList.
	 */
	public static ColorStateList resolveColorStateList(Context context, TypedArray typedArray, int
	  index) {
		if(typedArray.hasValue(index)) {
			int resourceId = typedArray.getResourceId(index,0);
			if(resourceId != 0) {
				ColorStateList colorStateList = ResourceManager.getColorStateList(context,resourceId);
				if(colorStateList != null) {
					return colorStateList;
				}
			}
		}
		return typedArray.getColorStateList(index);
	}

	/**
	 * Follows the same order of checks for a TintTypedArray, branching on whether the result of n
	 * is nonzero.
	 */
	public static ColorStateList resolveTintColorStateList(Context context, TintTypedArray typedArray, int
	  index) {
		if(typedArray.hasValue(index)) {
			int resourceId = typedArray.n(index,0);
			if(resourceId != 0) {
				ColorStateList colorStateList = ResourceManager.getColorStateList(context,resourceId);
				if(colorStateList != null) {
					return colorStateList;
				}
			}
		}
		return typedArray.getColorStateList(index);
	}

	public static int resolveDimensionPixelSize(Context context, TypedArray typedArray, int
	  index, int defaultValue) {
		TypedValue value = new TypedValue();
		// TYPE_ATTRIBUTE means the value still refers to a theme attribute. A one-entry styled
		// array for that attribute gives its dimension, or defaultValue if the theme does not set
		// it, and the array is recycled before returning.
		if(typedArray.getValue(index,value) && value.type == TypedValue.TYPE_ATTRIBUTE) {
			// The value is a theme attribute; resolve it against the current theme.
			TypedArray attributeArray = context.getTheme().obtainStyledAttributes(new 
			  int[] {value.data});
			defaultValue = attributeArray.getDimensionPixelSize(0,defaultValue);
			attributeArray.recycle();
			return defaultValue;
		}
		return typedArray.getDimensionPixelSize(index,defaultValue);
	}

	public static Drawable resolveDrawable(Context context, TypedArray typedArray, int index) {
		if(typedArray.hasValue(index)) {
			int resourceId = typedArray.getResourceId(index,0);
			if(resourceId != 0) {
				Drawable drawable = ResourceManager.getDrawable(context,resourceId);
				if(drawable != null) {
					return drawable;
				}
			}
		}
		return typedArray.getDrawable(index);
	}

	/**
	 * When index is unset, preferredIndex is returned without being checked. If it is unset too,
	 * the caller's reads fall back to their defaults.
	 */
	static int selectIndex(TypedArray typedArray, int index, int preferredIndex) {
		if(typedArray.hasValue(index)) {
			return index;
		}
		return preferredIndex;
	}

	/**
	 * Returns null when the value is missing or is not a resource reference, so callers must
	 * handle null.
	 */
	public static TextAppearance createTextAppearance(Context context, TypedArray typedArray, int
	  index) {
		if(typedArray.hasValue(index)) {
			int resourceId = typedArray.getResourceId(index,0);
			if(resourceId != 0) {
				return new TextAppearance(context,resourceId);
			}
		}
		return null;
	}
}
