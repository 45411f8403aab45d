/*
 * Holds one process-wide static flag, false until code sets it.
 */
package com.valrolia.mirubee;

public class Main {
    public static boolean MostrarQuestionsSiHay;
}
