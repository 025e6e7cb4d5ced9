/*
 * Holds a label bitmap with its bit width, height and x/y offsets; equals and hashCode compare the
 * bitmap by content through Arrays, so separately built images with equal fields and bytes are
 * equal.
 */
package app.printer2;

import java.util.Arrays;

/**
 * A rasterised label image.
 */
public final class LabelImage extends NativeElement {
    public final int bitWidth;
    public final int height;
    public final int offsetX;
    public final int offsetY;
    public final byte[] bitmap;

    public LabelImage(int bitWidth, int height, int offsetX, int offsetY, byte[] bitmap) {
        this.bitWidth = bitWidth;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.bitmap = bitmap;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof LabelImage) {
            LabelImage that = (LabelImage) o;
            if (this.bitWidth == that.bitWidth && this.height == that.height && this.offsetX == that.offsetX
                    && this.offsetY == that.offsetY && Arrays.equals(this.bitmap, that.bitmap)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds the ints with multiplier 31, e.g. bitWidth 1, height 2, offsets 0 give
        // ((1*31+2)*31+0)*31+0 = 31713, before adding the bitmap's content hash.
        int result = ((this.bitWidth * 31 + this.height) * 31 + this.offsetX) * 31 + this.offsetY;
        return Arrays.hashCode(this.bitmap) + result;
    }

    @Override
    public final String toString() {
        return "Eg(bw=" + this.bitWidth + ", h=" + this.height + ", x=" + this.offsetX + ", y=" + this.offsetY
                + ", bin=" + Arrays.toString(this.bitmap) + ")";
    }
}
