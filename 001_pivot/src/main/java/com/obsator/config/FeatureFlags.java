package com.obsator.config;

/**
 * Switches between alternative code paths of the library.
 */
public class FeatureFlags {

	/**
	 * A fresh TableColumn's header renderer instead of the header's default renderer.
	 */
	public static boolean useColumnHeaderRenderer() {
		return false;
	}

	public static boolean useLegacyHeaderFactory() {
		return false;
	}

	/**
	 * A renderer made for the header replaces the one set on a dragged column.
	 */
	public static boolean useCustomHeaderRenderer() {
		return false;
	}

	/**
	 * Header cursor updates wait until the current event is dispatched.
	 */
	public static boolean useInvokeLater() {
		return true;
	}

	/**
	 * Progress bars may run in indeterminate mode.
	 */
	public static boolean isIndeterminateEnabled() {
		return true;
	}

}//FeatureFlags
