package com.matrixone.apps.framework.ui;

/** Stand-in for the platform's UI helper: only the check the program calls. */
public class UIUtil {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
