/*
 * Declares two application modes as enum constants: BROWSE and FULL_OPTION.
 */
package com.elnebex.android.client.setting;

public enum ModeOfApplication {
    BROWSE, FULL_OPTION;
}
