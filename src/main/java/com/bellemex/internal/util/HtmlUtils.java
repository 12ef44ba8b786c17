/*
 * Builds the HTML page that wraps an ad fragment, and decodes or tidies text taken from HTML.
 * formatHtml fills a fixed template whose leading scripts declare a global config holding the
 * container's width and height, load an external runtime script, and then remove their own config
 * and cleanup elements, all before the caller's content. decodeString makes one left-to-right pass
 * and turns decimal, hex and named character references into single chars; names are looked up in
 * a static table filled at class load. decodeHtml handles only the apostrophe reference, and
 * compact collapses whitespace runs to one space.
 */
package com.bellemex.internal.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Final and not instantiable, so it is used only through its static methods. Each public method
 * works only on its arguments and on constant fields, so calls do not affect one another.
 */
public final class HtmlUtils {

    /**
     * Declares a global var in the page whose viewport width and height are the first two %s
     * slots, filled by formatHtml from the container map. The sdk and platform fields are fixed
     * text, not taken from any argument. Its id must match the first name listed in
     * RUNTIME_CLEANUP_SCRIPT. Otherwise the cleanup's getElementById returns null, and reading
     * parentNode on it throws in the page.
     */
    private static final String RUNTIME_CONFIG_SCRIPT = "<script id=\"iosWispRuntimeConfig\"> var wisp = {sdk : {version : '4.9.1', platform: 'android'}, layout : {viewport : {width: %s, height: %s}}};</script>";
    /**
     * Loads the external runtime script. It sits after the config script, so the global var is
     * already defined when this script runs. It also sits before the cleanup script, which
     * therefore runs only after this one.
     */
    private static final String RUNTIME_WISP_RUNTIME_SCRIPT = "<script src=\"https://cdn.ad-runtime.example/sdk/runtime/runtime-sans-mraid.js\"></script>";
    /**
     * When it runs, it removes the two script elements whose ids it lists, itself included. Only
     * the elements are removed; the global var declared by the config script stays on the page.
     * Each listed id must exist in the page. A missing one makes e null, and e.parentNode then
     * throws, which stops the rest of the loop.
     */
    private static final String RUNTIME_CLEANUP_SCRIPT = "<script id=\"iosWispRuntimeCleanup\"> ['iosWispRuntimeConfig', 'iosWispRuntimeCleanup'].forEach(function (name) { var e = document.getElementById(name); e.parentNode.removeChild(e); }); </script>";

    /**
     * The order matters: config, then runtime, then cleanup. The two %s slots of the config come
     * before the content slot of AD_HTML_TEMPLATE, and that fixes the argument order in
     * formatHtml.
     */
    private static final String AD_HTML_RUNTIME_WISP_SCRIPTS = RUNTIME_CONFIG_SCRIPT+RUNTIME_WISP_RUNTIME_SCRIPT+RUNTIME_CLEANUP_SCRIPT;

    /**
     * A full page around an ad fragment: no focus outline, zero body margin, a transparent tap
     * highlight, then the three scripts, and the content last. It holds exactly three %s slots
     * (width, height, content) and no other '%'. So String.format in formatHtml needs three
     * arguments in that order. A literal '%' added here would be read as a format specifier unless
     * written as %%.
     */
    private final static String AD_HTML_TEMPLATE = "<html><head></head><style>*:focus{outline:none;}</style>" +
            "<body style='-webkit-tap-highlight-color: rgba(255, 255, 255, 0); margin:0px;'>"
            + AD_HTML_RUNTIME_WISP_SCRIPTS +
            "%s</body></html>";

    /**
     * Maps entity names, without the '&' and ';', to their char. It is filled only in the static
     * initializer below and afterwards only read, by decodeString. Keys are case-sensitive, so
     * "Dagger" and "dagger" are separate entries with different chars.
     */
    private static final Map<String, Character> CHAR_TABLE = new HashMap<String, Character>();

    /**
     * Code points of the entities named in CHAR_TABLE, grouped by range. AMPERSAND is also the
     * trigger char tested in decodeString, so changing it changes the parser, not only the table.
     * Every value in these constants is at most 65535, so the (char) casts in the static
     * initializer keep each one exactly.
     */
    private static final int QUOTATION_MARK			= 34;
    private static final int AMPERSAND				= 38;
    private static final int APOSTROPHE				= 39;
    private static final int LESS_THAN_SIGN			= 60;
    private static final int GREATER_THAN_SIGN 		= 62;

