// Replacement for cocos2d's org.cocos2d.utils.Base64; hands on to android.util.Base64.
package org.cocos2d.utils;

/**
 * Base64 decoding.
 */
public class Base64 {
    public static byte[] decode(String s) {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }
}
