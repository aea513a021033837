package com.mividex.esotpcardsdk.otpcard;

/**
 * HMAC algorithm to configure on the OTP card.
 * SHA1: a little bit faster than SHA256;
 * SHA256: more secure than SHA1;
 * NoChange: not set.
 */
public enum HMacAlgorithm {
	SHA1,
	SHA256,
	/**
	 * NoChange leaves the card's HMAC setting as it is. SHA1 is sent as 01 and SHA256 as 02.
	 */
	NoChange,
}
