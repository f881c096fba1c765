/*
 * Gives the base class's string and byte conversions the big-endian UTF-16 charset.
 */
package macromedia.util;

/**
 * Transliterator for UCS-2 data, two bytes a character, most significant byte first.
 */
public class UtilTransliteratorForUCS2 extends UtilTransliterator {

    private static String footprint = "$Revision:   1.0  $";

    public UtilTransliteratorForUCS2() {
        super(java.nio.charset.StandardCharsets.UTF_16BE);
    }
}
