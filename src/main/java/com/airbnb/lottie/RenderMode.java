package com.airbnb.lottie;

public enum RenderMode {
    AUTOMATIC,
    HARDWARE,
    SOFTWARE;

    public static RenderMode[] b() {
        return new RenderMode[]{AUTOMATIC, HARDWARE, SOFTWARE};
    }

    // HARDWARE never, SOFTWARE always; AUTOMATIC decides by API level and layer complexity.
    public boolean useSoftwareRendering(int sdkInt, boolean willClipShape, int maskAndMatteCount) {
        int i = ordinal();
        if (i == 1) {
            return false;
        }
        if (i != 2) {
            // AUTOMATIC picks software when clipping below API 28, with over four masks and
            // mattes, or at API 25 or lower.
            return (willClipShape && sdkInt < 28) || maskAndMatteCount > 4 || sdkInt <= 25;
        }
        return true;
    }
}
