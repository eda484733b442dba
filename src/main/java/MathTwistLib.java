// Integer maths that CLDC lacks.
final class MathTwistLib {

    static int abs(int a) {
        return a < 0 ? -a : a;
    }

    // integer square root: the largest r with r*r <= n (0 for n <= 0)
    static int sqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        int root = 0;
        // Starts at the highest power of four not above n, e.g. 16 for n = 20, which gives root 4.
        int bit = 1 << 30;
        while (bit > n) {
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
        return root;
    }
}
