/*
 * Keeps the app's settings in static fields that mirror keys in the default SharedPreferences, so
 * any code in the process can read them without a Context. loadPreferences() fills the fields from
 * storage, applies a fixed default for each missing key, and then sets loaded. It also derives
 * some values that are not stored: the display language comes from the device locale and the
 * installed version code comes from the package manager. Setters update their field before writing
 * their key, while a few setters and the reset methods change memory only, so those values return
 * to the stored ones on the next load. Exit and trunk code lists are stored as comma-joined
 * strings and split into arrays lazily when first asked for.
 */
package com.bravirio.de.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.bravirio.de.json.entities.PhoneNumberEntry;
import com.bravirio.de.utils.AppState;
import com.bravirio.de.utils.PhoneNumberUtils;
import com.bravirio.de.utils.UpdateDialogs;
import com.bravirio.de.utils.Helpers;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Process-wide static cache of app settings backed by the default SharedPreferences. Getters only
 * read the static fields, so they return null, 0 or false until loadPreferences() has run. Setters write the
 * field and the matching key together. Most use commit(), which blocks until written; those using
 * apply() write in the background.
 */
public class AppPreferences {

    /**
     * Public and writable from anywhere; loadPreferences() reads it from APP_CLIENT_ID, and
     * createAppClientId replaces it with a new hash and stores that.
     */
    public static String appClientId;
    public static boolean debugEnabled = false;
    /**
     * Becomes true near the end of loadPreferences(); isFirstTime and isMixpanelIdentified are
     * still read after it is set.
     */
    public static boolean loaded = false;
    public static String pendingNumber;

    /**
     * Raw stored id; getAccountId returns null in place of any value Helpers.isNotEmpty rejects.
     */
    private static String accountId;
    private static boolean accountLocked;
    /**
     * Holds -1 when no CREDIT key is stored.
     */
    private static float credit;
    private static String cli;
    /**
     * Cached split of exitCode; saveExitAndTrunkCodes sets it to null so that getExitCodes splits
     * the new string on its next call.
     */
    private static String[] exitCodes;
    private static String exitCode;
    /**
     * Cached result of getTrunkCodes, filled only when the split yields at most one real code;
     * saveExitAndTrunkCodes sets it to null.
     */
    private static ArrayList<String> trunkCodes;
    private static String trunkCode;
    private static String cliPrefix;
    private static String country3LetterCode;
    private static String country2LetterCode;
    private static String currency;
    private static String email;
    private static boolean freeCallDialogDisplayed;
    private static boolean dismissedFreeCall;
    private static boolean topupDiscountDialogDisplayed;
    private static boolean dismissedTopupDiscount;
    private static boolean messageSwitch;
    private static String password;
    private static String user;
    private static boolean isNewCustomer;
    /**
     * Holds -1 when no CUSTOMER_ID key is stored.
     */
    private static int customerId;
    /**
     * Written by setCountryId under NODE_ID and loaded with -1 as its default.
     */
    private static int nodeId;
    private static String ownNumber;
    /**
     * Version code saved by the last updateAppVersion; 0 means none was saved, which makes
     * isAppUpdated return false.
     */
    private static int appVersion;
    /**
     * Also decides needsRegistration and masks skipRegistration in isRegistrationSkipped.
     */
    private static boolean registered;
    private static String sipUser;
    private static String sipPassword;
    private static double uploadSpeed;
    private static double uploadTime;
    private static double downloadSpeed;
    private static double downloadTime;
    private static int latency;
    /**
     * Loaded with 1 as its default, the same value resetSipStatus sets in memory.
     */
    private static int sipRetry;
    private static boolean showLanguageChooser;
    private static String appLanguageCode;
    private static String language;
    private static String language3LetterCode;
    private static String pushToken;
    private static boolean gcmPushTokenChanged;
    private static String fbAccessToken;
    private static String fbUserId;
    /**
     * Seconds since the epoch, or -1 when no call list request is recorded.
     */
    private static long lastCallListRequestTimestamp;
    private static boolean offerEnabled;
    private static long offerExpire;
    private static int offerPercentage;
    private static boolean isFirstTime;
    private static int invoiceCount;
    private static boolean skipRegistration;
    /**
     * Loaded with true as its default, so it reads as validated until setPhoneNumbers stores a
     * result.
     */
    private static boolean cliValidated;

    /**
     * Read from the package manager in loadPreferences() and updateAppVersion; it stays 0 if the
     * package lookup fails in a fresh process.
     */
    private static int installedVersionCode;
    private static boolean isMixpanelIdentified;

    /**
     * Prefix to CLI map; setValidationNumber leaves exactly one entry, while loadPreferences()
     * adds stored entries without clearing the map first.
     */
    private static HashMap<String, String> validationNumbers = new HashMap<String, String>();
    /**
     * Prefix to list of CLIs, stored as a JSON object whose values are arrays.
     */
    private static HashMap<String, ArrayList<String>> validationNumberMap = new HashMap<String, ArrayList<String>>();

    /**
     * These three flags are only read from storage in loadPreferences(); no method here writes
     * their keys.
     */
    private static  boolean shouldUpdate;
    private static  boolean shouldForceUpdate;
    private static  boolean shouldShowNewIntro;
    private static int validationCheckCount;
    private static String validatedCliWithoutCountryCode;
    private static String validatedCountryCode;

    private static String preValidatedCountryCode;
    private static String preValidatedCliWithoutCountryCode;


    public static int getOfferPercentage() {
        return offerPercentage;
    }


    public static void setFbUserId(Context context, String userId) {
        fbUserId = userId;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("FB_USER_ID", userId).commit();
    }


    public static String getOwnNumber() {
        return ownNumber;
    }


