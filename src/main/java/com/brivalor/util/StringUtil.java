package com.brivalor.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.Locale;

/**
 * String utility.
 */
public abstract class StringUtil
{
    public static String removeAccents(String text)
    {
        // NFD splits accented letters into a base plus a mark, then every non-ASCII char is
        // dropped. So "é" becomes "e", but letters with no ASCII base vanish.
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "");
    }

    public static boolean isNullOrEmpty(CharSequence s)
    {
        return s == null || s.length() == 0;
    }

    public static boolean equals(CharSequence s1, CharSequence s2)
    {
        // Empty is treated as null, so a null and an empty sequence compare equal.
        if (s1 != null && s1.length() == 0) {
            s1 = null;
        }

        if (s2 != null && s2.length() == 0) {
            s2 = null;
        }

        if (s1 == s2) {
            return true;
        }
        else if (s1 != null && s2 != null) {
            return s1.toString().equals(s2.toString());
        }
        else {
            return false;
        }
    }

    /**
     * Renames invalid characters ([^a-zA-Z0-9.-]) by '_' in a valid filename.
     */
    public static String removeFileNameInvalidChars(String filename)
    {
        if (filename == null) {
            return null;
        }
        else {
            // Example: "my song?.mp3" becomes "my_song_.mp3", and null stays null.
            return filename.replaceAll("[^a-zA-Z0-9.-]", "_");
        }
    }

    /**
     * Returns a string representing a MD5 hash of the content of a string
     */
    public static String hashMd5(String data)
    {
        return messageDigestHash(data, "MD5");
    }

    private static String messageDigestHash(String data, String algorithm)
    {
        String hash = null;

        if (data != null) {
            try {
                MessageDigest md = MessageDigest.getInstance(algorithm);
                // getBytes uses the platform default charset, so the hash depends on it.
                // Base64.DEFAULT ends the result with a newline.
                md.update(data.getBytes());

                byte[] digest = md.digest();
                hash = Base64.encodeToString(digest, 0, digest.length, Base64.DEFAULT);
            }
            catch (NoSuchAlgorithmException e) {
                Assert.fail(e);
            }
        }

        return hash;
    }

    /**
      * A hashing method that changes a string into a long hash.
      * @param string The string that will be converted into the hash
      */
    public static long hash(String string)
    {
        long h = 1125899906842597L; // prime
        int length = string.length();

        for (int i = 0; i < length; i++) {
            // This wraps silently on long overflow, and string must not be null. Example: "a"
            // gives 31*1125899906842597+97 = 34902897112120604.
            h = 31*h + string.charAt(i);
        }

        return h;
    }

    /**
     * Cleanup a string to avoid funny artist names.
     */
    public static String scrubString(String originalStr)
    {
        // Add space at the beginning and the end of the string, avoid spaces for word separation
        String str = " " + originalStr + " ";

        // This collapses runs of one word char, keeps only a-z, digits and spaces, drops the
        // joiner words together with both their spaces, then removes spaces. Example: "Jimmy ft
        // Bee" becomes "jimybe". The padding lets a joiner at either end match.
        return  removeAccents(str.toLowerCase(Locale.getDefault()))
                .replaceAll("(\\w)\\1+", "$1")
                .replaceAll("[^a-z0-9 ]", "")
                .replaceAll("( by | ft | feat | the | and )", "")
                .replace(" ", "");
    }
}
