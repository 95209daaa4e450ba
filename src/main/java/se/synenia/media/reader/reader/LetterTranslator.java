/*
 * Maps characters to spoken-form strings using a 256-entry table. The table starts with every code
 * mapping to itself, then selected punctuation, symbol and letter codes are replaced by localized
 * resource strings padded with a space on each side. translate converts single characters or whole
 * strings. getSpelledString joins the per-character translations with ", ". Characters above 255
 * pass through unchanged.
 */
package se.synenia.media.reader.reader;

import android.content.Context;

import se.synenia.media.reader.base.R;

public class LetterTranslator {
    /**
     * 127 - (-128) = 255, so the table covers the codes 0 to 255.
     */
    private static final int BYTE_MAX_VALUE = Byte.MAX_VALUE - Byte.MIN_VALUE;

    private String[] charTranslation;

    private final Context context;

    /**
     * Needs the table and context in place, so it can only run after both are assigned in the
     * constructor. It overwrites the default identity entry.
     */
    private void setTranslation(char ch, int resourceId) {
        String str = context.getString(resourceId);
        // The padding keeps a translated word apart from its neighbours after concatenation. For
        // "a,b" the result is "a", then the comma word with spaces around it, then "b".
        charTranslation[ch] = " " + str + " ";
    }

    public LetterTranslator(Context context) {
        charTranslation = new String[BYTE_MAX_VALUE + 1];
        this.context = context;

        // By default, each character translates to itself
        char[] baseChar = new char[1];
        // Defaults are filled before the overrides, so every slot without an override still holds
        // the character itself.
        for (int i = 0; i <= BYTE_MAX_VALUE; i++) {
            baseChar[0] = (char) i;
            charTranslation[i] = new String(baseChar);
        }

        // Setup punctuation translations
        setTranslation(';', R.string.translate_semicolon);
        setTranslation(',', R.string.translate_comma);
        setTranslation(':', R.string.translate_colon);
        setTranslation('.', R.string.translate_period);

        // Setup special character translations
        setTranslation('~', R.string.translate_tilde);
        setTranslation('*', R.string.translate_asterisk);
        setTranslation('_', R.string.translate_underscore);
        setTranslation('/', R.string.translate_slash);
        setTranslation('\\', R.string.translate_backslash);
        setTranslation('-', R.string.translate_minus);
        setTranslation('+', R.string.translate_plus);
        setTranslation('=', R.string.translate_equal);
        setTranslation('?', R.string.translate_question_mark);
        setTranslation('!', R.string.translate_exclamation_mark);
        setTranslation('\'', R.string.translate_single_quote);
        setTranslation('"', R.string.translate_double_quote);
        setTranslation('@', R.string.translate_at);
        setTranslation('#', R.string.translate_number);
        setTranslation('{', R.string.translate_left_brace);
        setTranslation('}', R.string.translate_right_brace);
        setTranslation('(', R.string.translate_left_parenthesis);
        setTranslation(')', R.string.translate_right_parenthesis);
        setTranslation('[', R.string.translate_left_bracket);
        setTranslation(']', R.string.translate_right_bracket);
        setTranslation('<', R.string.translate_less_than);
        setTranslation('>', R.string.translate_greater_than);
        setTranslation(' ', R.string.translate_space);

        // Setup special letter translations
        setTranslation((char) 233, R.string.translate_acute_e);
        setTranslation((char) 201, R.string.translate_acute_E);
        setTranslation((char) 232, R.string.translate_grave_e);
        setTranslation((char) 200, R.string.translate_grave_E);
    }

    /**
     * Characters above the table range are appended as they are, not looked up.
     */
    private String doTranslate(String text, String[] table) {
        StringBuilder str = new StringBuilder();
        int l = text.length();
        for (int i = 0; i < l; i++) {
            char ch = text.charAt(i);
            if (ch <= BYTE_MAX_VALUE) {
                str.append(table[ch]);
            } else {
                str.append(ch);
            }
        }
        return str.toString();
    }

    /**
     * The separator goes before every character except the first, so "ab" becomes "a, b".
     * Translated entries keep their own padding spaces as well.
     */
    public String getSpelledString(String text) {
        StringBuilder str = new StringBuilder();
        int l = text.length();
        for (int i = 0; i < l; i++) {
            if (i > 0) str.append(", ");
            char ch = text.charAt(i);
            if (ch <= BYTE_MAX_VALUE) {
                str.append(charTranslation[ch]);
            } else {
                str.append(ch);
            }
        }
        return str.toString();
    }

    /**
     * Reused by translate(char). new String copies the array, so strings already returned do not
     * change when it is overwritten.
     */
    private char[] ch = new char[1];

    public String translate(char i) {
        if (i > BYTE_MAX_VALUE) {
            ch[0] = i;
            return new String(ch);
        } else {
            return charTranslation[i];
        }
    }

    public String translate(String str) {
        return doTranslate(str, charTranslation);
    }
}
