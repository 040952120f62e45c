package com.calvotro.utils;

/**
 * A width and a height, e.g. of an image to be shown on the screen.
 */
public class SimpleRect {

    private final int width;
    private final int height;

    public SimpleRect(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The largest rect of this one's aspect ratio that fits into width x height, scaled up or
     * down, e.g. 400x300 into 1000x1000 gives 1000x750.
     */
    public SimpleRect fitInto(int width, int height) {
        float ratio = Math.min((float) width / this.width, (float) height / this.height);
        return new SimpleRect(Math.round(ratio * this.width), Math.round(ratio * this.height));
    }
}
