package com.bravirio.de.utils;

import com.bravirio.de.core.AppPreferences;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a Utils class to handle various types of phone numbers.
 */
public class PhoneNumberUtils {

    /**
     * Same as {@link PhoneNumberUtils#isValidNumberInRegion(String, String)} but with {@link AppPreferences#getCountry2LetterCode()}
     */
    public static boolean isValidNumber(String number) {
        return isValidNumberInRegion(number, AppPreferences.getCountry2LetterCode());
    }

    /**
     * Determines if number is valid or not for given region.
     *
     * @param number           phone number
     * @param country2LetterId country 2 letter iso code to limit region
     * @return returns true if number is valid, otherwise return false.
     */
    public static boolean isValidNumberInRegion(String number, String country2LetterId) {
        // Any exception thrown by the checks below falls through to true, not false.
        try {
            if (!isPossibleNumberInRegion(number, country2LetterId)) {
                return false;
            }
            if (isNotServiceCode(number)) {
                return false;
            }
            if (isNotLongNumber(number)) {
                return false;
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Returns false only when the isNotEmpty check passes and the text has more than five characters, e.g.
     * "123456". Any exception yields true.
     */
    public static boolean isNotLongNumber(String number) {
        try {
            //filter unreal numbers but secret numbers
            if (Helpers.isNotEmpty(number) && number.length() > 5) {
                return false;
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * We consider that * and # are most service codes and so not number.
     * This make simple filtering for most numbers.
     *
     * @param number to be checked
     * @return <code>True</code> if number is not a Servicecode
     */
    public static boolean isNotServiceCode(String number) {
        // Returns false only when the isNotEmpty check passes and the number starts with neither '*' nor
        // '#'. "*100#" therefore returns true. Any exception yields true.
        try {
            //filter all service code, which starts with pound or star
            if (Helpers.isNotEmpty(number) && !number.startsWith("*") && !number.startsWith("#")) {
                return false;
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Same as {@link PhoneNumberUtils#isPossibleNumberInRegion(String, String)} but with {@link AppPreferences#getCountry2LetterCode()}
     *
     * @param number phone number
     * @return returns true if number is possible number, otherwise return false.
     */
    public static boolean isPossibleNumber(String number) {
        return isPossibleNumberInRegion(number, AppPreferences.getCountry2LetterCode());
    }

    /**
     * Determines if a number is possible or not for given region.
     *
     * @param number           phone number
     * @param country2LetterId country 2 letter iso code to limit region
     * @return true if number is possible to given region, otherwise false.
     */
    public static boolean isPossibleNumberInRegion(String number, String country2LetterId) {
        try {
            if (Helpers.isNotEmpty(number)) {
                // Filter not allowed characters
                String phoneRegex = "[^0-9\\+  ,\\/\\(\\)\\-\\*\\#]";

                Pattern p = Pattern.compile(phoneRegex);
                Matcher m = p.matcher(number);
                if (!m.find()) {

                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    Phonenumber.PhoneNumber phoneNumber = null;
                    try {
                        // A parse failure (NumberParseException) or any other exception ends in false.
                        phoneNumber = phoneUtil.parse(number, country2LetterId);
                        return phoneUtil.isValidNumber(phoneNumber);
                    } catch (NumberParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Same as {@link PhoneNumberUtils#isAcceptableNumberInRegion(String, String)} but with {@link AppPreferences#getCountry2LetterCode()}
     *
     * @param number phone number
     * @return returns true if number is acceptable number, otherwise return false.
     */
    public static boolean isAcceptableNumber(String number) {
        return isAcceptableNumberInRegion(number, AppPreferences.getCountry2LetterCode());
    }

    /**
     * Determines if a number is acceptable or not for given region.
     *
     * @param number           phone number
     * @param country2LetterId country 2 letter iso code to limit region
     * @return true if number is acceptable to given region, otherwise false.
     */
    public static boolean isAcceptableNumberInRegion(String number, String country2LetterId) {
        try {
            if (!isPossibleNumberInRegion(number, country2LetterId)) {
                return false;
            }
            if (isNotServiceCode(number)) {
                return false;
            }
            if (isNotLongNumber(number)) {
                return false;
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Checks if a number belongs to the given region and is a mobile number.
     * A number that cannot be parsed counts as mobile number.
     *
     * @param number Tel. number to check
     * @return <code>True</code> if number is a mobile phone number, <code>False</code> otherwise
     */
    public static boolean isMobileNumber(String number, String country2LetterCode) {
        // The number is checked against the region first; for a number outside the region false is
        // returned without parsing.
        if (isNumberInRegion(number, country2LetterCode)) {

            if (Helpers.isEmpty(number)) {
                throw new NullPointerException("number cannot be null!");
            }

            if (Helpers.isEmpty(country2LetterCode)) {
                throw new NullPointerException("country2LetterCode cannot be null!");
            }

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            boolean isMobile = true;
            try {
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, country2LetterCode);
                PhoneNumberUtil.PhoneNumberType numberType = phoneUtil.getNumberType(phoneNumber);
                // Only MOBILE and FIXED_LINE_OR_MOBILE count as mobile. A parse failure leaves
                // isMobile true.
                if (numberType != PhoneNumberUtil.PhoneNumberType.MOBILE && numberType != PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE) {
                    isMobile = false;
                }
            } catch (NumberParseException e) {
            }

            return isMobile;
        }

        return false;
    }

    public static boolean isNumberInRegion(String number, String country2LetterCode) {
        // An argument failing the isEmpty check raises NullPointerException before any parsing.
        if (Helpers.isEmpty(number)) {
            throw new NullPointerException("number cannot be null!");
        }

        if (Helpers.isEmpty(country2LetterCode)) {
            throw new NullPointerException("country2LetterCode cannot be null!");
        }

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // A number that cannot be parsed is accepted; otherwise it must be
        // valid for the region or its detected region must match
        boolean isValidNumber = true;
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, country2LetterCode);
            // The number is rejected only when both checks fail. The region comparison ignores
            // case, so "de" matches "DE".
            if (!phoneUtil.isValidNumberForRegion(phoneNumber, country2LetterCode) && !country2LetterCode.equalsIgnoreCase(phoneUtil.getRegionCodeForNumber(phoneNumber))) {
                isValidNumber = false;
            }
        } catch (NumberParseException e) {
        }

        return isValidNumber;
    }

    /**
     * Same as {@link #formatNumber(String, String, boolean, boolean)} with {@link AppPreferences#getCountry2LetterCode()},
     * without plus but with country code.
     */
    public static String formatNumberDefault(String number) {
        return formatNumber(number, AppPreferences.getCountry2LetterCode(), false, true);
    }

    /**
     * Formats a number as E164 without the plus sign. If both {@code addPlus} and
     * {@code addCountryCode} are set, the number is returned unchanged. Without
     * {@code addCountryCode} the country code is removed as well.
     *
     * @param country2LetterCode country 2 letter iso code used for parsing
     * @return formatted number
     * @see #formatNumberDefault(String)
     */
    public static String formatNumber(String number, String country2LetterCode, boolean addPlus, boolean addCountryCode) {
        if (Helpers.isEmpty(number)) {
            throw new NullPointerException("number cannot be null!");
        }

        if (Helpers.isEmpty(country2LetterCode)) {
            throw new NullPointerException("country2LetterCode cannot be null!");
        }

        // The input is returned unchanged when parsing fails with NumberParseException.
        String formattedNumber = number;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, country2LetterCode);
            // The plus is removed whenever addPlus and addCountryCode are not both set, so addPlus
            // alone has no effect. For example, "+4930123456" becomes "4930123456". With both
            // flags set, the unformatted input is returned.
            String e164Number = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

            // check if plus and cca2 code should not be added, if true remove the plus
            if (!(addPlus && addCountryCode) && Helpers.isNotEmpty(e164Number) && e164Number.startsWith("+")) {
                // remove plus
                formattedNumber = e164Number.substring(1, e164Number.length());
            }
            // if cca2 is not added, remove it
            if (!addCountryCode) {
                // remove cca2
                formattedNumber = formattedNumber.replaceAll("^(" + phoneNumber.getCountryCode() + ")", "");
            }
        } catch (NumberParseException e) {
            // do nothing, return original number
        } catch (Exception e) {
            // For other exceptions the value built up to that point is returned.
            e.printStackTrace();
        }

        return formattedNumber;
    }

    /**
     * Prepare number to be called by removing all non-digit characters.
     * A known exit code is replaced by a plus; otherwise a matching trunk code
     * is replaced by the stored caller id prefix.
     *
     * @param number       phone number
     * @return returns number, or null if nothing is left
     */
    public static String normalizeNumber(String number) {

        // The '+' must be captured before the digit filter below strips it. For example, "+49 (30)
        // 123" becomes "4930123" and then "+4930123".
        if (Helpers.isEmpty(number)) {
            throw new NullPointerException("Cannot prepare filter that is null!");
        }

        // save plus before going to replace other signs
        boolean havePlus = number.startsWith("+");

        // Remove not normal numbers
        String myNumber = number.replaceAll("[^0-9]", "");

        // replace a known exit code with a plus
        if (Helpers.isNotEmpty(myNumber) && !havePlus) {
            // The first stored exit code that prefixes the number wins, so the stored order
            // matters when one code is a prefix of another. With "00", "004930" becomes "+4930".
            String[] codes = AppPreferences.getExitCodes();
            if (codes != null) {
                for (String code : codes) {
                    if (myNumber.startsWith(code)) {
                        myNumber = myNumber.replaceAll("^" + code, "");
                        havePlus = true;
                        break;
                    }
                }
            }
        }

        // if no country code is detect
        if (Helpers.isNotEmpty(myNumber) && !havePlus) {

            // Trunk codes are regular expressions anchored at the start. The first match is
            // replaced by the caller id prefix, e.g. trunk "0" with prefix "49" turns "030123"
            // into "+4930123".
            ArrayList<String> staticRequestExpressions = AppPreferences.getTrunkCodes();
            String firstCallerId = AppPreferences.getCliPrefix();
            for (String regEx : staticRequestExpressions) {
                if (Helpers.isEmpty(regEx)) {
                    continue;
                }
                Pattern pattern = Pattern.compile("^" + regEx);
                Matcher m = pattern.matcher(myNumber);
                if (m.find()) {
                    // When no caller id prefix is stored, no trunk code is ever replaced and no
                    // plus is added.
                    if (firstCallerId != null) {
                        // Country specific number will be replaced with first
                        // caller id
                        myNumber = myNumber.replaceAll("^" + regEx, firstCallerId);
                        havePlus = true;
                        break;
                    }
                }
            }
        }

        // add the plus sign
        if (havePlus) {
            myNumber = "+" + myNumber;
        }

        if (Helpers.isNotEmpty(myNumber)) {
            return myNumber;
        }
        return null;
    }
}
