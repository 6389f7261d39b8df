package org.op.video.tools;

import java.io.ByteArrayInputStream;

import javafx.scene.image.Image;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

public class FxCvTools {

    /** A JavaFX image of a BGR or gray Mat. */
    public static Image getImage(Mat mat) {
        MatOfByte buf = new MatOfByte();
        Imgcodecs.imencode(".bmp", mat, buf);
        return new Image(new ByteArrayInputStream(buf.toArray()));
    }
}
