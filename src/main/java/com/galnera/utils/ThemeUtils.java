/*
 * Keeps the chosen theme code in a shared static field, relaunches an activity to apply a new
 * choice, and maps codes to style resources or hex color strings. changeToTheme stores the code
 * and restarts the activity, and the new instance applies it when it calls
 * onActivityCreateSetTheme.
 */
package com.galnera.utils;

import android.app.Activity;
import android.content.Intent;

import com.galnera.gen.R;

public class ThemeUtils {
	public static int CURRENT_THEME 		= 0;
	public static final int THEME_DEFAULT 	= 0;
	public static final int THEME_BLUE 		= 1;
	public static final int THEME_YELLOW 	= 2;
	public static final int THEME_RED 		= 3;
	public static final int THEME_PURPLE 	= 4;
	public static final int THEME_GREEN 	= 5;
	public static final int THEME_ORANGE 	= 6;
	public static final int THEME_BACKGROUND = 7;
	public static final int DARK_GRAY_HIGHLIGHT = 8;
	public static final int WHITE = 9;



	public static void changeToTheme(Activity act, int userTheme)
	{
		CURRENT_THEME = userTheme;
		// The intent targets the activity's own class, so a fresh instance starts, and finish
		// removes the old one from the back stack.
		Intent i = new Intent(act, act.getClass());
		act.startActivity(i);
		act.finish();
	}

	public static void onActivityCreateSetTheme(Activity act)
	{
		switch (CURRENT_THEME)
		{
			// Codes with no style of their own, including THEME_DEFAULT and 7 to 9, get the orange
			// style, and CURRENT_THEME is reset to 0.
			default:
				act.setTheme(R.style.OrangeAppTheme);
				CURRENT_THEME = THEME_DEFAULT;
				break;
			case THEME_ORANGE:
				act.setTheme(R.style.OrangeAppTheme);
				CURRENT_THEME = THEME_ORANGE;
				break;
			case THEME_BLUE:
				act.setTheme(R.style.BlueAppTheme);
				CURRENT_THEME = THEME_BLUE;
				break;
			case THEME_YELLOW:
				act.setTheme(R.style.YellowAppTheme);
				CURRENT_THEME = THEME_YELLOW;
				break;
			case THEME_RED:
				act.setTheme(R.style.RedAppTheme);
				CURRENT_THEME = THEME_RED;
				break;
			case THEME_PURPLE:
				act.setTheme(R.style.PurpleAppTheme);
				CURRENT_THEME = THEME_PURPLE;
				break;
			case THEME_GREEN:
				act.setTheme(R.style.GreenAppTheme);
				CURRENT_THEME = THEME_GREEN;
				break;


		}
	}

	public static String getColor(int theme)
	{
		String color;
		switch (theme)
		{
			// THEME_DEFAULT and unknown codes fall through to the orange value, matching the style
			// fallback.
			default:
			case THEME_ORANGE:
				color = "#fe6b3a";
				break;
			case THEME_BLUE:
				color = "#34b9eb";
				break;
			case THEME_YELLOW:
				color = "#ffbb33";
				break;
			case THEME_RED:
				color = "#ff4444";
				break;
			case THEME_PURPLE:
				color = "#aa66cc";
				break;
			case THEME_GREEN:
				color = "#99cc00";
				break;
			case THEME_BACKGROUND:
				color = "#1d1e20";
				break;
			case DARK_GRAY_HIGHLIGHT:
				color = "#404040";
				break;
			case WHITE:
				color = "#ffffff";
				break;
		}
		return color;
	}

	/**
	 * Only records the code; it takes effect the next time onActivityCreateSetTheme runs.
	 */
	public static void setCurrentTheme(int theme)
	{
		CURRENT_THEME = theme;
	}


}
