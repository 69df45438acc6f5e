package com.alvafen.util;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

import android.graphics.Typeface;
import android.os.Build;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;

public class FontUtils {

	/**
	 * Sets up the default font.
	 */
	public static void init() {
		// Passes the default font's asset path, which comes from a string resource via
		// Fonts.toString.
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath(getDefaultFont().toString()).build());

	}

	/**
	 * Applies a default font to the {@link TextView} passed as a parameter.
	 *
	 * @param textView The {@link TextView} that will be modified
	 */
	public static void applyDefaultFont(TextView textView) {
		applyFont(textView, getDefaultFont());
	}

	/**
	 *
	 * Applies the given font to all the {@link TextView} passed as parameters.
	 *
	 * @param font The font that will be applied
	 * @param textViewsToApply All the {@link TextView} that will be modified
	 */
	public static void applyFont(Fonts font, TextView... textViewsToApply) {
		for(TextView textViewToApply : textViewsToApply) {
			applyFont(textViewToApply, font);
		}
	}

	/**
	 *
	 * Applies the given font to the {@link TextView} passed as a parameter.
	 *
	 * @param textView The {@link TextView} that will be modified
	 * @param font The font that will be applied
	 */
	public static void applyFont(TextView textView, Fonts font) {
		// The font is looked up by asset path through the application context, not the view's
		// context.
		CalligraphyUtils.applyFontToTextView(AviOnApplication.getInstance().getApplicationContext(), textView, font.toString());
	}

	/**
	 *
	 * Applies the given font to the {@link TextView} passed as a parameter.
	 *
	 * @param textView The {@link TextView} that will be modified
	 * @param font The font that will be applied
	 * @param monospace If set to {@code true} the letter spacing of the {@link TextView} will be increased.
	 */
	public static void applyFont(TextView textView, Fonts font, boolean monospace) {
		applyFont(textView, font);

		// setLetterSpacing exists only from API 21. Below that the monospace flag does nothing.
		// 0.25 is measured in ems.
		if (monospace && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			textView.setLetterSpacing(0.25f);
		}
	}

	/**
	 *
	 * Creates a {@link Typeface} object from the given {@link Fonts}
	 * @param font The font that will be applied
	 * @return The {@link Typeface} object.
	 */
	public static Typeface getTypeface(Fonts font) {
		// A new Typeface is created from assets on every call; nothing is cached.
		return Typeface.createFromAsset(AviOnApplication.getInstance().getAssets(), font.toString());
	}

	/**
	 * Creates a {@link Typeface} object from the default {@link Fonts}
	 * @return The {@link Typeface} object.
	 */
	public static Typeface getDefaultTypeface() {
		return getTypeface(getDefaultFont());
	}

	/**
	 * @return The default font
	 */
	public static Fonts getDefaultFont() {
		return Fonts.REGULAR;
	}

	/**
	 * Defines the four available fonts.
	 */
	public enum Fonts {

		THIN() {
			@Override
			public String toString() {
				return AviOnApplication.getInstance().getResources().getString(R.string.font_thin);
			}
		}, REGULAR() {
			@Override
			public String toString() {
				return AviOnApplication.getInstance().getResources().getString(R.string.font_regular);
			}
		}, LIGHT() {
			@Override
			public String toString() {
				return AviOnApplication.getInstance().getResources().getString(R.string.font_light);
			}
		}, MEDIUM() {
			@Override
			public String toString() {
				return AviOnApplication.getInstance().getResources().getString(R.string.font_medium);
			}
		}
	}
}
