/*
 * Mutable holder for a width and height that setSize sets together.
 */
package eu.rentenor;

public class Size {
    int width;
    int height;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
