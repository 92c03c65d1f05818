/*
 * Wraps a Viewport dictionary holding a name, a guide rectangle and a nested measure dictionary;
 * reads check the stored type and return null when it does not match, and writes replace the
 * entry.
 */
package app.measurement;

import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;

import com.tom_roush.pdfbox.pdmodel.common.COSObjectable;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

public class ViewportSettings implements COSObjectable {
    public static final String typeName = "Viewport";

    public final COSDictionary store;

    public ViewportSettings(COSDictionary props) {
        store = props;
    }

    /**
     * Unlike the Measure and NumberFormat wrappers, this constructor writes no Type entry, so
     * getTypeName's Viewport is not stored.
     */
    public ViewportSettings() {
        store = new COSDictionary();
    }

    @Override
    public COSDictionary getCOSObject() {
        return store;
    }

    public PDRectangle getGuides() {
        final COSBase guidesArr = getCOSObject().getDictionaryObject(COSName.BBOX);
        if (guidesArr instanceof COSArray) {
            return new PDRectangle((COSArray) guidesArr);
        } else {
            return null;
        }
    }

    /**
     * Returns a new wrapper over the nested dictionary on each call, so edits through it change
     * this viewport's stored Measure entry.
     */
    public MeasureSettings getMeasureSettings() {
        final COSBase measureSettings = getCOSObject().getDictionaryObject(COSName.MEASURE);
        if (measureSettings instanceof COSDictionary) {
            return new MeasureSettings((COSDictionary) measureSettings);
        } else {
            return null;
        }
    }

    /**
     * Read with getNameAsString to match setName, which stores a name object.
     */
    public String getName() { return getCOSObject().getNameAsString(COSName.NAME); }

    public String getTypeName() { return typeName; }

    public void setGuides(PDRectangle guides) {
        getCOSObject().setItem(COSName.BBOX, guides);
    }

    public void setMeasureSettings(MeasureSettings measureSettings) {
        getCOSObject().setItem(COSName.MEASURE, measureSettings);
    }

    public void setName(String name) { getCOSObject().setName(COSName.NAME, name); }
}
