package com.cylevel.youchat.util;

import android.text.TextUtils;
import android.util.Patterns;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.cylevel.youchat.R;

public class InputValidator {

	/**
	 * Validate given code
	 * @return Returns a message ResID which describe your validation problem, returnds -1 if input is Valid
	 */
	public static int validateCode(String code) {
		// Each validator returns a string resource ID on failure and -1 on success, and the first
		// failed check wins.
		if (TextUtils.isEmpty(code)) {
			return R.string.validation_code_cannot_be_empty;
		}

		try {
			// Non-numeric input and values past Integer.MAX_VALUE (e.g. "99999999999") throw
			// NumberFormatException and end as validation_code_invalid.
			if (PhoneUtil.isValidCountryCode(Integer.parseInt(code))) {
				return -1;
			}
		} catch (NumberFormatException e) {
			// not a number, reported as invalid below
		}

		return R.string.validation_code_invalid;
	}

	/**
	 * Validate given email
	 * @return Returns a message ResID which describe your validation problem, returnds -1 if input is Valid
	 */
	public static int validateEmail(String email) {
		if (TextUtils.isEmpty(email)) {
			return R.string.validation_email_cannot_be_empty;
		} else if (! Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			return R.string.validation_email_invalid;
		}

		return -1;
	}

	/**
	 * Validate given password
	 * @return Returns a message ResID, which describe where's validation problem, returnds -1 if input is Valid
	 */
	public static int validatePassword(String password) {
		if (TextUtils.isEmpty(password)) {
			return R.string.validation_password_cannot_be_empty;
		}

		return -1;
	}

	/**
	 * Validate password strength requirements.
	 * <p>Password should consist from a-Z, A-Z, 0-9, _ chars</p>
	 * @return Returns a message ResID, which describe where's validation problem, returnds -1 if input is Valid
	 */
	public static int validatePasswordStrength(String password) {
		if (TextUtils.isEmpty(password)) {
			return R.string.validation_password_cannot_be_empty;
		}

		final int len = password.length();
		int charsCount = 0;
		boolean hasUpper = false;
		boolean hasLower = false;
		boolean hasDigit = false;
		// Walks by code point, so a character outside the BMP counts once and is rejected as not
		// permitted instead of being split into two chars.
		for (int offset = 0; offset < len; ) {
			int codePoint = Character.codePointAt(password,offset);
			charsCount++;

			if (0x41 <= codePoint && codePoint <= 0x5a) { // Upper: A-Z
				hasUpper = true;
			} else if (0x61 <= codePoint && codePoint <= 0x7a) { // Lower: a-z
				hasLower = true;
			} else if (0x30 <= codePoint && codePoint <= 0x39) { // 0-9
				hasDigit = true;
			} else if (codePoint != 0x5f) { // _
				return R.string.validation_password_permitted_chars;
			}

			offset += Character.charCount(codePoint);
		}

		// Needs at least 8 characters with one upper, one lower and one digit: "abcDEF12" passes,
		// "abc_defg1" fails for lack of an upper.
		if (charsCount < 8) {
			return R.string.validation_password_invalid;
		}
		return (hasUpper && hasLower && hasDigit) ? -1 : R.string.validation_password_invalid;
	}

	/**
	 * Validate given phone
	 * @return Returns a message ResID which describe your validation problem, returnds -1 if input is Valid
	 */
	public static int validatePhone(String phone) {
		if (TextUtils.isEmpty(phone)) {
			return R.string.validation_phone_cannot_be_empty;
		}

		// Parse failures and numbers that parse but fail the check both end in
		// validation_phone_invalid.
		try {
			PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
			if (phoneNumberUtil.isValidNumber(phoneNumberUtil.parse(phone, "us"))) {
				return -1;
			}
		} catch (NumberParseException e) {
			// don't care
		}

		return R.string.validation_phone_invalid;
	}

	/**
	 * Validate given Referrer ID
	 * @return Returns a message ResID which describe your validation problem, returnds -1 if input is Valid
	 */
	public static int validateReferrerId(String referrerId) {
		// Empty input passes, since isDigitsOnly is true for "" and the length check skips it, so
		// the ID is optional. Otherwise at least 4 digits are needed: "123" fails.
		if (! TextUtils.isDigitsOnly(referrerId)) {
			return R.string.validation_referrer_id_digits_only;
		} else if (! TextUtils.isEmpty(referrerId) && referrerId.length() < 4) {
			return R.string.validation_referrer_id_length;
		}

		return -1;
	}

}