    /**
     * The Latin-1 range, 160 to 255, with one constant per code point. The static initializer maps
     * them to their names in the same order.
     */
    private static final int NO_BREAK_SPACE			= 160;
    private static final int INVERTED_EXCLAMATION_MARK	= 161;
    private static final int CENT_SIGN 				= 162;
    private static final int POUND_SIGN 			= 163;
    private static final int CURRENCY_SIGN 			= 164;
    private static final int YEN_SIGN				= 165;
    private static final int BROKEN_BAR				= 166;
    private static final int SECTION_SIGN			= 167;
    private static final int DIAERESIS				= 168;
    private static final int COPYRIGHT_SIGN			= 169;
    private static final int FEMININE_ORDINAL_INDICATOR	= 170;
    private static final int LEFT_POINTING			= 171;
    private static final int NOT_SIGN				= 172;
    private static final int SOFT_HYPHEN			= 173;
    private static final int REGISTERED_SIGN		= 174;
    private static final int MACRON					= 175;
    private static final int DEGREE_SIGN			= 176;
    private static final int PLUS_MINUS_SIGN		= 177;
    private static final int SUPERSCRIPT_TWO		= 178;
    private static final int SUPERSCRIPT_THREE		= 179;
    private static final int ACUTE_ACCENT			= 180;
    private static final int MICRO_SIGN				= 181;
    private static final int PILCROW_SIGN			= 182;
    private static final int MIDDLE_DOT				= 183;
    private static final int CEDILLA				= 184;
    private static final int SUPERSCRIPT_ONE		= 185;
    private static final int MASCULINE_ORDINAL_INDICATOR	= 186;
    private static final int RIGHT_POINTING			= 187;
    private static final int VULGAR_FRACTION_ONE_QUARTER	= 188;
    private static final int VULGAR_FRACTION_ONE_HALF		= 189;
    private static final int VULGAR_FRACTION_THREE_QUARTERS	= 190;
    private static final int INVERTEDQUESTION_MARK	= 191;
    private static final int LATIN_CAPITAL_LETTER_A_WITH_GRAVE = 192;
    private static final int LATIN_CAPITAL_LETTER_A_WITH_ACUTE = 193;
    private static final int LATIN_CAPITAL_LETTER_A_WITH_CIRCUMFLEX		= 194;
    private static final int LATIN_CAPITAL_LETTER_A_WITH_TILDE			= 195;
    private static final int LATIN_CAPITAL_LETTER_A_WITH_DIAERESIS		= 196;
    private static final int LATIN_CAPITAL_LETTER_A_WITH_RING_ABOVE		= 197;
    private static final int LATIN_CAPITAL_LETTER_AE				= 198;
    private static final int LATIN_CAPITAL_LETTER_C_WITH_CEDILLA	= 199;
    private static final int LATIN_CAPITAL_LETTER_E_WITH_GRAVE		= 200;
    private static final int LATIN_CAPITAL_LETTER_E_WITH_ACUTE		= 201;
    private static final int LATIN_CAPITAL_LETTER_E_WITH_CIRCUMFLEX	= 202;
    private static final int LATIN_CAPITAL_LETTER_E_WITH_DIAERESIS	= 203;
    private static final int LATIN_CAPITAL_LETTER_I_WITH_GRAVE		= 204;
    private static final int LATIN_CAPITAL_LETTER_I_WITH_ACUTE		= 205;
    private static final int LATIN_CAPITAL_LETTER_I_WITH_CIRCUMFLEX	= 206;
    private static final int LATIN_CAPITAL_LETTER_I_WITH_DIAERESIS	= 207;
    private static final int LATIN_CAPITAL_LETTER_ETH				= 208;
    private static final int LATIN_CAPITAL_LETTER_N_WITH_TILDE		= 209;
    private static final int LATIN_CAPITAL_LETTER_O_WITH_GRAVE		= 210;
    private static final int LATIN_CAPITAL_LETTER_O_WITH_ACUTE		= 211;
    private static final int LATIN_CAPITAL_LETTER_O_WITH_CIRCUMFLEX	= 212;
    private static final int LATIN_CAPITAL_LETTER_O_WITH_TILDE		= 213;
    private static final int LATIN_CAPITAL_LETTER_O_WITH_DIAERESIS	= 214;
    private static final int MULTIPLICATION_SIGN					= 215;
    private static final int LATIN_CAPITAL_LETTER_O_WITH_STROKE		= 216;
    private static final int LATIN_CAPITAL_LETTER_U_WITH_GRAVE		= 217;
    private static final int LATIN_CAPITAL_LETTER_U_WITH_ACUTE		= 218;
    private static final int LATIN_CAPITAL_LETTER_U_WITH_CIRCUMFLEX	= 219;
    private static final int LATIN_CAPITAL_LETTER_U_WITH_DIAERESIS	= 220;
    private static final int LATIN_CAPITAL_LETTER_Y_WITH_ACUTE		= 221;
    private static final int LATIN_CAPITAL_LETTER_THORN				= 222;
    private static final int LATIN_SMALL_LETTER_SHARP_S				= 223;
    private static final int LATIN_SMALL_LETTER_A_WITH_GRAVE		= 224;
    private static final int LATIN_SMALL_LETTER_A_WITH_ACUTE		= 225;
    private static final int LATIN_SMALL_LETTER_A_WITH_CIRCUMFLEX	= 226;
    private static final int LATIN_SMALL_LETTER_A_WITH_TILDE		= 227;
    private static final int LATIN_SMALL_LETTER_A_WITH_DIAERESIS	= 228;
    private static final int LATIN_SMALL_LETTER_A_WITH_RING_ABOVE	= 229;
    private static final int LATIN_SMALL_LETTER_AE					= 230;
    private static final int LATIN_SMALL_LETTER_C_WITH_CEDILLA		= 231;
    private static final int LATIN_SMALL_LETTER_E_WITH_GRAVE		= 232;
    private static final int LATIN_SMALL_LETTER_E_WITH_ACUTE		= 233;
    private static final int LATIN_SMALL_LETTER_E_WITH_CIRCUMFLEX	= 234;
    private static final int LATIN_SMALL_LETTER_E_WITH_DIAERESIS	= 235;
    private static final int LATIN_SMALL_LETTER_I_WITH_GRAVE		= 236;
    private static final int LATIN_SMALL_LETTER_I_WITH_ACUTE		= 237;
    private static final int LATIN_SMALL_I_WITH_CIRCUMFLEX			= 238;
    private static final int LATIN_SMALL_I_WITH_DIAERESIS			= 239;
    private static final int LATIN_SMALL_ETH						= 240;
    private static final int LATIN_SMALL_N_WITH_TILDE				= 241;
    private static final int LATIN_SMALL_O_WITH_GRAVE				= 242;
    private static final int LATIN_SMALL_O_WITH_ACUTE				= 243;
    private static final int LATIN_SMALL_O_WITH_CIRCUMFLEX			= 244;
    private static final int LATIN_SMALL_O_WITH_TILDE				= 245;
    private static final int LATIN_SMALL_O_WITH_DIAERESIS			= 246;
    private static final int DIVISION_SIGN							= 247;
    private static final int LATIN_SMALL_O_WITH_STROKE				= 248;
    private static final int LATIN_SMALL_U_WITH_GRAVE				= 249;
    private static final int LATIN_SMALL_U_WITH_ACUTE				= 250;
    private static final int LATIN_SMALL_U_WITH_CIRCUMFLEX			= 251;
    private static final int LATIN_SMALL_U_WITH_DIAERESIS			= 252;
    private static final int LATIN_SMALL_Y_WITH_ACUTE				= 253;
    private static final int LATIN_SMALL_THORN						= 254;
    private static final int LATIN_SMALL_Y_WITH_DIAERESIS			= 255;

    /**
     * Latin letters above 255 that have entity names. The values are not contiguous, so each needs
     * its own constant.
     */
    private static final int CAPITAL_LIGATURE_OE	= 338;
    private static final int SMALL_LIGATURE_OE		= 339;
    private static final int CAPITAL_S_WITH_CARON	= 352;
    private static final int SMALL_S_WITH_CARON		= 353;
    private static final int CAPITAL_Y_WITH_DIAERES	= 376;
    private static final int F_WITH_HOOK			= 402;

    /**
     * Spacing modifier letters, used for the names circ and tilde.
     */
    private static final int MODIFIER_LETTER_CIRCUMFLEX_ACCENT = 710;
    private static final int SMALL_TILDE = 732;

    /**
     * Greek capitals run from 913 to 937 with no constant for 930, so no name in the table maps to
     * that code point.
     */
    private static final int GREEK_CAPITAL_LETTER_ALPHA	= 913;
    private static final int GREEK_CAPITAL_LETTER_BETA	= 914;
    private static final int GREEK_CAPITAL_LETTER_GAMMA	= 915;
    private static final int GREEK_CAPITAL_LETTER_DELTA	= 916;
    private static final int GREEK_CAPITAL_LETTER_EPSILON	= 917;
    private static final int GREEK_CAPITAL_LETTER_ZETA	= 918;
    private static final int GREEK_CAPITAL_LETTER_ETA	= 919;
    private static final int GREEK_CAPITAL_LETTER_THETA	= 920;
    private static final int GREEK_CAPITAL_LETTER_IOTA	= 921;
    private static final int GREEK_CAPITAL_LETTER_KAPPA	= 922;
    private static final int GREEK_CAPITAL_LETTER_LAMBDA	= 923;
    private static final int GREEK_CAPITAL_LETTER_MU	= 924;
    private static final int GREEK_CAPITAL_LETTER_NU	= 925;
    private static final int GREEK_CAPITAL_LETTER_XI	= 926;
    private static final int GREEK_CAPITAL_LETTER_OMICRON	= 927;
    private static final int GREEK_CAPITAL_LETTER_PI	= 928;
    private static final int GREEK_CAPITAL_LETTER_RHO	= 929;

    private static final int GREEK_CAPITAL_LETTER_SIGMA	= 931;
    private static final int GREEK_CAPITAL_LETTER_TAU	= 932;
    private static final int GREEK_CAPITAL_LETTER_UPSILON	= 933;
    private static final int GREEK_CAPITAL_LETTER_PHI	= 934;
    private static final int GREEK_CAPITAL_LETTER_CHI	= 935;
    private static final int GREEK_CAPITAL_LETTER_PSI	= 936;
    private static final int GREEK_CAPITAL_LETTER_OMEGA	= 937;

