/*
 * Checks whether a license key fits the name it was issued to on this device. isLicensed accepts a
 * key that equals, or shares a prefix of at least three bytes with, the SHA-1 digest of the name
 * joined to the device id, XORed with a fixed phrase and Base64-encoded. The device id comes from
 * getDeviceId and is tried as is, upper-cased and lower-cased. hashWithDeviceId and sha1Base64
 * produce the same encoding, either salted with the device id or unsalted.
 */
package com.taltarex.companion;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.firebase.iid.FirebaseInstanceId;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LicenseUtils {

	public static String hashWithDeviceId(String text, Context context) {
		String deviceId = LicenseUtils.getDeviceId(context);
		String hash;
		try {
			hash = LicenseUtils.hashWithSalt(text, deviceId);
			return hash;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Null only when the SHA-1 algorithm is unavailable.
		return null;
	}

	public static String getDeviceId(Context context) {
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The telephony device id needs READ_PHONE_STATE; without that permission the Firebase
		// instance id is used instead.
		String deviceId = (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) ? tManager.getDeviceId() : FirebaseInstanceId.getInstance().getId();
		if (deviceId == null) {
			// Covers a null telephony id; string concatenation turns even a null instance id into
			// text, so the result is never null.
			deviceId = "" + FirebaseInstanceId.getInstance().getId();
		}
		return deviceId;
	}

	public static boolean isLicensed(String licensedToName, Context context, String hashV1) {

		try {
			// This one fixed name counts as licensed whatever the hash or the device.
			if (licensedToName != null && licensedToName.equals("com.taltarex.companion.freelink")) {
				return true;
			}
			String deviceId = getDeviceId(context);

			// accept keys generated from the device id as is, upper case or lower case
			return (
			matchesHash(licensedToName, deviceId, hashV1) || matchesHash(licensedToName, deviceId.toUpperCase(), hashV1)
					|| matchesHash(licensedToName, deviceId.toLowerCase(), hashV1)

			);
		} catch (NoSuchAlgorithmException | IllegalArgumentException e) {
			// Base64.decode throws IllegalArgumentException when the supplied key is not valid
			// Base64, so a malformed key is reported as unlicensed.
			return false;
		}
	}

	public static boolean matchesHash(String licensedToName, String deviceId, String hash) throws NoSuchAlgorithmException {
		if (hash == null) {
			return false;
		}
		String thisHash = hashWithSalt(licensedToName, deviceId);

		// Base64.DEFAULT output ends with a newline, so a key stored without it fails this string
		// test and is decided by the byte comparison below.
		if (thisHash.equals(hash)) {
			return true;
		}
		/**
		 * The supplied hash may be shorter than it should be. Find the
		 * shortest of the two, and if it matches up to that length, return
		 * true.
		 */
		byte[] binaryThisHash = Base64.decode(thisHash, Base64.DEFAULT);
		byte[] binaryHash = Base64.decode(hash, Base64.DEFAULT);
		if (binaryThisHash.length < binaryHash.length) {
			return prefixMatches(binaryThisHash, binaryHash);
		} else {
			return prefixMatches(binaryHash, binaryThisHash);
		}
	}

	private static boolean prefixMatches(byte[] shortArray, byte[] longArray) {
		// Prefixes shorter than three bytes are rejected: a key that decodes to three bytes equal
		// to the first three of the 20-byte digest passes, while two matching bytes do not. With
		// equal lengths every byte must match.
		if (shortArray.length < 3) {
			return false;
		}
		int pos = 0;
		for (byte ch : shortArray) {
			if (ch != longArray[pos++]) {
				return false;
			}
		}
		return true;
	}

	public static String hashWithSalt(String text, String salt) throws NoSuchAlgorithmException {

		// Create MessageDigest instance for SHA
		MessageDigest md = MessageDigest.getInstance("SHA-1");

		StringBuilder buf = new StringBuilder();
		buf.append(text);
		buf.append(":");
		buf.append(salt);

		byte[] bytes = buf.toString().getBytes();

		md.update(bytes);

		byte[] digest = md.digest();

		digest = xorWithKey(digest);

		String hash = Base64.encodeToString(digest, Base64.DEFAULT);

		return new String(hash);
	}

	public static String sha1Base64(String text) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");

		byte[] bytes = text.getBytes();
		md.update(bytes);

		byte[] digest = md.digest();
		digest = xorWithKey(digest);

		return new String(Base64.encodeToString(digest, Base64.DEFAULT));
	}

	private static byte[] xorWithKey(byte[] bs) {

		// XOR the digest with a fixed key
		byte[] key = ("Press any key to continue").getBytes();

		byte[] res = new byte[bs.length];
		for (int i = 0; i < bs.length; i++) {
			// The key phrase repeats every key.length bytes; XOR is its own inverse, so applying
			// it twice restores the plain digest.
			res[i] = (byte) (bs[i] ^ key[i % key.length]);
		}
		return res;
	}
}
