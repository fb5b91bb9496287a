/*
 * A mutable integer point with Euclidean length, where the static counter rises on every
 * constructor call, including origin().
 */
package demo;

public class Point {
    public int x;
    public int y;
    public static int created;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
        created++;
    }

    public double length() {
        return Math.sqrt(x * x + y * y);
    }

    public static Point origin() {
        return new Point(0, 0);
    }
}
