/*
 * Video preview for the editor. The slider holds the frame index, and each change of it loads that
 * frame from the thumbnail extractor and shows it plain, filtered or side by side. While playing,
 * a timeline at the job's frame rate steps the slider, and a short pause retries a frame the
 * extractor has not produced yet. setJob must come before setVideoEditor, which shows the first
 * frame and needs the editor for the loader image and the export state.
 */
package np.app.fixflick.control;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Slider;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

import np.app.fixflick.model.JobModel;

import org.op.opencv.CvTools;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.VideoThumbnailExtractor;
import org.op.video.processor.image.ImageFilterer;
import org.op.video.processor.image.ImageReader;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/** Plays the frames the thumbnail extractor writes, plain, filtered or side by side. */
public class VideoPlayerV extends PlayerAnchorPane {

  @FXML public ImageView fxImgVideo;
  @FXML public Slider    fxSliderFrame;
  @FXML public Button    fxBtnPlay;

  VideoEditor             editor;
  private int             frame      = 0;
  private Mat             current    = null;
  private boolean         playing    = false;
  private boolean         wasPlaying = false;
  private Timeline        timeline;
  // Retries a frame the extractor has not written yet
  private PauseTransition retry      = new PauseTransition(Duration.millis(100));

  @FXML
  public void initialize() {
    fxSliderFrame.valueProperty().addListener(new ChangeListener<Number>() {
      @Override
      public void changed(ObservableValue<? extends Number> o, Number oldValue, Number newValue) {
        // Every frame change passes through here, whether it comes from the slider, from step or
        // from the timeline.
        frame = newValue.intValue();
        showFrame();
      }
    });
    retry.setOnFinished(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        showFrame();
      }
    });
  }

  @FXML
  public void fxHandleBtnPlay() {
    if(playing) pause(); else play();
  }

  @Override
  public void setJob(JobModel job) {
    this.job = job;
    // Indexes run from 0 to frames - 1, so 250 frames give a slider maximum of 249.
    fxSliderFrame.setMax(getJobFramesCount() - 1);
    // One tick per frame; at 25 frames per second a tick comes every 0.04 s.
    timeline = new Timeline(new KeyFrame(Duration.seconds(1. / job.getJob().getFrameRate()), new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        // At the last frame playback stops instead of wrapping around.
        if(frame + 1 >= getJobFramesCount()) pause();
        // waits while the shown frame is not extracted yet
        else if(retry.getStatus() != Animation.Status.RUNNING) step(1);
      }
    }));
    timeline.setCycleCount(Animation.INDEFINITE);
  }

  public void setVideoEditor(VideoEditor editor) {
    this.editor = editor;
    showFrame();
  }

  public void play() {
    playing = true;
    fxBtnPlay.setText("||");
    timeline.play();
  }

  public void pause() {
    playing = false;
    fxBtnPlay.setText(">");
    timeline.stop();
  }

  /** Moves by the given number of frames within the video */
  public void step(int frames) {
    // Clamped to the valid range: at frame 248 of 250, step(5) lands on 249, and step(-1) at frame
    // 0 stays at 0.
    fxSliderFrame.setValue(Math.max(0, Math.min(getJobFramesCount() - 1, frame + frames)));
  }

  public float getAspectRatio() {
    final Size size = job.getJob().getOriginalSize();
    return (float)(size.width / size.height);
  }

  public int getJobFramesCount() {
    return job.getJob().getFramesCount();
  }

  public int getShowingFrameIndex() {
    return frame;
  }

  public void stop() {
    // Remembers whether playback was running so that resume can restart it; the pending retry is
    // stopped as well.
    wasPlaying = playing;
    pause();
    retry.stop();
  }

  public void resume() {
    if(wasPlaying) play();
    wasPlaying = false;
    showFrame();
  }

  private void showFrame() {
    final Mat mat = VideoThumbnailExtractor.getExtractor().getThumbnail(job.getJob(), frame);
    if(mat == null) {
      // The frame is not extracted yet; after 100 ms showFrame runs again for whatever frame is
      // current by then.
      retry.playFromStart();
      return;
    }
    current = mat;
    applyFilters();
    fxImgLoad.setVisible(false);
    editor.hideLoaderImage();
    editor.updateExportOor();
  }

  @Override
  public Image2Process getCurrentImage() {
    // The frame is cloned so that filtering the returned image leaves the shown frame untouched.
    return new ImageReader().createI2p(job.getJob(), current.clone());
  }

  @Override
  protected void applyFilters() {
    // This may be called from the editor's update thread. The work moves to the FX thread because
    // it changes the image view.
    if(!Platform.isFxApplicationThread()) {
      Platform.runLater(new Runnable() {
        @Override
        public void run() {
          applyFilters();
        }
      });
      return;
    }
    // Nothing is shown before the first frame has loaded.
    if(current == null) return;
    Mat mat = current;
    if(isPreviewFilters) {
      final Image2Process i2p = getCurrentImage();
      new ImageFilterer(job.getJob().getFilters(true)).filter(i2p);
      mat = isPreviewFiltersSideBySide ? CvTools.getSideBySide(current, i2p.getMat()) : i2p.getMat();
    }
    fxImgVideo.setImage(FxCvTools.getImage(mat));
  }
}
