package text.layout;

/**
 * Walks a text one code point at a time and reports each one's directionality.
 */
final class TextDirectionalityEstimator {
    // Directionality of every char below U+0700, looked up instead of asked for each time.
    static final byte[] DIRECTIONALITY_CACHE = new byte[0x700];

    static {
        for (int i = 0; i < DIRECTIONALITY_CACHE.length; i++) {
            DIRECTIONALITY_CACHE[i] = Character.getDirectionality(i);
        }
    }

    final CharSequence text;
    final int length;
    int index;
    char lastChar;

    TextDirectionalityEstimator(CharSequence text) {
        this.text = text;
        this.length = text.length();
    }

    /**
     * Steps back over the code point before index and returns its directionality.
     */
    byte directionalityBefore() {
        lastChar = text.charAt(index - 1);
        if (Character.isLowSurrogate(lastChar)) {
            int codePoint = Character.codePointBefore(text, index);
            index -= Character.charCount(codePoint);
            return Character.getDirectionality(codePoint);
        }
        index--;
        return lastChar < '\u0700' ? DIRECTIONALITY_CACHE[lastChar] : Character.getDirectionality(lastChar);
    }
}
