/*
 * A movie region with value equality, so two layouts showing the same region compare equal.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/** The region of the movie, in ad-size units, that the movie component shows. */
public class MovieLayout {
    public int x;
    public int y;
    public int width;
    public int height;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MovieLayout)) {
            return false;
        }
        MovieLayout other = (MovieLayout) o;
        return x == other.x && y == other.y && width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // Example: x 1, y 2, width 3 and height 4 give ((31 + 2) * 31 + 3) * 31 + 4 = 31810.
        return ((x * 31 + y) * 31 + width) * 31 + height;
    }
}
