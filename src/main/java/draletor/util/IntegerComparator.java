package draletor.util;

import java.util.Comparator;

/**
 * Orders table cells holding numbers, such as the ping and the DPLogin ID, by value.
 */
public class IntegerComparator implements Comparator<Integer> {

	@Override
	public int compare(Integer a, Integer b) {
		// A null value, such as an unset ping, throws NullPointerException.
		return a.compareTo(b);
	}
}
