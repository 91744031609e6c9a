/*
 * Properties whose setProperty keeps an existing value and stores the given value only as a
 * default.
 */
package com.ellabex.util;

public class Properties extends java.util.Properties {
	private static final long serialVersionUID = 1L;

	@Override
	public String setProperty(String name, String value) {
		// An existing value wins; the argument is only the fallback.
		String output = getProperty(name, value);
		super.setProperty(name, output);
		return output;
	}
}
