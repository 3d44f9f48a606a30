/*
 * Compares case-insensitively for table sorting: "Abc" and "aBC" give 0.
 */
package draletor.util;

import java.util.Comparator;

/**
 * Orders names ignoring case.
 */
public class StringComparator implements Comparator<String> {

	@Override
	public int compare(String a, String b) {
		return a.compareToIgnoreCase(b);
	}
}
