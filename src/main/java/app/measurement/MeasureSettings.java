/*
 * Wraps a PDF Measure dictionary and reads or writes its Subtype name, reading RL when none is
 * stored; all state lives in the held dictionary.
 */
package app.measurement;

import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.common.COSObjectable;

public class MeasureSettings implements COSObjectable {
    public static final String typeName = "Measure";

    public final COSDictionary store;

    public MeasureSettings(COSDictionary props) {
        store = props;
    }

    /**
     * Builds a fresh dictionary and stamps Type Measure, which the wrapping constructor leaves to
     * the caller.
     */
    public MeasureSettings() {
        store = new COSDictionary();
        getCOSObject().setName(COSName.TYPE, typeName);
    }

    @Override
    public COSDictionary getCOSObject() {
        return store;
    }

    public String getRulerType() {
        return getCOSObject().getNameAsString(COSName.SUBTYPE, "RL");
    }

    public String getTypeName() {
        return typeName;
    }

    public void setRulerType(String rulerType) {
        getCOSObject().setName(COSName.SUBTYPE, rulerType);
    }

}
