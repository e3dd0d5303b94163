/*
 * Maps an operation number from 1 to 4 and a fallback flag to a success or failure status code;
 * any other operation yields 0.
 */
package app.core;

import java.util.Arrays;
import java.util.List;

public final class StatusCodes {
    public static final List<Integer> priorities = Arrays.asList(new Integer[]{Integer.valueOf(3), Integer.valueOf(4), Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(5)});

    public static int successCode(int operation, boolean isFallback) {
        switch (operation) {
            case 1:
            case 2:
                // Operations 1 and 2 share success codes but get different failure codes.
                return isFallback ? 32010 : 32008;
            case 3:
                return 32002;
            case 4:
                return isFallback ? 32006 : 32004;
            default:
                return 0;
        }
    }

    public static int failureCode(int operation, boolean isFallback) {
        switch (operation) {
            case 1:
                return isFallback ? 32009 : 32007;
            case 2:
                // This is the only non-fallback case whose code is negative.
                return isFallback ? 32012 : -2147483626;
            case 3:
                return 32001;
            case 4:
                return isFallback ? 32005 : 32003;
            default:
                return 0;
        }
    }
}
