package text.layout;

/**
 * Decides whether text is right-to-left, using a first-strong heuristic when one is set and the
 * default direction otherwise.
 */
public final class DirectionHeuristicCompat {
    public Object heuristic;
    public boolean defaultRtl;

    public boolean getDefaultRtl() {
        return defaultRtl;
    }

    /**
     * Checks if the input text is RTL text by using the provided Heuristic
     *
     * @param length the number of characters to check from the start
     * @param cs text to apply Heuristic
     * @return true if rtl, false otherwise
     */
    public boolean isRtlText(int length, CharSequence cs) {
        // Rejects null text, negative length and length beyond the text, even when no heuristic is
        // set.
        if (cs == null || length < 0 || cs.length() - length < 0) {
            throw new IllegalArgumentException();
        }

        final FirstStrongHeuristic decoratedHeuristic =
                (FirstStrongHeuristic) heuristic;

        // Without a heuristic the text is never read.
        if (decoratedHeuristic == null) {
            return getDefaultRtl();
        }
        int dir = decoratedHeuristic.firstStrongDirection(length, cs);
        // 0 maps to true, 1 to false, and 2 (no strong character) to defaultRtl.
        return dir != 0 ? dir != 1 ? getDefaultRtl() : false : true;
    }

    public DirectionHeuristicCompat(FirstStrongHeuristic heuristic, boolean defaultRtl) {
        this.heuristic = heuristic;
        this.defaultRtl = defaultRtl;
    }

    public DirectionHeuristicCompat() {}
}
