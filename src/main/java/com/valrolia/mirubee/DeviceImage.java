/*
 * Declares a class with no fields or methods.
 */
package com.valrolia.mirubee;

public class DeviceImage {
}
