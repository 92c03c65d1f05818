package app.measurement;

import d6.a_2;
import d6.b_2;
import d6.d_2;
import d6.i_2;

import j6.c_2;
import j6.m_2;

/**
 * Viewport settings over a property store.
 */
public class ViewportSettings implements c_2 {
    public static final String typeName = "Viewport";

    public final d_2 store;

    public ViewportSettings(d_2 props) {
        store = props;
    }

    public ViewportSettings() {
        // Unlike the other settings classes, this constructor does not write typeName into the
        // store.
        store = new d_2();
    }

    @Override
    public d_2 a0() {
        return store;
    }

    public m_2 getGuides() {
        final b_2 guidesArr = a0().s2(i_2.K3);
        // The instanceof test returns null for a missing or mismatched value instead of throwing.
        if (guidesArr instanceof a_2) {
            return new m_2((a_2) guidesArr);
        } else {
            return null;
        }
    }

    public MeasureSettings getMeasureSettings() {
        final b_2 measureSettings = a0().s2(i_2.fe);
        // Wraps the stored object itself, so edits write back into this viewport's store.
        if (measureSettings instanceof d_2) {
            return new MeasureSettings((d_2) measureSettings);
        } else {
            return null;
        }
    }

    public String getName() { return a0().e3(i_2.pe); }

    public String getTypeName() { return typeName; }

    public void setGuides(m_2 guides) {
        a0().H3(i_2.K3, guides);
    }

    public void setMeasureSettings(MeasureSettings measureSettings) {
        a0().H3(i_2.fe, measureSettings);
    }

    public void setName(String name) { a0().M3(i_2.pe, name); }
}
