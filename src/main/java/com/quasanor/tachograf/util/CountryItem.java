/*
 * An immutable pair of a country name and code whose natural order compares names only, so sorting
 * puts items in name order.
 */
package com.quasanor.tachograf.util;

import android.support.annotation.NonNull;

/**
 * A country name with its vehicle registration code; ordered by name.
 */
public class CountryItem implements Comparable<CountryItem> {

    private final String name;
    private final String code;

    public CountryItem(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public int compareTo(@NonNull CountryItem other) {
        // String.compareTo is case-sensitive and ignores locale, and items with equal names
        // compare as 0 even when their codes differ.
        return name.compareTo(other.name);
    }
}
