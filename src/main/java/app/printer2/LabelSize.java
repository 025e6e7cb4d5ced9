package app.printer2;

import kotlin.NoWhenBranchMatchedException;

public enum LabelSize {
    LANDSCAPE(58, 40, "58x40"),
    PORTRAIT(40, 58, "40x58"),
    SMALL(40, 20, "40x20");

    public final String sizeName;
    public final int widthMm;
    public final int heightMm;

    LabelSize(int widthMm, int heightMm, String sizeName) {
        this.sizeName = sizeName;
        this.widthMm = widthMm;
        this.heightMm = heightMm;
    }

    /**
     * Label width in printer dots (8 dots per mm).
     */
    public final int widthDots() {
        // For example, LANDSCAPE is 58 mm, which gives 464 dots.
        return widthMm * 8;
    }

    /**
     * String equivalent, formatted as comma-delimited mm
     */
    public final String describe() {
        // For example, LANDSCAPE gives "58 mm,40 mm".
        return this.widthMm + " mm," + this.heightMm + " mm";
    }

    public final boolean isSmall() {
        return this == SMALL;
    }

    /**
     * Maps a rectangle given as {x, y, width, height} onto this label size.
     * Portrait labels get the rectangle rotated onto the 320-dot width;
     * the other sizes return it unchanged.
     */
    public final int[] layout(int pnY, int anY, int ccY, int logoDotW) {
        // The parameters are the rectangle's x, y, width and height in that order.
        switch (this) {
        case PORTRAIT:
            // 320 is the 40 mm portrait width at 8 dots per mm. Width and height swap. For
            // example, {10, 20, 100, 50} becomes {250, 10, 50, 100}.
            return new int[] {320 - anY - logoDotW, pnY, logoDotW, ccY};
        case LANDSCAPE:
        case SMALL:
            return new int[] {pnY, anY, ccY, logoDotW};
        // Only reached if a constant is added without its own case.
        default:
            throw new NoWhenBranchMatchedException();
        }
    }
}
