package com.dalmevia.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Checks the purchase data that Market signs: the signature must verify (SHA1withRSA) against the
 * game's Google Play public key and the nonce must be one issued here; only then are the orders read.
 * The game's key is not part of this source, so every signature is refused.
 */
public class Security {
	/**
	 * Log tag shared by every message this class writes.
	 */
	private static final String LOG_TAG = "Security";
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
	/**
	 * The game's Base64-encoded (X.509) Google Play public key; it is not in this source.
	 */
	private static final String BASE64_PUBLIC_KEY = "";
	/**
	 * Nonces come from SecureRandom so that issued values cannot be predicted.
	 */
	private static final SecureRandom sRandom = new SecureRandom();
	/**
	 * Nonces issued by generateNonce and not yet seen in signed data.
	 */
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	/**
	 * One order read from verified signed data.
	 */
	public static class VerifiedPurchase {
		public PURCHASE_STATE purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public String developerPayload;
	}

	/**
	 * Gives a random nonce and remembers it until signed data carries it back.
	 */
	public static long generateNonce() {
		long nonce = sRandom.nextLong();
		// The set is shared by generateNonce and getVerifiedPurchases, which may run on different
		// threads, so every access locks it.
		synchronized (sKnownNonces) {
			sKnownNonces.add(nonce);
		}
		return nonce;
	}

	/**
	 * Gives the orders in signedData, or null when the signature does not verify, the nonce was not
	 * issued here or the data cannot be read.
	 */
	public static ArrayList<VerifiedPurchase> getVerifiedPurchases(String signedData, String signature) {
		// The signature is checked before the nonce is looked at, so unverified data never uses up
		// an issued nonce.
		if (signedData == null || signature == null || !verify(signedData, signature)) {
			Log.w(LOG_TAG, "Signed data not verified");
			return null;
		}
		try {
			JSONObject json = new JSONObject(signedData);
			long nonce = json.getLong("nonce");
			boolean known;
			synchronized (sKnownNonces) {
				// Removing rather than testing means each nonce is accepted once; the same signed
				// data sent again is refused.
				known = sKnownNonces.remove(nonce);
			}
			if (!known) {
				Log.w(LOG_TAG, "Nonce not issued here: " + nonce);
				return null;
			}
			ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
			JSONArray orders = json.optJSONArray("orders");
			// Without an "orders" array the result is an empty list, not null.
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				VerifiedPurchase vp = new VerifiedPurchase();
				// purchaseState and productId are required: if one is missing, the JSONException
				// refuses the whole batch.
				vp.purchaseState = PURCHASE_STATE.get(order.getInt("purchaseState"));
				vp.notificationId = order.optString("notificationId", null);
				vp.productId = order.getString("productId");
				// A missing orderId becomes ""; notificationId and developerPayload become null.
				vp.orderId = order.optString("orderId", "");
				vp.developerPayload = order.optString("developerPayload", null);
				purchases.add(vp);
			}
			return purchases;
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Signed data not readable", e);
			return null;
		}
	}

	private static boolean verify(String signedData, String signature) {
		if (TextUtils.isEmpty(BASE64_PUBLIC_KEY)) {
			Log.e(LOG_TAG, "No public key: signature refused");
			return false;
		}
		try {
			byte[] keyBytes = Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(key);
			// The signature covers these exact UTF-8 bytes of the data string.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// A malformed key or signature (bad Base64 included) is a failed check.
			Log.e(LOG_TAG, "Signature check failed", e);
			return false;
		}
	}
}
