package app.measurement;

import d6.a_2;
import d6.d_2;
import d6.i_2;

/**
 * Ruler settings built on MeasureSettings. Each list lives under its own key: "D", "S", "T", "X"
 * and "Y" hold format lists, "O" holds offsets and "CYX" holds the custom scale.
 */
public class RulerSettings extends MeasureSettings {
    public static final String rulerType = "RL";

    public RulerSettings(d_2 props) { super(props); }

    /**
     * The implicit super() runs first, so the type name is written before the ruler type.
     */
    public RulerSettings() {
        setRulerType(rulerType);
    }

    /**
     * Returns null when the key holds no array, and an empty array when it holds an empty one. A
     * stored value that is not an a_2, or an element that is not a d_2, throws ClassCastException.
     */
    public NumberFormatSettings[] getDecimalFormats() {
        final a_2 arr = (a_2) a0().u2("D");
        if (arr != null) {
            final NumberFormatSettings[] formats = new NumberFormatSettings[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                // The wrapper takes this element as its store and does not copy it.
                d_2 format = (d_2) arr.M1(i);
                formats[i] = new NumberFormatSettings(format);
            }
            return formats;
        }
        return null;
    }

    public NumberFormatSettings[] getSmallFormats() {
        final a_2 arr = (a_2) a0().u2("S");
        if (arr != null) {
            final NumberFormatSettings[] formats = new NumberFormatSettings[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                d_2 format = (d_2) arr.M1(i);
                formats[i] = new NumberFormatSettings(format);
            }
            return formats;
        }
        return null;
    }

    public NumberFormatSettings[] getTopFormats() {
        final a_2 arr = (a_2) a0().u2("T");
        if (arr != null) {
            final NumberFormatSettings[] formats = new NumberFormatSettings[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                d_2 format = (d_2) arr.M1(i);
                formats[i] = new NumberFormatSettings(format);
            }
            return formats;
        }
        return null;
    }

    public NumberFormatSettings[] getFormats() {
        // Uses key i_2.f through s2, not a string key through u2. setFormats writes it with G3, so
        // keep the two in step.
        final a_2 arr = (a_2) a0().s2(i_2.f);
        if (arr != null) {
            final NumberFormatSettings[] formats = new NumberFormatSettings[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                d_2 format = (d_2) arr.M1(i);
                formats[i] = new NumberFormatSettings(format);
            }
            return formats;
        }
        return null;
    }

    /**
     * No fallback argument is passed for the scale.
     */
    public float getCustomScale() { return a0().M2("CYX"); }

    public NumberFormatSettings[] getHorizontalFormats() {
        final a_2 arr = (a_2) a0().u2("X");
        if (arr != null) {
            final NumberFormatSettings[] formats = new NumberFormatSettings[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                d_2 format = (d_2) arr.M1(i);
                formats[i] = new NumberFormatSettings(format);
            }
            return formats;
        }
        return null;
    }

    public String getLabel() { return a0().j3(i_2.Of); }

    public float[] getOffsets() {
        final a_2 arr = (a_2) a0().u2("O");
        if (arr != null) {
            // Null when the key holds no array.
            return arr.C2();
        }
        return null;
    }

    public NumberFormatSettings[] getVerticalFormats() {
        final a_2 arr = (a_2) a0().u2("Y");
        if (arr != null) {
            final NumberFormatSettings[] formats = new NumberFormatSettings[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                d_2 format = (d_2) arr.M1(i);
                formats[i] = new NumberFormatSettings(format);
            }
            return formats;
        }
        return null;
    }

    /**
     * Replaces the whole "D" list with a freshly built array. A null argument throws
     * NullPointerException in the loop.
     */
    public void setDecimalFormats(NumberFormatSettings[] formats) {
        final a_2 arr = new a_2();

        for (NumberFormatSettings format : formats) {
            arr.o1(format);
        }

        a0().I3("D", arr);
    }

    public void setSmallFormats(NumberFormatSettings[] formats) {
        final a_2 arr = new a_2();

        for (NumberFormatSettings format : formats) {
            arr.o1(format);
        }

        a0().I3("S", arr);
    }

    public void setTopFormats(NumberFormatSettings[] formats) {
        final a_2 arr = new a_2();

        for (NumberFormatSettings format : formats) {
            arr.o1(format);
        }

        a0().I3("T", arr);
    }

    public void setFormats(NumberFormatSettings[] formats) {
        final a_2 arr = new a_2();

        for (NumberFormatSettings format : formats) {
            arr.o1(format);
        }

        // Written with G3 under i_2.f to match what getFormats reads.
        a0().G3(i_2.f, arr);
    }

    public void setCustomScale(float scale) { a0().D3("CYX", scale); }

    public void setHorizontalFormats(NumberFormatSettings[] formats) {
        final a_2 arr = new a_2();

        for (NumberFormatSettings format : formats) {
            arr.o1(format);
        }

        a0().I3("X", arr);
    }

    public void setLabel(String label) { a0().O3(i_2.Of, label); }

    /**
     * Replaces the offsets at "O" with a new array.
     */
    public void setOffsets(float[] offsets) {
        final a_2 arr = new a_2();

        arr.y2(offsets);

        a0().I3("O", arr);
    }

    public void setVerticalFormats(NumberFormatSettings[] formats) {
        final a_2 arr = new a_2();

        for (NumberFormatSettings format : formats) {
            arr.o1(format);
        }

        a0().I3("Y", arr);
    }
}
