/*
 * Part of the stand-ins (not the real library): reads their plain-text data files, kept beside
 * them in stubs/com/solvanor (accounts.txt, hotspots.txt) or given as a path (the content bundle).
 * One record a line, its fields split at '|' and trimmed; blank lines and lines starting with '#'
 * are skipped.
 */
package com.solvanor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DataFile {
	/** The records of a file, each split into at most fields fields. */
	static List<String[]> read(InputStream file, int fields) {
		List<String[]> records = new ArrayList<String[]>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(file, "UTF-8"))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				if (line.trim().isEmpty() || line.trim().startsWith("#"))
					continue;
				String[] record = line.split("\\|", fields);
				for (int i = 0; i < record.length; i++)
					record[i] = record[i].trim();
				records.add(record);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return records;
	}

	/** The record of the named stand-in file whose first field is key, or null. */
	public static String[] find(String name, String key) {
		for (String[] record : read(DataFile.class.getResourceAsStream(name), 0))
			if (record[0].equals(key))
				return record;
		return null;
	}
}
