/*
 * unicodeWrap asks the supplied heuristic whether the text is right-to-left and may prefix a mark
 * chosen with getEntryDirection. It embeds the text when its direction differs from the
 * formatter's context, then appends a mark chosen with getExitDirection. The two scanners walk
 * code points through a TextDirectionalityEstimator, forwards from the start or backwards from the
 * end. They count embedding depth, so a strong character inside an embedding is judged by the
 * embedding that holds it.
 */
package text.layout;

import android.text.SpannableStringBuilder;

/**
 * Wraps text in Unicode direction marks and embeddings so that it displays correctly inside a
 * left-to-right or right-to-left context.
 */
public final class BidiFormatter {
    /**
     * Left-to-right and right-to-left marks are invisible characters that set the direction of
     * neutral neighbours without opening an embedding.
     */
    public static final String LRM = Character.toString('\u200E');
    public static final String RLM = Character.toString('\u200F');
    /**
     * Only the bit with value 2 is read; it enables the leading mark in unicodeWrap.
     */
    public final int flags;
    public final DirectionHeuristicCompat heuristic;
    /**
     * True when the surrounding text is right-to-left; it decides which mark is appended and
     * whether the text needs an embedding.
     */
    public final boolean rtlContext;
    public static final BidiFormatter ltrInstance;
    public static final BidiFormatter rtlInstance;

    // Direction at the start of the text: 1 right-to-left, -1 left-to-right, 0 unknown.
    public static int getEntryDirection(CharSequence str) {
        TextDirectionalityEstimator estimator = new TextDirectionalityEstimator(str);
        int result = 0;
        estimator.index = 0;
        // firstNonEmptyLevel is the depth of the first non-control character found inside an
        // embedding, and the scan continues while it is 0. embeddingDirection is the direction of
        // the latest opener, and a pop resets it to 0.
        int firstNonEmptyLevel = 0;
        int embeddingDirection = 0;
        int embeddingLevel = 0;
        while (true) {
            int index = estimator.index;
            if (index < estimator.length && firstNonEmptyLevel == 0) {
                CharSequence text = estimator.text;
                byte directionality;
                // A high surrogate is read as a whole code point and the index advances by its
                // char count, so supplementary characters are classified once; lastChar keeps only
                // the high surrogate.
                if (Character.isHighSurrogate(estimator.lastChar = text.charAt(index))) {
                    int codePoint = Character.codePointAt(text, estimator.index);
                    int current = estimator.index;
                    estimator.index = Character.charCount(codePoint) + current;
                    directionality = Character.getDirectionality(codePoint);
                } else {
                    estimator.index++;
                    char lastChar = estimator.lastChar;
                    // Chars below U+0700 use the estimator's precomputed table instead of a
                    // Character lookup.
                    if (lastChar < '\u0700') {
                        directionality = TextDirectionalityEstimator.DIRECTIONALITY_CACHE[lastChar];
                    } else {
                        directionality = Character.getDirectionality(lastChar);
                    }
                }
                if (directionality != Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                    if (directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT
                            && directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                        if (directionality == Character.DIRECTIONALITY_BOUNDARY_NEUTRAL) {
                            continue;
                        }
                        switch (directionality) {
                            case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                            case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                                embeddingLevel++;
                                embeddingDirection = -1;
                                continue;
                            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                                embeddingLevel++;
                                embeddingDirection = 1;
                                continue;
                            case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
                                embeddingLevel--;
                                embeddingDirection = 0;
                                continue;
                            // Other weak and neutral types fall through and record the current
                            // depth; at depth 0 this leaves firstNonEmptyLevel at 0, so leading
                            // spaces and digits are skipped.
                            default:
                                break;
                        }
                    } else if (embeddingLevel == 0) {
                        return 1;
                    }
                } else if (embeddingLevel == 0) {
                    break;
                }
                firstNonEmptyLevel = embeddingLevel;
                continue;
            }
            // This is still 0 when the end is reached without any strong character at depth 0 and
            // without any character inside an embedding, e.g. for an empty string or "123"; the
            // answer is then unknown.
            if (firstNonEmptyLevel == 0) {
                return result;
            }
            // If no pop followed the latest opener, that opener holds the character and decides
            // the answer, e.g. RLE followed by "x" returns 1 even though x is left-to-right.
            if (embeddingDirection != 0) {
                return embeddingDirection;
            }
            // Walk back to the embedding that opened the first strong character.
            while (estimator.index > 0) {
                // Going backwards, a pop raises the depth and a non-matching opener lowers it, so
                // the opener met at firstNonEmptyLevel is the one enclosing the character. For
                // RLE, LRE, PDF, x the scan sees PDF (depth 2), then LRE (no match, depth 1), then
                // RLE at depth 1, and returns 1.
                switch (estimator.directionalityBefore()) {
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                        if (firstNonEmptyLevel == embeddingLevel) {
                            return -1;
                        }
                        break;
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                        if (firstNonEmptyLevel == embeddingLevel) {
                            return 1;
                        }
                        break;
                    case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
                        embeddingLevel++;
                        continue;
                    default:
                        continue;
                }
                embeddingLevel--;
            }
            // Reached when no opener matches, e.g. when a leading pop drove the depth below zero.
            return result;
        }
        return -1;
    }

