/*
 * Debug checks go through here and follow BuildConfig.DEBUG, which the build type sets.
 */
package com.ralmezo.vw_pl;

import com.mivovel.vw_pl.BuildConfig;

/**
 * Debug output (the link's hex dumps) follows the build's DEBUG flag.
 */
public class DebugInfo {
	public static boolean isDebug() {
		return BuildConfig.DEBUG;
	}
}
