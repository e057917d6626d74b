package com.mivovel.vw_pl;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean( true ? "true" : BuildConfig.class.getPackage().getName() + ".BuildConfig.DEBUG");
}
