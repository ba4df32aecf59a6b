/*
 * Static helpers for an Android app, most of which share the private "bromapp_prefs"
 * SharedPreferences file and static DataStore fields (country, share URL, last credit). The device
 * identifier (DID) comes from stored ids or ANDROID_ID, and the country code is cached in
 * DataStore after being taken from the SIM, the locale or a server lookup. Analytics events are
 * tagged with that country and identifier. set_status posts both to the server on a worker thread
 * and hands the parsed flags to a callback. Other helpers cover FCM topic buckets, the Play in-app
 * review flow with delayed retries, root checks and an AsyncTask that refreshes a credit label.
 */
package es.dravonix.app.juasapp.huawei.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.dao.CreditDao;
import es.dravonix.app.juasapp.huawei.gcm.GCMUtils;
import es.dravonix.app.juasapp.huawei.network.Request;
import es.dravonix.app.juasapp.huawei.user.MyUserEntity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	public static void showExitDialog(final Activity activity) {
		// The dialog is built inside runOnUiThread, so callers may be on any thread;
		// setCancelable(false) means back or outside taps do nothing, and only the exit button
		// (finish) or the back button (cancel) closes it.
		activity.runOnUiThread(() -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			builder.setMessage(activity.getResources().getString(R.string.confirmExit)).setCancelable(false);
			builder.setPositiveButton(activity.getString(R.string.exit), (dialog, id) -> activity.finish());
			builder.setNegativeButton(activity.getString(R.string.back), (dialog, id) -> dialog.cancel());
			AlertDialog alertDialog = builder.create();
			alertDialog.show();

		});
	}

	/**
	 * Returns true when every permission is granted or when the device is below API 23. Otherwise
	 * it requests only the missing ones with cod as the request code and returns false, and the
	 * outcome then arrives in the activity's onRequestPermissionsResult. Example: two permissions
	 * with one already granted leads to a request for just the other one. The context is cast to
	 * Activity only when something is missing.
	 */
	public static boolean hasPermissions(Context context, String[] permissions, int cod) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> listPermissionsNeeded = new ArrayList<>();
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					listPermissionsNeeded.add(permission);
				}
			}

			String[] newpermissions = new String[listPermissionsNeeded.size()];
			listPermissionsNeeded.toArray(newpermissions);

			if (newpermissions.length > 0) {
				ActivityCompat.requestPermissions((Activity) context, newpermissions, cod);
				return false;
			}
		}
		return true;
	}

	public static void setNotificationChannel(Context context) {
		// Channels exist only from API 26. Creating the same "ju_adr_channel" id again does not
		// add a second channel, so this can run on every start before notifications are posted to
		// that id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel("ju_adr_channel", "juc", NotificationManager.IMPORTANCE_HIGH);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			mChannel.enableLights(true);
			mChannel.setShowBadge(true);
			mChannel.setLightColor(Color.WHITE);
			NotificationManager mNM = context.getSystemService(NotificationManager.class);
			mNM.createNotificationChannel(mChannel);
		}
	}

	public static boolean isRoaming(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without the connectivity service the answer is false; otherwise the roaming flag comes
		// from the telephony service alone.
		if (cm == null) {
			return false;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.isNetworkRoaming();
	}

	/**
	 * Builds the request body on the calling thread and then posts it from a new thread. The
	 * callback therefore runs on that worker thread, and UI work must be moved to the main thread
	 * by the caller. On a null response or on an exception while building, the callback is not
	 * called at all and the error goes to Crashlytics and analytics instead.
	 */
	public static void set_status(final Context context, final StatusCallbackInterface callback) {
		try {
			final MyUserEntity myUser = new MyUserEntity(context);
			final JSONObject data = new JSONObject();

			// Fills the cached country once so the request carries a code. getCountryIsoCode may
			// make its own blocking server request here when the SIM reports no country.
			if (getCountry().isEmpty()) {
				setCountry(getCountryIsoCode(context));
			}

			data.put("c", getCountry());
			data.put("uid", getDID(context));
			data.put("mcc", myUser.mcc);

			FirebaseCrashlytics.getInstance().setCustomKey("DID", getDID(context));
			FirebaseCrashlytics.getInstance().setCustomKey("Country_Code", getCountry());
			// mcc is unboxed here; a null value throws, which lands in the catch below, and then
			// no request is sent.
			FirebaseCrashlytics.getInstance().setCustomKey("MCC", myUser.mcc.intValue());

			Log.v("Status json", data.toString());

			Thread thread = new Thread() {
				@Override
				public void run() {
					// The helper returns parsed JSON or null; the cast assumes an object at the
					// top level.
					JSONObject resultJSON = (JSONObject) Request.postRequestCrypt("/lua/bromapp/get_status.lua", data,
							context);

					if (resultJSON != null) {
						FirebaseCrashlytics.getInstance().setCustomKey("Result", resultJSON.toString());
						// optString gives "" rather than null for a missing key, so
						// DataStore.shareURL is set before the callback even when the server omits
						// it.
						DataStore.shareURL = resultJSON.optString("share_url");
						String amd = resultJSON.optString("amd");

						boolean join_adr = resultJSON.optBoolean("join_adr");
						boolean rec_local_adr = resultJSON.optBoolean("rec_local_adr");
						boolean has_promo = resultJSON.optBoolean("has_promo");
						boolean admob = resultJSON.optBoolean("admob");
						boolean enabled = resultJSON.optBoolean("enabled");
						String register_adr = resultJSON.optString("register_adr");
						int mgm_freejokes_user = resultJSON.optInt("mgm_freejokes_user");
						int mgm_freejokes_friend = resultJSON.optInt("mgm_freejokes_friend");
						// The defaults differ per flag. banned is false when absent, while
						// showlegal and multi_lang_adr are true when absent, since plain
						// optBoolean would give false. Example: a response of {} yields
						// banned=false, showlegal=true, multilang=true, join_adr=false and both
						// mgm counts 0.
						boolean banned = resultJSON.has("banned") && resultJSON.optBoolean("banned");
						boolean showlegal = !resultJSON.has("showlegal") || resultJSON.optBoolean("showlegal");
						boolean multilanggadr = !resultJSON.has("multi_lang_adr") || resultJSON.optBoolean("multi_lang_adr");
						// full is true only for the exact, case-sensitive value "full"; "Full" or
						// a missing key gives false.
						boolean full = amd != null && amd.equals("full");
						String mgmMethod = resultJSON.optString("mgm_method");

						FirebaseCrashlytics.getInstance().setCustomKey("Join", resultJSON.optBoolean("join_adr"));
						FirebaseCrashlytics.getInstance().setCustomKey("Rec", resultJSON.optBoolean("rec_local_adr"));

						// Argument order must match the Status constructor, which takes user and
						// friend counts and mgm_method between rec_local_adr and admob.
						callback.callback(new Status(join_adr, rec_local_adr, mgm_freejokes_user, mgm_freejokes_friend, mgmMethod, admob, has_promo, register_adr, enabled, full, showlegal, banned, multilanggadr));
					} else {
						// The DID is appended to the exception message so each failing device
						// shows up in Crashlytics.
						FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Status" + getDID(context)));
						sendEventAnalytics(context, "Error_SetStatusNull");
					}
				}
			};
			thread.start();

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().log("setRecLocal: " + e.getMessage());
			FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Status" + getDID(context) + e.getLocalizedMessage()));

			// The error text is also sent as an analytics parameter; a JSONException while
			// building that parameter is only recorded.
			try {
				JSONObject params = new JSONObject();
				params.put("Error_Message", e.getLocalizedMessage());
				sendEventAnalyticsWithParams(context, "Error_Status", params);
			} catch (JSONException e1) {
				FirebaseCrashlytics.getInstance().recordException(e1);
			}
		}
	}

	/**
	 * A null context is ignored with no event logged. For MKT_Splash both ids are sent when they
	 * differ. Example: facebookId2 "123@fb" and ANDROID_ID "abc" give "abc@bromapp - FB: 123@fb".
	 * MKT_Usuario and MKT_Login_Into_Google always use the ANDROID_ID-based id, and any other
	 * event uses getDID.
	 */
	public static void sendEventAnalytics(Context context, String event) {
		if (context != null) {
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

			Bundle bundle = new Bundle();
			bundle.putString("MKT_Pais", Utils.getCountry());
			if (event.equals("MKT_Splash")) {
				String did = Utils.getDID(context);
				String origDid = Utils.getOriginalDID(context);
				if (did.equalsIgnoreCase(origDid)) {
					bundle.putString("MKT_idUsuario", did);
				} else {
					bundle.putString("MKT_idUsuario", origDid + " - FB: " + did);
				}
			} else if (event.equals(("MKT_Usuario")) || event.equals("MKT_Login_Into_Google")) {
				bundle.putString("MKT_idUsuario", Utils.getOriginalDID(context));
			} else {
				bundle.putString("MKT_idUsuario", Utils.getDID(context));
			}
			bundle.putString("MKT_SO", "ADR");
			mFirebaseAnalytics.logEvent(event, bundle);
		}
	}

	/**
	 * Same tagging as sendEventAnalytics, then every entry of params is copied as a string. A
	 * params key is put after the MKT_ keys, so the same key in params replaces them. A value that
	 * cannot be read as a string is recorded and skipped while the other keys are still sent.
	 */
	public static void sendEventAnalyticsWithParams(Context context, String event, JSONObject params) {
		if (context != null) {
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
			Bundle bundle = new Bundle();
			bundle.putString("MKT_Pais", Utils.getCountry());
			if (event.equals("MKT_Splash")) {
				String did = Utils.getDID(context);
				String origDid = Utils.getOriginalDID(context);
				if (did.equalsIgnoreCase(origDid)) {
					bundle.putString("MKT_idUsuario", did);
				} else {
					bundle.putString("MKT_idUsuario", origDid + " - FB: " + did);
				}
			} else if (event.equals(("MKT_Usuario")) || event.equals("MKT_Login_Into_Google")) {
				bundle.putString("MKT_idUsuario", Utils.getOriginalDID(context));
			} else {
				bundle.putString("MKT_idUsuario", Utils.getDID(context));
			}
			bundle.putString("MKT_SO", "ADR");
			// org.json keys() is untyped on older APIs, hence the wildcard iterator and the String
			// cast.
			Iterator<?> keys = params.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				String value;
				try {
					// getString turns numbers and booleans into their text, e.g. MKT_Valor 4
					// becomes "4".
					value = params.getString(key);
					bundle.putString(key, value);
				} catch (JSONException e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
			mFirebaseAnalytics.logEvent(event, bundle);
		}
	}

	public static boolean isFirsTimePopupPerms(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
		// Defaults to true until setFirstTimePopupPerms stores false; nothing here sets it back to
		// true.
		return sharedPreferences.getBoolean("firstTimePopupPerms", true);
	}

	public static void setFirstTimePopupPerms(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("firstTimePopupPerms", false);
		editor.apply();
	}

	public static void setTipShowed(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("tipShowed", true);
		editor.apply();
	}

	public static boolean getTipShowed(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
		// Defaults to false until setTipShowed stores true.
		return sharedPreferences.getBoolean("tipShowed", false);
	}

	public static void setCountry(String country) {
		DataStore.country = country;
	}

	public static String getCountry() {
		// Returns "" instead of null so callers can use isEmpty() as the "not yet resolved" test,
		// as set_status and getCountrySaved do.
		if (DataStore.country != null) {
			return DataStore.country;
		}
		return "";
	}

	public static String getLNF() {
		// Only the language part of the default locale, e.g. "es" for es_ES, with "en" when it is
		// empty.
		String lang = Locale.getDefault().getLanguage();
		if (lang == null || lang.isEmpty()) {
			lang = "en";
		}
		return lang;
	}

	public static boolean isNetworkAvailable(Context context) {
		// A null context is reported as connected. Otherwise only the presence of an active
		// network is checked, not whether it reaches the internet.
		if (context == null) {
			return true;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	public static String getDID(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
		String did = sharedPreferences.getString("facebookId2", "");
		String old_did = sharedPreferences.getString("facebookId", "");
		if (!old_did.equalsIgnoreCase("") && (did.equalsIgnoreCase(""))) {
			did = old_did;
		}
		if (!did.equalsIgnoreCase("")) {
			return did;
		}

		String aID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		did = aID + "@bromapp";
		return did;
	}

	/**
	 * Reading the IMEI needs the phone-state permission. Any exception, a SecurityException
	 * included, falls through to the ANDROID_ID-based id in the catch.
	 */
	public static String getDIDType1(Context context) {
		//Se deriva el DID del IMEI; si no hay un IMEI válido se utiliza el "android_id"

		String did;

		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceid;

			// getImei exists from API 26; older devices use getDeviceId.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				deviceid = tm.getImei();
			} else {
				deviceid = tm.getDeviceId();
			}

			// A null id and the listed literal values switch to ANDROID_ID without the transform
			// below.
			if (deviceid == null || deviceid.equalsIgnoreCase("Emulator") || deviceid.equalsIgnoreCase("352005048247251")) {
				deviceid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			} else {
				long imei_value;
				try {
					// The id is read as hexadecimal, and a value that is not valid hex becomes 0.
					// A 15-digit IMEI read as hex needs at most 60 bits, so it fits in a long.
					imei_value = Long.parseLong(deviceid, 16);
				} catch (NumberFormatException e1) {
					imei_value = Long.parseLong("000000000");
				}
				// Binary text without leading zeros, e.g. 5 gives "101".
				String plain = Long.toBinaryString(imei_value);

				String key = "105101115112564848";

				String tmp_bin = Long.toBinaryString(Long.parseLong(key));
				// The new byte array is zero-filled, so each pass prepends the character "0".
				// Example: plain of 50 digits and a 57-digit key get 7 zeros, making both 57 long.
				if (plain.length() < tmp_bin.length()) {
					int count = tmp_bin.length() - plain.length();
					byte[] tmp = new byte[count];
					for (int i = 0; i < tmp.length; i++) {
						plain = tmp[i] + plain;
					}
				} else {
					int count = plain.length() - tmp_bin.length();
					byte[] tmp = new byte[count];
					for (int i = 0; i < tmp.length; i++) {
						tmp_bin = tmp[i] + plain;
					}
				}

				// Both strings hold only '0' and '1' characters. XOR of their character codes
				// gives byte 0 when the characters match and 1 when they differ, so eplain is a
				// bit sequence.
				byte[] eplain = xor(plain.getBytes(), tmp_bin.getBytes());

				plain = "";
				// Appending each byte as a number rebuilds a binary string, e.g. bytes {1,0,1}
				// become "101".
				for (byte b : eplain) {
					plain += b;

				}
				// The binary string is parsed in base 2 and then written out as lowercase hex.
				deviceid = Long.parseLong(plain, 2) + "";
				deviceid = Long.toHexString(Long.parseLong(deviceid));
				// A result equal to this literal also falls back to ANDROID_ID.
				if (deviceid.equalsIgnoreCase("17564e847c82870")) {
					deviceid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				}
			}

			did = deviceid + "@bromapp";
			return did;
		} catch (Exception e) {
			String aID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			did = aID + "@bromapp";
		}

		return did;
	}

	/**
	 * Walks input, pairing each byte with the secret byte at spos, which wraps to 0 at the
	 * secret's end. The output array has the secret's length, and an empty secret is rejected with
	 * IllegalArgumentException.
	 */
	private static byte[] xor(byte[] input, byte[] secret) {
		byte[] output = new byte[secret.length];
		if (secret.length == 0) {
			throw new IllegalArgumentException("empty security key");
		}
		int spos = 0;
		for (int pos = 0; pos < input.length; ++pos) {
			output[pos] = (byte) (input[pos] ^ secret[spos]);
			++spos;
			if (spos >= secret.length) {
				spos = 0;
			}
		}
		return output;
	}

	public static void cerrarTeclado(Context context, EditText editText) {
		// Focus is cleared first, so the field does not keep the cursor once the keyboard is
		// hidden through its window token.
		editText.clearFocus();
		InputMethodManager mgr = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public static void abrirTeclado(Context context, EditText editText) {
		// Focus is requested first because showSoftInput targets the focused view; SHOW_IMPLICIT
		// lets the system decline.
		editText.requestFocus();

		InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * A saved "countryConfig" value wins. Otherwise the cached country is returned, and it is
	 * resolved once through getCountryIsoCode if still empty.
	 */
	public static String getCountrySaved(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
		String cSaved = sharedPreferences.getString("countryConfig", "");

		if (cSaved.equalsIgnoreCase("")) {
			if (Utils.getCountry().isEmpty()) {
				Utils.setCountry(getCountryIsoCode(context));
			}
			return Utils.getCountry();
		}

		return cSaved;
	}

	private static void saveSubscriptionStatus(final Context context, int index) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);

		// Stores the topic bucket index that resubscribeToTopic reads back.
		sharedPreferences.edit().putInt("fcm_topic", index).apply();
		Log.v("FCM", "Save Subscribe Status: " + index);

	}

	/**
	 * Returns the saved bucket index, or 0 when no subscription ever succeeded.
	 */
	public static int isSubscribedToTopic(final Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
		int sub = sharedPreferences.getInt("fcm_topic", 0);
		return sub;
	}

	public static void subscribeToTopic(final Context context) {
		// Math.random() is in [0,1), so the result is 1 to 10. Example: 0.37 gives 3.7, cast to 3,
		// plus 1 is 4, which is topic "fcm_awake_4".
		final int subscribe = (int) (Math.random() * 10) + 1;

		FirebaseMessaging.getInstance().subscribeToTopic("fcm_awake_" + subscribe)
				.addOnCompleteListener(task -> {
					if (task.isSuccessful()) {
						// The index is saved only on success, so a failed subscribe leaves the
						// previous value.
						saveSubscriptionStatus(context, subscribe);
						Log.v("FCM", "Subscribe Status: " + subscribe);
						// Success is also sent to Crashlytics as a non-fatal exception named after
						// the topic.
						FirebaseCrashlytics.getInstance().recordException(new Exception("SubscribeTopic_" + subscribe));
					} else {
						FirebaseCrashlytics.getInstance().recordException(new Exception("Error_SubscribeTopic_" + subscribe + ": " + task.getException()));
					}
				});
	}

	public static void resubscribeToTopic(final Context context) {
		// Uses the saved index instead of drawing a new one. With nothing saved this subscribes to
		// "fcm_awake_0".
		final int subscribeSaved = isSubscribedToTopic(context);

		FirebaseMessaging.getInstance().subscribeToTopic("fcm_awake_" + subscribeSaved)
				.addOnCompleteListener(task -> {
					if (task.isSuccessful()) {
						saveSubscriptionStatus(context, subscribeSaved);
						Log.v("FCM", "RESubscribe Status: " + subscribeSaved);
						FirebaseCrashlytics.getInstance().recordException(new Exception("ReSubscribeTopic_" + subscribeSaved));
						try {
							JSONObject params = new JSONObject();
							// The bucket number is sent as MKT_Valor with the ReSubscribeTopic
							// event.
							params.put("MKT_Valor", subscribeSaved);
							Utils.sendEventAnalyticsWithParams(context, "ReSubscribeTopic", params);
						} catch (JSONException e) {
							FirebaseCrashlytics.getInstance().recordException(e);
						}
					} else {
						FirebaseCrashlytics.getInstance().recordException(new Exception("Error_ReSubscribeTopic_" + subscribeSaved + ": "
								+ task.getException()));
					}
				});
	}

	public static void saveFirstDate(Context context) {
		long now = System.currentTimeMillis();
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);

		sharedPreferences.edit().putLong("firstDate", now).apply();
	}

	/**
	 * The first call stores the current time and returns false. Later calls return true once 7
	 * days have passed since then.
	 */
	public static boolean checkFirstDate(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
		long firstDate = sharedPreferences.getLong("firstDate", 0);

		if (firstDate == 0) {
			Utils.saveFirstDate(context);
			return false;
		} else {
			long dif = System.currentTimeMillis() - firstDate;

			// 604800 s is 7 days, and 604800 * 1000 = 604,800,000 ms, which stays below the int
			// limit of about 2.147 billion, so the int product does not overflow.
			return dif >= (604800 * 1000); //7 days

		}
	}

	/**
	 * Same lookup as getCountrySaved, but for the "countrySelectedConfig" key.
	 */
	public static String getCountrySelectedSaved(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
		String cSaved = sharedPreferences.getString("countrySelectedConfig", "");

		if (cSaved.equalsIgnoreCase("")) {
			if (Utils.getCountry().isEmpty()) {
				Utils.setCountry(getCountryIsoCode(context));
			}
			return Utils.getCountry();
		}

		return cSaved;
	}

	public static boolean isFacebookSaved(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
		String facebookId2 = sharedPreferences.getString("facebookId2", "");

		if (!facebookId2.equalsIgnoreCase("")) {
			if (facebookId2.contains("@fb")) {
				return false;
			}
			return true;
		}

		return false;
	}

	public static String getIdentifier(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
		return sharedPreferences.getString("identifier", "");
	}

	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String text) {
		// FROM_HTML_MODE_LEGACY on API 24+ keeps the parsing of the older one-argument call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(text);
		}
	}

	public static boolean isDestroyed(Activity activity) {
		// isDestroyed exists from API 17; older devices always get false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return activity.isDestroyed();
		}
		return false;
	}

	/**
	 * The checks run from cheapest to costliest and return on the first hit: test-keys build tags,
	 * a Superuser.apk file, an su file in known directories, then "which su" run three ways.
	 * Exceptions from the file check are ignored.
	 */
	public static boolean isRooted() {

		String buildTags = Build.TAGS;
		if (buildTags != null && buildTags.contains("test-keys")) {
			return true;
		}

		try {
			File file = new File("/system/app/Superuser.apk");
			if (file.exists()) {
				return true;
			}
		} catch (Exception e) {

		}

		boolean result = findBinary("su");
		if (result) {
			return true;
		}
		result = canExecuteCommand("/system/xbin/which su");
		if (result) {
			return true;
		}
		result = canExecuteCommand("/system/bin/which su");
		if (result) {
			return true;
		}
		result = canExecuteCommand("which su");

		return result;
	}

	/**
	 * Checks only that a file exists at each path, not that it can be run; it stops at the first
	 * match.
	 */
	public static boolean findBinary(String binaryName) {
		boolean found = false;
		String[] places = {"/sbin/", "/system/bin/", "/system/xbin/",
				"/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/",
				"/system/bin/failsafe/", "/data/local/"};
		for (String where : places) {
			if (new File(where + binaryName).exists()) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * True when the command runs and exits with status 0 (which exits 0 only when it finds the
	 * binary). The process is ended and its streams closed either way.
	 */
	private static boolean canExecuteCommand(String command) {
		boolean executed = false;
		try {
			Process process = Runtime.getRuntime().exec(command);
			// waitFor blocks the calling thread until the command exits.
			executed = process.waitFor() == 0;
			process.destroy();
		} catch (Exception e) {

		}

		return executed;
	}

	/**
	 * NameNotFoundException maps to false. On Android 11 and later, packages hidden by
	 * package-visibility rules are also reported as not installed.
	 */
	public static boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Encodes to ISO-8859-1 bytes and decodes them with the default charset, then keeps only
	 * digits. Example: "+34 600-11" gives "3460011". Input with no digits is returned unchanged.
	 */
	public static String getISOString(String input) {
		try {
			byte[] byte_array_sbmsg = input.getBytes("ISO-8859-1");
			String sbmsg = new String(byte_array_sbmsg);

			sbmsg = sbmsg.replaceAll("\\D+", "");

			if (sbmsg.equalsIgnoreCase("")) {
				return input;
			}

			return sbmsg;
		} catch (UnsupportedEncodingException e1) {
			return input;
		}
	}

	/**
	 * Get current locale, also on versions before Android N
	 */
	@SuppressWarnings("deprecation")
	public static Locale getCurrentLocale(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// The first locale in the user's preference list is taken on API 24+.
			return context.getResources().getConfiguration().getLocales().get(0);
		} else {
			return context.getResources().getConfiguration().locale;
		}
	}

	/**
	 * A SIM country is returned uppercase, while locale-derived codes come back lowercase. With no
	 * SIM country the locale country is checked against R.array.countries_codes. A code not in
	 * that list is sent to the server, which may block the calling thread. A "KO" reply or any
	 * exception gives "us", and a null reply keeps the locale code. Example: no SIM and locale FR
	 * with "fr" in the list returns "fr".
	 */
	public static String getCountryIsoCode(Context context) {
		String country_iso = "";
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		country_iso = tm.getSimCountryIso().toUpperCase();

		String[] rl = context.getResources().getStringArray(R.array.countries_codes);
		if (country_iso.isEmpty()) {
			String lang_cc = Locale.getDefault().getCountry();
			// An empty default-locale country falls back to the configuration locale.
			if (lang_cc.isEmpty()) {
				lang_cc = getCurrentLocale(context).getCountry();
			}

			lang_cc = lang_cc.toLowerCase();
			boolean found = false;
			for (String r : rl) {
				if (r.equalsIgnoreCase(lang_cc)) {
					found = true;
					country_iso = lang_cc;
					break;
				}
			}

			if (!found) {
				try {
					final JSONObject data = new JSONObject();
					data.put("cou", lang_cc);

					JSONObject resultJSON = (JSONObject) Request.postRequestCrypt("/lua/bromapp/get_country_config.lua", data, context);

					if (resultJSON != null) {
						String resultado = resultJSON.optString("res");
						if (resultado.equalsIgnoreCase("KO")) {
							country_iso = "us";
						} else {
							country_iso = lang_cc;
						}
					} else {
						country_iso = lang_cc;
					}
				} catch (Exception e) {
					country_iso = "us";
				}
			}
		}

		return country_iso;
	}

	public static String getOriginalDID(Context context) {
		// Always built from ANDROID_ID, ignoring any stored id, so it can differ from getDID.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return androidId + "@bromapp";
	}

	public static void saveLanguage(Context context, String language) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
		sharedPreferences.edit().putString("selected_language", language).apply();
	}

	public static String getSelectedLanguage(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
		// Returns null when unset, unlike most getters here, which default to "".
		return sharedPreferences.getString("selected_language", null);
	}

	public static Typeface getLatoFontRegular(Context context) {
		// Each call loads the font asset again and returns a new Typeface.
		return Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
	}

	/**
	 * Marks a review as pending with its source; showReview clears both values when the flow
	 * completes.
	 */
	public static void setReview(Context context, String fuente) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("showReview", true);
		editor.putString("fuenteValoracion", fuente);
		editor.apply();
	}

	private static final int REVIEW_RETRIES = 3;
	/**
	 * Static counter of consecutive failed review requests, shared by every call.
	 */
	private static int reviewRetries = 0;

	/**
	 * launchReviewFlow needs an Activity, so context must be one. Without Play services the
	 * pending flag is cleared and the case is recorded instead.
	 */
	public static void showReview(Context context) {
		Log.e("ReviewManager", "Show Review");
		if (GCMUtils.checkPlayServices(context)) {
			final ReviewManager manager = ReviewManagerFactory.create(context.getApplicationContext());
			Task<ReviewInfo> request = manager.requestReviewFlow();
			request.addOnCompleteListener(task -> {
				if (task.isSuccessful()) {
					// A successful request resets the retry counter.
					reviewRetries = 0;
					Log.e("ReviewManager", "Task Success");
					ReviewInfo reviewInfo = task.getResult();
					Task<Void> reviewTask = manager.launchReviewFlow((Activity) context, reviewInfo);
					reviewTask.addOnCompleteListener(task2 -> {
						// The review flow has finished: log the event and clear the pending review.
						Log.e("ReviewManager", "Task Complete");
						try {
							final JSONObject params = new JSONObject();
							params.put("MKT_Fuente", Utils.getFuenteValoracion(context));
							Utils.sendEventAnalyticsWithParams(context, "MKT_Valoracion", params);
						} catch (JSONException e1) {
							FirebaseCrashlytics.getInstance().recordException(e1);
						}

						// The completion listener runs on both success and failure, so the pending
						// review is cleared either way.
						SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putBoolean("showReview", false);
						editor.putString("fuenteValoracion", "");
						editor.apply();
					});

					reviewTask.addOnFailureListener(e -> {
						Log.e("ReviewManager", "Task Failure: " + e.getLocalizedMessage());
						Utils.sendEventAnalytics(context, "Valoracion_KO");
						FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Valoracion:" + e.getLocalizedMessage()));
					});

					reviewTask.addOnSuccessListener(task21 -> Log.e("ReviewManager", "Task Success"));
				} else {
					// There was some problem, log the error.
					Log.e("ReviewManager", "Task Not Success");
					Utils.sendEventAnalytics(context, "Valoracion_KO");
					if (task.getException() != null && task.getException().getLocalizedMessage() != null) {
						FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Valoracion:" + task.getException().getLocalizedMessage()));
					} else {
						FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Valoracion Not Sucess"));
					}
				}
			});

			// A failure schedules another full attempt after 5 s on the main looper, at most
			// REVIEW_RETRIES times in a row; a successful request starts the count again.
			request.addOnFailureListener(e -> {
				// Post-increment compares the old value. Failures with the counter at 0, 1 and 2
				// schedule retries and leave it at 3, and the fourth failure sees 3 >= 3 and
				// stops.
				if (reviewRetries++ >= REVIEW_RETRIES) {
					return;
				}
				Log.e("ReviewManager", "Retrying after failure: " + e.getLocalizedMessage());
				// Retry request after a delay
				Handler handler = new Handler(Looper.getMainLooper());
				// Each retry calls showReview again, which starts a new request with fresh
				// listeners.
				handler.postDelayed(() -> showReview(context), 5000);
			});
		} else {
			// Only showReview is cleared here; fuenteValoracion keeps its value.
			SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("showReview", false);
			editor.apply();
			FirebaseCrashlytics.getInstance().recordException(new Exception(("Valoracion_NotPlayStore")));
		}
	}

	public static void setFcm(Context context, String fcmToken) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("tokenFcm", fcmToken);
		editor.apply();
	}

	public static String getFcm(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
		return sharedPreferences.getString("tokenFcm", "");
	}

	public static String getRecommender(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
		return sharedPreferences.getString("recommender", "");
	}

	public static String getFuenteValoracion(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
		return sharedPreferences.getString("fuenteValoracion", "");
	}

	public static void isShowLanguageSelector(boolean status, Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("showLanguageSelector", status);
		editor.apply();
	}

	public static boolean getShowLanguageSelector(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
		// Defaults to true, so the selector shows until false is stored.
		return sharedPreferences.getBoolean("showLanguageSelector", true);
	}

	/**
	 * Builds " v. <versionCode> dd/MM/yyyy HH:mm" from the first install time in the Europe/Madrid
	 * zone. If the package lookup fails, the error is recorded and "" is returned.
	 */
	public static String getVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			long installTime = packageInfo.firstInstallTime;
			int versionCode = packageInfo.versionCode;
			Date date = new Date(installTime);
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			sdf.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
			return " v. " + versionCode + " " + sdf.format(date);
		} catch (PackageManager.NameNotFoundException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return "";
	}

	/**
	 * onPreExecute shows the cached DataStore.lastCredit at once. doInBackground fetches the real
	 * value when online, and onPostExecute updates the label and the cache.
	 */
	public static class RefreshCreditTask extends AsyncTask<Void, Void, String[]> {

		private final Context context;
		private final TextView creditText;
		/**
		 * -99 marks "not fetched", e.g. offline. A fetched value of -99 is also treated as not
		 * fetched and leaves the label alone.
		 */
		int credit = -99;

		public RefreshCreditTask(Context mContext, TextView creditText) {
			this.context = mContext;
			this.creditText = creditText;
		}

		@Override
		protected void onPreExecute() {
			try {
				int user_credit = DataStore.lastCredit;
				String credito = String.format(context.getResources().getString(R.string.creditos), user_credit);
				creditText.setText(credito);
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}

		@Override
		protected String[] doInBackground(Void... params) {
			// Offline, credit keeps -99. The result array is null every time, and the value
			// travels through the field instead.
			if (Utils.isNetworkAvailable(context)) {
				String DID = Utils.getDID(context);
				credit = CreditDao.getUserCredit(DID, context);
				Log.v("MainActivity", "RefreshCredit returns: " + credit);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] data) {
			if (credit != -99) {
				String creditoText = String.format(context.getResources().getString(R.string.creditos), credit);
				creditText.setText(creditoText);
				// The cache is updated only after a fetch, so the next task starts from the latest
				// shown value.
				DataStore.lastCredit = credit;
			}

		}
	}
}
