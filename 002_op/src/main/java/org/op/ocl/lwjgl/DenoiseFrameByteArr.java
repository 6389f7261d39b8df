package org.op.ocl.lwjgl;

import java.io.Serializable;

/**
 * Helper class to save on data transfer via RMI, wrap byteArr in this class instead of wrapping whole Mat with it.
 */
public class DenoiseFrameByteArr implements Serializable {

    private static final long serialVersionUID = -5150934554164597309L;

    public final int frameId;
    public final String fileName;
    /**
     * Null when the remote side reported this frame as cached; only uncached frames carry pixel
     * bytes.
     */
    public final byte[] bytes;

    public DenoiseFrameByteArr(byte[] bytes, String fileName, int frameId) {
        this.bytes = bytes;
        this.fileName = fileName;
        this.frameId = frameId;
    }
}
