/*
 * Holds text styling read once from a text appearance style and applies it to TextPaint objects,
 * including a font that may load synchronously or arrive through a callback. The typeface field is
 * filled lazily. updateTypeface builds a platform fallback from fontFamily or typefaceIndex, while
 * loadFont and fetchFont try the font resource first. fontLoaded marks that no further load should
 * be attempted. Both applyFont and fetchFont use PlatformCheck.shouldLoadFontSynchronously to
 * choose between the synchronous and the callback path.
 */
package ui.textappearance;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import attrs.TextAppearanceAttrs;

public class TextAppearance {

	private final int fontId;
	private Typeface typeface;
	/**
	 * Set once any load attempt has finished, whether it succeeded or failed. After that, loadFont
	 * and fetchFont return the current typeface without retrying.
	 */
	private boolean fontLoaded = false;

	public final ColorStateList textColor;
	public final ColorStateList textColorHint;
	public final ColorStateList textColorLink;
	public final float textSize;
	public final int textStyle;
	public final int typefaceIndex;
	public final String fontFamily;

	public final boolean textAllCaps;

	public final ColorStateList shadowColor;
	public final float shadowDx;
	public final float shadowDy;
	public final float shadowRadius;

	/**
	 * Every attribute is read from one TypedArray that is recycled at the end, so all reads must
	 * come before that. Defaults are size 0, style NORMAL and typeface index 1.
	 */
	public TextAppearance(Context context, int id) {
		TypedArray typedArray = context.obtainStyledAttributes(id, TextAppearanceAttrs.ATTRS);
		textSize = typedArray.getDimension(TextAppearanceAttrs.TEXT_SIZE,0);
		textColor = AttributeResolver.resolveColorStateList(context,typedArray,
		  TextAppearanceAttrs.TEXT_COLOR);
		textColorLink = AttributeResolver.resolveColorStateList(context,typedArray,
		  TextAppearanceAttrs.TEXT_COLOR_LINK);
		textColorHint = AttributeResolver.resolveColorStateList(context,typedArray,
		  TextAppearanceAttrs.TEXT_COLOR_HINT);

		textStyle = typedArray.getInt(TextAppearanceAttrs.TEXT_STYLE,Typeface.NORMAL);
		typefaceIndex = typedArray.getInt(TextAppearanceAttrs.TYPEFACE,1);

		// FONT_FAMILY is used when it is set, otherwise the fallback index. fontId is 0 when the
		// chosen entry is not a resource reference. In that case fontFamily may still hold a
		// family name string.
		int fontFamilyIndex = AttributeResolver.selectIndex(typedArray,
		  TextAppearanceAttrs.FONT_FAMILY,
		  TextAppearanceAttrs.FONT_FAMILY_FALLBACK);
		fontId = typedArray.getResourceId(fontFamilyIndex, 0);
		fontFamily = typedArray.getString(fontFamilyIndex);

		textAllCaps = typedArray.getBoolean(TextAppearanceAttrs.TEXT_ALL_CAPS,false);

		shadowColor = AttributeResolver.resolveColorStateList(context,typedArray,
		  TextAppearanceAttrs.SHADOW_COLOR);
		shadowDx = typedArray.getFloat(TextAppearanceAttrs.SHADOW_DX,0);
		shadowDy = typedArray.getFloat(TextAppearanceAttrs.SHADOW_DY,0);
		shadowRadius = typedArray.getFloat(TextAppearanceAttrs.SHADOW_RADIUS,0);

		typedArray.recycle();
	}

	/**
	 * Fills typeface only while it is still null. A named family is tried first, then the typeface
	 * index map. textStyle is applied to the result; for example, index 3 with BOLD gives a bold
	 * monospace face.
	 */
	private void updateTypeface() {
		if(typeface == null && fontFamily != null) {
			typeface = Typeface.create(fontFamily, textStyle);
		}
		if(typeface == null) {
			// typeface attribute: 1 = sans, 2 = serif, 3 = monospace
			switch(typefaceIndex) {
				case 1:
					typeface = Typeface.SANS_SERIF;
					break;
				case 2:
					typeface = Typeface.SERIF;
					break;
				case 3:
					typeface = Typeface.MONOSPACE;
					break;
				default:
					typeface = Typeface.DEFAULT;
					break;
			}
			typeface = Typeface.create(typeface, textStyle);
		}
	}

	public Typeface getFont() {
		updateTypeface();
		return typeface;
	}

