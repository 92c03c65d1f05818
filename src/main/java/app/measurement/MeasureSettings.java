package app.measurement;

import d6.d_2;
import d6.i_2;
import j6.c_2;

/**
 * Settings view over a shared property store. Constructors keep the given store object itself, so
 * writes through this class land in it.
 */
public class MeasureSettings implements c_2 {
    public static final String typeName = "Measure";

    public final d_2 store;

    public MeasureSettings(d_2 props) {
        store = props;
    }

    public MeasureSettings() {
        // Starts an empty store and tags it with typeName under the type key.
        store = new d_2();
        a0().M3(i_2.Hh, typeName);
    }

    @Override
    public d_2 a0() {
        return store;
    }

    public String getRulerType() {
        // "RL" is the same value as RulerSettings.rulerType.
        return a0().f3(i_2.bh, "RL");
    }

    public String getTypeName() {
        return typeName;
    }

    public void setRulerType(String rulerType) {
        a0().M3(i_2.bh, rulerType);
    }

}
