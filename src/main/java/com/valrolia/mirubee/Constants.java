/*
 * Holds the integer codes of the three login methods.
 */
package com.valrolia.mirubee;

public class Constants {
    public static final Integer LoginMail = 1;
    public static final Integer LoginGoogle = 2;
    public static final Integer LoginFacebook = 3;
}
