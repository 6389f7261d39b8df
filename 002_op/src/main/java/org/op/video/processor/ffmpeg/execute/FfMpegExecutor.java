package org.op.video.processor.ffmpeg.execute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.op.tools.threading.ProcessTools;

/** Runs ffmpeg and ffprobe from PATH and remembers the processes. */
public class FfMpegExecutor {

    private static final List<Process> processes = new ArrayList<>();

    /** Starts the command with its stderr discarded. */
    public static Process start(List<String> cmd) throws IOException {
        Process p = ProcessTools.start(new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD));
        synchronized (processes) {
            processes.add(p);
        }
        return p;
    }

    public static void destroyAll() {
        synchronized (processes) {
            for (Process p : processes) {
                p.destroy();
            }
            processes.clear();
        }
    }

    /** Width, height, frame rate and frame count of the first video stream; zeros when there is none. */
    public static double[] probe(String file) {
        double[] res = probe(file, false);
        // without a frame count in the container, the packets are counted (reads the file)
        return Double.isNaN(res[3]) ? probe(file, true) : res;
    }

    /** Fields come in ffprobe's order: width, height, avg_frame_rate, then the count. */
    private static double[] probe(String file, boolean count) {
        double[] res = new double[4];
        try {
            List<String> cmd = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                    "stream=width,height,avg_frame_rate," + (count ? "nb_read_packets" : "nb_frames"), "-of", "csv=p=0", file));
            if (count) {
                cmd.add(1, "-count_packets");
            }
            Process p = start(cmd);
            String[] v = new String(p.getInputStream().readAllBytes()).trim().split(",");
            p.waitFor();
            if (v.length < 4) {
                return res;
            }
            String[] rate = v[2].split("/");
            double den = Double.parseDouble(rate[1]);
            res[0] = Double.parseDouble(v[0]);
            res[1] = Double.parseDouble(v[1]);
            res[2] = den == 0 ? 0 : Double.parseDouble(rate[0]) / den;
            res[3] = v[3].equals("N/A") ? Double.NaN : Double.parseDouble(v[3]);
        } catch (Exception e) {
            // not a video: zeros
        }
        return res;
    }
}
