/*
 * Declares native methods backed by the calculator library, which loads when the class
 * initialises.
 */
package demo;

public class Calculator {
    static {
        System.loadLibrary("calculator");
    }

    public native int add(int a, int b);

    public static native long sum(long[] values);

    public native String describe(Point point, String[] labels);
}
