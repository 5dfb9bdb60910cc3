/*
 * Console experiments. main packs a loop counter into the top byte above the 24-bit value 0xFFFFFF
 * and prints it back.
 */
package ros;

public class Ctest {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        int n = 0;
        n = 0xFFFFFF;
        System.out.println("n:" + n);
        for (int i = 0; i < 100; i++) {
            int value = n + (i << 24);
            // value >> 24 recovers i because n fills only the low 24 bits. value % n is also i:
            // value = n + i·(n+1) = n·(1+i) + i, so i = 5 gives 5.
            System.out.println("n:" + i + " " + value + " " + (value >> 24) + " " + value % n);
        }
    }

    private static void testSpaceSaving() {
    }

    /**
     * Steps an IPv4 address by 256, moving the third octet, 1000 times and prints its residues
     * modulo 2 through 13.
     */
    private static void testmodder() {
        int i = CROSUtils.inet_atoi("172.21.21.253");
        int count = 0;

        while (count < 1000) {

            i += 256;
            count++;
            System.out.println(CROSUtils.inet_itoa(i) + " i:" + i
                    + "  \t2:" + (i % 2)
                    + " \t3:" + (i % 3)
                    + " \t4:" + (i % 4)
                    + " \t5:" + (i % 5)
                    + " \t6:" + (i % 6)
                    + " \t7:" + (i % 7)
                    + " \t8:" + (i % 8)
                    + " \t9:" + (i % 9)
                    + " \t10:" + (i % 10)
                    + " \t11:" + (i % 11)
                    + " \t12:" + (i % 12)
                    + " \t13:" + (i % 13)
            );
        }
    }

}
