/*
 * Copies the layout settings of a PrecomputedText.Params into final fields so instances can be
 * compared and used as hash keys. equals checks the two integers first and then the paint
 * attribute by attribute. All three methods read the paint through its getters at call time, not
 * from a snapshot.
 */
package text.layout;

import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

public final class PrecomputedTextParams {
   public final TextPaint textPaint;
   public final TextDirectionHeuristic textDirection;
   public final int breakStrategy;
   public final int hyphenationFrequency;

   /**
    * PrecomputedText exists only from Android API level 28, so this constructor needs that level.
    */
   public PrecomputedTextParams(PrecomputedText.Params params) {
      this.textPaint = params.getTextPaint();
      this.textDirection = params.getTextDirection();
      this.breakStrategy = params.getBreakStrategy();
      this.hyphenationFrequency = params.getHyphenationFrequency();
   }

   public boolean equals(Object other) {
      if (other == this) {
         return true;
      } else if (!(other instanceof PrecomputedTextParams)) {
         return false;
      } else {
         PrecomputedTextParams p = (PrecomputedTextParams)other;
         // The integer fields are compared before any paint getter is called.
         if(breakStrategy != p.breakStrategy || hyphenationFrequency != p.hyphenationFrequency) return false;
         // Paints are compared attribute by attribute, not as objects, so distinct TextPaint
         // instances with equal size, scale, skew, spacing, feature settings, flags, elegant text
         // height, locales and typeface match. Floats use ==, so NaN never matches. A null
         // typeface only matches null, and the direction heuristic is compared by reference.
         return textPaint.getTextSize() == p.textPaint.getTextSize() && textPaint.getTextScaleX() == p.textPaint.getTextScaleX() && textPaint.getTextSkewX() == p.textPaint.getTextSkewX()
                 && textPaint.getLetterSpacing() == p.textPaint.getLetterSpacing() && TextUtils.equals(textPaint.getFontFeatureSettings(), p.textPaint.getFontFeatureSettings())
                 && (textPaint.getFlags() == p.textPaint.getFlags())
                 && textPaint.isElegantTextHeight() == p.textPaint.isElegantTextHeight()
                 && textPaint.getTextLocales().equals(p.textPaint.getTextLocales())
                 && (textPaint.getTypeface() == null ? p.textPaint.getTypeface() == null : textPaint.getTypeface().equals(p.textPaint.getTypeface()))
                 && textDirection == p.textDirection;
      }
   }

   public int hashCode() {
      // Hashes a subset of what equals compares: font feature settings are left out, and a null
      // typeface hashes as 0 inside Objects.hash.
      return Objects.hash(new Object[]{textPaint.getTextSize(), textPaint.getTextScaleX(), textPaint.getTextSkewX(), textPaint.getLetterSpacing(), textPaint.getFlags(), textPaint.getTextLocales(), textPaint.getTypeface(), textPaint.isElegantTextHeight(), textDirection, breakStrategy, hyphenationFrequency});
   }

   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("{");
      builder.append("textSize=" + textPaint.getTextSize());
      builder.append(", textScaleX=" + textPaint.getTextScaleX());
      builder.append(", textSkewX=" + textPaint.getTextSkewX());
      builder.append(", letterSpacing=" + textPaint.getLetterSpacing());
      builder.append(", elegantTextHeight=" + textPaint.isElegantTextHeight());
      builder.append(", textLocale=" + textPaint.getTextLocales());
      builder.append(", typeface=" + textPaint.getTypeface());
      // Font variation settings are printed although neither equals nor hashCode looks at them,
      // while flags and font feature settings, which equals compares, are not printed.
      builder.append(", variationSettings=" + textPaint.getFontVariationSettings());
      builder.append(", textDir=" + textDirection);
      builder.append(", breakStrategy=" + breakStrategy);
      builder.append(", hyphenationFrequency=" + hyphenationFrequency);
      builder.append("}");
      return builder.toString();
   }
}
