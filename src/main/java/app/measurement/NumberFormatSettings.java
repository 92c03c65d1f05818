/*
 * Wraps one number-format dictionary used by a ruler, mapping each setting to a short key and
 * supplying a default on read when a key is absent. Getters and setters go straight to the held
 * dictionary, so several wrappers over the same dictionary see each other's changes. Only the
 * format and position setters check their input; other setters store whatever they get, and
 * getters return stored values unchecked.
 */
package app.measurement;

import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.common.COSObjectable;

public class NumberFormatSettings implements COSObjectable {
    /**
     * Dictionary keys; some share text with value constants, e.g. key F holds the format while F
     * is also the fraction value, and key D holds decimal places while D is the decimal format
     * value.
     */
    private static final String COLUMN_UNIT = "U";
    private static final String COLUMN_CONVERSION = "C";
    private static final String COLUMN_FORMAT = "F";
    public static final String DEFAULT_FORMAT_DECIMAL = "D";
    public static final String DEFAULT_FORMAT_FRACTION = "F";
    public static final String DEFAULT_FORMAT_RATIO = "R";
    public static final String DEFAULT_FORMAT_TIME = "T";
    private static final String COLUMN_THOUSANDS_SEPARATOR = "RT";
    private static final String COLUMN_DECIMAL_SEPARATOR = "RD";
    private static final String COLUMN_DECIMAL_PLACES = "D";
    private static final String COLUMN_FIXED_DECIMALS = "FD";
    private static final String COLUMN_POSITION = "O";
    public static final String POSITION_PREFIX = "P";
    public static final String POSITION_SUFFIX = "S";
    private static final String COLUMN_PREFIX_SPACING = "PS";
    private static final String COLUMN_SUFFIX_SPACING = "SS";

    public static final String typeName = "NumberFormat";
    /**
     * Public and reassignable; every getter and setter acts on whatever dictionary it holds at
     * call time.
     */
    public COSDictionary store;

    public NumberFormatSettings(COSDictionary props) {
        store = props;
    }

    /**
     * Creates an empty dictionary with Type NumberFormat; the wrapping constructor adds no Type.
     */
    public NumberFormatSettings() {
        store = new COSDictionary();
        getCOSObject().setName(COSName.TYPE, typeName);
    }

    @Override
    public COSDictionary getCOSObject() {
        return store;
    }

    /**
     * No default is passed here, so a missing C entry yields the library's getFloat fallback
     * rather than a value chosen by this class.
     */
    public float getConversionFactor() { return getCOSObject().getFloat(COLUMN_CONVERSION); }

    public String getDecimalSeparator() { return getCOSObject().getString(COLUMN_DECIMAL_SEPARATOR, "."); }

    public int getDecimalPlaces() { return getCOSObject().getInt(COLUMN_DECIMAL_PLACES); }

    /**
     * An empty dictionary reads as decimal format D, suffix position S, separators . and , and
     * single-space spacing on both sides.
     */
    public String getFormat() { return getCOSObject().getString(COLUMN_FORMAT, DEFAULT_FORMAT_DECIMAL); }

    public String getPosition() { return getCOSObject().getString(COLUMN_POSITION, POSITION_SUFFIX); }

    public String getPrefixSpacing() { return getCOSObject().getString(COLUMN_PREFIX_SPACING, " "); }

    public String getSuffixSpacing() { return getCOSObject().getString(COLUMN_SUFFIX_SPACING, " "); }

    public String getThousandsSeparator() { return getCOSObject().getString(COLUMN_THOUSANDS_SEPARATOR, ","); }

    public String getTypeName() { return typeName; }

    public String getUnit() { return getCOSObject().getString(COLUMN_UNIT); }

    public boolean isFixedDecimals() { return getCOSObject().getBoolean(COLUMN_FIXED_DECIMALS, false); }

    public void setConversionFactor(float conversionFactor) { getCOSObject().setFloat(COLUMN_CONVERSION, conversionFactor); }

    public void setDecimalSeparator(String decimalSeparator) { getCOSObject().setString(COLUMN_DECIMAL_SEPARATOR, decimalSeparator); }

    public void setDecimalPlaces(int decimalPlaces) { getCOSObject().setInt(COLUMN_DECIMAL_PLACES, decimalPlaces); }

    public void setFixedDecimals(boolean fixedDecimals) { getCOSObject().setBoolean(COLUMN_FIXED_DECIMALS, fixedDecimals); }

    /**
     * @param format A string of {@link #DEFAULT_FORMAT_DECIMAL}, {@link #DEFAULT_FORMAT_FRACTION},
     *               {@link #DEFAULT_FORMAT_RATIO} or {@link #DEFAULT_FORMAT_TIME}, or null.
     */
    public void setFormat(String format) {
        // Null passes the check and goes to setString; any other value must match one of the four
        // constants exactly, so setFormat("d") throws while setFormat("T") stores T under key F.
        if (format != null &&
                !DEFAULT_FORMAT_DECIMAL.equals(format) &&
                !DEFAULT_FORMAT_FRACTION.equals(format) &&
                !DEFAULT_FORMAT_RATIO.equals(format) &&
                !DEFAULT_FORMAT_TIME.equals(format)) {
            throw new IllegalArgumentException("Value must be \"" + DEFAULT_FORMAT_DECIMAL + "\", \"" + DEFAULT_FORMAT_FRACTION + "\", \"" + DEFAULT_FORMAT_RATIO + "\", or \"" + DEFAULT_FORMAT_TIME + "\", (or null).");
        }
        getCOSObject().setString(COLUMN_FORMAT, format);
    }

    /**
     * @param position A string of {@link #POSITION_PREFIX}, or {@link #POSITION_SUFFIX} (or null).
     */
    public void setPosition(String position) {
        // Same rule as setFormat with two allowed values, P or S, or null; setPosition("X") throws
        // IllegalArgumentException before anything is written.
        if (position != null && !POSITION_PREFIX.equals(position) && !POSITION_SUFFIX.equals(position)) {
            throw new IllegalArgumentException("Value must be \"" + POSITION_SUFFIX + "\", or \"" + POSITION_PREFIX + "\" (or null).");
        }
        getCOSObject().setString(COLUMN_POSITION, position);
    }

    public void setPrefixSpacing(String prefixSpacing) { getCOSObject().setString(COLUMN_PREFIX_SPACING, prefixSpacing); }

    public void setSuffixSpacing(String suffixSpacing) { getCOSObject().setString(COLUMN_SUFFIX_SPACING, suffixSpacing); }

    public void setThousandsSeparator(String thousandsSeparator) { getCOSObject().setString(COLUMN_THOUSANDS_SEPARATOR, thousandsSeparator); }

    /**
     * Stores under key U, the same key getUnit reads; the parameter name does not change the key.
     */
    public void setUnit(String category) { getCOSObject().setString(COLUMN_UNIT, category); }
}
