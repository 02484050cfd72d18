/*
 * Returns device language and country codes, either from the default locale or from a chosen entry
 * in the system's ordered locale list.
 */
package com.utils;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LocaleHelper
{
    public static String GetLocaleDefaultLanguage()
    {
        return Locale.getDefault().getLanguage();
    }
    public static String GetLocaleDefaultCountry()
    {
        return Locale.getDefault().getCountry();
    }
    public static String GetLanguageByOS(int idx)
    {
        // The locale list exists from API 24; on older systems, or when idx is past the list's end
        // and get returns null, the default locale answers instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            LocaleList locList = LocaleList.getDefault();
            Locale loc = locList.get(idx);
            if(loc != null)
            {
                return loc.getLanguage();
            }
        }
        return LocaleHelper.GetLocaleDefaultLanguage();
    }
    public static String GetCountryByOS(int idx)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            LocaleList locList = LocaleList.getDefault();
            Locale loc = locList.get(idx);
            if(loc != null)
            {
                return loc.getCountry();
            }
        }
        return LocaleHelper.GetLocaleDefaultCountry();
    }
}
