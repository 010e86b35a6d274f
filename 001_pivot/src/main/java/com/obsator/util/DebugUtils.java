package com.obsator.util;

/**
 * Debug report hook. Nothing collects debug counters, so the report is empty.
 */
public class DebugUtils {

	public static void printReport() {
	}

}//DebugUtils
