/*
 * Holds the text-drawing values of a graphics state: character and word spacing, horizontal
 * scaling (100 by default), rise, leading, font, font size, rendering mode (FILL by default) and
 * the knockout flag (true by default). Every value is a public mutable field that also has a plain
 * getter and setter, none of which checks its input. clone gives a copy whose float and boolean
 * fields change independently of the original, while the PDFont and RenderingMode references are
 * shared between the two objects.
 */
package pdf.graphics;

import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.graphics.state.RenderingMode;

public class GraphicsState implements Cloneable {
    public float charSpacing = 0f;
    public PDFont font;
    /**
     * Unlike the other floats it has no initialiser, so it reads 0 until setFontSize is called;
     * font likewise starts as null.
     */
    public float fontSize;
    public float horizontalScaling = 100f; // horizontal scale
    public float rise = 0;
    public float wordSpacing = 0;
    public float leading = 0;
    public RenderingMode renderingMode = RenderingMode.FILL;
    public boolean knockout = true;

    /**
     * Returns a shallow copy of this state.
     *
     * @return a copy of the object.
     */
    @Override
    public GraphicsState clone() {
        // Because the class implements Cloneable, Object.clone does not throw here; the catch
        // exists only to satisfy the checked exception.
        try {
            return (GraphicsState) super.clone();
        } catch (CloneNotSupportedException e) {
            // should never happen
            throw new RuntimeException(e);
        }
    }

    public float getCharSpacing() {
        return charSpacing;
    }

    public PDFont getFont() {
        return font;
    }

    public float getFontSize() {
        return fontSize;
    }

    public float getHorizontalScaling() {
        return horizontalScaling;
    }

    public boolean isKnockout() {
        return knockout;
    }

    public float getRise() {
        return rise;
    }

    public RenderingMode getRenderingMode() {
        return renderingMode;
    }

    public float getLeading() {
        return leading;
    }

    public float getWordSpacing() {
        return wordSpacing;
    }

    public void setCharSpacing(float charSpacing) {
        this.charSpacing = charSpacing;
    }

    public void setFont(PDFont font) {
        this.font = font;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * No range check: zero or negative values are stored exactly as given.
     */
    public void setHorizontalScaling(float horizontalScaling) {
        this.horizontalScaling = horizontalScaling;
    }

    public void setKnockout(boolean knockout) {
        this.knockout = knockout;
    }

    public void setRise(float rise) {
        this.rise = rise;
    }

    public void setRenderingMode(RenderingMode renderingMode) {
        this.renderingMode = renderingMode;
    }

    public void setLeading(float leading) {
        this.leading = leading;
    }

    public void setWordSpacing(float wordSpacing) {
        this.wordSpacing = wordSpacing;
    }
}
