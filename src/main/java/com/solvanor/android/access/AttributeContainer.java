/*
 * Numbered attributes of a stats event, serialized for the library as key, type and value in
 * order of the keys (type 0: int, 1: long, 2: UTF-8 string with its length).
 */
package com.solvanor.android.access;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class AttributeContainer {
	private final Map<Integer, Object> attributes = new TreeMap<Integer, Object>();

	public void put(int key, int value) {
		attributes.put(key, value);
	}

	public void put(int key, String value) {
		attributes.put(key, value);
	}

	/** Stores up to eight bytes, first byte highest, as one long (a MAC address, say). */
	public void putByteArrayAsLong(int key, byte[] value) {
		long l = 0;
		for (byte b : value)
			l = (l << 8) | (b & 0xff);
		attributes.put(key, l);
	}

	public byte[] serialize() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (Map.Entry<Integer, Object> e : attributes.entrySet()) {
				out.writeInt(e.getKey());
				Object v = e.getValue();
				if (v instanceof Integer) {
					out.writeByte(0);
					out.writeInt((Integer) v);
				} else if (v instanceof Long) {
					out.writeByte(1);
					out.writeLong((Long) v);
				} else {
					out.writeByte(2);
					out.writeUTF((String) v);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}
}
