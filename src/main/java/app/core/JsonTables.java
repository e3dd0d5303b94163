package app.core;

import java.util.Arrays;

public final class JsonTables
{
    private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private final static byte[] HEX_DIGITS_BYTES;
    static{
        // Every digit is ASCII, so the (byte) cast keeps each value unchanged.
        final int len = HEX_DIGITS.length;
        HEX_DIGITS_BYTES = new byte[len];
        for (int i = 0; i < len; ++i) {
            HEX_DIGITS_BYTES[i] = (byte) HEX_DIGITS[i];
        }
    }


    /**
     * This table contains character types that are used for parsing principle
     * parts of standard Json tokens.
     */
    private static int[] PLAIN_CHAR_TABLE;

    /**
     * For chars >127 the amount is based on UTF-8 encoding. Other types
     * are mostly irrelevant as they should only occur within String
     * context
     */
    private static int[] UTF8_LENGTH_TABLE;

    /**
     * Characters allowed in unquoted names are 0, all others are -1.
     */
    private static int[] IDENTIFIER_CHAR_TABLE;

    /**
     * Copy of {@link JsonTables#IDENTIFIER_CHAR_TABLE}.
     */
    private static int[] UNQUOTED_CHAR_TABLE;

    /**
     * Codes used while skipping comment content: control characters are -1,
     * except tab (0) and line breaks and '*', which map to themselves.
     * Bytes above 127 hold their UTF-8 sequence length.
     */
    private static int[] WHITESPACE_TABLE;

    /**
     * Output escapes for ASCII characters: 0 means no escaping, -1 means a
     * "\\u00XX" escape, any other value is the character written after the backslash.
     */
    private static int[] ESCAPE_CHAR_TABLE;

    /**
     * Hex digit values of ASCII characters, -1 for characters that are no hex digits.
     */
    private static int[] HEX_VALUE_TABLE;

    //  - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //  Static constructor

    static
    {
        // Indexed by an unsigned byte value 0–255. Control chars are -1, '"' and '\\' are 1,
        // everything else is 0.
        PLAIN_CHAR_TABLE = new int[256];
        for (int i = 0; i < 32; i++) {
            PLAIN_CHAR_TABLE[i] = -1;
        }
        PLAIN_CHAR_TABLE[(int) '"'] = 1;
        PLAIN_CHAR_TABLE[(int) '\\'] = 1;

        UTF8_LENGTH_TABLE = new int[256];
        // This must run after PLAIN_CHAR_TABLE is filled, because the lower 128 entries are copied
        // from it.
        System.arraycopy(PLAIN_CHAR_TABLE, 0, UTF8_LENGTH_TABLE, 0, 256);
        for (int i = 128; i < 256; i++) {
            // Lead bytes of multi-byte UTF-8 sequences
            int code;
            // Worked values: 0xC3 & 0xE0 == 0xC0 gives 2, 0xE2 gives 3 and 0xF0 gives 4.
            // Continuation bytes 0x80–0xBF and bytes 0xF8–0xFF get -1.
            if ((i & 0xE0) == 0xC0) { // 2 bytes
                code = 2;
            }
            else if ((i & 0xF0) == 0xE0) { // 3 bytes
                code = 3;
            }
            else if ((i & 0xF8) == 0xF0) { // 4 bytes
                code = 4;
            }
            else {
                code = -1; // illegal byte
            }
            UTF8_LENGTH_TABLE[i] = code;
        }

        IDENTIFIER_CHAR_TABLE = new int[256];
        Arrays.fill(IDENTIFIER_CHAR_TABLE, -1);
        // Starting at 33 keeps control chars and space at -1 even where isJavaIdentifierPart
        // accepts them.
        for (int i = 33; i < 256; i++) { // skip control chars and space
            if (Character.isJavaIdentifierPart((char) i)) { // includes digits
                IDENTIFIER_CHAR_TABLE[i] = 0;
            }
        }
        // Also, add some of illegal identifier chars as legal.
        IDENTIFIER_CHAR_TABLE[(int) '@'] = 0;
        IDENTIFIER_CHAR_TABLE[(int) '#'] = 0;
        IDENTIFIER_CHAR_TABLE[(int) '*'] = 0;
        IDENTIFIER_CHAR_TABLE[(int) '-'] = 0;
        IDENTIFIER_CHAR_TABLE[(int) '+'] = 0;

        UNQUOTED_CHAR_TABLE = new int[256];
        // The copy is taken after the extra symbols are marked, so it contains them too.
        System.arraycopy(IDENTIFIER_CHAR_TABLE, 0, UNQUOTED_CHAR_TABLE, 0, 256);
        Arrays.fill(UNQUOTED_CHAR_TABLE, 128, 128, 0);

        WHITESPACE_TABLE = new int[256];
        // Only the upper half comes from UTF8_LENGTH_TABLE. Entries 32–127 other than '*' stay 0.
        System.arraycopy(UTF8_LENGTH_TABLE, 128, WHITESPACE_TABLE, 128, 128);
        Arrays.fill(WHITESPACE_TABLE, 0, 32, -1);
        // Tab and the line breaks must be set after the -1 fill over 0–31, or that fill would
        // overwrite them.
        WHITESPACE_TABLE[(int) '\t'] = 0;
        WHITESPACE_TABLE[(int) '\n'] = '\n';
        WHITESPACE_TABLE[(int) '\r'] = '\r';
        WHITESPACE_TABLE[(int) '*'] = '*';

        // Whitespace codes; built but not kept
        final int[] spaceCodes = new int[256];
        System.arraycopy(UTF8_LENGTH_TABLE, 128, spaceCodes, 128, 128);
        Arrays.fill(spaceCodes, 0, 32, -1);
        spaceCodes[(int) ' '] = 1;
        spaceCodes[(int) '\t'] = 1;
        spaceCodes[(int) '\n'] = '\n';
        spaceCodes[(int) '\r'] = '\r';
        spaceCodes[(int) '/'] = '/';
        spaceCodes[(int) '#'] = '#';

        // The table has only 128 entries, so callers must test for chars below 0x80 before
        // indexing, as appendEscaped does.
        ESCAPE_CHAR_TABLE = new int[128];

        // control chars, non-printable ascii chars are not allowed
        for (int i = 0; i < 32; ++i) {
            ESCAPE_CHAR_TABLE[i] = -1;
        }

        // And then 2-char escapes for know cases
        ESCAPE_CHAR_TABLE['"'] = '"';
        ESCAPE_CHAR_TABLE['\\'] = '\\';
        ESCAPE_CHAR_TABLE['\b'] = 'b';
        ESCAPE_CHAR_TABLE['\t'] = 't';
        ESCAPE_CHAR_TABLE['\f'] = 'f';
        ESCAPE_CHAR_TABLE['\n'] = 'n';
        ESCAPE_CHAR_TABLE['\r'] = 'r';

        HEX_VALUE_TABLE = new int[128];
        Arrays.fill(HEX_VALUE_TABLE, -1);
        for (int i = 0; i < 10; ++i) {
            // Both letter cases map to the same value: 'a' and 'A' give 10, 'f' and 'F' give 15.
            HEX_VALUE_TABLE['0' + i] = i;
        }
        for (int i = 0; i < 6; ++i) {
            HEX_VALUE_TABLE['a' + i] = 10 + i;
            HEX_VALUE_TABLE['A' + i] = 10 + i;
        }
    }

