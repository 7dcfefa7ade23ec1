/*
 * Supplies country data: a map from region code to display name, built from a string-array
 * resource and then from the JDK locale list; the device's region code, taken from the SIM, then
 * the network, then the locale; and a calling code that combines libphonenumber with a cached
 * resource table. A code the user chooses is kept in private shared preferences, and reading it
 * back gives -1 when none was saved.
 */
package com.dravano.config3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.dravano.application.GlobalContext;
import com.priberio.mirage.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class CountryUtils {
    private static String prefsName = "LocaleUtils";
    /**
     * Region-to-code cache for getCountryCode, filled on the first call and kept for the life of
     * the process.
     */
    private static final Map<String, Integer> countryCodes = new HashMap<String, Integer>();

    public static Map<String, String> getCountryNames() {
        Map<String, String> names = new HashMap<>();
        Resources res = GlobalContext.getInstance().getResources();
        String[] namesCodes = res.getStringArray(R.array.CountriesNamesAndCodes);

        for (int x=0; x<namesCodes.length; x++) {
            // Each entry is split on commas: the last part is the key and the other parts are
            // joined with no separator, so an entry "Congo, Republic,CG" gives key "CG" and name
            // "Congo Republic".
            String[] array = namesCodes[x].split(",");
            StringBuilder sb = new StringBuilder("");
            for (int y=0, code=array.length-1; y<code; y++) {
                sb.append(array[y]);
            }
            names.put(array[array.length-1], sb.toString());
        }

        String[] isoCodes = Locale.getISOCountries();
        String lang = res.getConfiguration().locale.getLanguage();
        // Locale names are put after the resource names, so they replace any resource entry with
        // the same code; the skipped code keeps only its resource name, if it has one.
        for (String countryCode : isoCodes) {
            if ("PS".equals(countryCode)) {
                continue;
            }
            names.put(countryCode, (new Locale(lang, countryCode)).getDisplayCountry());
        }
        return names;
    }

    public static String getSimCountryIso() {
        TelephonyManager tm = (TelephonyManager) GlobalContext.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String geoCode = tm.getSimCountryIso();
        if (TextUtils.isEmpty(geoCode)) {
            geoCode = tm.getNetworkCountryIso();
            if (TextUtils.isEmpty(geoCode)) {
                geoCode = Locale.getDefault().getCountry();
            }
        }
        // Uppercased with Locale.US so the result does not follow the device locale's case rules;
        // it is empty when none of the three sources gives a country.
        return geoCode.toUpperCase(Locale.US);
    }

    public static int getCurrentCountryCode() {
        return getCountryCode(getSimCountryIso());
    }

    public static int getCountryCode(String countryCode) {
        int libCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode);
        // The table is filled only once, from entries of the form code,region.
        if (countryCodes.isEmpty()) {
            Resources res = GlobalContext.getInstance().getResources();
            String[] countryCodesArray = res.getStringArray(R.array.CountryCodes);
            for (int x=0; x<countryCodesArray.length; x++) {
                String[] array = countryCodesArray[x].split(",");
                countryCodes.put(array[1], Integer.valueOf(array[0]));
            }
        }
        int deviceCode = countryCodes.containsKey(countryCode) ? countryCodes.get(countryCode) : 0;
        // The resource table wins when the two disagree: library 1 and table 44 give 44, and a
        // region missing from the table gives the library value.
        if (libCode == deviceCode || deviceCode == 0) {
            return libCode;
        } else {
            return deviceCode;
        }
    }

    public static void saveSelectedCountryCode(Context context, int code) {
        // Zero and negative codes are ignored, so getSelectedCountryCode keeps returning the last
        // positive code saved, or -1.
        if (code > 0) {
            SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            editor.putInt("selected_country_code", code);
            editor.apply();
        }
    }

    public static int getSelectedCountryCode(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt("selected_country_code", -1);
    }
}
