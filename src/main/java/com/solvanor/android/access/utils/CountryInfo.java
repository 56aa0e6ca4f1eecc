/*
 * A country with supported hotspots: its airports and hotspot providers, each listed by name.
 */
package com.solvanor.android.access.utils;

import com.solvanor.android.access.adapter.AlphabetIndexerAdapter.Indexable;

import java.util.ArrayList;
import java.util.List;

/**
 * Countries, airports and providers all implement Indexable, so any of these lists can be handed
 * to the alphabet indexer. compareTo orders only by name, ignoring case; the id plays no part in
 * sorting.
 */
public class CountryInfo implements Indexable {

    /**
     * An airport or provider row.
     */
    static class Entry implements Indexable {
        private final String name;
        /**
         * The entry's position in its list when it was added; SupportedNetworks passes the list's
         * current size.
         */
        private final int id;

        Entry(String name, int id) {
            this.name = name;
            this.id = id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public int compareTo(Indexable another) {
            // Ignores case, so "paris" and "Paris" compare as 0 and their relative order is left
            // to the sort.
            return name.compareToIgnoreCase(another.getName());
        }
    }

    private final String name;
    /**
     * The index of the country in the order read from raw/countries, taken from countries.size()
     * when it is created; it is not the country code.
     */
    private final int id;
    /**
     * Mutable and returned as is by the getters; SupportedNetworks fills both lists through those
     * getters.
     */
    private final List<Indexable> airports = new ArrayList<Indexable>();
    private final List<Indexable> providers = new ArrayList<Indexable>();

    CountryInfo(String name, int id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int compareTo(Indexable another) {
        return name.compareToIgnoreCase(another.getName());
    }

    public List<Indexable> getAirports() {
        return airports;
    }

    public List<Indexable> getProviders() {
        return providers;
    }
}
