package com.zenvoria.netutilstec.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Lists hex hashes of a package's signing certificates, one entry per signature, in the order
 * PackageManager returns them.
 */
public final class PackageSignatures {
	/**
	 * Returns the hashes of all signatures of the specified package, or an empty list on error.
	 * hashAlgorithm is one of {"MD5", "SHA1", "SHA256"}; any other value yields "error!" entries.
	 */
	public static ArrayList<String> getSignatureHashes(Context context, String packageName, String hashAlgorithm) {
		ArrayList<String> signHashes = new ArrayList<String>();
		try {
			Signature[] signatures = getSignatures(context, packageName);
			// A null array from getSignatures throws here, and the catch turns that into an empty
			// list.
			for (Signature signature : signatures) {
				String hash = "error!";
				String md5 = "MD5";
				String sha1 = "SHA1";
				String sha256 = "SHA256";
				if (md5.equals(hashAlgorithm)) {
					// An unavailable algorithm gives a null digest, which byteToHexString turns
					// into "error!".
					hash = byteToHexString(digestSignature(signature, "MD5"));
				} else if (sha1.equals(hashAlgorithm)) {
					hash = byteToHexString(digestSignature(signature, "SHA1"));
				} else if (sha256.equals(hashAlgorithm)) {
					hash = byteToHexString(digestSignature(signature, "SHA256"));
				}
				signHashes.add(hash);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return signHashes;
	}

	/**
	 * Returns signatures of the specified package or null if not found.
	 */
	private static Signature[] getSignatures(Context context, String packageName) {
		Signature[] signatures = null;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			signatures = packageInfo.signatures;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return signatures;
	}

	/**
	 * Returns the digest of the specified signature with specified digest algorithm, or null if the algorithm is unavailable
	 */
	private static byte[] digestSignature(Signature signature, String hashAlgorithm) {
		byte[] digest = null;
		byte[] bytes = signature.toByteArray();
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(hashAlgorithm);
			if (messageDigest != null) {
				digest = messageDigest.digest(bytes);
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return digest;
	}

	private static String byteToHexString(byte[] bytes) {
		String hex = "error!";
		if (bytes != null) {
			StringBuilder hexStr = new StringBuilder();
			for (int i = 0; i < bytes.length; i++) {
				// Adding 0x100 forces three hex digits so that substring(1, 3) keeps two with any
				// leading zero: 0x0a becomes "10a", then "0a".
				hexStr.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1, 3));
			}
			hex = hexStr.toString();
		}
		return hex;
	}
}
