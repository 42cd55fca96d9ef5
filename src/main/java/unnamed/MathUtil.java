package unnamed;

/**
 * Integer maths of the game: small helpers, an integer square root and a sine in fixed point.
 */
public final class MathUtil {

    public static int abs(int v) {
        return v < 0 ? -v : v;
    } //abs()

    public static int min(int a, int b) {
        return a < b ? a : b;
    } //min()

    public static int max(int a, int b) {
        return a > b ? a : b;
    } //max()

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    } //clamp()

    /**
     * Integer square root, rounded down; 0 for a negative value.
     */
    public static int sqrt(long n) {
        long root = 0;
        long bit = 1L << 62;
        while (bit > n && bit != 0) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    } //sqrt()

    /**
     * Sine of an angle in 1024ths of a turn, times 1024.
     */
    public static int sinOf(int a) {
        return (int) Math.floor(Math.sin(Math.toRadians(a * 360.0 / 1024)) * 1024 + 0.5);
    } //sinOf()
} //class
