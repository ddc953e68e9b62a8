package text.layout;

/**
 * Always left-to-right, always right-to-left, and the first strong character with left-to-right as
 * the default.
 */
public final class DirectionHeuristics {
    public static final DirectionHeuristicCompat LTR = new DirectionHeuristicCompat(null, false);
    public static final DirectionHeuristicCompat RTL = new DirectionHeuristicCompat(null, true);
    public static final DirectionHeuristicCompat FIRST_STRONG_LTR =
            new DirectionHeuristicCompat(FirstStrongHeuristic.INSTANCE, false);

    private DirectionHeuristics() {
    }
}
