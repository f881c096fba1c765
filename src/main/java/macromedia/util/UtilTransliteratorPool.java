/*
 * Caches transliterators by code page string under a lock, so concurrent callers share one
 * instance per key.
 */
package macromedia.util;

import java.util.HashMap;

/**
 * Hands out one transliterator per code page (CCSID), creating it on first use.
 */
public class UtilTransliteratorPool {

    private static String footprint = "$Revision:   1.0  $";

    private HashMap<String, UtilTransliterator> pool = new HashMap<String, UtilTransliterator>();

    public synchronized UtilTransliterator getTransliteratorForCodePage(String codePage) throws UtilException {
        UtilTransliterator transliterator = pool.get(codePage);
        if (transliterator == null) {
            String name;
            // The switch parses a trimmed copy, but the cache uses the string as given, so " 1208"
            // and "1208" get separate entries. A value that is not a number makes parseInt throw
            // NumberFormatException.
            switch (Integer.parseInt(codePage.trim())) {
            case 1208:
                name = "UTF-8";
                break;
            case 1200:
            case 13488:
                name = "UTF-16BE";
                break;
            case 819:
                name = "ISO-8859-1";
                break;
            case 367:
                name = "US-ASCII";
                break;
            default:
                // Any other number gets the prefix Cp, so 500 becomes the name Cp500.
                name = "Cp" + codePage.trim();
            }
            // If construction throws, nothing is cached, and a later call tries again.
            transliterator = new UtilTransliterator(name);
            pool.put(codePage, transliterator);
        }
        return transliterator;
    }
}
