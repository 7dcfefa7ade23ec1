package com.priberio.mirage.args;

public final class ArrayUtils {

	/**
	 * Concatenate two arrays of strings into a third
	 * @param array1 The first array, possibly null or empty
	 * @param array2 The second array, possibly null or empty
	 * @return Array of array1[]+array2[], or array2 if array1 is null or empty, or array1 if array2 is null or empty
	 */
	public static String[] concat(String[] array1, String[] array2) {
		//one of them is empty or null - return the other
		final String[] result;
		// The result may be one of the inputs itself, not a copy, and is null when both inputs are
		// null or empty.
		if (null == array1 || 0 == array1.length) {
			result = array2;

		} else if (null == array2 || 0 == array2.length) {
			result = array1;

		} else {
			//concatenate arrays
			result = new String[array1.length + array2.length];
			System.arraycopy(array1, 0, result, 0, array1.length);
			System.arraycopy(array2, 0, result, array1.length, array2.length);
		}

		return result;
	}
	
}