    public static void setDismissedFreeCall(Context context, boolean dismissed) {
        dismissedFreeCall = dismissed;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("DISMISSED_FREE_CALL", dismissed).commit();
    }


    public static String getPassword() {
        return password;
    }


    public static void setFreeCallDialogDisplayed(Context context, boolean displayed) {
        freeCallDialogDisplayed = displayed;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("FREE_CALL_DIALOG_DISPLAYED", displayed).commit();
    }


    public static String getPreValidatedCliWithoutCountryCode() {
        return preValidatedCliWithoutCountryCode;
    }


    public static void setGcmPushTokenChanged(Context context, boolean changed) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        gcmPushTokenChanged = changed;
        pref.edit().putBoolean("GCM_PUSH_TOKEN_CHANGED", changed).commit();
    }


    public static String getPreValidatedCountryCode() {
        return preValidatedCountryCode;
    }


    public static void setInvoiceCount(Context context, int count) {
        invoiceCount = count;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("INVOICE_COUNT", count).commit();
    }


    public static int getAppVersion() {
        return appVersion;
    }


    /**
     * loadPreferences() treats a missing IS_FIRST_TIME as true, so the app counts as first time
     * until false is stored here.
     */
    public static void setFirstTime(Context context, boolean firstTime) {
        isFirstTime = firstTime;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("IS_FIRST_TIME", firstTime).commit();
    }

    public static String getSipPassword() { return sipPassword; }


    public static void setMessageSwitch(Context context, boolean enabled) {
        messageSwitch = enabled;
        // apply() returns at once and writes in the background. loadPreferences() defaults the
        // switch to true, so it counts as on until false is stored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("MESSAGE_SWITCH", enabled).apply();
    }


    public static int getSipRetry() {
        return sipRetry;
    }


    public static void setMixpanelIdentified(Context context, boolean identified) {
        isMixpanelIdentified = identified;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("IS_MIXPANEL_IDENTIFIED", identified).commit();
    }


    public static String getSipUser() {
        return sipUser;
    }


    /**
     * Integer division truncates, e.g. 5,999 ms gives 5 s. The value -1 is what loadPreferences() and
     * resetLastCallListRequestTimestamp use when no request is recorded.
     */
    public static void updateCallListRequestTimestamp(Context context) {
        // stored in seconds
        lastCallListRequestTimestamp = System.currentTimeMillis() / 1000L;
        // apply() queues the disk write; the field already holds the new value when this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("LAST_CALL_LIST_REQUEST_TIMESTAMP", lastCallListRequestTimestamp).apply();
    }


    /**
     * Returns the live map rather than a copy, so a caller's changes alter this class's state but
     * reach storage only when a setter rewrites the key.
     */
    public static HashMap<String, String> getValidationNumbers() {
        return validationNumbers;
    }


    public static void setLatency(Context context, int value) {
        latency = value;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("LATENCY", value).apply();
    }


    /**
     * Also the live map; a caller who adds to a list here changes memory only, until the next
     * addValidationNumber stores the whole map.
     */
    public static HashMap<String, ArrayList<String>> getValidationNumberMap() {
        return validationNumberMap;
    }


    public static void setNewCustomer(Context context, boolean newCustomer) {
        isNewCustomer = newCustomer;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("IS_NEW_CUSTOMER", newCustomer).commit();
    }

    public static double getUploadSpeed() {
        return uploadSpeed;
    }


    public static void setCountryId(Context context, int id) {
        nodeId = id;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("NODE_ID", id).commit();
    }


    public static double getUploadTime() {
        return uploadTime;
    }


    public static void setOfferEnabled(Context context, boolean enabled) {
        offerEnabled = enabled;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("OFFER_ENABLED", enabled).commit();
    }


    public static String getUser() {
        return user;
    }


    /**
     * loadPreferences() falls back to 0L when no OFFER_EXPIRE key is stored.
     */
    public static void setOfferExpire(Context context, long expire) {
        offerExpire = expire;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("OFFER_EXPIRE", expire).commit();
    }


    public static String getValidatedCliWithoutCountryCode() {
        return validatedCliWithoutCountryCode;
    }


    public static void setOfferPercentage(Context context, int percentage) {
        offerPercentage = percentage;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("OFFER_PERCENTAGE", percentage).commit();
    }


    public static String getValidatedCountryCode() {
        return validatedCountryCode;
    }


    public static void setOwnNumber(Context context, String number) {
        ownNumber = number;
        // loadPreferences() does not read OWN_NUMBER, so getOwnNumber returns null after a restart
        // until this setter runs again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("OWN_NUMBER", number).apply();
    }


    public static int getValidationCheckCount() {
        return validationCheckCount;
    }


    /**
     * The field always takes the new value, but the key is written only when Helpers.isNotEmpty accepts it;
     * otherwise the previously stored password returns on the next loadPreferences(). setSipPassword,
     * setSipUser, setUser, setAccountId, setCli, setCurrency, setEmail and setCliPrefix follow the
     * same rule.
     */
    public static void setPassword(Context context, String str) {
        password = str;

        if (Helpers.isNotEmpty(str)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PASSWORD", str).commit();
        }
    }


    public static boolean isGcmPushTokenChanged() {
        return gcmPushTokenChanged;
    }


    /**
     * Joins each array with commas, e.g. {"00","011"} gives "00,011", and an empty array gives "".
     * A null element is concatenated as the text "null", which getTrunkCodes reads back as its
     * no-trunk-code entry. Both keys are written in one commit, and only when Helpers.isNotEmpty accepts both
     * lists; otherwise only the in-memory values change.
     */
    public static void saveExitAndTrunkCodes(Context context, String[] exitCodesArray, String[] trunkCodesArray) {
        // Both arrays must be non-null; reading the length of a null array throws
        // NullPointerException before anything changes.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String exitCodeList = "";
        String trunkCodeList = "";

        // join both arrays into comma separated lists
        for (int i = 0; i < exitCodesArray.length; i++) {
            // The last element gets no trailing comma. Because String.split drops trailing empty
            // strings, {"00",""} joins to "00," and reads back as just {"00"}.
            if (i < exitCodesArray.length - 1) {
                exitCodeList = exitCodeList + exitCodesArray[i] + ",";
            } else {
                exitCodeList = exitCodeList + exitCodesArray[i];
            }
        }

        for (int i = 0; i < trunkCodesArray.length; i++) {
            if (i < trunkCodesArray.length - 1) {
                trunkCodeList = trunkCodeList + trunkCodesArray[i] + ",";
            } else {
                trunkCodeList = trunkCodeList + trunkCodesArray[i];
            }
        }

        exitCode = exitCodeList;
        trunkCode = trunkCodeList;
        // Without this reset the getters would keep returning arrays split from the previous
        // strings.
        exitCodes = null;
        trunkCodes = null;

        if (Helpers.isNotEmpty(exitCodeList) && Helpers.isNotEmpty(trunkCodeList)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("EXIT_CODE", exitCode);
            editor.putString("TRUNK_CODE", trunkCode);
            editor.commit();
        }
    }


    public static boolean isAccountLocked() {
        return accountLocked;
    }


    public static void setPreValidatedCliWithoutCountryCode(Context context, String str) {
        preValidatedCliWithoutCountryCode = str;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PRE_VALIDATED_CLI_WITHOUT_COUNTRY_CODE", str).commit();
    }


    /**
     * Needs both conditions, so after setRegistered(true) it returns false even while
     * SKIP_REGISTRATION stays true.
     */
    public static boolean isRegistrationSkipped() {
        return skipRegistration && !registered;
    }


    public static void setPreValidatedCountryCode(Context context, String str) {
        preValidatedCountryCode = str;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PRE_VALIDATED_COUNTRY_CODE", str).commit();
    }


    public static boolean isCliValidated() {
        return cliValidated;
    }


    public static void setRegistered(Context context, boolean value) {
        registered = value;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("REGISTERED", value).commit();
    }


    public static boolean isFirstTime() {
        return isFirstTime;
    }


    public static void setSipPassword(Context context, String str) {
        sipPassword = str;

        if (Helpers.isNotEmpty(str)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SIP_PASSWORD", str).commit();
        }
    }


    public static boolean isDismissedFreeCall() {
        return dismissedFreeCall;
    }


    public static void setSipRetry(Context context, int retry) {
        sipRetry = retry;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("SIP_RETRY", retry).commit();
    }


    public static boolean isMixpanelIdentified() {
        return isMixpanelIdentified;
    }


    public static void setSipUser(Context context, String str) {
        sipUser = str;

        if (Helpers.isNotEmpty(str)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SIP_USER", str).commit();
        }
    }


    public static boolean isNewCustomer() {
        return isNewCustomer;
    }


    public static void setSkipRegistration(Context context, boolean skip) {
        skipRegistration = skip;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SKIP_REGISTRATION", skip).commit();
    }


    public static boolean isOfferEnabled() {
        return offerEnabled;
    }


    public static void setDismissedTopupDiscount(Context context, boolean dismissed) {
        dismissedTopupDiscount = dismissed;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("DISMISSED_TOPUP_DISCOUNT", dismissed).commit();
    }

    /**
     * Replaces the whole map with this single pair and stores it as a JSON object, e.g.
     * {"49":"111"}; loadPreferences() reads it back key by key as strings.
     */
    public static void setValidationNumber(Context context, String prefix, String cli) {
        validationNumbers.clear();
        validationNumbers.put(prefix, cli);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        JSONObject jsonObject = new JSONObject(validationNumbers);

        // This key holds plain string values, while VALIDATION_NUMBER_MAP holds arrays;
        // loadPreferences() reads the two with different parsers.
        pref.edit().putString("VALIDATION_NUMBERS", jsonObject.toString()).commit();
    }


    public static boolean isRegistered() {
        return registered;
    }


    public static void setTopupDiscountDialogDisplayed(Context context, boolean displayed) {
        topupDiscountDialogDisplayed = displayed;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("TOPUP_DISCOUNT_DIALOG_DISPLAYED", topupDiscountDialogDisplayed).commit();
    }

    /**
     * Appends to the prefix's list, creating the list on first use. The whole map is then
     * rewritten as JSON with arrays as values, e.g. {"49":["111","222"]}, which loadPreferences() parses back
     * with Jackson.
     */
    public static void addValidationNumber(Context context, String prefix, String cli) {
        // Duplicates are kept: adding "111" twice under "49" gives ["111","111"].
        if (validationNumberMap.containsKey(prefix)) {
            validationNumberMap.get(prefix).add(cli);
        } else {
            ArrayList<String> clis = new ArrayList<String>();
            clis.add(cli);

            validationNumberMap.put(prefix, clis);
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        JSONObject jsonObject = new JSONObject(validationNumberMap);

        // The whole map is serialized on each call, so after the commit the key matches memory for
        // every prefix, not just this one.
        pref.edit().putString("VALIDATION_NUMBER_MAP", jsonObject.toString()).commit();
    }


    public static boolean isShowLanguageChooser() {
        return showLanguageChooser;
    }


    /**
     * Memory only. In this class only resetSpeedStats writes the speed and time keys, so
     * after a restart loadPreferences() returns the values saved there.
     */
    public static void setUploadSpeed(double speed) { uploadSpeed = speed; }


    /**
     * Returns null unless Helpers.isNotEmpty accepts the stored id.
     */
    public static String getAccountId() {
        return Helpers.isNotEmpty(accountId) ? accountId : null;
    }


    public static boolean isSkipRegistration() {
        return skipRegistration;
    }


    /**
     * Memory only, like setUploadSpeed; a restart restores the values resetSpeedStats last stored.
     */
    public static void setUploadTime(double time) {
        uploadTime = time;
    }


    public static String getAppLanguageCode() {
        return appLanguageCode;
    }


    public static boolean isDismissedTopupDiscount() {
        return dismissedTopupDiscount;
    }


    public static void setUser(Context context, String str) {
        user = str;

        if (Helpers.isNotEmpty(str)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("USER", str).commit();
        }
    }


    public static String getCliPrefix() {
        return cliPrefix;
    }


    /**
     * Re-reads the stored keys into the fields, each with a fixed default for a missing key. It
     * parses the two validation-number JSON strings and chooses the language from the device
     * locale. It then reads the installed version code from the package manager and sets loaded. A
     * second call re-reads storage: validationNumberMap is cleared first, but validationNumbers
     * keeps its entries and receives the stored ones on top. The application context resolves to
     * the same default preferences file the setters use.
     */
    public static void loadPreferences(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // SharedPreferences has no double type, so doubles are kept as their 64-bit pattern in a
        // long; 0.0 maps to 0L and back. These keys must match the ones resetSpeedStats
        // writes.
        uploadSpeed = Double.longBitsToDouble(pref.getLong("UPLOAD_SPEED", Double.doubleToLongBits(0)));
        uploadTime = Double.longBitsToDouble(pref.getLong("UPLOAD_TIME", Double.doubleToLongBits(0)));
        downloadSpeed = Double.longBitsToDouble(pref.getLong("DOWNLOAD_SPEED", Double.doubleToLongBits(0)));
        downloadTime = Double.longBitsToDouble(pref.getLong("DOWNLOAD_TIME", Double.doubleToLongBits(0)));
        latency = pref.getInt("LATENCY", 0);
        sipUser = pref.getString("SIP_USER", null);
        sipPassword = pref.getString("SIP_PASSWORD", null);
        String sipServer = pref.getString("SIP_SERVER", null);
        long topupDiscountTimer = pref.getLong("TOPUP_DISCOUNT_TIMER", -1);
        accountLocked = pref.getBoolean("ACCOUNT_LOCKED", false);
        isNewCustomer = pref.getBoolean("IS_NEW_CUSTOMER", false);
        dismissedFreeCall = pref.getBoolean("DISMISSED_FREE_CALL", false);
        dismissedTopupDiscount = pref.getBoolean("DISMISSED_TOPUP_DISCOUNT", false);
        topupDiscountDialogDisplayed = pref.getBoolean("TOPUP_DISCOUNT_DIALOG_DISPLAYED", false);
        freeCallDialogDisplayed = pref.getBoolean("FREE_CALL_DIALOG_DISPLAYED", false);
        // As with CREDIT and NODE_ID, -1 marks a missing value.
        customerId = pref.getInt("CUSTOMER_ID", -1);
        cli = pref.getString("CLI", null);
        accountId = pref.getString("ACCOUNT_ID", null);
        credit = pref.getFloat("CREDIT", -1);
        password = pref.getString("PASSWORD", null);
        String secret = pref.getString("SECRET", null);
        user = pref.getString("USER", null);
        email = pref.getString("EMAIL", null);
        String node = pref.getString("NODE", null);
        nodeId = pref.getInt("NODE_ID", -1);
        currency = pref.getString("CURRENCY", null);
        registered = pref.getBoolean("REGISTERED", false);
        country3LetterCode = pref.getString("COUNTRY_3_LETTER_CODE", null);
        country2LetterCode = pref.getString("COUNTRY_2_LETTER_CODE", null);
        pref.getBoolean("IS_NUMBER_VALIDATED", false);
        shouldUpdate = pref.getBoolean("SHOULD_UPDATE_FLAG", false);
        shouldForceUpdate = pref.getBoolean("SHOULD_FORCE_UPDATE_FLAG", false);
        shouldShowNewIntro = pref.getBoolean("SHOULD_SHOW_NEW_INTRO", false);
        String cca2 = pref.getString("CCA2", null);
        sipRetry = pref.getInt("SIP_RETRY", 1);
        messageSwitch = pref.getBoolean("MESSAGE_SWITCH", true);
        boolean firstCall = pref.getBoolean("FIRST_CALL", false);
        // Holds one flat JSON object with string values, the form setValidationNumber writes.
        String jsonString = pref.getString("VALIDATION_NUMBERS", null);

        // validationNumbers is not cleared before this loop, so keys already in memory but absent
        // from storage survive a reload.
        if(Helpers.isNotEmpty(jsonString)) {
            try {
                JSONObject jObject = new JSONObject(jsonString);
                Iterator<?> keys = jObject.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    validationNumbers.put(key, jObject.getString(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String jsonString2 = pref.getString("VALIDATION_NUMBER_MAP", null);
        // Cleared first so a repeated loadPreferences() replaces the map instead of merging into it; a parse
        // failure leaves it empty.
        validationNumberMap.clear();

        if(Helpers.isNotEmpty(jsonString2)) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                // The TypeReference keeps the generic type, so Jackson builds lists of strings
                // rather than untyped objects; malformed text throws and is caught below.
                Map<String, ArrayList<String>> map = mapper.readValue(jsonString2, new TypeReference<HashMap<String, ArrayList<String>>>() {});

                validationNumberMap.putAll(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        validatedCliWithoutCountryCode = pref.getString("VALIDATED_CLI_WITHOUT_COUNTRY_CODE", null);
        validatedCountryCode = pref.getString("VALIDATED_COUNTRY_CODE", null);
        validationCheckCount = pref.getInt("VALIDATION_CHECK_COUNT", 0);
        preValidatedCliWithoutCountryCode = pref.getString("PRE_VALIDATED_CLI_WITHOUT_COUNTRY_CODE", null);
        preValidatedCountryCode = pref.getString("PRE_VALIDATED_COUNTRY_CODE", null);
        exitCode = pref.getString("EXIT_CODE", null);
        trunkCode = pref.getString("TRUNK_CODE", null);
        cliPrefix = pref.getString("CLI_PREFIX", null);
        showLanguageChooser = pref.getBoolean("SHOW_LANGUAGE_CHOOSER", false);
        appLanguageCode = pref.getString("APP_LANGUAGE_TWO_LETTER_CODE", null);
        // Locale.getLanguage() returns a language code such as "de", not a country code.
        String countryCode = Locale.getDefault().getLanguage();

        // Only six languages are accepted. A locale language of "nl", for example, fails this test
        // and falls back to "en" and "eng".
        boolean supportedLanguage = !Helpers.isEmpty(countryCode)
                                    && (Helpers.equal(countryCode, "de") || Helpers.equal(countryCode, "en") || Helpers.equal(countryCode, "es") || Helpers.equal(countryCode, "fr") || Helpers.equal(countryCode, "it") || Helpers.equal(countryCode, "pl"));

        if(supportedLanguage) {
            language = countryCode;

            try {
                // For "de" this returns "deu". If the locale has no three-letter code it throws
                // MissingResourceException, and then language keeps the two-letter code while the
                // three-letter code becomes "eng".
                language3LetterCode = Locale.getDefault().getISO3Language();
            } catch (MissingResourceException e) {
                language3LetterCode = "eng";
            }
        }
        else {
            language = "en";
            language3LetterCode = "eng";
        }

        if(Helpers.isEmpty(language)) {
            language = "en";
            language3LetterCode = "eng";
        }

        String heidelpay_serverAddr = pref.getString("HEIDELPAY_SERVERADDR", null);
        String heidelpay_serverAddrCC = pref.getString("HEIDELPAY_SERVERADDRCC", null);
        String heidelpay_serverPath = pref.getString("HEIDELPAY_SERVERPATH", null);
        String heidelpay_sender = pref.getString("HEIDELPAY_SENDER", null);
        String heidelpay_channel = pref.getString("HEIDELPAY_CHANNEL", null);
        String heidelpay_login = pref.getString("HEIDELPAY_LOGIN", null);
        String heidelpay_pwd = pref.getString("HEIDELPAY_PWD", null);
        String heidelpay_trans_mode = pref.getString("HEIDELPAY_TRANSMODE", null);
        String heidelpay_trans_response = pref.getString("HEIDELPAY_TRANSRESPONSE", null);
        int user_max_cc = pref.getInt("USER_MAX_CC", 0);
        int user_max_pp = pref.getInt("USER_MAX_PP", 0);
        int user_max_sum = pref.getInt("USER_MAX_SUM", 0);
        boolean user_auto_topup = pref.getBoolean("USER_AUTO_TOPUP", false);
        appVersion = pref.getInt("APP_VERSION", 0);
        appClientId = pref.getString("APP_CLIENT_ID", null);
        pushToken = pref.getString("PUSH_TOKEN", null);
        gcmPushTokenChanged = pref.getBoolean("GCM_PUSH_TOKEN_CHANGED", false);
        fbAccessToken = pref.getString("FB_ACCESS_TOKEN", null);
        fbUserId = pref.getString("FB_USER_ID", null);
        String authToken = pref.getString("AUTH_TOKEN", null);
        // -1 is also what resetLastCallListRequestTimestamp stores, so the two cases read the
        // same.
        lastCallListRequestTimestamp = pref.getLong("LAST_CALL_LIST_REQUEST_TIMESTAMP", -1);
        offerEnabled = pref.getBoolean("OFFER_ENABLED", false);
        offerExpire = pref.getLong("OFFER_EXPIRE", 0L);
        offerPercentage = pref.getInt("OFFER_PERCENTAGE", 0);
        invoiceCount = pref.getInt("INVOICE_COUNT", 0);
        skipRegistration = pref.getBoolean("SKIP_REGISTRATION", false);
        boolean skipRegistrationGTM = pref.getBoolean("SKIP_REGISTRATION_GTM", false);
        String firebasePushToken = pref.getString("FIREBASE_PUSH_TOKEN", null);
        // Defaults to true, so a device that never stored a result counts as validated until
        // setPhoneNumbers runs.
        cliValidated = pref.getBoolean("CLI_VALIDATED", true);

        try {
            // If the package is not found, the exception is ignored and installedVersionCode keeps
            // its previous value, 0 in a fresh process, so isAppUpdated returns false.
            installedVersionCode = context.getPackageManager().getPackageInfo("com.bravirio.de.sip", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        loaded = true;

        // A missing IS_FIRST_TIME reads as true, so a fresh install counts as first time until
        // setFirstTime stores false.
        isFirstTime = pref.getBoolean("IS_FIRST_TIME", true);

        isMixpanelIdentified = pref.getBoolean("IS_MIXPANEL_IDENTIFIED", false);
    }

    /**
     * This setter and the other setters without a Helpers.isNotEmpty check store null as given.
     * SharedPreferences treats putString with null as remove, so loadPreferences() then reads the
     * default null.
     */
    public static void setValidatedCliWithoutCountryCode(Context context, String str) {
        validatedCliWithoutCountryCode = str;

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("VALIDATED_CLI_WITHOUT_COUNTRY_CODE", validatedCliWithoutCountryCode).commit();
    }


    /**
     * Trims only on read: " 111 " is stored as is and returned as "111". setPhoneNumbers reads the
     * stored value untrimmed.
     */
    public static String getCli() {
        return Helpers.isNotEmpty(cli) ? cli.trim() : null;
    }


    /**
     * With the key removed, loadPreferences() finds no JSON and leaves the map empty after a
     * restart too; validationNumbers is not touched.
     */
    public static void clearValidationNumberMap(Context context) {
        validationNumberMap.clear();
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("VALIDATION_NUMBER_MAP").commit();
    }

    public static void setValidatedCountryCode(Context context, String str) {
        validatedCountryCode = str;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("VALIDATED_COUNTRY_CODE", validatedCountryCode).commit();
    }


    /**
     * Splits the stored comma list once and keeps the array, e.g. "00,011" gives {"00","011"}.
     * Returns null when Helpers.isNotEmpty rejects exitCode and nothing was split before.
     */
    public static String[] getExitCodes() {
        // The cached array itself is returned, so a caller's changes to its elements show up in
        // later calls.
        if(exitCodes == null && Helpers.isNotEmpty(exitCode)) {
            exitCodes = exitCode.split(",");
        }

        return exitCodes;
    }


    /**
     * Latency resets to 1150, not to loadPreferences()'s default of 0; speeds and times go to 0.0. All five
     * keys go out in one commit and must match the keys loadPreferences() reads as long bits.
     * doubleToRawLongBits and doubleToLongBits differ only for NaN.
     */
    public static void resetSpeedStats(Context context) {
        latency = 1150;
        uploadSpeed = downloadSpeed =0.0;
        uploadTime = downloadTime =0.0;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("LATENCY", latency);
        editor.putLong("DOWNLOAD_SPEED", Double.doubleToRawLongBits(downloadSpeed));
        editor.putLong("DOWNLOAD_TIME", Double.doubleToRawLongBits(downloadTime));
        editor.putLong("UPLOAD_SPEED", Double.doubleToRawLongBits(uploadSpeed));
        editor.putLong("UPLOAD_TIME", Double.doubleToRawLongBits(uploadTime));

        editor.commit();
    }

    public static void setValidationCheckCount(Context context, int count) {
        validationCheckCount = count;

        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("VALIDATION_CHECK_COUNT", validationCheckCount).commit();
    }


    /**
     * Builds the trunk code list from trunkCode. Each "null" entry is dropped and recorded as a
     * flag, and the real codes are sorted longest first. With more than one real code, a single
     * null is appended only if the flag was set, and the list is returned without caching, so the
     * next call splits again. For "0,00,null" the result is ["00","0",null]. With at most one real
     * code, a null is always appended and the list is cached: "0" gives ["0",null] on every later
     * call.
     */
    public static ArrayList<String> getTrunkCodes() {
        if(trunkCodes == null && Helpers.isNotEmpty(trunkCode)) {
            ArrayList<String> codes = new ArrayList<String>();
            boolean containsNoTrunkCode = false;
            String[] trunkCodesArray = trunkCode.split(",");

            if(trunkCodesArray.length > 0) {
                for(String trunkCode : trunkCodesArray) {
                    // Only the exact text "null" counts; saveExitAndTrunkCodes writes it when an
                    // element of the array was null.
                    if(trunkCode.equals("null")) {
                        containsNoTrunkCode = true;
                    }
                    else {
                        codes.add(trunkCode);
                    }
                }
            }

            if(codes.size() > 1) {
                // longest trunk codes first
                Collections.sort(codes, new Comparator<String>() {
                    @Override
                    public int compare(String s1, String s2) {
                        if(s1.length() < s2.length()) {
                            return 1;
                        }
                        else if(s1.length() > s2.length()) {
                            return -1;
                        }
                        else {
                            return 0;
                        }
                    }
                });

                if(containsNoTrunkCode) codes.add(null);

                return codes;
            }

            // This path also runs when every entry was "null", giving a list that holds only null.
            codes.add(null);
            trunkCodes = codes;
        }

        return trunkCodes;
    }

    public static void resetLastCallListRequestTimestamp(Context context) {
        lastCallListRequestTimestamp = -1;
        // commit() here, while updateCallListRequestTimestamp uses apply(); both store seconds, or
        // -1 for none.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("LAST_CALL_LIST_REQUEST_TIMESTAMP", lastCallListRequestTimestamp).commit();
    }


    public static boolean shouldForceUpdate() {
        return shouldForceUpdate;
    }


    public static String getCountry2LetterCode() {
        return country2LetterCode;
    }


    public static void setAccountId(Context context, String id) {
        accountId = id;

        if(Helpers.isNotEmpty(accountId)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ACCOUNT_ID", accountId).commit();
        }
    }


    public static boolean shouldShowNewIntro() {
        return shouldShowNewIntro;
    }


    public static String getCountry3LetterCode() {
        return country3LetterCode;
    }


    public static void setAccountLocked(Context context, boolean locked) {
        accountLocked = locked;

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ACCOUNT_LOCKED", accountLocked).commit();
    }


    public static boolean shouldUpdate() {
        return shouldUpdate;
    }


    /**
     * Returns -1 when no CREDIT key has been stored.
     */
    public static float getCredit() {
        return credit;
    }


    /**
     * Stores the UpdateDialogs.md5 result of "seed:<id>" as appClientId; nothing changes unless
     * Helpers.isNotEmpty accepts the seed.
     */
    public static void createAppClientId(Context context, String seed) {
        if(Helpers.isNotEmpty(seed)) {
            int mode = AppState.mode;
            String md5;

            // device id first, then advertising id, then a value derived from build properties
            try {
                // getDeviceId needs the phone-state permission, and only a SecurityException leads
                // to the advertising id. A null device id raises no exception, so it is hashed as
                // "seed:null".
                TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                md5 = UpdateDialogs.md5(seed + ":" + tManager.getDeviceId());
            } catch (SecurityException e) {
                e.printStackTrace();

                try {
                    // getAdvertisingIdInfo blocks and throws on the main thread or when Google
                    // Play services fails. Any exception falls through to the value built from
                    // Build properties.
                    md5 = UpdateDialogs.md5(seed + ":" + AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
                } catch (Exception e2) {
                    e2.printStackTrace();

                    // Each Build string adds one digit, its length modulo 10, after the fixed "35"
                    // prefix; a BOARD of length 12 adds 2. The result is a nine-character string.
                    String deviceUuid = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);

                    try {
                        // Reading Build.SERIAL by reflection means any failure, including a
                        // missing field, is caught as an Exception. In that case a fixed number
                        // becomes the low half of the UUID.
                        String serial = Build.class.getField("SERIAL").get(null).toString();
                        // The UUID constructor takes two longs; each int hash code is widened to a
                        // long to form one half.
                        md5 = UpdateDialogs.md5(seed + ":" + new UUID(deviceUuid.hashCode(), serial.hashCode()).toString());
                    } catch (Exception e3) {
                        e3.printStackTrace();
                        md5 = UpdateDialogs.md5(seed + ":" + new UUID(deviceUuid.hashCode(), -905839116).toString());
                    }
                }
            }

            appClientId = md5;
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("APP_CLIENT_ID", appClientId).commit();
        }
    }


    /**
     * Only ever sets true; no method here stores false for this key.
     */
    public static void setShowLanguageChooser(Context context) {
        showLanguageChooser = true;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SHOW_LANGUAGE_CHOOSER", showLanguageChooser).commit();
    }


    public static String getCurrency() {
        return currency;
    }


    public static void setAppLanguageCode(Context context, String str) {
        appLanguageCode = str;

        // apply() writes in the background. The language and language3LetterCode fields derived in
        // loadPreferences() are not changed here.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("APP_LANGUAGE_TWO_LETTER_CODE", appLanguageCode).apply();
    }


    public static boolean isFreeCallDialogDisplayed() {
        return freeCallDialogDisplayed;
    }


    public static int getInstalledVersionCode() {
        return installedVersionCode;
    }


    /**
     * Records the installed versionCode as appVersion, so isAppUpdated returns false until a newer
     * version is installed and loadPreferences() runs again. If the package is not found, nothing changes.
     */
    public static void updateAppVersion(Context context) {
        PackageInfo packageInfo;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            packageInfo = context.getPackageManager().getPackageInfo("com.bravirio.de.sip", 0);
            installedVersionCode = packageInfo.versionCode;
            // apply() writes in the background; both fields already hold the new version code when
            // this returns.
            pref.edit().putInt("APP_VERSION", packageInfo.versionCode).apply();
            appVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }


    public static boolean isTopupDiscountDialogDisplayed() {
        return topupDiscountDialogDisplayed;
    }


    public static int getCustomerId() {
        return customerId;
    }


    public static void setCliPrefix(Context context, String str) {
        // Keeps only ASCII digits, so "+49 (0)" becomes "490". A null str throws
        // NullPointerException, and the field keeps the stripped value even when nothing is
        // stored.
        cliPrefix = str.replaceAll("[^0-9]", "");

        if(Helpers.isNotEmpty(cliPrefix)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("CLI_PREFIX", cliPrefix).commit();
        }
    }


    /**
     * A stored 0 means no version was ever recorded, so a first install is not reported as an
     * update. With 41 stored and 42 installed, it returns true.
     */
    public static boolean isAppUpdated()
    {
        if (appVersion == 0)
            return false;
        return installedVersionCode > appVersion;
    }


    public static double getDownloadSpeed() {
        return downloadSpeed;
    }


    public static void setCli(Context context, String str)
    {
        cli = str;
        if (Helpers.isNotEmpty(cli)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("CLI", str).commit();
        }
    }


    public static double getDownloadTime() {
        return downloadTime;
    }


    /**
     * Reads prefix and CLI from preferences, not from the fields, so values a setter kept only in
     * memory are ignored here. Their concatenation, e.g. "49" + "111" = "49111", is compared with
     * each normalized entry number, and the first match decides. No match, an empty list, or input
     * that Helpers.isNotEmpty or Helpers.isNotEmptyList rejects stores false.
     */
    public static void setPhoneNumbers(Context paramContext, ArrayList<PhoneNumberEntry> entries) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(paramContext);
        String cliPrefix = pref.getString("CLI_PREFIX", null);
        String cli = pref.getString("CLI", null);

        // All three checks must pass before any comparison is made; if any fails, control goes
        // straight to storing false.
        if((Helpers.isNotEmpty(cliPrefix) && Helpers.isNotEmpty(cli)) && Helpers.isNotEmptyList(entries)) {
            String cliWithPrefix = cliPrefix + cli;
            Iterator<PhoneNumberEntry> iterator = entries.iterator();

            while(iterator.hasNext()) {
                PhoneNumberEntry phoneNumberEntry = iterator.next();

                // Only the entry passes through PhoneNumberUtils.normalizeNumber; the stored
                // prefix and CLI are compared exactly as stored. Null entries and entries with a
                // rejected number are skipped.
                if(phoneNumberEntry != null && Helpers.isNotEmpty(phoneNumberEntry.getNumber()) && Helpers.equal(cliWithPrefix, PhoneNumberUtils.normalizeNumber(phoneNumberEntry.getNumber()))) {
                    // The entry's own flag is stored, so a matching number that is not validated
                    // still yields false.
                    cliValidated = phoneNumberEntry.isValidated();

                    pref.edit().putBoolean("CLI_VALIDATED", cliValidated).commit();

                    return;
                }
            }
        }

        cliValidated = false;

        pref.edit().putBoolean("CLI_VALIDATED", cliValidated).commit();
    }


    public static String getEmail() {
        return email;
    }


    /**
     * Memory only; the next loadPreferences() restores the stored CLI_VALIDATED value.
     */
    public static void setCliValidated(boolean paramBoolean) {
        cliValidated = paramBoolean;
    }


    public static String getFbAccessToken() {
        return fbAccessToken;
    }


    /**
     * Unlike most setters, a value that Helpers.isNotEmpty rejects changes neither the field nor the stored key;
     * setCountry3LetterCode does the same.
     */
    public static void setCountry2LetterCode(Context paramContext, String paramString) {
		// Uses apply(), while setCountry3LetterCode uses commit(); the two codes can therefore
		// reach disk at different times.
		if (Helpers.isNotEmpty(paramString)) {
            country2LetterCode = paramString;
            PreferenceManager.getDefaultSharedPreferences(paramContext).edit().putString("COUNTRY_2_LETTER_CODE", country2LetterCode).apply();
        }
    }


    public static String getFbUserId() {
        return fbUserId;
    }


    public static void setCountry3LetterCode(Context paramContext, String paramString) {
		if (Helpers.isNotEmpty(paramString)) {
            country3LetterCode = paramString;
            PreferenceManager.getDefaultSharedPreferences(paramContext).edit().putString("COUNTRY_3_LETTER_CODE", country3LetterCode).commit();
        }
    }


    public static String getPushToken() {
        return pushToken;
    }


    public static void setCredit(Context paramContext, float paramFloat)
    {
        credit = paramFloat;
        PreferenceManager.getDefaultSharedPreferences(paramContext).edit().putFloat("CREDIT", credit).commit();
    }


    public static int getInvoiceCount() {
        return invoiceCount;
    }


    public static void setCurrency(Context paramContext, String paramString) {
        currency = paramString;
		if (Helpers.isNotEmpty(paramString)) {
            PreferenceManager.getDefaultSharedPreferences(paramContext).edit().putString("CURRENCY", currency).commit();
        }
    }


    public static boolean isMessageSwitchEnabled() {
        return messageSwitch;
    }


    public static void setCustomerId(Context paramContext, int paramInt) {
        customerId = paramInt;
        PreferenceManager.getDefaultSharedPreferences(paramContext).edit().putInt("CUSTOMER_ID", customerId).commit();
    }


    public static String getLanguage3LetterCode() {
        return language3LetterCode;
    }


    /**
     * Memory only, like the upload setters; only resetSpeedStats stores the download keys.
     */
    public static void setDownloadSpeed(double paramDouble)
    {
        downloadSpeed = paramDouble;
    }


    public static long getLastCallListRequestTimestamp() {
        return lastCallListRequestTimestamp;
    }


    public static void setDownloadTime(double paramDouble) {
        downloadTime = paramDouble;
    }


    public static int getLatency() {
        return latency;
    }


    public static void setEmail(Context paramContext, String paramString) {
        email = paramString;
		if (Helpers.isNotEmpty(paramString)) {
            PreferenceManager.getDefaultSharedPreferences(paramContext).edit().putString("EMAIL", email).commit();
        }
    }


    public static long getOfferExpire() {
        return offerExpire;
    }


    public static void setFbAccessToken(Context paramContext, String paramString) {
        fbAccessToken = paramString;
        PreferenceManager.getDefaultSharedPreferences(paramContext).edit().putString("FB_ACCESS_TOKEN", fbAccessToken).commit();
    }

    /**
     * True while the user has not registered (also when registration was skipped): calls,
     * purchases and account screens then ask for registration first.
     */
    public static boolean needsRegistration() {
        return !registered;
    }

    /**
     * The account id as the account data names it.
     */
    public static void setUserId(Context context, String id) {
        // Follows setAccountId's rule: the field always changes, and the key is written only for a
        // value Helpers.isNotEmpty accepts.
        setAccountId(context, id);
    }

    /**
     * The language the account now has on the server becomes the app language.
     */
    public static void setLanguage(Context context, String languageCode) {
        // Goes through setAppLanguageCode, so it writes with apply() and a null code removes the
        // stored key.
        setAppLanguageCode(context, languageCode);
    }

    /**
     * Stores the PIN; null removes it.
     */
    public static void setPin(Context context, String pin) {
        // No field holds the PIN, and loadPreferences() does not read this key.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PIN", pin).commit();
    }

    /**
     * Records that the synchronised call list brought new or changed entries.
     */
    public static void markCallListChanged(Context context) {
        // This class never sets the key back to false.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("CALL_LIST_CHANGED", true).apply();
    }

    /**
     * Reads the SIP account from the stored keys again, e.g. after new credentials were saved.
     */
    public static void initSipSettings(Context context) {
        // Reads the same two keys loadPreferences() reads; no other field is reloaded.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        sipUser = pref.getString("SIP_USER", null);
        sipPassword = pref.getString("SIP_PASSWORD", null);
    }

    /**
     * Memory only: the registration retry count starts again at 1.
     */
    public static void resetSipStatus() {
        // The stored SIP_RETRY is unchanged, so the next loadPreferences() restores the stored
        // count.
        sipRetry = 1;
    }

    /**
     * Memory only: the SIP account is forgotten until initSipSettings reads it again.
     */
    public static void resetSipAccount() {
        // The SIP_USER and SIP_PASSWORD keys stay in storage, so initSipSettings or
        // loadPreferences() brings the account back.
        sipUser = null;
        sipPassword = null;
    }
}
