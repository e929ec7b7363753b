/*
 * Static helpers for the app's screens and services: date and duration formatting, network checks,
 * placing phone calls, and storing credit and special-offer data. The ISO parsers all share one
 * ISO_FORMAT instance and lock on it for each parse. makeCall tries up to four call intents
 * through dialNumber, stopping at the first one that starts. updateCredit and updateSpecialOffer
 * write into AppPreferences and default SharedPreferences, then post EventBus events so listeners
 * can refresh.
 */
package com.bravirio.de.utils;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bravirio.de.api.request.GetCertsRequest;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.events.LoadCreditEvent;
import com.bravirio.de.events.FlagEvent;
import com.bravirio.de.gui.dialogs.NetworkSettingsDialog;
import com.bravirio.de.json.entities.Credit;
import com.bravirio.de.json.entities.GetAccountDataSpecialOffer;
import com.bravirio.de.sip.R;
import com.bravirio.de.tasks2.StringListSaveTask;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;

import app.text.TextHelpers;
import org.apache.http.conn.util.InetAddressUtils;
import org.greenrobot.eventbus.EventBus;

public class AppUtils {
	
	public static final int NONE = 0;

	/**
	 * Set Click Listners for View Objects
	 * 
	 * @param listener
	 *            - OnClickListner
	 * @param views
	 *            - Collection of Views
	 */
	public static void setClickListeners(View.OnClickListener listener,
			View... views) {
		// Null entries are skipped, so optional views can be passed without checking them first.
		for (View v : views) {
			if (v != null) {
				v.setOnClickListener(listener);
			}
		}
	}

	/**
	 * Method for initiating phone call
	 * 
	 * @param context
	 *            Application Context
	 * @param number
	 *            Phone number
	 * @param specifyTask
	 *            Whether to add the new-task and from-background flags
	 * @param includePackage
	 *            Whether to target the telecom package
	 */
	private static void dialNumber(Context context, String number,
			boolean specifyTask, boolean includePackage) throws Exception {
		// Starts an ACTION_CALL intent for a "tel:" URI. Any exception from startActivity reaches
		// the caller, and makeCall relies on that to try the next variant.
		Intent intent = new Intent(Intent.ACTION_CALL);
		if (includePackage) {
			intent.setPackage("com.android.server.telecom");
		}
		intent.setData(Uri.parse("tel:" + number));
		if (specifyTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		}
		context.startActivity(intent);
	}

