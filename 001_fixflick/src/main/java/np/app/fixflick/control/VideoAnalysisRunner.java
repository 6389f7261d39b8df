/*
 * Runs a VideoAnalyzer on a worker thread while a modal window on the FX thread shows its progress
 * and blocks until the worker closes it. The ok flag is cleared by the close button or by an error
 * report, and the caller reads it once the window has closed. On success the job is marked
 * changed.
 */
package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import np.app.fixflick.FxApp;
import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.threading.ThreadTools;
import org.op.video.analyzer.VideoAnalyzer;
import org.op.video.job.JobProgress;

/** Analyzes a job's video off the FX thread while a modal window shows the progress. */
public class VideoAnalysisRunner {

  private final JobModel   job;
  /**
   * Volatile because the worker's progress observer and the FX close handler write it, and the FX
   * thread reads it after showAndWait.
   */
  private volatile boolean ok = true;

  public VideoAnalysisRunner(JobModel job) {
    this.job = job;
  }

  /** @return true when the analysis finished without error */
  public boolean analyzeVideo() {
    final VideoAnalyzer analyzer = new VideoAnalyzer(job.getJob());
    final ProgressBar bar = new ProgressBar(0);
    bar.setPrefWidth(300);
    final VBox box = new VBox(8, new Label(JavaApplication.getLabel("canalyze")), bar);
    box.setPadding(new Insets(12));
    final Stage stage = new Stage();
    stage.initOwner(FxApp.getApp().getMainStage());
    stage.initModality(Modality.APPLICATION_MODAL);
    stage.setTitle(JavaApplication.getLabel("canalyze"));
    stage.setScene(new Scene(box));
    // Closing the window cancels the analysis
    stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
      @Override
      public void handle(WindowEvent e) {
        ok = false;
        analyzer.cancel();
      }
    });
    analyzer.observersProgress.add(new JobProgress.JobProgressObserver() {
      @Override
      public void invoke(final JobProgress jp) {
        if(jp.getError() != null) {
          ok = false;
          JavaApplication.log(jp.getError());
          return;
        }
        // Progress arrives on the worker thread, so the bar is updated on the FX thread.
        Platform.runLater(new Runnable() {
          @Override
          public void run() {
            bar.setProgress(jp.getFraction());
          }
        });
      }
    });
    ThreadTools.start(new Runnable() {
      @Override
      public void run() {
        try {
          analyzer.process();
        } finally {
          Platform.runLater(new Runnable() {
            @Override
            public void run() {
              stage.close();
            }
          });
        }
      }
    }, "analyze");
    // Blocks here while still handling FX events, so the progress and close runnables can run.
    stage.showAndWait();
    if(ok) job.getJob().changed(true);
    return ok;
  }
}