    //  - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //  Accessors

    public static int[] getPlainCharTable()
    {
        return PLAIN_CHAR_TABLE;
    }


    public static int[] getUtf8LengthTable()
    {
        return UTF8_LENGTH_TABLE;
    }


    public static int[] getIdentifierCharTable()
    {
        return IDENTIFIER_CHAR_TABLE;
    }


    public static int[] getUnquotedCharTable()
    {
        return UNQUOTED_CHAR_TABLE;
    }


    public static int[] getWhitespaceTable()
    {
        return WHITESPACE_TABLE;
    }


    public static int[] getEscapeCharTable()
    {
        return ESCAPE_CHAR_TABLE;
    }


    /**
     * Method to get the hex value of a digit 0-9 a-f A-F. If not hex digit, -1 is returned.
     */
    public static int hexValue(int c)
    {
        // Values above 127 return -1 without touching the 128-entry table. A negative c is not
        // handled here.
        return c > 127 ? -1 : HEX_VALUE_TABLE[c];
    }


    /**
     * Method for appending a JSON-escaped string (without quotes).
     */
    public static void appendEscaped(StringBuilder builder, String value)
    {
        char[] quotes = HEX_DIGITS;
        int[] escapeCodes = ESCAPE_CHAR_TABLE;

        final int length = value.length();
        for (int i = 0; i < length; ++i) {
            final char c = value.charAt(i);
            // Non-ASCII chars are appended unchanged. The c >= 0x80 test must come first so the
            // 128-entry table is never indexed past its end.
            if (c >= 0x80 || escapeCodes[c] == 0) {
                builder.append(c);
            }
            else {
                builder.append('\\');
                final int escape = escapeCodes[c];
                if (escape < 0) { // generic quoting (hex value)
                    builder.append('u');
                    builder.append('0');
                    builder.append('0');
                    builder.append(quotes[c >> 4]);
                    builder.append(quotes[c & 0xF]);
                }
                else { // "simple" escape (backslash + char)
                    builder.append((char) escape);
                }
            }
        }
    }


    //  - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //  Helpers

    public static char[] getHexDigits()
    {
        // returns a clone because the array is used for internal computations
        return HEX_DIGITS.clone();
    }


    public static byte[] getHexDigitBytes()
    {
        // returns a clone because the array is used for internal computations
        return HEX_DIGITS_BYTES.clone();
    }


}
