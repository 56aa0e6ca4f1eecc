/*
 * Stand-in for the native library's contact type (not the real library): only the availability
 * that a login asks for.
 */
package com.solvanor;

public class Contact {
	public enum AVAILABILITY { UNKNOWN }
}
