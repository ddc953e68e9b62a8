package text.layout;

public final class FirstStrongHeuristic {
    public static final FirstStrongHeuristic INSTANCE = new FirstStrongHeuristic();

    /**
     * Checks only as far until it finds a strong or embedding directionality.
     *
     * @param length the length of input text
     * @param str input CharSequence
     * @return 0 for right-to-left, 1 for left-to-right, 2 when none is found
     */
    public final int firstStrongDirection(int length, CharSequence str) {
        int dir = 2;
        // Stops at the first strong, embedding or override char; digits, spaces and other weak or
        // neutral chars are passed over. Each char is classified alone. length must not exceed
        // str.length(); 0 returns 2.
        for (int i = 0; i < length && dir == 2; i++) {
            byte directionality = Character.getDirectionality(str.charAt(i));
            switch (directionality) {
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                    dir = 1;
                    break;
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT:// falls through
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                    dir = 0;
                    break;
            }
        }
        return dir;
    }
}
