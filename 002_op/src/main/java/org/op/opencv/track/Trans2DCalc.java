package org.op.opencv.track;

import java.util.ArrayList;
import java.util.List;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.Video;

public class Trans2DCalc {

    private static final int MIN_POINTS = 10;

    /**
     * Shift (px) and rotation (rad) from previous to current (gray frames), tracked on the
     * background points of fgMask (0 = background; an empty mask means all points); (0,0,0)
     * when too few points are found.
     */
    public Trans2D getTrans(Mat current, Mat previous, Mat fgMask, int index) {
        MatOfPoint corners = new MatOfPoint();
        if (!fgMask.empty()) {
            Mat mask = new Mat();
            Core.compare(fgMask, new Scalar(0), mask, Core.CMP_EQ);
            Imgproc.goodFeaturesToTrack(previous, corners, 200, 0.01, 8, mask);
        }
        // Too few background points (the model is still learning, or the whole picture moves,
        // which marks it all as foreground): all points are tracked.
        if (corners.rows() < MIN_POINTS) {
            Imgproc.goodFeaturesToTrack(previous, corners, 200, 0.01, 8);
        }
        if (corners.rows() < MIN_POINTS) {
            return new Trans2D(0, 0, 0);
        }
        MatOfPoint2f prevPts = new MatOfPoint2f(corners.toArray());
        MatOfPoint2f curPts = new MatOfPoint2f();
        MatOfByte status = new MatOfByte();
        Video.calcOpticalFlowPyrLK(previous, current, prevPts, curPts, status, new MatOfFloat());
        Point[] p0 = prevPts.toArray(), p1 = curPts.toArray();
        byte[] st = status.toArray();
        List<Point> from = new ArrayList<>(), to = new ArrayList<>();
        for (int i = 0; i < st.length; i++) {
            if (st[i] != 0) {
                from.add(p0[i]);
                to.add(p1[i]);
            }
        }
        if (from.size() < MIN_POINTS) {
            return new Trans2D(0, 0, 0);
        }
        Mat m = Calib3d.estimateAffinePartial2D(new MatOfPoint2f(from.toArray(new Point[0])), new MatOfPoint2f(to.toArray(new Point[0])));
        if (m.empty()) {
            return new Trans2D(0, 0, 0);
        }
        return new Trans2D(m.get(0, 2)[0], m.get(1, 2)[0], Math.atan2(m.get(1, 0)[0], m.get(0, 0)[0]));
    }
}
