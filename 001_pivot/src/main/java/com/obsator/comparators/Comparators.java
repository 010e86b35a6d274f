package com.obsator.comparators;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Shared comparators.
 */
public class Comparators {
	private static final Comparator general = new GeneralComparator();

	/**
	 * Nulls first, numbers by value, comparables of one class by compareTo, anything else by
	 * its string form.
	 */
	public static Comparator generalComparator() {
		return general;
	}

	private static class GeneralComparator implements Comparator, Serializable {
		public int compare(Object o1, Object o2) {
			if (o1 == o2)
				return 0;
			if (o1 == null)
				return -1;
			if (o2 == null)
				return 1;
			if (o1 instanceof Number && o2 instanceof Number)
				return Double.compare(((Number)o1).doubleValue(), ((Number)o2).doubleValue());
			if (o1 instanceof Comparable && o1.getClass() == o2.getClass())
				return ((Comparable)o1).compareTo(o2);
			return o1.toString().compareTo(o2.toString());
		}
	}//inner class

}//Comparators