    /**
     * Greek small letters from 945 to 969, including 962, which the table names sigmaf.
     */
    private static final int GREEK_SMALL_LETTER_ALPHA	= 945;
    private static final int GREEK_SMALL_LETTER_BETA	= 946;
    private static final int GREEK_SMALL_LETTER_GAMMA	= 947;
    private static final int GREEK_SMALL_LETTER_DELTA	= 948;
    private static final int GREEK_SMALL_LETTER_EPSILON	= 949;
    private static final int GREEK_SMALL_LETTER_ZETA	= 950;
    private static final int GREEK_SMALL_LETTER_ETA		= 951;
    private static final int GREEK_SMALL_LETTER_THETA	= 952;
    private static final int GREEK_SMALL_LETTER_IOTA	= 953;
    private static final int GREEK_SMALL_LETTER_KAPPA	= 954;
    private static final int GREEK_SMALL_LETTER_LAMBDA	= 955;
    private static final int GREEK_SMALL_LETTER_MU		= 956;
    private static final int GREEK_SMALL_LETTER_NU		= 957;
    private static final int GREEK_SMALL_LETTER_XI		= 958;
    private static final int GREEK_SMALL_LETTER_OMICRON	= 959;
    private static final int GREEK_SMALL_LETTER_PI		= 960;
    private static final int GREEK_SMALL_LETTER_RHO		= 961;
    private static final int GREEK_SMALL_LETTER_FINAL_SIGMA = 962;
    private static final int GREEK_SMALL_LETTER_SIGMA	= 963;
    private static final int GREEK_SMALL_LETTER_TAU		= 964;
    private static final int GREEK_SMALL_LETTER_UPSILON	= 965;
    private static final int GREEK_SMALL_LETTER_PHI		= 966;
    private static final int GREEK_SMALL_LETTER_CHI		= 967;
    private static final int GREEK_SMALL_LETTER_PSI		= 968;
    private static final int GREEK_SMALL_LETTER_OMEGA	= 969;

    private static final int GREEK_THETA_SYMBOL			= 977;
    private static final int GREEK_UPSILON_WITH_HOOK_SYMBOL	= 978;
    private static final int GREEK_PI_SYMBOL			= 982;

    /**
     * Spaces, punctuation, arrows, math operators and symbols, from 8194 to 9830. Each fits in one
     * UTF-16 char, so a named lookup in decodeString returns it directly, just as a decimal or hex
     * reference with the same value would.
     */
    private static final int EN_SPACE = 8194;
    private static final int EM_SPACE = 8195;
    private static final int THIN_SPACE = 8201;
    private static final int ZERO_WIDTH_NON_JOINER = 8204;
    private static final int ZERO_WIDTH_JOINER		= 8205;
    private static final int LEFT_TO_RIGHT_MARK		= 8206;
    private static final int RIGHT_TO_LEFT_MARK		= 8207;
    private static final int EN_DASH				= 8211;
    private static final int EM_DASH				= 8212;
    private static final int LEFT_SINGLE_QUOTATION_MARK = 8216;
    private static final int RIGHT_SINGLE_QUOTATION_MARK = 8217;
    private static final int SINGLE_LOW_9_QUOTATION_MARK = 8218;
    private static final int LEFT_DOUBLE_QUOTATION_MARK	= 8220;
    private static final int RIGHT_DOUBLE_QUOTATION_MARK= 8221;
    private static final int DOUBLE_LOW_9_QUOTATION_MARK= 8222;
    private static final int DAGGAR					= 8224;
    private static final int DOUBLE_DAGGER			= 8225;
    private static final int BULLET					= 8226;
    private static final int HORIZONTAL_ELLIPSIS	= 8230;
    private static final int PER_MILLE_SIGN			= 8240;
    private static final int PRIME					= 8242;
    private static final int DOUBLE_PRIME			= 8243;
    private static final int SINGLE_LEFT_POINTING_ANGLE_QUOTATION_MARK = 8249;
    private static final int SINGLE_RIGHT_POINTING_ANGLE_QUOTATION_MARK = 8250;
    private static final int OVERLINE				= 8254;
    private static final int FRACTION_SLASH			= 8260;
    private static final int EURO_SIGN				= 8364;
    private static final int BLACK_LETTER_CAPITAL_I	= 8465;
    private static final int SCRIPT_CAPITAL_P		= 8472;
    private static final int BLACK_LETTER_CAPITAL_R	= 8476;
    private static final int TRADE_MARK_SIGN		= 8482;
    private static final int ALEF_SYMBOL			= 8501;
    private static final int LEFTWARDS_ARROW		= 8592;
    private static final int UPWARDS_ARROW			= 8593;
    private static final int RIGHTWARDS_ARROW		= 8594;
    private static final int DOWNWARDS_ARROW		= 8595;
    private static final int LEFT_RIGHT_ARROW		= 8596;
    private static final int DOWNWARDS_ARROW_WITH_CORNER_LEFTWARDS	= 8629;
    private static final int LEFTWARDS_DOUBLE_ARROW	= 8656;
    private static final int UPWARDS_DOUBLE_ARROW	= 8657;
    private static final int RIGHTWARDS_DOUBLE_ARROW= 8658;
    private static final int DOWNWARDS_DOUBLE_ARROW	= 8659;
    private static final int LEFT_RIGHT_DOUBLE_ARROW= 8660;
    private static final int FOR_ALL				= 8704;
    private static final int PARTIAL_DIFFERENTIAL	= 8706;
    private static final int THERE_EXISTS			= 8707;
    private static final int EMPTY_SET				= 8709;
    private static final int NABLA					= 8711;
    private static final int ELEMENT_OF				= 8712;
    private static final int NOT_AN_ELEMENT_OF		= 8713;
    private static final int CONTAINS_AS_MEMBER		= 8715;
    private static final int N_ARY_PRODUCT			= 8719;
    private static final int N_ARY_SUMMATION		= 8721;
    private static final int MINUS_SIGN				= 8722;
    private static final int ASTERISK_OPERATOR		= 8727;
    private static final int SQUARE_ROOT			= 8730;
    private static final int PROPORTIONAL_TO		= 8733;
    private static final int INFINITY				= 8734;
    private static final int ANGLE					= 8736;
    private static final int LOGICAL_AND			= 8743;
    private static final int LOGICAL_OR				= 8744;
    private static final int INTERSECTION			= 8745;
    private static final int UNION					= 8746;
    private static final int INTEGRAL				= 8747;
    private static final int THEREFORE				= 8756;
    private static final int TILDE_OPERATOR			= 8764;
    private static final int APPROXIMATELY_EQUAL_TO	= 8773;
    private static final int ALMOST_EQUAL_TO		= 8776;
    private static final int NOT_EQUAL_TO			= 8800;
    private static final int IDENTICAL_TO			= 8801;
    private static final int LESS_THAN_OR_EQUAL_TO	= 8804;
    private static final int GREATER_THAN_OR_EQUAL_TO = 8805;
    private static final int SUBSET_OF				= 8834;
    private static final int SUPERSET_OF			= 8835;
    private static final int NOT_A_SUBSET_OF		= 8836;
    private static final int SUBSET_OF_OR_EQUAL_TO	= 8838;
    private static final int SUPERSET_OF_OR_EQUAL_TO	= 8839;
    private static final int CIRCLED_PLUS			= 8853;
    private static final int CIRCLED_TIMES			= 8855;
    private static final int UP_TACK				= 8869;
    private static final int DOT_OPERATOR			= 8901;
    private static final int LEFT_CEILING			= 8968;
    private static final int RIGHT_CEILING			= 8969;
    private static final int LEFT_FLOOR				= 8970;
    private static final int RIGHT_FLOOR			= 8971;
    private static final int LEFT_POINTING_ANGLE_BRACKET=9001;
    private static final int RIGHT_POINTING_ANGLE_BRACKET=9002;
    private static final int LOZENGE				= 9674;
    private static final int BLACK_SPADE_SUIT		= 9824;
    private static final int BLACK_CLUB_SUIT		= 9827;
    private static final int BLACK_HEART_SUIT		= 9829;
    private static final int BLACK_DIAMOND_SUIT		= 9830;

