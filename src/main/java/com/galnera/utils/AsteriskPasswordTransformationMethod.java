/*
 * Masks every character of a password field with an asterisk, for ChangePasswordActivity.
 */
package com.galnera.utils;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {

	@Override
	public CharSequence getTransformation(CharSequence source, View view) {
		return new PasswordCharSequence(source);
	}

	/**
	 * A view over the typed text: length and slices follow source, so the field shows one asterisk
	 * per character.
	 */
	private class PasswordCharSequence implements CharSequence {
		private CharSequence source;

		public PasswordCharSequence(CharSequence source) {
			this.source = source;
		}

		/**
		 * Every index reads as '*'; the real characters stay in source.
		 */
		public char charAt(int index) {
			return '*';
		}

		public int length() {
			return source.length();
		}

		public CharSequence subSequence(int start, int end) {
			// Slices stay masked, e.g. a 5-character password sliced 1 to 3 gives "**".
			return new PasswordCharSequence(source.subSequence(start, end));
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < length(); i++) {
				sb.append('*');
			}
			return sb.toString();
		}
	}
}
