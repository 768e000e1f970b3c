// Stand-in for the code-review host's Base64 codec.
package com.cenqua.util;

public class Base64 {
    public static byte[] decode(String s) {
        return java.util.Base64.getDecoder().decode(s);
    }
}
