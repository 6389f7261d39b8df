/*
 * Builds and runs the frame-analysis pipeline for one job: a video frame reader, optional
 * analyzers on the raw frames, a grayscale converter, then the histogram and transform analyzers.
 * process blocks until every analyzer has stored its results in the job. A semaphore counts this:
 * all its permits are taken before the start, and each analyzer gives one back when it finishes.
 * Progress from the last analyzer and any pipeline cancel cause are passed on to
 * observersProgress.
 */
package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.SemaphoreTools;
import org.op.tools.threading.pipeline.PipelineProcessor;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.Job;
import org.op.video.job.JobProgress;
import org.op.video.processor.ffmpeg.QpVideoFramesReader;
import org.op.video.processor.image.QpFormatConverter;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class VideoAnalyzer {
	public final ArrayList<Delegs.VoidObserver> observersFinished = new ArrayList<>();
	public final ArrayList<JobProgress.JobProgressObserver> observersProgress = new ArrayList<>();
	protected Semaphore sema = null;
	protected int semaCount = 0;
	final Job job;
	private List<FrameAnalyzer> readerAnalyzers = new ArrayList<>();
	private List<FrameAnalyzer> converterAnalyzers = new ArrayList<>();
	public static final int DOWNSIZE_WIDTH = 640;
	private PipelineProcessor pipeline = new PipelineProcessor();

	public VideoAnalyzer(Job job) {
		this.job = job;
		FrameAnalyzers analyzers = new FrameAnalyzers(this.job);
		converterAnalyzers.add(analyzers.getHistogram());
		converterAnalyzers.add(analyzers.getTransform());

		// listen for exceptions
		pipeline.observersCancelCause.add(new Delegs.ExceptionObserver() {

			@Override
			public void invoke(Exception ex) {
				// Prefixes the cause's stack trace with the job's file name and reports it as an
				// error progress entry.
				Exception ex0 = new Exception(VideoAnalyzer.this.job.getFileName() + "\n\n" + StringTools.toStringWithStackTrace(ex));
				VideoAnalyzer.this.notifyProgress(new JobProgress(ex0));
			}
		});
	}

	public void cancel() {
		pipeline.cancel();
	}

	public void process() {
		// With no analyzers there is nothing to wait on, so no reader is started.
		if (readerAnalyzers.size() == 0 && converterAnalyzers.size() == 0) {
			return;
		}
		List<FrameAnalyzer> allAnalyzers = new ArrayList<>();
		allAnalyzers.addAll(readerAnalyzers);
		allAnalyzers.addAll(converterAnalyzers);
		semaCount = allAnalyzers.size();
		sema = new Semaphore(semaCount);
		try {
			String[] args = null;

			{ // determine whether a video needs to be downsized
				Size size = job.getOriginalSize();

				// Frames wider than 640 are read scaled to width 640 with the aspect ratio kept: a
				// 1920x1080 source gives a ratio of 1/3 and a size of 640x360.
				if (size.width > DOWNSIZE_WIDTH) {
					double ratio = DOWNSIZE_WIDTH / size.width;
					int h2 = (int) (size.height * ratio);
					args = new String[] { "-s", StringTools.toSizeString(DOWNSIZE_WIDTH, h2) };
				}
			}
			QueueProcessor reader = QpVideoFramesReader.getReader(job, null, args, "analyze");
			connectAnalyzers(readerAnalyzers, reader, false);
			QpFormatConverter converter;
			// The converter reads from the last raw-frame analyzer if there is one, otherwise
			// straight from the reader.
			if (readerAnalyzers == null || readerAnalyzers.size() == 0) {
				converter = new QpFormatConverter(reader.getOutQueue(), Imgproc.COLOR_BGR2GRAY);
			} else {
				FrameAnalyzer readerAnalyzer = readerAnalyzers.get(readerAnalyzers.size() - 1);
				converter = new QpFormatConverter(readerAnalyzer.getOutQueue(), Imgproc.COLOR_BGR2GRAY);
			}
			connectAnalyzers(converterAnalyzers, converter, true);

			for (final FrameAnalyzer ana : allAnalyzers) {
				ana.observersFinished.add(new Delegs.VoidObserver() {

					@Override
					public void invoke() {
						ana.putResults(job);
						sema.release();
					}
				});
			}

			// Takes every permit before the start, so the final acquire below waits until each
			// analyzer's finished observer has released one.
			SemaphoreTools.acquire(sema, allAnalyzers.size());

			List<QueueProcessor> pipe = new ArrayList<>();
			pipe.add(reader);
			pipe.addAll(readerAnalyzers);
			pipe.add(converter);
			pipe.addAll(converterAnalyzers);
			pipeline.setProcessors(pipe);
			pipeline.begin();
		} catch (Exception e) {
			// Reports the error and gives back the permits that analyzers which never started won't.
			pipeline.cancel(e);
			sema.release(semaCount);
		}
		// Blocks until all permits are back, then returns them so the semaphore is left full.
		SemaphoreTools.acquire(sema, semaCount);
		sema.release(semaCount);
	}

	private void connectAnalyzers(List<FrameAnalyzer> ana, QueueProcessor reader, boolean doProgress) {
		// connect the analyzers to each other
		if (ana.size() > 0) {
			ana.get(0).setInQueue(reader.getOutQueue());
			// Raw-frame analyzers always forward their frames, because the converter reads after
			// them.
			ana.get(0).setAddToOut(true);
			for (int t = 1; t < ana.size(); t++) {
				ana.get(t).setInQueue(ana.get(t - 1).getOutQueue());
				ana.get(t).setAddToOut(true);
			}
			if (doProgress) {
				// the last analyzer does not forward its frames
				ana.get(ana.size() - 1).setAddToOut(false);

				// get live feedback on how many frames the analyzer has processed
				ana.get(ana.size() - 1).observersProgress.add(new Delegs.IntObserver() {

					@Override
					public void invoke(int val) {
						// Fraction of the job's frames done: frame 150 of 600 gives 0.25.
						float f = (float) val / job.getFramesCount();
						VideoAnalyzer.this.notifyProgress(new JobProgress(JavaApplication.getLabel("canalyze"), val, f));
					}
				});
			}
		}
	}

	private void notifyProgress(JobProgress jp) {
		for (JobProgress.JobProgressObserver o : observersProgress) {
			o.invoke(jp);
		}
	}
}
