/*
 * Percent-encodes ( ) * ! and ' in a string by plain substring replacement driven by a static map.
 * java.net.URLEncoder leaves these characters unencoded.
 */
package com.bellemex.internal.util;

import java.util.HashMap;
import java.util.Map;

public class WSURLEncoder {

    /**
     * Encode Extra Character from sent string. This is used to encode Extra
     * character which is not encoded by URLEncoder of java.
     * 
     * @param urlString
     *            URL string which is to be encoded.
     * @return String with encoded Extra character.
     */
    public static String encodeRFC3986ExtraCharacters(String urlString) {
        String encodedURLString = urlString;
        // Map iteration order does not matter, because no replacement contains any key character.
        // Existing percent escapes are left untouched, and a null input throws.
        for (String characterToEncode : characterEncodingMap.keySet()) {
            encodedURLString = encodedURLString.replace(characterToEncode,
                    characterEncodingMap.get(characterToEncode));
        }
        return encodedURLString;
    }

    /**
     * character which have to be encoded and it's encoded representation.
     */
    private static Map<String, String> characterEncodingMap = new HashMap<String, String>();

    static {
        characterEncodingMap.put("(", "%28");
        characterEncodingMap.put(")", "%29");
        characterEncodingMap.put("*", "%2A");
        characterEncodingMap.put("!", "%21");
        characterEncodingMap.put("'", "%27");
    }
}
