/*
 * Declares an empty type with no fields or methods.
 */
package com.valrolia.model;

public class Energy {
}
