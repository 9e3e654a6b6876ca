/*
 * Supplies a list of country names, each paired with a short code. The list is built and sorted on
 * the first call only and then cached in a static field, so every later caller gets the same list
 * instance rather than a fresh copy.
 */
package com.quasanor.tachograf.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CountriesUtils {

    /**
     * Null until the first getCountriesList call. After that it holds the one sorted list handed
     * to all callers, so a change made to it by one caller is seen by every other caller.
     */
    private static List<CountryItem> countryList;

    public static List<CountryItem> getCountriesList() {
        // Cached path: after the first call nothing is rebuilt and nothing is logged.
        if (countryList != null) return countryList;

        Log.d("MyLogs", "getCountriesList: init ");

        // Fifty-one entries; the codes are stored exactly as written and are not checked for
        // duplicates.
        List<CountryItem> items = new ArrayList<>();
        items.add(new CountryItem("Albania", "AL"));
        items.add(new CountryItem("Andorra", "AND"));
        items.add(new CountryItem("Armenia", "ARM"));
        items.add(new CountryItem("Azerbaijan", "AZ"));
        items.add(new CountryItem("Belgium", "B"));
        items.add(new CountryItem("Bosnia and Herzegovina", "BIH"));
        items.add(new CountryItem("Bulgaria", "BG"));
        items.add(new CountryItem("Germany", "D"));
        items.add(new CountryItem("Denmark", "DK"));
        items.add(new CountryItem("Estonia", "EST"));
        items.add(new CountryItem("Faroe Islands", "FR"));
        items.add(new CountryItem("Finland", "FIN"));
        items.add(new CountryItem("France", "F"));
        items.add(new CountryItem("Georgia", "GE"));
        items.add(new CountryItem("Greece", "GR"));
        items.add(new CountryItem("Ireland", "IRL"));
        items.add(new CountryItem("Iceland", "IS"));
        items.add(new CountryItem("Italy", "I"));
        items.add(new CountryItem("Yugoslavia", "YU"));
        items.add(new CountryItem("Kazakhstan", "KZ"));
        items.add(new CountryItem("Croatia", "HR"));
        items.add(new CountryItem("Lithuania", "LT"));
        items.add(new CountryItem("Liechtenstein", "FL"));
        items.add(new CountryItem("Latvia", "LV"));
        items.add(new CountryItem("Luxembourg", "L"));
        items.add(new CountryItem("Malta", "M"));
        items.add(new CountryItem("Macedonia", "MK"));
        items.add(new CountryItem("Monaco", "MC"));
        items.add(new CountryItem("Netherlands", "NL"));
        items.add(new CountryItem("Norway", "N"));
        items.add(new CountryItem("Austria", "A"));
        items.add(new CountryItem("Poland", "PL"));
        items.add(new CountryItem("Portugal", "P"));
        items.add(new CountryItem("Moldova", "MD"));
        items.add(new CountryItem("Romania", "RO"));
        items.add(new CountryItem("Russia", "RUS"));
        items.add(new CountryItem("San Marino", "RSM"));
        items.add(new CountryItem("Sweden", "S"));
        items.add(new CountryItem("Switzerland", "CH"));
        items.add(new CountryItem("Slovakia", "SK"));
        items.add(new CountryItem("Slovenia", "SLO"));
        items.add(new CountryItem("Spain", "E"));
        items.add(new CountryItem("Czech Republic", "CZ"));
        items.add(new CountryItem("Turkey", "TR"));
        items.add(new CountryItem("Turkmenistan", "TM"));
        items.add(new CountryItem("Ukraine", "UA"));
        items.add(new CountryItem("Hungary", "H"));
        items.add(new CountryItem("Holy See (Vatican City)", "V"));
        items.add(new CountryItem("United Kingdom", "UK"));
        items.add(new CountryItem("Belarus", "BY"));
        items.add(new CountryItem("Cyprus", "CY"));

        // Sorting uses CountryItem's natural ordering, so the insertion order below does not
        // decide the final order of the list.
        Collections.sort(items);

        // The list is stored only after sorting, so the cached list is always the sorted one.
        countryList = items;
        return countryList;
    }


}
