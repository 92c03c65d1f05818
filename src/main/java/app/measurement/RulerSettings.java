/*
 * Extends the Measure wrapper with ruler settings: a label, a custom scale, an offset list and six
 * lists of number formats, each stored under its own key in the shared dictionary. Each format
 * getter builds a fresh NumberFormatSettings array from the stored array on every call, and each
 * setter replaces the stored array with a new one built from the given wrappers. A list read back
 * after writing has the same length and order as the one written.
 */
package app.measurement;

import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;

public class RulerSettings extends MeasureSettings {
    /**
     * Same text as the Subtype default getRulerType returns, so a dictionary without Subtype also
     * reads as RL.
     */
    public static final String rulerType = "RL";

    public RulerSettings(COSDictionary props) { super(props); }

    /**
     * The implicit super() first creates the dictionary and sets Type Measure; only then is
     * Subtype set to RL.
     */
    public RulerSettings() {
        setRulerType(rulerType);
    }

    /**
     * Returns null when the key holds no array, and an empty array when it holds an empty one. A
     * stored value that is not an COSArray, or an element that is not a COSDictionary, throws ClassCastException.
     */
    public NumberFormatSettings[] getDecimalFormats() {
        final COSArray arr = (COSArray) getCOSObject().getDictionaryObject("D");
        if (arr != null) {
            final NumberFormatSettings[] formats = new NumberFormatSettings[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                COSDictionary format = (COSDictionary) arr.get(i);
                formats[i] = new NumberFormatSettings(format);
            }
            return formats;
        }
        return null;
    }

    /**
     * Same lookup and null/empty rules as getDecimalFormats, but under key S.
     */
    public NumberFormatSettings[] getSmallFormats() {
        final COSArray arr = (COSArray) getCOSObject().getDictionaryObject("S");
        if (arr != null) {
            final NumberFormatSettings[] formats = new NumberFormatSettings[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                COSDictionary format = (COSDictionary) arr.get(i);
                formats[i] = new NumberFormatSettings(format);
            }
            return formats;
        }
        return null;
    }

    /**
     * As getDecimalFormats, under key T.
     */
    public NumberFormatSettings[] getTopFormats() {
        final COSArray arr = (COSArray) getCOSObject().getDictionaryObject("T");
        if (arr != null) {
            final NumberFormatSettings[] formats = new NumberFormatSettings[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                COSDictionary format = (COSDictionary) arr.get(i);
                formats[i] = new NumberFormatSettings(format);
            }
            return formats;
        }
        return null;
    }

    public NumberFormatSettings[] getFormats() {
        // Uses key COSName.A through getDictionaryObject(COSName), not a string key through
        // getDictionaryObject(String). setFormats writes it with setItem, so keep the two in step.
        final COSArray arr = (COSArray) getCOSObject().getDictionaryObject(COSName.A);
        if (arr != null) {
            final NumberFormatSettings[] formats = new NumberFormatSettings[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                COSDictionary format = (COSDictionary) arr.get(i);
                formats[i] = new NumberFormatSettings(format);
            }
            return formats;
        }
        return null;
    }

    /**
     * Reads key CYX with no default given here, so an unset scale returns the library's getFloat
     * fallback.
     */
    public float getCustomScale() { return getCOSObject().getFloat("CYX"); }

    /**
     * As getDecimalFormats, under key X.
     */
    public NumberFormatSettings[] getHorizontalFormats() {
        final COSArray arr = (COSArray) getCOSObject().getDictionaryObject("X");
        if (arr != null) {
            final NumberFormatSettings[] formats = new NumberFormatSettings[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                COSDictionary format = (COSDictionary) arr.get(i);
                formats[i] = new NumberFormatSettings(format);
            }
            return formats;
        }
        return null;
    }

    /**
     * Read and written as a string under key R by getLabel and setLabel.
     */
    public String getLabel() { return getCOSObject().getString(COSName.R); }

    /**
     * Returns null when O holds no array; otherwise converts the stored numbers, so setOffsets(new
     * float[]{1f, 2.5f}) reads back as {1.0, 2.5}.
     */
    public float[] getOffsets() {
        final COSArray arr = (COSArray) getCOSObject().getDictionaryObject("O");
        if (arr != null) {
            return arr.toFloatArray();
        }
        return null;
    }

    /**
     * As getDecimalFormats, under key Y.
     */
    public NumberFormatSettings[] getVerticalFormats() {
        final COSArray arr = (COSArray) getCOSObject().getDictionaryObject("Y");
        if (arr != null) {
            final NumberFormatSettings[] formats = new NumberFormatSettings[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                COSDictionary format = (COSDictionary) arr.get(i);
                formats[i] = new NumberFormatSettings(format);
            }
            return formats;
        }
        return null;
    }

    /**
     * Each wrapper is added to a new array; a null array throws NullPointerException in the loop
     * before anything is stored, and an empty one stores an empty array that getDecimalFormats
     * returns as length 0 rather than null.
     */
    public void setDecimalFormats(NumberFormatSettings[] formats) {
        final COSArray arr = new COSArray();

        for (NumberFormatSettings format : formats) {
            arr.add(format);
        }

        getCOSObject().setItem("D", arr);
    }

    /**
     * Same building rules as setDecimalFormats, written under key S.
     */
    public void setSmallFormats(NumberFormatSettings[] formats) {
        final COSArray arr = new COSArray();

        for (NumberFormatSettings format : formats) {
            arr.add(format);
        }

        getCOSObject().setItem("S", arr);
    }

    /**
     * As setDecimalFormats, under key T.
     */
    public void setTopFormats(NumberFormatSettings[] formats) {
        final COSArray arr = new COSArray();

        for (NumberFormatSettings format : formats) {
            arr.add(format);
        }

        getCOSObject().setItem("T", arr);
    }

    public void setFormats(NumberFormatSettings[] formats) {
        final COSArray arr = new COSArray();

        for (NumberFormatSettings format : formats) {
            arr.add(format);
        }

        // Written with setItem under COSName.A to match what getFormats reads.
        getCOSObject().setItem(COSName.A, arr);
    }

    /**
     * Writes key CYX, the same key getCustomScale reads.
     */
    public void setCustomScale(float scale) { getCOSObject().setFloat("CYX", scale); }

    /**
     * As setDecimalFormats, under key X.
     */
    public void setHorizontalFormats(NumberFormatSettings[] formats) {
        final COSArray arr = new COSArray();

        for (NumberFormatSettings format : formats) {
            arr.add(format);
        }

        getCOSObject().setItem("X", arr);
    }

    public void setLabel(String label) { getCOSObject().setString(COSName.R, label); }

    /**
     * Copies the given floats into a fresh array and replaces key O; writing two values makes
     * getOffsets return two values.
     */
    public void setOffsets(float[] offsets) {
        final COSArray arr = new COSArray();

        arr.setFloatArray(offsets);

        getCOSObject().setItem("O", arr);
    }

    /**
     * As setDecimalFormats, under key Y.
     */
    public void setVerticalFormats(NumberFormatSettings[] formats) {
        final COSArray arr = new COSArray();

        for (NumberFormatSettings format : formats) {
            arr.add(format);
        }

        getCOSObject().setItem("Y", arr);
    }
}