    static {
        // Runs once at class initialization, before any method of the class can be called, so
        // decodeString always sees the full table. Each put pairs a name with its constant. A
        // later put with the same name would overwrite the earlier one.
        CHAR_TABLE.put("quot", Character.valueOf((char)QUOTATION_MARK));//34
        CHAR_TABLE.put("amp", Character.valueOf((char)AMPERSAND));//38
        CHAR_TABLE.put("apos", Character.valueOf((char)APOSTROPHE));//39
        CHAR_TABLE.put("lt", Character.valueOf((char)LESS_THAN_SIGN));//60
        CHAR_TABLE.put("gt", Character.valueOf((char)GREATER_THAN_SIGN));//62

        CHAR_TABLE.put("nbsp", Character.valueOf((char)NO_BREAK_SPACE));//160
        CHAR_TABLE.put("iexcl", Character.valueOf((char)INVERTED_EXCLAMATION_MARK));//161
        CHAR_TABLE.put("cent", Character.valueOf((char)CENT_SIGN));//162
        CHAR_TABLE.put("pound", Character.valueOf((char)POUND_SIGN));//163
        CHAR_TABLE.put("curren", Character.valueOf((char)CURRENCY_SIGN));//164
        CHAR_TABLE.put("yen", Character.valueOf((char)YEN_SIGN));//165
        CHAR_TABLE.put("brvbar", Character.valueOf((char)BROKEN_BAR));//166
        CHAR_TABLE.put("sect", Character.valueOf((char)SECTION_SIGN));//167
        CHAR_TABLE.put("uml", Character.valueOf((char)DIAERESIS));//168
        CHAR_TABLE.put("copy", Character.valueOf((char)COPYRIGHT_SIGN));//169
        CHAR_TABLE.put("ordf", Character.valueOf((char)FEMININE_ORDINAL_INDICATOR));//170
        CHAR_TABLE.put("laquo", Character.valueOf((char)LEFT_POINTING));//171
        CHAR_TABLE.put("not", Character.valueOf((char)NOT_SIGN));//172
        CHAR_TABLE.put("shy", Character.valueOf((char)SOFT_HYPHEN));//173
        CHAR_TABLE.put("reg", Character.valueOf((char)REGISTERED_SIGN));//174
        CHAR_TABLE.put("macr", Character.valueOf((char)MACRON));//175
        CHAR_TABLE.put("deg", Character.valueOf((char)DEGREE_SIGN));//176
        CHAR_TABLE.put("plusmn", Character.valueOf((char)PLUS_MINUS_SIGN));//177
        CHAR_TABLE.put("sup2", Character.valueOf((char)SUPERSCRIPT_TWO));//178
        CHAR_TABLE.put("sup3", Character.valueOf((char)SUPERSCRIPT_THREE));//179
        CHAR_TABLE.put("acute", Character.valueOf((char)ACUTE_ACCENT));//180
        CHAR_TABLE.put("micro", Character.valueOf((char)MICRO_SIGN));//181
        CHAR_TABLE.put("para", Character.valueOf((char)PILCROW_SIGN));//182
        CHAR_TABLE.put("middot", Character.valueOf((char)MIDDLE_DOT));//183
        CHAR_TABLE.put("cedil", Character.valueOf((char)CEDILLA));//184
        CHAR_TABLE.put("sup1", Character.valueOf((char)SUPERSCRIPT_ONE));//185
        CHAR_TABLE.put("ordm", Character.valueOf((char)MASCULINE_ORDINAL_INDICATOR));//186
        CHAR_TABLE.put("raquo", Character.valueOf((char)RIGHT_POINTING));//187
        CHAR_TABLE.put("frac14", Character.valueOf((char)VULGAR_FRACTION_ONE_QUARTER));//188
        CHAR_TABLE.put("frac12", Character.valueOf((char)VULGAR_FRACTION_ONE_HALF));//189
        CHAR_TABLE.put("frac34", Character.valueOf((char)VULGAR_FRACTION_THREE_QUARTERS));//190
        CHAR_TABLE.put("iquest", Character.valueOf((char)INVERTEDQUESTION_MARK));//191
        CHAR_TABLE.put("Agrave", Character.valueOf((char)LATIN_CAPITAL_LETTER_A_WITH_GRAVE));//192
        CHAR_TABLE.put("Aacute", Character.valueOf((char)LATIN_CAPITAL_LETTER_A_WITH_ACUTE));//193
        CHAR_TABLE.put("Acirc", Character.valueOf((char)LATIN_CAPITAL_LETTER_A_WITH_CIRCUMFLEX));//194
        CHAR_TABLE.put("Atilde", Character.valueOf((char)LATIN_CAPITAL_LETTER_A_WITH_TILDE));//195
        CHAR_TABLE.put("Auml", Character.valueOf((char)LATIN_CAPITAL_LETTER_A_WITH_DIAERESIS));//196
        CHAR_TABLE.put("Aring", Character.valueOf((char)LATIN_CAPITAL_LETTER_A_WITH_RING_ABOVE));//197
        CHAR_TABLE.put("AElig", Character.valueOf((char)LATIN_CAPITAL_LETTER_AE));//198
        CHAR_TABLE.put("Ccedil", Character.valueOf((char)LATIN_CAPITAL_LETTER_C_WITH_CEDILLA));//199
        CHAR_TABLE.put("Egrave", Character.valueOf((char)LATIN_CAPITAL_LETTER_E_WITH_GRAVE));//200
        CHAR_TABLE.put("Eacute", Character.valueOf((char)LATIN_CAPITAL_LETTER_E_WITH_ACUTE));//201
        CHAR_TABLE.put("Ecirc", Character.valueOf((char)LATIN_CAPITAL_LETTER_E_WITH_CIRCUMFLEX));//202
        CHAR_TABLE.put("Euml", Character.valueOf((char)LATIN_CAPITAL_LETTER_E_WITH_DIAERESIS));//203
        CHAR_TABLE.put("Igrave", Character.valueOf((char)LATIN_CAPITAL_LETTER_I_WITH_GRAVE));//204
        CHAR_TABLE.put("Iacute", Character.valueOf((char)LATIN_CAPITAL_LETTER_I_WITH_ACUTE));//205
        CHAR_TABLE.put("Icirc", Character.valueOf((char)LATIN_CAPITAL_LETTER_I_WITH_CIRCUMFLEX));//206
        CHAR_TABLE.put("Iuml", Character.valueOf((char)LATIN_CAPITAL_LETTER_I_WITH_DIAERESIS));//207
        CHAR_TABLE.put("ETH", Character.valueOf((char)LATIN_CAPITAL_LETTER_ETH));//208
        CHAR_TABLE.put("Ntilde", Character.valueOf((char)LATIN_CAPITAL_LETTER_N_WITH_TILDE));//209
        CHAR_TABLE.put("Ograve", Character.valueOf((char)LATIN_CAPITAL_LETTER_O_WITH_GRAVE));//210
        CHAR_TABLE.put("Oacute", Character.valueOf((char)LATIN_CAPITAL_LETTER_O_WITH_ACUTE));//211
        CHAR_TABLE.put("Ocirc", Character.valueOf((char)LATIN_CAPITAL_LETTER_O_WITH_CIRCUMFLEX));//212
        CHAR_TABLE.put("Otilde", Character.valueOf((char)LATIN_CAPITAL_LETTER_O_WITH_TILDE));//213
        CHAR_TABLE.put("Ouml", Character.valueOf((char)LATIN_CAPITAL_LETTER_O_WITH_DIAERESIS));//214
        CHAR_TABLE.put("times", Character.valueOf((char)MULTIPLICATION_SIGN));//215
        CHAR_TABLE.put("Oslash", Character.valueOf((char)LATIN_CAPITAL_LETTER_O_WITH_STROKE));//216
        CHAR_TABLE.put("Ugrave", Character.valueOf((char)LATIN_CAPITAL_LETTER_U_WITH_GRAVE));//217
        CHAR_TABLE.put("Uacute", Character.valueOf((char)LATIN_CAPITAL_LETTER_U_WITH_ACUTE));//218
        CHAR_TABLE.put("Ucirc", Character.valueOf((char)LATIN_CAPITAL_LETTER_U_WITH_CIRCUMFLEX));//219
        CHAR_TABLE.put("Uuml", Character.valueOf((char)LATIN_CAPITAL_LETTER_U_WITH_DIAERESIS));//220
        CHAR_TABLE.put("Yacute", Character.valueOf((char)LATIN_CAPITAL_LETTER_Y_WITH_ACUTE));//221
        CHAR_TABLE.put("THORN", Character.valueOf((char)LATIN_CAPITAL_LETTER_THORN));//222
        CHAR_TABLE.put("szlig", Character.valueOf((char)LATIN_SMALL_LETTER_SHARP_S));//223
        CHAR_TABLE.put("agrave", Character.valueOf((char)LATIN_SMALL_LETTER_A_WITH_GRAVE));//224
        CHAR_TABLE.put("aacute", Character.valueOf((char)LATIN_SMALL_LETTER_A_WITH_ACUTE));//225
        CHAR_TABLE.put("acirc", Character.valueOf((char)LATIN_SMALL_LETTER_A_WITH_CIRCUMFLEX));//226
        CHAR_TABLE.put("atilde", Character.valueOf((char)LATIN_SMALL_LETTER_A_WITH_TILDE));//227
        CHAR_TABLE.put("auml", Character.valueOf((char)LATIN_SMALL_LETTER_A_WITH_DIAERESIS));//228
        CHAR_TABLE.put("aring", Character.valueOf((char)LATIN_SMALL_LETTER_A_WITH_RING_ABOVE));//229
        CHAR_TABLE.put("aelig", Character.valueOf((char)LATIN_SMALL_LETTER_AE));//230
        CHAR_TABLE.put("ccedil", Character.valueOf((char)LATIN_SMALL_LETTER_C_WITH_CEDILLA));//231
        CHAR_TABLE.put("egrave", Character.valueOf((char)LATIN_SMALL_LETTER_E_WITH_GRAVE));//232
        CHAR_TABLE.put("eacute", Character.valueOf((char)LATIN_SMALL_LETTER_E_WITH_ACUTE));//233
        CHAR_TABLE.put("ecirc", Character.valueOf((char)LATIN_SMALL_LETTER_E_WITH_CIRCUMFLEX));//234
        CHAR_TABLE.put("euml", Character.valueOf((char)LATIN_SMALL_LETTER_E_WITH_DIAERESIS));//235
        CHAR_TABLE.put("igrave", Character.valueOf((char)LATIN_SMALL_LETTER_I_WITH_GRAVE));//236
        CHAR_TABLE.put("iacute", Character.valueOf((char)LATIN_SMALL_LETTER_I_WITH_ACUTE));//237
        CHAR_TABLE.put("icirc", Character.valueOf((char)LATIN_SMALL_I_WITH_CIRCUMFLEX));//238
        CHAR_TABLE.put("iuml", Character.valueOf((char)LATIN_SMALL_I_WITH_DIAERESIS));//239
        CHAR_TABLE.put("eth", Character.valueOf((char)LATIN_SMALL_ETH));//240
        CHAR_TABLE.put("ntilde", Character.valueOf((char)LATIN_SMALL_N_WITH_TILDE));//241
        CHAR_TABLE.put("ograve", Character.valueOf((char)LATIN_SMALL_O_WITH_GRAVE));//242
        CHAR_TABLE.put("oacute", Character.valueOf((char)LATIN_SMALL_O_WITH_ACUTE));//243
        CHAR_TABLE.put("ocirc", Character.valueOf((char)LATIN_SMALL_O_WITH_CIRCUMFLEX));//244
        CHAR_TABLE.put("otilde", Character.valueOf((char)LATIN_SMALL_O_WITH_TILDE));//245
        CHAR_TABLE.put("ouml", Character.valueOf((char)LATIN_SMALL_O_WITH_DIAERESIS));//246
        CHAR_TABLE.put("divide", Character.valueOf((char)DIVISION_SIGN));//247
        CHAR_TABLE.put("oslash", Character.valueOf((char)LATIN_SMALL_O_WITH_STROKE));//248
        CHAR_TABLE.put("ugrave", Character.valueOf((char)LATIN_SMALL_U_WITH_GRAVE));//249
        CHAR_TABLE.put("uacute", Character.valueOf((char)LATIN_SMALL_U_WITH_ACUTE));//250
        CHAR_TABLE.put("ucirc", Character.valueOf((char)LATIN_SMALL_U_WITH_CIRCUMFLEX));//251
        CHAR_TABLE.put("uuml", Character.valueOf((char)LATIN_SMALL_U_WITH_DIAERESIS));//252
        CHAR_TABLE.put("yacute", Character.valueOf((char)LATIN_SMALL_Y_WITH_ACUTE));//253
        CHAR_TABLE.put("thorn", Character.valueOf((char)LATIN_SMALL_THORN));//254
        CHAR_TABLE.put("yuml", Character.valueOf((char)LATIN_SMALL_Y_WITH_DIAERESIS));//255

        // Names above Latin-1. "Yuml" here and "yuml" above are different keys, because the map is
        // case-sensitive.
        CHAR_TABLE.put("OElig", Character.valueOf((char)CAPITAL_LIGATURE_OE));
        CHAR_TABLE.put("oelig", Character.valueOf((char)SMALL_LIGATURE_OE));
        CHAR_TABLE.put("Scaron", Character.valueOf((char)CAPITAL_S_WITH_CARON));
        CHAR_TABLE.put("scaron", Character.valueOf((char)SMALL_S_WITH_CARON));
        CHAR_TABLE.put("Yuml", Character.valueOf((char)CAPITAL_Y_WITH_DIAERES));
        CHAR_TABLE.put("fnof", Character.valueOf((char)F_WITH_HOOK));

        CHAR_TABLE.put("circ", Character.valueOf((char)MODIFIER_LETTER_CIRCUMFLEX_ACCENT));
        CHAR_TABLE.put("tilde", Character.valueOf((char)SMALL_TILDE));

        // Capital and small Greek names differ only in the case of the first letter, for example
        // "Alpha" and "alpha", and map to different chars.
        CHAR_TABLE.put("Alpha", Character.valueOf((char)GREEK_CAPITAL_LETTER_ALPHA));
        CHAR_TABLE.put("Beta", Character.valueOf((char)GREEK_CAPITAL_LETTER_BETA));
        CHAR_TABLE.put("Gamma", Character.valueOf((char)GREEK_CAPITAL_LETTER_GAMMA));
        CHAR_TABLE.put("Delta", Character.valueOf((char)GREEK_CAPITAL_LETTER_DELTA));
        CHAR_TABLE.put("Epsilon", Character.valueOf((char)GREEK_CAPITAL_LETTER_EPSILON));
        CHAR_TABLE.put("Zeta", Character.valueOf((char)GREEK_CAPITAL_LETTER_ZETA));
        CHAR_TABLE.put("Eta", Character.valueOf((char)GREEK_CAPITAL_LETTER_ETA));
        CHAR_TABLE.put("Theta", Character.valueOf((char)GREEK_CAPITAL_LETTER_THETA));
        CHAR_TABLE.put("Iota", Character.valueOf((char)GREEK_CAPITAL_LETTER_IOTA));
        CHAR_TABLE.put("Kappa", Character.valueOf((char)GREEK_CAPITAL_LETTER_KAPPA));
        CHAR_TABLE.put("Lambda", Character.valueOf((char)GREEK_CAPITAL_LETTER_LAMBDA));
        CHAR_TABLE.put("Mu", Character.valueOf((char)GREEK_CAPITAL_LETTER_MU));
        CHAR_TABLE.put("Nu", Character.valueOf((char)GREEK_CAPITAL_LETTER_NU));
        CHAR_TABLE.put("Xi", Character.valueOf((char)GREEK_CAPITAL_LETTER_XI));
        CHAR_TABLE.put("Omicron", Character.valueOf((char)GREEK_CAPITAL_LETTER_OMICRON));
        CHAR_TABLE.put("Pi", Character.valueOf((char)GREEK_CAPITAL_LETTER_PI));
        CHAR_TABLE.put("Rho", Character.valueOf((char)GREEK_CAPITAL_LETTER_RHO));

        CHAR_TABLE.put("Sigma", Character.valueOf((char)GREEK_CAPITAL_LETTER_SIGMA));
        CHAR_TABLE.put("Tau", Character.valueOf((char)GREEK_CAPITAL_LETTER_TAU));
        CHAR_TABLE.put("Upsilon", Character.valueOf((char)GREEK_CAPITAL_LETTER_UPSILON));
        CHAR_TABLE.put("Phi", Character.valueOf((char)GREEK_CAPITAL_LETTER_PHI));
        CHAR_TABLE.put("Chi", Character.valueOf((char)GREEK_CAPITAL_LETTER_CHI));
        CHAR_TABLE.put("Psi", Character.valueOf((char)GREEK_CAPITAL_LETTER_PSI));
        CHAR_TABLE.put("Omega", Character.valueOf((char)GREEK_CAPITAL_LETTER_OMEGA));

        CHAR_TABLE.put("alpha", Character.valueOf((char)GREEK_SMALL_LETTER_ALPHA));
        CHAR_TABLE.put("beta", Character.valueOf((char)GREEK_SMALL_LETTER_BETA));
        CHAR_TABLE.put("gamma", Character.valueOf((char)GREEK_SMALL_LETTER_GAMMA));
        CHAR_TABLE.put("delta", Character.valueOf((char)GREEK_SMALL_LETTER_DELTA));
        CHAR_TABLE.put("epsilon", Character.valueOf((char)GREEK_SMALL_LETTER_EPSILON));
        CHAR_TABLE.put("zeta", Character.valueOf((char)GREEK_SMALL_LETTER_ZETA));
        CHAR_TABLE.put("eta", Character.valueOf((char)GREEK_SMALL_LETTER_ETA));
        CHAR_TABLE.put("theta", Character.valueOf((char)GREEK_SMALL_LETTER_THETA));
        CHAR_TABLE.put("iota", Character.valueOf((char)GREEK_SMALL_LETTER_IOTA));
        CHAR_TABLE.put("kappa", Character.valueOf((char)GREEK_SMALL_LETTER_KAPPA));
        CHAR_TABLE.put("lambda", Character.valueOf((char)GREEK_SMALL_LETTER_LAMBDA));
        CHAR_TABLE.put("mu", Character.valueOf((char)GREEK_SMALL_LETTER_MU));
        CHAR_TABLE.put("nu", Character.valueOf((char)GREEK_SMALL_LETTER_NU));
        CHAR_TABLE.put("xi", Character.valueOf((char)GREEK_SMALL_LETTER_XI));
        CHAR_TABLE.put("omicron", Character.valueOf((char)GREEK_SMALL_LETTER_OMICRON));
        CHAR_TABLE.put("pi", Character.valueOf((char)GREEK_SMALL_LETTER_PI));
        CHAR_TABLE.put("rho", Character.valueOf((char)GREEK_SMALL_LETTER_RHO));
        CHAR_TABLE.put("sigmaf", Character.valueOf((char)GREEK_SMALL_LETTER_FINAL_SIGMA));
        CHAR_TABLE.put("sigma", Character.valueOf((char)GREEK_SMALL_LETTER_SIGMA));
        CHAR_TABLE.put("tau", Character.valueOf((char)GREEK_SMALL_LETTER_TAU));
        CHAR_TABLE.put("upsilon", Character.valueOf((char)GREEK_SMALL_LETTER_UPSILON));
        CHAR_TABLE.put("phi", Character.valueOf((char)GREEK_SMALL_LETTER_PHI));
        CHAR_TABLE.put("chi", Character.valueOf((char)GREEK_SMALL_LETTER_CHI));
        CHAR_TABLE.put("psi", Character.valueOf((char)GREEK_SMALL_LETTER_PSI));
        CHAR_TABLE.put("omega", Character.valueOf((char)GREEK_SMALL_LETTER_OMEGA));

        CHAR_TABLE.put("thetasym", Character.valueOf((char)GREEK_THETA_SYMBOL));
        CHAR_TABLE.put("upsih", Character.valueOf((char)GREEK_UPSILON_WITH_HOOK_SYMBOL));
        CHAR_TABLE.put("piv", Character.valueOf((char)GREEK_PI_SYMBOL));

        // Mixed-case names such as "lArr" and "rArr" below are distinct from "larr" and "rarr". A
        // name must match exactly for decodeString to replace it.
        CHAR_TABLE.put("ensp", Character.valueOf((char)EN_SPACE));
        CHAR_TABLE.put("emsp", Character.valueOf((char)EM_SPACE));
        CHAR_TABLE.put("thinsp", Character.valueOf((char)THIN_SPACE));
        CHAR_TABLE.put("zwnj", Character.valueOf((char)ZERO_WIDTH_NON_JOINER));
        CHAR_TABLE.put("zwj", Character.valueOf((char)ZERO_WIDTH_JOINER));
        CHAR_TABLE.put("lrm", Character.valueOf((char)LEFT_TO_RIGHT_MARK));
        CHAR_TABLE.put("rlm", Character.valueOf((char)RIGHT_TO_LEFT_MARK));
        CHAR_TABLE.put("ndash", Character.valueOf((char)EN_DASH));
        CHAR_TABLE.put("mdash", Character.valueOf((char)EM_DASH));
        CHAR_TABLE.put("lsquo", Character.valueOf((char)LEFT_SINGLE_QUOTATION_MARK));
        CHAR_TABLE.put("rsquo", Character.valueOf((char)RIGHT_SINGLE_QUOTATION_MARK));
        CHAR_TABLE.put("sbquo", Character.valueOf((char)SINGLE_LOW_9_QUOTATION_MARK));
        CHAR_TABLE.put("ldquo", Character.valueOf((char)LEFT_DOUBLE_QUOTATION_MARK));
        CHAR_TABLE.put("rdquo", Character.valueOf((char)RIGHT_DOUBLE_QUOTATION_MARK));
        CHAR_TABLE.put("bdquo", Character.valueOf((char)DOUBLE_LOW_9_QUOTATION_MARK));
        // "dagger" maps to DAGGAR and "Dagger" to DOUBLE_DAGGER; only the case of the first letter
        // tells them apart.
        CHAR_TABLE.put("dagger", Character.valueOf((char)DAGGAR));
        CHAR_TABLE.put("Dagger", Character.valueOf((char)DOUBLE_DAGGER));
        CHAR_TABLE.put("bull", Character.valueOf((char)BULLET));
        CHAR_TABLE.put("hellip", Character.valueOf((char)HORIZONTAL_ELLIPSIS));
        CHAR_TABLE.put("permil", Character.valueOf((char)PER_MILLE_SIGN));
        CHAR_TABLE.put("prime", Character.valueOf((char)PRIME));
        CHAR_TABLE.put("Prime", Character.valueOf((char)DOUBLE_PRIME));
        CHAR_TABLE.put("lsaquo", Character.valueOf((char)SINGLE_LEFT_POINTING_ANGLE_QUOTATION_MARK));
        CHAR_TABLE.put("rsaquo", Character.valueOf((char)SINGLE_RIGHT_POINTING_ANGLE_QUOTATION_MARK));
        CHAR_TABLE.put("oline", Character.valueOf((char)OVERLINE));
        CHAR_TABLE.put("frasl", Character.valueOf((char)FRACTION_SLASH));
        CHAR_TABLE.put("euro", Character.valueOf((char)EURO_SIGN));
        CHAR_TABLE.put("image", Character.valueOf((char)BLACK_LETTER_CAPITAL_I));
        CHAR_TABLE.put("weierp", Character.valueOf((char)SCRIPT_CAPITAL_P));
        CHAR_TABLE.put("real", Character.valueOf((char)BLACK_LETTER_CAPITAL_R));
        CHAR_TABLE.put("trade", Character.valueOf((char)TRADE_MARK_SIGN));
        CHAR_TABLE.put("alefsym", Character.valueOf((char)ALEF_SYMBOL));
        CHAR_TABLE.put("larr", Character.valueOf((char)LEFTWARDS_ARROW));
        CHAR_TABLE.put("uarr", Character.valueOf((char)UPWARDS_ARROW));
        CHAR_TABLE.put("rarr", Character.valueOf((char)RIGHTWARDS_ARROW));
        CHAR_TABLE.put("darr", Character.valueOf((char)DOWNWARDS_ARROW));
        CHAR_TABLE.put("harr", Character.valueOf((char)LEFT_RIGHT_ARROW));
        CHAR_TABLE.put("crarr", Character.valueOf((char)DOWNWARDS_ARROW_WITH_CORNER_LEFTWARDS));
        CHAR_TABLE.put("lArr", Character.valueOf((char)LEFTWARDS_DOUBLE_ARROW));
        CHAR_TABLE.put("uArr", Character.valueOf((char)UPWARDS_DOUBLE_ARROW));
        CHAR_TABLE.put("rArr", Character.valueOf((char)RIGHTWARDS_DOUBLE_ARROW));
        CHAR_TABLE.put("dArr", Character.valueOf((char)DOWNWARDS_DOUBLE_ARROW));
        CHAR_TABLE.put("hArr", Character.valueOf((char)LEFT_RIGHT_DOUBLE_ARROW));
        CHAR_TABLE.put("forall", Character.valueOf((char)FOR_ALL));
        CHAR_TABLE.put("part", Character.valueOf((char)PARTIAL_DIFFERENTIAL));
        CHAR_TABLE.put("exist", Character.valueOf((char)THERE_EXISTS));
        CHAR_TABLE.put("empty", Character.valueOf((char)EMPTY_SET));
        CHAR_TABLE.put("nabla", Character.valueOf((char)NABLA));
        CHAR_TABLE.put("isin", Character.valueOf((char)ELEMENT_OF));
        CHAR_TABLE.put("notin", Character.valueOf((char)NOT_AN_ELEMENT_OF));
        CHAR_TABLE.put("ni", Character.valueOf((char)CONTAINS_AS_MEMBER));
        CHAR_TABLE.put("prod", Character.valueOf((char)N_ARY_PRODUCT));
        CHAR_TABLE.put("sum", Character.valueOf((char)N_ARY_SUMMATION));
        CHAR_TABLE.put("minus", Character.valueOf((char)MINUS_SIGN));
        CHAR_TABLE.put("lowast", Character.valueOf((char)ASTERISK_OPERATOR));
        CHAR_TABLE.put("radic", Character.valueOf((char)SQUARE_ROOT));
        CHAR_TABLE.put("prop", Character.valueOf((char)PROPORTIONAL_TO));
        CHAR_TABLE.put("infin", Character.valueOf((char)INFINITY));
        CHAR_TABLE.put("ang", Character.valueOf((char)ANGLE));
        CHAR_TABLE.put("and", Character.valueOf((char)LOGICAL_AND));
        CHAR_TABLE.put("or", Character.valueOf((char)LOGICAL_OR));
        CHAR_TABLE.put("cap", Character.valueOf((char)INTERSECTION));
        CHAR_TABLE.put("cup", Character.valueOf((char)UNION));
        CHAR_TABLE.put("int", Character.valueOf((char)INTEGRAL));
        CHAR_TABLE.put("there4", Character.valueOf((char)THEREFORE));
        CHAR_TABLE.put("sim", Character.valueOf((char)TILDE_OPERATOR));
        CHAR_TABLE.put("cong", Character.valueOf((char)APPROXIMATELY_EQUAL_TO));
        CHAR_TABLE.put("asymp", Character.valueOf((char)ALMOST_EQUAL_TO));
        CHAR_TABLE.put("ne", Character.valueOf((char)NOT_EQUAL_TO));
        CHAR_TABLE.put("equiv", Character.valueOf((char)IDENTICAL_TO));
        CHAR_TABLE.put("le", Character.valueOf((char)LESS_THAN_OR_EQUAL_TO));
        CHAR_TABLE.put("ge", Character.valueOf((char)GREATER_THAN_OR_EQUAL_TO));
        CHAR_TABLE.put("sub", Character.valueOf((char)SUBSET_OF));
        CHAR_TABLE.put("sup", Character.valueOf((char)SUPERSET_OF));
        CHAR_TABLE.put("nsub", Character.valueOf((char)NOT_A_SUBSET_OF));
        CHAR_TABLE.put("sube", Character.valueOf((char)SUBSET_OF_OR_EQUAL_TO));
        CHAR_TABLE.put("supe", Character.valueOf((char)SUPERSET_OF_OR_EQUAL_TO));
        CHAR_TABLE.put("oplus", Character.valueOf((char)CIRCLED_PLUS));
        CHAR_TABLE.put("otimes", Character.valueOf((char)CIRCLED_TIMES));
        CHAR_TABLE.put("perp", Character.valueOf((char)UP_TACK));
        CHAR_TABLE.put("sdot", Character.valueOf((char)DOT_OPERATOR));
        CHAR_TABLE.put("lceil", Character.valueOf((char)LEFT_CEILING));
        CHAR_TABLE.put("rceil", Character.valueOf((char)RIGHT_CEILING));
        CHAR_TABLE.put("lfloor", Character.valueOf((char)LEFT_FLOOR));
        CHAR_TABLE.put("rfloor", Character.valueOf((char)RIGHT_FLOOR));
        CHAR_TABLE.put("lang", Character.valueOf((char)LEFT_POINTING_ANGLE_BRACKET));
        CHAR_TABLE.put("rang", Character.valueOf((char)RIGHT_POINTING_ANGLE_BRACKET));
        CHAR_TABLE.put("loz", Character.valueOf((char)LOZENGE));
        CHAR_TABLE.put("spades", Character.valueOf((char)BLACK_SPADE_SUIT));
        CHAR_TABLE.put("clubs", Character.valueOf((char)BLACK_CLUB_SUIT));
        CHAR_TABLE.put("hearts", Character.valueOf((char)BLACK_HEART_SUIT));
        CHAR_TABLE.put("diams", Character.valueOf((char)BLACK_DIAMOND_SUIT));
    }


