/*
 * Declares the app's custom permission names as string constants, grouped in a nested permission
 * class.
 */
package com.velvilia.driver;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.velvilia.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.velvilia.permission.MAPS_RECEIVE";
    }
}
