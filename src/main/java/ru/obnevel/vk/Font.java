/*
 * Caches four typefaces loaded from font files in the app's assets, in static fields shared by the
 * whole process. init must run with a Context before any getter is used; until then every getter
 * returns null.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.graphics.Typeface;

public class Font
{
	private static Typeface sTypefaceRegular;
	private static Typeface sTypefaceBold;
	private static Typeface sTypefaceItalic;
	private static Typeface sTypefaceBoldItalic;

	/**
	 * Each call loads all four typefaces again and replaces the cached ones.
	 */
	public static void init(Context context)
	{
		sTypefaceRegular = Typeface.createFromAsset(context.getAssets(), "ARICYR.TTF");
		sTypefaceBold = Typeface.createFromAsset(context.getAssets(), "ARICYRB.TTF");
		sTypefaceItalic = Typeface.createFromAsset(context.getAssets(), "ARICYRI.TTF");
		sTypefaceBoldItalic = Typeface.createFromAsset(context.getAssets(), "ARICYRBI.TTF");
	}

	public static Typeface getRegular()
	{
		return sTypefaceRegular;
	}

	public static Typeface getBold()
	{
		return sTypefaceBold;
	}

	public static Typeface getItalic()
	{
		return sTypefaceItalic;
	}

	public static Typeface getBoldItalic()
	{
		return sTypefaceBoldItalic;
	}
}
