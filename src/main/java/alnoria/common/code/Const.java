/*
 * Holds the licensing salt and GetResource, which returns the id it is given unchanged.
 */
package alnoria.common.code;

public class Const {
    // salt of the licensing client's AESObfuscator
    public static final byte[] SALT = new byte[] {
            46, 65, 30, -128, -103, -57, 74, -64, 51, 88,
            -95, -45, 77, -117, -36, -113, -11, 32, -64, 89
    };

    public static int GetResource(int id) {
        return id;
    }
}
