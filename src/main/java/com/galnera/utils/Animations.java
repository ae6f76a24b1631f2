package com.galnera.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * The short fade that every tile and button plays when it is tapped.
 */
public class Animations {

	public static void clickAnimation(View v) {
		Animation clickAnimation = new AlphaAnimation(0, 1);
		clickAnimation.setDuration(200);
		v.startAnimation(clickAnimation);
	}
}