	/**
	 * An empty language leaves the locale unchanged. Otherwise a language-only Locale becomes the
	 * JVM default and the resources configuration.
	 */
	public static void setLanguage(Context context, String language) {
		if (com.bravirio.de.utils.Helpers.isNotEmpty(language)) {
			Locale locale = new Locale(language, "");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			context.getResources().updateConfiguration(config,
					context.getResources().getDisplayMetrics());
			// force refresh
			Intent intent = new Intent();
			// The app-widget update broadcast asks widgets to redraw with the new locale's
			// strings.
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Turns a server timestamp into a chat-style label. A time from today gives "HH:mm". A time
	 * from yesterday gives "Yesterday". A time from the same week of the same year gives the
	 * weekday name plus "HH:mm". Anything older gives "yyyy.MM.dd HH:mm". An empty or unparsable
	 * input returns "".
	 */
	public static String formatMessageTime(String fDate) {
		if (com.bravirio.de.utils.Helpers.isEmpty(fDate))
			return "";
		// "T" becomes a space and everything after a "+" is dropped, so the offset is discarded
		// and the remaining wall time is read as UTC.
		String[] out = fDate.replace("T", " ").split("\\+");
		String ret = "";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = null;
		try {
			date = format.parse(out[0]);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		Calendar calendar = Calendar.getInstance();
		TimeZone tz = calendar.getTimeZone();

		tz.getDisplayName(); // (i.e. Pacific Standard Time)
		tz.getID(); // (i.e. America/Los_Angeles)
		tz.getRawOffset(); // (in MILLIseconds)

		SimpleDateFormat hourMinute = new SimpleDateFormat("HH:mm");

		hourMinute.setTimeZone(tz);
		boolean isToday = DateUtils.isToday(date.getTime());
		if (isToday) {
			ret = hourMinute.format(date);
		} else {
			// Adding one day to the message time lands in today only when the message was sent
			// yesterday.
			boolean isYesterday = DateUtils.isToday(date.getTime()
					+ DateUtils.DAY_IN_MILLIS);
			if (isYesterday) {
				return "Yesterday";
			}
			Calendar cal = Calendar.getInstance(); // locale-specific
			int thisWeek = cal.get(Calendar.WEEK_OF_YEAR);
			int thisYear = cal.get(Calendar.YEAR);
			Calendar msgCal = Calendar.getInstance();
			msgCal.setTime(date);
			int msgWeek = msgCal.get(Calendar.WEEK_OF_YEAR);
			int msgYear = msgCal.get(Calendar.YEAR);
			// Both the week of the year and the year must match. Otherwise the same week number
			// from another year would count as this week.
			boolean isThisWeek = thisWeek == msgWeek && thisYear == msgYear;
			if (isThisWeek) {
				ret = android.text.format.DateFormat.format("EEEE", date) + " "
						+ hourMinute.format(date);
			} else {
				// Formats the older dates in the device time zone, so the label shows local wall
				// time rather than the UTC value that was parsed.
				format = new SimpleDateFormat("yyyy.MM.dd HH:mm");
				format.setTimeZone(tz);
				ret = format.format(date);
			}
		}
		return ret;
	}

	/**
	 * Returns local midnight at the start of the current day, with all fields below the hour
	 * cleared as well.
	 */
	public static long todayStartMillis() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		return calendar.getTimeInMillis();
	}

	public static int getScreenHeight(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.y;
	}

	/**
	 * These timestamp formatters use the default locale and time zone, and return null if
	 * formatting throws IllegalArgumentException.
	 */
	public static String formatDayMonth(long timeStamp) {
		DateFormat format = new SimpleDateFormat("dd.MM.");
		try {
			return format.format(new Date(timeStamp));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Expects an RFC 822 offset such as "+0100" after the seconds. SimpleDateFormat is not
	 * thread-safe, so every method that parses with this shared instance synchronizes on it.
	 */
	static final DateFormat ISO_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssZ");

	public static String formatDayMonthFromIso(String isoDate) {
		String ret = null;
		DateFormat inFormat = ISO_FORMAT;
		synchronized (inFormat) {
			try {
				SimpleDateFormat outlFormat = new SimpleDateFormat("dd.MM.",
						Locale.getDefault());
				Date dt = inFormat.parse(isoDate);
				ret = outlFormat.format(dt);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public static String formatTime(long timeStamp) {
		DateFormat format = new SimpleDateFormat("HH:mm");
		try {
			return format.format(new Date(timeStamp));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static String formatTimeFromIso(String isoDate) {
		String ret = null;
		DateFormat inFormat = ISO_FORMAT;
		synchronized (inFormat) {
			try {
				SimpleDateFormat outlFormat = new SimpleDateFormat("HH:mm",
						Locale.getDefault());
				Date dt = inFormat.parse(isoDate);
				ret = outlFormat.format(dt);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public static String formatDateFromIso(String isoDate) {
		String ret = null;
		DateFormat inFormat = ISO_FORMAT;
		synchronized (inFormat) {
			try {
				SimpleDateFormat outlFormat = new SimpleDateFormat(
						"dd.MM.yyyy", Locale.getDefault());
				Date dt = inFormat.parse(isoDate);
				ret = outlFormat.format(dt);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Returns null when parsing fails. It returns the marker "stop" when the parsed time is
	 * earlier than toEarly, and otherwise the long date in the default locale.
	 */
	public static String formatLongDate(String isoDate, long toEarly) {
		String ret = null;
		DateFormat inFormat = ISO_FORMAT;
		synchronized (inFormat) {
			try {
				SimpleDateFormat outlFormat = new SimpleDateFormat(
						"dd. MMMM yyyy", Locale.getDefault());
				Date dt = inFormat.parse(isoDate);
				if (dt.getTime() >= toEarly) {
					ret = outlFormat.format(dt);
				} else {
					ret = "stop";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public static String formatDate(long timeStamp) {
		DateFormat format = new SimpleDateFormat("d.MM.yyyy");
		try {
			return format.format(new Date(timeStamp));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Splits seconds into zero-padded hours, minutes and seconds: 3725 becomes 01:02:05. Hours are
	 * not capped, so 360000 becomes 100:00:00.
	 */
	public static String formatDuration(long seconds) {
		String hours = String.valueOf(seconds / 3600).trim();
		seconds = seconds % 3600;

		String mins = String.valueOf(seconds / 60).trim();
		String secs = String.valueOf(seconds % 60).trim();

		if (hours.length() < 2) {
			hours = TextHelpers.concatTwo("0", hours);
		}
		if (mins.length() < 2) {
			mins = TextHelpers.concatTwo("0", mins);
		}
		if (secs.length() < 2) {
			secs = TextHelpers.concatTwo("0", secs);
		}

		return hours + ":" + mins + ":" + secs;
	}

	/**
	 * The duration given in milliseconds, as formatDuration writes it.
	 */
	public static String formatTimeHMS(long millis) {
		return formatDuration(millis / 1000);
	}

	/**
	 * Walks the interfaces in the order the system lists them and returns the first non-loopback
	 * IPv4 address. It returns "" when there is none or when enumeration throws.
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(inetAddress
									.getHostAddress())) {
						return inetAddress.getHostAddress();

					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns 0 when parsing fails. updateSpecialOffer compares this result against a stored
	 * expiry that also defaults to 0.
	 */
	public static long parseIsoToMillis(String dateStr) {
		long ret = 0;
		DateFormat inFormat = ISO_FORMAT;
		synchronized (inFormat) {
			try {
				Date dt = inFormat.parse(dateStr);
				ret = dt.getTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Reports whether any network reports CONNECTED, and shows a NetworkSettingsDialog with
	 * msgResource when none does. A null activity or a negative resource skips the check entirely
	 * and returns false.
	 */
	public static boolean checkNetworkConnected(Activity activity,
			int msgResource) {
		boolean isNetworkAvailable = false;
		if (activity != null && msgResource > -1) {
			ConnectivityManager cm = (ConnectivityManager) activity
					.getApplicationContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);
			// test for connection
			if (cm != null) {
				NetworkInfo[] netInfo = cm.getAllNetworkInfo();
				if (netInfo != null) {
					for (NetworkInfo ni : netInfo) {
						if (ni.getState() == NetworkInfo.State.CONNECTED) {
							isNetworkAvailable = true;
							break;
						}
					}
				}
			}
			if (!isNetworkAvailable) {
				NetworkSettingsDialog dialog = new NetworkSettingsDialog(
						activity, msgResource,
						R.string.network_btn_ok_settings);
				dialog.build();
				dialog.show();
			}
		}
		return isNetworkAvailable;
	}
	
	/**
	 * Uses the same CONNECTED scan as checkNetworkConnected, but shows no dialog and takes any
	 * Context.
	 */
	public static boolean isNetworkConnected(Context c) {
		boolean isNetworkAvailable = false;
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// test for connection
		if (cm != null) {
			NetworkInfo[] netInfo = cm.getAllNetworkInfo();
			if (netInfo != null) {
				for (NetworkInfo ni : netInfo) {
					if (ni.getState() == NetworkInfo.State.CONNECTED) {
						isNetworkAvailable = true;
						break;
					}
				}
			}
		}
		return isNetworkAvailable;
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager inputManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Whitespace is stripped from the number first. The call intent is then tried as: new-task
	 * flags only, flags plus the telecom package, package only, and finally neither. The "Error"
	 * toast appears only if all four fail.
	 */
	public static void makeCall(Context context, String number) {
		Logger.log("BravirioUtils", "makeCall", Logger.LogLevel.OK);
		if (context != null && com.bravirio.de.utils.Helpers.isNotEmpty(number)) {
			boolean success = false;
			try {
				number = number.replaceAll("\\s+", "");
				// The MAKE_CALL flag is stored before any attempt, so it is set even if every
				// attempt fails.
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putBoolean("MAKE_CALL", true).apply();
				dialNumber(context, number, true, false);
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!success)
				try {
					dialNumber(context, number, true, true);
					success = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			if (!success)
				try {
					dialNumber(context, number, false, true);
					success = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			if (!success) {
				try {
					dialNumber(context, number, false, false);
					success = true;
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
				}
			}
		}
		Logger.log("BravirioUtils", "makeCall END", Logger.LogLevel.OK);
	}

	/**
	 * Does nothing below API 24, where registerDefaultNetworkCallback is unavailable. From then
	 * on, each time a default network becomes available, a certificate request is saved on the
	 * thread-pool executor.
	 */
	public static void registerNetworkCallback(final Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return;
		}
		connectivityManager
				.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
					@Override
					public void onAvailable(Network network) {
						// The context given at registration must be a ContextWrapper. The cast
						// runs inside the callback, each time a network becomes available.
						AsyncTask<Void, Void, Boolean> task = new StringListSaveTask(
								(ContextWrapper) context, new GetCertsRequest());
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

					@Override
					public void onLost(Network network) {
					}
				});
	}

	/**
	 * Nothing is stored unless the credit has a value and a non-empty currency.
	 */
	public static void updateCredit(Context context, Credit credit) {
		if (credit != null && com.bravirio.de.utils.Helpers.isPresent(credit.getValue())
				&& com.bravirio.de.utils.Helpers.isNotEmpty(credit.getCurrency())) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			// "CREDIT" is read before AppPreferences.setCredit runs. When the balance drops from
			// positive to zero or below, the top-up dialog flag is cleared so the dialog can be
			// checked again.
			if (credit.getValue() <= 0
					&& settings.getFloat("CREDIT", 0.0f) > 0) {
				settings.edit()
						.putBoolean("DIALOG_TOPUP_CHECKED",
								false).apply();
			}
			AppPreferences.setCredit(context,
					credit.getValue());
			AppPreferences.setCurrency(context,
					credit.getCurrency());
			// After saving, it posts a FINISH credit event, then sends a widget update and the
			// custom REFRESH_CREDIT broadcast so other components re-read the new values.
			EventBus.getDefault().post(
					new LoadCreditEvent(LoadCreditEvent.Status.FINISH));
			// force refresh
			Intent intent = new Intent();
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			context.sendBroadcast(intent);
			Intent refreshIntent = new Intent();
			refreshIntent.setAction("com.bravirio.de.action.REFRESH_CREDIT");
			context.sendBroadcast(refreshIntent);
		}
	}

	/**
	 * The invoice count is stored whatever the offer is. A missing offer, a disabled offer, or an
	 * empty expiry date marks the offer dismissed, marks its dialog as shown, disables it, and
	 * posts FlagEvent(false).
	 */
	public static void updateSpecialOffer(Context context,
			GetAccountDataSpecialOffer offer, int invoices) {
		AppPreferences.setInvoiceCount(context,
				invoices);
		if (offer == null || !offer.isEnabled()
				|| !com.bravirio.de.utils.Helpers.isNotEmpty(offer.getExpiryDate())) {
			AppPreferences.setDismissedTopupDiscount(context,
					true);
			AppPreferences.setTopupDiscountDialogDisplayed(
					context, true);
			AppPreferences.setOfferEnabled(context,
					false);
			EventBus.getDefault().post(new FlagEvent(false));
		} else {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			long newOfferExpire = parseIsoToMillis(offer.getExpiryDate());
			long offerExpire = settings.getLong("OFFER_EXPIRE", 0);
			// An expiry later than the stored one counts as a new offer, so the dismissed and
			// dialog-shown flags are cleared. An unparsable expiry gives 0 and does not reset
			// them.
			if (newOfferExpire > offerExpire) {
				AppPreferences.setDismissedTopupDiscount(
						context, false);
				AppPreferences.setTopupDiscountDialogDisplayed(
						context, false);
			}
			AppPreferences.setOfferEnabled(context,
					offer.isEnabled());
			AppPreferences.setOfferExpire(context,
					newOfferExpire);
			AppPreferences.setOfferPercentage(context,
					offer.getBonusPercentage());
			EventBus.getDefault().post(new FlagEvent(offer.isEnabled()));
		}
	}

	/**
	 * Returns up to five keys in descending value order. The given map is emptied, because each
	 * matched key is removed from it.
	 */
	public static ArrayList<String> topFiveKeys(HashMap<String, Integer> map) {
		ArrayList<String> keys = new ArrayList<>(map.keySet());
		ArrayList<Integer> values = new ArrayList<>(map.values());

		// sort list in ascending order
		Collections.sort(values);
		Collections.sort(keys);

		ArrayList<String> topFiveKeys = new ArrayList<>();

		// compare numbers in values list with map values
		for (Integer hold : values) {
			// iterate through every key in the list in reverse order
			ListIterator<String> keysIterator = keys
					.listIterator(keys.size());
			while (keysIterator.hasPrevious()) {
				String key = keysIterator.previous();
				// For each value in ascending order, the first match is the alphabetically last
				// unused key with that value. Inserting it at the front gives descending values,
				// with ties in alphabetical order. For {a:1, b:3, c:3} the result is [b, c, a].
				if (map.get(key).equals(hold)) {
					// remove the key-value pairs from original collections
					map.remove(key);
					keys.remove(key);
					// add the keys to top five keylist
					topFiveKeys.add(0, key);
					break;
				}
			}
		}
		// Copying the subList gives an independent list holding only the first five keys.
		if (topFiveKeys.size() >= 5) {
			return new ArrayList<>(topFiveKeys.subList(0, 5));
		} else
			return topFiveKeys;
	}
}