    // Direction at the end of the text: 1 right-to-left, -1 left-to-right, 0 unknown.
    public static int getExitDirection(CharSequence str) {
        TextDirectionalityEstimator estimator = new TextDirectionalityEstimator(str);
        // Scans from the end towards the start through directionalityBefore.
        estimator.index = estimator.length;
        int result = 0;
        int embeddingLevel = 0;
        outer:
        while (true) {
            // lastNonEmptyLevel is the depth of the last non-control character seen, and 0 while
            // none has been seen. Each restart of the outer loop refreshes it from embeddingLevel,
            // which is how the breaks and continue outer below record a depth.
            int lastNonEmptyLevel = embeddingLevel;
            while (true) {
                if (estimator.index > 0) {
                    byte directionality = estimator.directionalityBefore();
                    if (directionality != Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                        if (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                                || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                            // A right-to-left letter inside an embedding is not decisive: the
                            // first one seen records its depth, and the scan goes on to find its
                            // opener.
                            if (embeddingLevel != 0) {
                                if (lastNonEmptyLevel == 0) {
                                    break;
                                }
                                continue;
                            }
                            return 1;
                        }
                        if (directionality == Character.DIRECTIONALITY_BOUNDARY_NEUTRAL) {
                            continue;
                        }
                        switch (directionality) {
                            case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                            case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                                // An opener at the recorded depth encloses the last character;
                                // breaking out of the switch falls through to result = -1, while a
                                // deeper opener is closed on the way and lowers the depth.
                                if (lastNonEmptyLevel == embeddingLevel) {
                                    break;
                                }
                                embeddingLevel--;
                                continue;
                            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                                if (lastNonEmptyLevel == embeddingLevel) {
                                    return 1;
                                }
                                embeddingLevel--;
                                continue;
                            case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
                                embeddingLevel++;
                                continue;
                            default:
                                // When nothing is recorded yet, restarting outer records the
                                // current depth; at depth 0 that stays 0, so trailing punctuation
                                // is skipped.
                                if (lastNonEmptyLevel == 0) {
                                    continue outer;
                                }
                                continue;
                        }
                    } else if (embeddingLevel != 0) {
                        if (lastNonEmptyLevel == 0) {
                            break;
                        }
                        continue;
                    }
                    result = -1;
                }
                // With no decisive character, e.g. in empty text, the result stays 0. For RLE, x,
                // PDF the scan records depth 1 at x and returns 1 at the RLE.
                return result;
            }
        }
    }

    public BidiFormatter(boolean isRtlContext, int flags, DirectionHeuristicCompat heuristic) {
        this.rtlContext = isRtlContext;
        this.flags = flags;
        this.heuristic = heuristic;
    }

    /**
     * Returns null for null input. isRtl comes from the heuristic passed in; e.g. a Hebrew word
     * judged right-to-left by ltrInstance gives LRM, RLE, word, PDF, LRM, because its entry and
     * exit directions are both 1.
     */
    public final SpannableStringBuilder unicodeWrap(CharSequence str, DirectionHeuristicCompat heuristic) {
        if (str == null) {
            return null;
        }
        boolean isRtl =
                heuristic.isRtlText(str.length(), str);
        SpannableStringBuilder result = new SpannableStringBuilder();
        if ((this.flags & 2) != 0) {
            // Guard the start of the text with a direction mark when needed.
            DirectionHeuristicCompat strHeuristic = isRtl
                    ? DirectionHeuristics.RTL : DirectionHeuristics.LTR;
            // isRtlBefore comes from a fixed RTL or LTR heuristic matching isRtl. An LTR context
            // gets an LRM when that check or the entry direction says right-to-left, an RLM
            // context gets an RLM when either says left-to-right, and otherwise nothing is added.
            boolean isRtlBefore = strHeuristic.isRtlText(str.length(), str);
            result.append((!this.rtlContext && (isRtlBefore || getEntryDirection(str) ==
                    1)) ? LRM : (this.rtlContext && (!isRtlBefore ||
            getEntryDirection(str) == -1)) ? RLM : "");
        }
        if (isRtl != this.rtlContext) {
            // Embed the text (RLE or LRE ... PDF).
            result.append(isRtl ? '\u202b' : '\u202a');
            result.append(str);
            result.append('\u202c');
        } else {
            result.append(str);
        }
        DirectionHeuristicCompat strHeuristic = isRtl
                ? DirectionHeuristics.RTL : DirectionHeuristics.LTR;
        boolean isRtlAfter = strHeuristic.isRtlText(str.length(), str);
        // The trailing mark follows the same rule using getExitDirection, and it is not gated by
        // the flag, so it is considered on every call.
        result.append((!this.rtlContext && (isRtlAfter ||
                getExitDirection(str) == 1)) ? LRM : (this.rtlContext &&
                (!isRtlAfter || getExitDirection(str) == -1))
                ? RLM : "");
        return result;
    }

    static {
        DirectionHeuristicCompat defaultTextDirectionHeuristicCompat = DirectionHeuristics.FIRST_STRONG_LTR;
        ltrInstance = new BidiFormatter(false,
                2, defaultTextDirectionHeuristicCompat);
        rtlInstance = new BidiFormatter(true,
                2, defaultTextDirectionHeuristicCompat);
    }
}
