/*
 * Turns a long key into a string: z0 ignores the pool and returns the key's unsigned hexadecimal
 * digits in lowercase.
 */
package b2;

/**
 * Stand-in: the project's code hides its strings behind this call, and the source that turns a key
 * into its string is not part of this project. This stand-in decodes nothing: it hands back the key
 * itself, as text in hex.
 */
public final class a_2 {
    private a_2() {
    }

    public static String z0(long key, String[] pool) {
        return Long.toHexString(key);
    }
}
