/*
 * Reads the bundled lists of supported networks. raw/countries has one line per country:
 * code, name and its providers separated by ';', tab-separated. raw/airports has one line per
 * airport: country code and airport name, tab-separated.
 */
package com.solvanor.android.access.utils;

import android.content.res.Resources;

import com.solvanor.android.access.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SupportedNetworks {

    /**
     * Countries by code. An unreadable file gives what was read up to that point.
     */
    public static HashMap<String, CountryInfo> getCountries(Resources res) {
        HashMap<String, CountryInfo> countries = new HashMap<String, CountryInfo>();
        for (String[] fields : readLines(res, R.raw.countries)) {
            CountryInfo country = new CountryInfo(fields[1], countries.size());
            if (fields.length > 2) {
                for (String provider : fields[2].split(";")) {
                    country.getProviders().add(new CountryInfo.Entry(provider, country.getProviders().size()));
                }
            }
            countries.put(fields[0], country);
        }
        for (String[] fields : readLines(res, R.raw.airports)) {
            CountryInfo country = countries.get(fields[0]);
            if (null != country) {
                country.getAirports().add(new CountryInfo.Entry(fields[1], country.getAirports().size()));
            }
        }
        return countries;
    }

    private static List<String[]> readLines(Resources res, int rawId) {
        List<String[]> lines = new ArrayList<String[]>();
        try {
            BufferedReader reader = new BufferedReader(new BOMInputStreamReader(res.openRawResource(rawId)));
            for (String line; (line = reader.readLine()) != null;) {
                String[] fields = line.split("\t");
                if (fields.length > 1) {
                    lines.add(fields);
                }
            }
            reader.close();
        } catch (IOException e) {
            // keep what was read
        }
        return lines;
    }
}