	/**
	 * Skipped for restricted contexts. A non-null result from f is recreated with textStyle.
	 * Missing or unsupported font resources fail silently, and other errors are logged.
	 * updateTypeface then fills in a fallback if typeface is still null. fontLoaded is set even
	 * after a failure, so later calls return the fallback.
	 */
	public Typeface loadFont(Context context) {
		if(fontLoaded) {
			return typeface;
		}

		if(!context.isRestricted()) {
			try {
				typeface = ResourcesCompat.f(context, fontId);
				if(typeface != null) {
					typeface = Typeface.create(typeface, textStyle);
				}
			} catch (UnsupportedOperationException | Resources.NotFoundException e) {
				// Fall back to the platform typeface below.
			} catch(Exception e) {
				Log.d("TextAppearance","Error loading font " + fontFamily, e);
			}
		}
		updateTypeface();

		fontLoaded = true;
		return typeface;
	}

	/**
	 * Applies the current font, possibly the fallback, straight away, then applies it again when
	 * fetchFont reports a retrieved font. Failures are only forwarded to the callback.
	 */
	public void updateMeasureState(Context context, final TextPaint paint, final FontCallback
	  callback) {
		applyFontToPaint(paint,getFont());
		fetchFont(context, new FontCallback() {
			@Override
			public void onFontRetrieved(Typeface typeface, boolean fontLoaded) {
				applyFontToPaint(paint,typeface);
				callback.onFontRetrieved(typeface,fontLoaded);
			}

			@Override
			public void onFontRetrievalFailed(int reason) {
				callback.onFontRetrievalFailed(reason);
			}
		});
	}

	public void fetchFont(Context context, final FontCallback callback) {
		if(PlatformCheck.shouldLoadFontSynchronously()) {
			// Load the font synchronously.
			loadFont(context);
		} else {
			// Start with the fallback typeface.
			updateTypeface();
		}

		// If the style does not have a FontFamily, we do not fetch.
		if(fontId == 0) {
			// With no font resource, the current typeface is final and is reported at once with
			// true.
			fontLoaded = true;
		}

		// If the font is already loaded, return.
		if(fontLoaded) {
			callback.onFontRetrieved(typeface,true);
			return;
		}

		try {
			// A font retrieved asynchronously is reported with false, after being restyled with
			// textStyle and stored.
			ResourcesCompat.getFont(context, fontId, new ResourcesCompat.FontCallback() {
				@Override
				public void onFontRetrievalFailed(int reason) {
					fontLoaded = true;
					callback.onFontRetrievalFailed(reason);
				}

				@Override
				public void onFontRetrieved(Typeface typeface) {
					TextAppearance.this.typeface = Typeface.create(typeface,textStyle);
					fontLoaded = true;
					callback.onFontRetrieved(TextAppearance.this.typeface,false);
				}
			}, null);
		} catch (Resources.NotFoundException e) {
			fontLoaded = true;
			// Every failure path sets fontLoaded before notifying, so no retry follows. Code 1 is
			// passed for a missing resource and -3 for any other error.
			callback.onFontRetrievalFailed(1);
		} catch (Exception e) {
			Log.d("TextAppearance","Error loading font " + fontFamily, e);
			fontLoaded = true;
			callback.onFontRetrievalFailed(-3);
		}
	}

	/**
	 * The font is applied first. The colour is picked for the paint's drawableState and is black
	 * when there is no textColor. The shadow is transparent when there is no shadowColor.
	 */
	public void updateDrawState(Context context, TextPaint drawState, final FontCallback callback) {
		applyFont(context,drawState,callback);
		drawState.setColor(textColor != null ? textColor.getColorForState(drawState
		  .drawableState, textColor.getDefaultColor()) : Color.BLACK);
		drawState.setShadowLayer(shadowRadius, shadowDx, shadowDy,shadowColor != null ?
		  shadowColor.getColorForState(drawState.drawableState, shadowColor.getDefaultColor()) : Color.TRANSPARENT);
	}

	public void applyFont(Context context, final TextPaint paint, final FontCallback callback) {
		if(PlatformCheck.shouldLoadFontSynchronously()) {
			// Load the font synchronously.
			applyFontToPaint(paint,loadFont(context));
		} else {
			updateMeasureState(context, paint, callback);
		}
	}

	public void applyFontToPaint(TextPaint paint, Typeface font) {
		paint.setTypeface(font);
		// Style bits the font itself lacks are faked. For example, textStyle BOLD_ITALIC (3) with
		// a bold font (style 1) leaves 2, which gives an italic skew of -0.25 and no fake bold.
		int fontStyle = textStyle & ~font.getStyle();
		paint.setFakeBoldText((fontStyle & Typeface.BOLD) != 0);
		paint.setTextSkewX((fontStyle & Typeface.ITALIC) != 0 ? -0.25f : 0);
		paint.setTextSize(textSize);
	}

}
