package app.measurement;

import d6.d_2;
import d6.i_2;
import j6.c_2;

/**
 * Number display settings kept in a property store. Key constants are store keys, while the
 * DEFAULT_FORMAT_ and POSITION_ constants are stored values. Some of them share letters, such as
 * "D" and "F", so don't swap one set for the other.
 */
public class NumberFormatSettings implements c_2 {
    private static final String COLUMN_UNIT = "U";
    /**
     * This is the conversion key. It is not the fraction value DEFAULT_FORMAT_FRACTION, even
     * though both are "F".
     */
    private static final String COLUMN_CONVERSION = "C";
    private static final String COLUMN_FORMAT = "F";
    public static final String DEFAULT_FORMAT_DECIMAL = "D";
    public static final String DEFAULT_FORMAT_FRACTION = "F";
    public static final String DEFAULT_FORMAT_RATIO = "R";
    public static final String DEFAULT_FORMAT_TIME = "T";
    private static final String COLUMN_THOUSANDS_SEPARATOR = "RT";
    private static final String COLUMN_DECIMAL_SEPARATOR = "RD";
    /**
     * This is a key. DEFAULT_FORMAT_DECIMAL is also "D", but it is a value stored under
     * COLUMN_FORMAT.
     */
    private static final String COLUMN_DECIMAL_PLACES = "D";
    private static final String COLUMN_FIXED_DECIMALS = "FD";
    private static final String COLUMN_POSITION = "O";
    public static final String POSITION_PREFIX = "P";
    public static final String POSITION_SUFFIX = "S";
    private static final String COLUMN_PREFIX_SPACING = "PS";
    private static final String COLUMN_SUFFIX_SPACING = "SS";

    public static final String typeName = "NumberFormat";
    /**
     * Not final, unlike the other settings classes, so the store can be swapped after
     * construction.
     */
    public d_2 store;

    public NumberFormatSettings(d_2 props) {
        store = props;
    }

    public NumberFormatSettings() {
        store = new d_2();
        a0().M3(i_2.Hh, typeName);
    }

    @Override
    public d_2 a0() {
        return store;
    }

    /**
     * No fallback argument here, unlike the string getters below.
     */
    public float getConversionFactor() { return a0().M2(COLUMN_CONVERSION); }

    public String getDecimalSeparator() { return a0().m3(COLUMN_DECIMAL_SEPARATOR, "."); }

    public int getDecimalPlaces() { return a0().S2(COLUMN_DECIMAL_PLACES); }

    public String getFormat() { return a0().m3(COLUMN_FORMAT, DEFAULT_FORMAT_DECIMAL); }

    public String getPosition() { return a0().m3(COLUMN_POSITION, POSITION_SUFFIX); }

    public String getPrefixSpacing() { return a0().m3(COLUMN_PREFIX_SPACING, " "); }

    public String getSuffixSpacing() { return a0().m3(COLUMN_SUFFIX_SPACING, " "); }

    public String getThousandsSeparator() { return a0().m3(COLUMN_THOUSANDS_SEPARATOR, ","); }

    public String getTypeName() { return typeName; }

    public String getUnit() { return a0().l3(COLUMN_UNIT); }

    /**
     * Passes false for the case where the key holds no flag.
     */
    public boolean isFixedDecimals() { return a0().P1(COLUMN_FIXED_DECIMALS, false); }

    public void setConversionFactor(float conversionFactor) { a0().D3(COLUMN_CONVERSION, conversionFactor); }

    public void setDecimalSeparator(String decimalSeparator) { a0().P3(COLUMN_DECIMAL_SEPARATOR, decimalSeparator); }

    public void setDecimalPlaces(int decimalPlaces) { a0().F3(COLUMN_DECIMAL_PLACES, decimalPlaces); }

    public void setFixedDecimals(boolean fixedDecimals) { a0().s3(COLUMN_FIXED_DECIMALS, fixedDecimals); }

    /**
     * @param format A string of {@link #DEFAULT_FORMAT_DECIMAL}, {@link #DEFAULT_FORMAT_FRACTION},
     *               {@link #DEFAULT_FORMAT_RATIO} or {@link #DEFAULT_FORMAT_TIME}, or null.
     */
    public void setFormat(String format) {
        // The null check comes first because equals(null) is false for every constant. Without it,
        // null would throw instead of being stored.
        if (format != null &&
                !DEFAULT_FORMAT_DECIMAL.equals(format) &&
                !DEFAULT_FORMAT_FRACTION.equals(format) &&
                !DEFAULT_FORMAT_RATIO.equals(format) &&
                !DEFAULT_FORMAT_TIME.equals(format)) {
            throw new IllegalArgumentException("Value must be \"" + DEFAULT_FORMAT_DECIMAL + "\", \"" + DEFAULT_FORMAT_FRACTION + "\", \"" + DEFAULT_FORMAT_RATIO + "\", or \"" + DEFAULT_FORMAT_TIME + "\", (or null).");
        }
        a0().P3(COLUMN_FORMAT, format);
    }

    /**
     * @param position A string of {@link #POSITION_PREFIX}, or {@link #POSITION_SUFFIX} (or null).
     */
    public void setPosition(String position) {
        // Null is accepted and stored, the same as in setFormat.
        if (position != null && !POSITION_PREFIX.equals(position) && !POSITION_SUFFIX.equals(position)) {
            throw new IllegalArgumentException("Value must be \"" + POSITION_SUFFIX + "\", or \"" + POSITION_PREFIX + "\" (or null).");
        }
        a0().P3(COLUMN_POSITION, position);
    }

    public void setPrefixSpacing(String prefixSpacing) { a0().P3(COLUMN_PREFIX_SPACING, prefixSpacing); }

    public void setSuffixSpacing(String suffixSpacing) { a0().P3(COLUMN_SUFFIX_SPACING, suffixSpacing); }

    public void setThousandsSeparator(String thousandsSeparator) { a0().P3(COLUMN_THOUSANDS_SEPARATOR, thousandsSeparator); }

    public void setUnit(String category) { a0().P3(COLUMN_UNIT, category); }
}
