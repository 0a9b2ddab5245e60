package com.lge.hmdplayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig
{
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lge.hmdplayer";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "COM_COM";
    public static final int VERSION_CODE = 50000019;
    public static final String VERSION_NAME = "5.0.19";
}