    private HtmlUtils() {
    }

    /**
     * Fills AD_HTML_TEMPLATE with the container's width, its height and the ad content, in that
     * order. Width and height are read from the raw map by the keys "width" and "height" and
     * turned to text with String.valueOf, so any value type works. For example, Integer 320 and 50
     * give "viewport : {width: 320, height: 50}". A missing key puts the text "null" into the
     * script, and a null map throws NullPointerException on get. htmlContent is passed as an
     * argument, not as format text, so any '%' in it is copied as is.
     */
    public static String formatHtml(final String htmlContent, final HashMap containerSize){
        return String.format(AD_HTML_TEMPLATE, String.valueOf(containerSize.get("width")), String.valueOf(containerSize.get("height")), htmlContent);
    }

    /**
     * Only the decimal apostrophe reference "&#39;" is replaced, as plain text with no regular
     * expression. Every other reference is left as it is. For a fuller decoding, use decodeString.
     */
    public static String decodeHtml(final String htmlContent){
        // String.replace swaps every occurrence, left to right and without overlap. A null
        // htmlContent throws NullPointerException.
        return htmlContent.replace("&#39;", "\'");
    }

    /** Replaces numeric (decimal and hex) and named HTML character references. */
    public static String decodeString(final String strData) {
        // A null strData throws NullPointerException here. An empty one skips the loop and returns
        // an empty string.
        int maxPos = strData.length();
        // The capacity is the input length, and the output is never longer than that. Each decoded
        // reference is at least four chars, such as "&lt;" or "&#0;", and becomes one char.
        // Everything else is copied one for one.
        StringBuffer sb = new StringBuffer(maxPos);
        // curPos is the index of the next char to read. Each pass moves it on by one, or past a
        // whole reference when one is decoded.
        int curPos = 0;
        while (curPos < maxPos) {
            // Scratch values for one pass. tmpPos looks ahead without moving curPos, c is the char
            // to append, d is the lookahead char, t is the slice to parse and i is its numeric
            // value.
            int tmpPos;
            char c, d;
            Character ch;
            String t;
            int i;
            // c starts as the raw char and is replaced only when a complete reference is decoded.
            // So every failed match falls through to appending the raw char.
            c = strData.charAt(curPos++);
            // Only an '&' with at least one char after it can start a reference; a trailing '&' is
            // copied. tmpPos begins just after the '&'. When nothing is decoded, curPos stays just
            // past the '&', so the next pass rescans what follows as plain text. For example,
            // "&&lt;" gives "&<".
            if (c == AMPERSAND && ((tmpPos = curPos) < maxPos)) {
                d = strData.charAt(tmpPos++);
                // A '#' selects a numeric reference. Any other char must be a letter for the text
                // to be read as a name.
                if (d == '#') {
                    // An input ending in "&#" is copied unchanged, because no char follows the
                    // '#'.
                    if ((tmpPos < maxPos)) {
                        d = strData.charAt(tmpPos++);
                        // Either case of x selects hex, so "&#x41;" and "&#X41;" both give 'A'.
                        if (d == 'x' || d == 'X') {
                            if ((tmpPos < maxPos)) {
                                d = strData.charAt(tmpPos++);
                                // At least one hex digit must follow the x, so "&#x;" and "&#xZ;"
                                // stay literal.
                                if (isHexDigit(d)) {
                                    // Reads hex digits until the first other char or the end of
                                    // the input. On exit, d is that other char and tmpPos is one
                                    // past it. If the input ended on a digit, d is still a digit,
                                    // and the ';' test below fails.
                                    while (true) {
                                        if (tmpPos >= maxPos) break;
                                        d = strData.charAt(tmpPos++);
                                        if (!isHexDigit(d)) break;
                                    }
                                    // Only a reference closed by ';' is decoded. "&#x41" without a
                                    // terminator is copied unchanged.
                                    if (d == ';') {
                                        // curPos points at '#', curPos + 1 at 'x' and curPos + 2
                                        // at the first digit. tmpPos - 1 is the ';'. For "&#x41;"
                                        // the slice is "41", which parses to 65 and gives 'A'.
                                        t = strData.substring(curPos + 2, tmpPos - 1);
                                        try {
                                            // Radix 16 accepts both cases of a to f, which matches
                                            // what isHexDigit let through.
                                            i = Integer.parseInt(t, 16);
                                            // Only values that fit in one UTF-16 char are decoded.
                                            // "&#x1F600;" is above 65535 and stays literal. Too
                                            // many digits overflow int, and parseInt then throws;
                                            // the catch leaves the text literal too.
                                            if (i >= 0 && i <= 65535) {
                                                // Valid Unicode value
                                                c = (char) i;
                                                // Moves curPos past the ';', so the rest of the
                                                // reference is not copied and the single appended c
                                                // stands for all of it.
                                                curPos = tmpPos;
                                            }
                                        } catch (NumberFormatException nfe) {
                                        }
                                    }
                                }
                            }
                        } else if (isDigit(d)) {
                            // The isDigit test above guarantees at least one decimal digit.
                            // Leading zeros are accepted, so "&#0065;" decodes to 'A'.
                            while (true) {
                                // The same scan as for hex, but over decimal digits. On exit, d is
                                // the first non-digit, or the last digit if the input ran out.
                                if (tmpPos >= maxPos) break;
                                d = strData.charAt(tmpPos++);
                                if (!isDigit(d)) break;
                            }
                            // As with hex, "&#65" without a ';' is copied unchanged, and so is
                            // "&#65x;", because d is 'x' when the digit scan stops.
                            if (d == ';') {
                                // curPos points at '#', so the digits start at curPos + 1 and end
                                // before the ';' at tmpPos - 1. For "&#65;" the slice is "65",
                                // which gives 'A'.
                                t = strData.substring(curPos + 1, tmpPos - 1);
                                try {
                                    i = Integer.parseInt(t);
                                    // Decimal values above 65535, such as "&#70000;", stay
                                    // literal. A run of digits too long for an int makes parseInt
                                    // throw, and the empty catch below leaves that text literal as
                                    // well.
                                    if (i >= 0 && i <= 65535) {
                                        // Valid Unicode value
                                        c = (char) i;
                                        curPos = tmpPos;
                                    }
                                } catch (NumberFormatException nfe) {
                                }
                            }
                        }
                    }
                } else if (isLetter(d)) {
                    // The first letter of a name was checked above. The scan continues over ASCII
                    // letters and digits, so names with digits such as "frac14" or "sup2" are read
                    // whole, and any other char ends the name.
                    while (true) {
                        if (tmpPos >= maxPos) break;
                        d = strData.charAt(tmpPos++);
                        if (!isLetterOrDigit(d)) break;
                    }
                    // Without a closing ';', as in "&lt" at the end or "&lt x", nothing is decoded
                    // and the text is copied as it stands.
                    if (d == ';') {
                        // The name runs from curPos to just before the ';'. For "&lt;" the slice
                        // is "lt".
                        t = strData.substring(curPos, tmpPos - 1);
                        // The lookup is exact and case-sensitive. "&AMP;" or any unknown name is
                        // not found and stays literal.
                        ch = CHAR_TABLE.get(t);
                        // An unknown name leaves c as '&' and curPos just past it. The name and
                        // its ';' are then copied unchanged on later passes.
                        if (ch != null) {
                            c = ch.charValue();
                            // Moves curPos past the ';'. For "a&lt;b", the next char read is 'b'.
                            curPos = tmpPos;
                        }
                    }
                }
            }
            // The decoded char is appended once and never re-examined. So "&amp;lt;" becomes
            // "&lt;", not "<".
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * ASCII only, unlike Character.isLetterOrDigit, so letters outside A to Z and a to z never
     * continue an entity name.
     */
    private static boolean isLetterOrDigit(char c) {
        return isLetter(c) || isDigit(c);
    }

    /**
     * True for 0 to 9, a to f and A to F. It is used only for the digits after "&#x".
     */
    private static boolean isHexDigit(char c) {
        return isHexLetter(c) || isDigit(c);
    }

    /**
     * ASCII letters only. It decides both where a name may start and, through isLetterOrDigit, how
     * far it runs.
     */
    private static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || ((c >= 'A') && (c <= 'Z'));
    }

    private static boolean isHexLetter(char c) {
        return (c >= 'a' && c <= 'f') || ((c >= 'A') && (c <= 'F'));
    }

    /**
     * ASCII 0 to 9 only. Other Unicode digits count as non-digits, so they end a numeric
     * reference.
     */
    private static boolean isDigit(char c) {
        return (c >= '0') && (c <= '9');
    }

    /**
     * Collapses each run of whitespace, as defined by isWhitespace, into one space and copies
     * every other char. Runs at the start or end are collapsed, not removed: "\n a \t\n b " gives
     * " a b ". An empty string gives an empty string, and a null one throws NullPointerException.
     */
    public static String compact(String s) {
        int maxPos = s.length();
        StringBuffer sb = new StringBuffer(maxPos);
        int curPos = 0;
        while (curPos < maxPos) {
            char c = s.charAt(curPos++);
            // On the first whitespace char of a run, the inner loop moves curPos past each
            // following whitespace char, so the whole run adds one space. A single tab or newline
            // is also replaced by a space.
            if (isWhitespace(c)) {
                while (curPos < maxPos && isWhitespace(s.charAt(curPos))) {
                    curPos++;
                }
                c = ' ';
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static boolean isWhitespace(char ch) {
        // Six chars count: space, carriage return, line feed, tab, form feed and the zero-width
        // space 0x200B. Other Unicode spaces, such as the no-break space 160, are not included,
        // and compact leaves them as they are.
        return ' ' == ch || '\r' == ch || '\n' == ch || '\t' == ch || '\f' == ch || ((char) 0x200B) == ch;
    }

}
