/*
 * Holds an ad's declared size type and its width and height, and tells whether their shapes
 * differ.
 */
package com.elvovia.ad.internal.ad;

public class AdSize {
    public AdSizeType type;
    public int width;
    public int height;

    /** True when the creative's aspect ratio is not its size type's. */
    public boolean isVariableSize() {
        // Cross-multiplies to compare ratios without division. For example, 640x360 against
        // W320_H180 gives 640*180 = 360*320, so it is not variable. FREE_SIZE is tested first
        // because its zero width and height would make both products 0.
        return type == AdSizeType.FREE_SIZE || width * type.height != height * type.width;
    }

    public enum AdSizeType {
        W320_H180(320, 180),
        W640_H360(640, 360),
        W300_H250(300, 250),
        W600_H500(600, 500),
        FREE_SIZE(0, 0);

        final int width;
        final int height;

        AdSizeType(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
