/*
 * Runs an Image2Process picture through the filters in list order, and each output becomes the
 * next filter's input.
 */
package org.op.video.processor.image;

import java.util.List;

import org.op.video.processor.Image2Process;

/** Applies the filters in order. */
public class ImageFilterer {

    private final List<ImageFilter> filters;

    public ImageFilterer(List filters) {
        this.filters = filters;
    }

    public void filter(Image2Process i2p) {
        for (ImageFilter f : filters) {
            i2p.setMat(f.filter(i2p.getMat()));
        }
    }
}
