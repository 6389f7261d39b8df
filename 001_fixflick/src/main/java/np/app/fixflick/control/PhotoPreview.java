/*
 * Shows one still image in a scrollable preview with four zoom modes and can run the job's filters
 * over a working copy sized to the screen. setJob loads the source Mat and its aspect ratio, and
 * applyFilters builds the resized and filtered Mats from it. showImage picks which Mat to render,
 * and updateSize sets the ImageView fit size for the zoom mode and any rotation. Every change to a
 * UI control is posted through Platform.runLater.
 */
package np.app.fixflick.control;

import java.util.List;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import np.app.fixflick.FxApp;
import np.app.fixflick.model.JobModel;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.threading.SemaphoreTools;
import org.op.video.processor.Image2Process;
import org.op.video.processor.image.ImageFilterer;
import org.op.video.processor.image.ImageReader;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class PhotoPreview extends PlayerAnchorPane {

  public static final String FXML = "/np/app/fixflick/view/PhotoPreview.fxml";

  /** Zoom mode: 0-fit, 1-fill, 2-100%, 3-200% */
  private int zoomMode = 0;

  @FXML
  public ToggleButton fxTbFit;
  @FXML
  public ToggleButton fxTbFill;
  @FXML
  public ToggleButton fxTb100;
  @FXML
  public ToggleButton fxTb200;
  @FXML
  public ImageView fxImgPhoto;
  @FXML
  public ScrollPane fxScrollPane;

  /**
   * Width divided by height of the loaded image, set in setJob; a 4000x3000 photo gives about
   * 1.333.
   */
  double         aspectRatio       = 1.0;
  /**
   * Full-resolution image loaded from the job's input file; every other Mat here is derived from
   * it.
   */
  private Mat    original          = null;
  /**
   * Output of the job's filters on a clone of resized, or a clone of original when no resized copy
   * exists.
   */
  private Mat    filtered          = null;
  /**
   * Copy of original scaled to the current fit size, or a full clone at 100% and 200%; it is also
   * the left half in side-by-side mode.
   */
  private Mat    resized           = null;
  /**
   * Single permit that guards releasing and replacing resized in applyFilters.
   */
  private Semaphore resizeLock     = new Semaphore(1);

  /**
   * Maps the selected toggle to zoomMode, then refreshes both the fit size and the filters,
   * because applyFilters sizes its working copy by zoomMode.
   */
  @FXML public void fxHandleTbZoom() {
    if(fxTbFit.isSelected())
      zoomMode = 0;
    else if(fxTbFill.isSelected())
      zoomMode = 1;
    else if(fxTb100.isSelected())
      zoomMode = 2;
    else if(fxTb200.isSelected())
      zoomMode = 3;
    else {
      // In a ToggleGroup, clicking the selected button deselects it and leaves none selected, so
      // Fit is restored as the fallback.
      fxTbFit.setSelected(true);
      zoomMode = 0;
    }
    updateSize();
    updateFilters();
  }

  @Override
  public Image2Process getCurrentImage() {
    // Wraps the full-resolution original, not the resized copy, with both index arguments set to
    // 0.
    return new Image2Process(0, 0, original, job.getJob());
  }

  @FXML public void initialize() {

    //-- 1. setup zoom buttons

    final ToggleGroup group = new ToggleGroup();
    // Fit is preselected to match the initial zoomMode of 0.
    fxTbFit.setSelected(true);
    fxTbFit.setToggleGroup(group);
    fxTbFill.setToggleGroup(group);
    fxTb100.setToggleGroup(group);
    fxTb200.setToggleGroup(group);

    //-- 2. Adapt image size when scroll pane dimensions change

    final ChangeListener<Number> sizeChangeAdapter = new ChangeListener<Number>() {
      @Override
      public void changed(final ObservableValue<? extends Number> observableValue,
          final Number number,
          final Number number2) {
        updateSize();
      }
    };
    // Any change to the pane's width or height recomputes the fit size.
    fxScrollPane.widthProperty().addListener(sizeChangeAdapter);
    fxScrollPane.heightProperty().addListener(sizeChangeAdapter);

  }

  @Override
  public void setJob(final JobModel job) {
    this.job = job;
    original = CvTools.loadImage(this.job.getInFileName().get());
    // Float division keeps the fraction; integer division would give 1 for 4000x3000.
    aspectRatio = (float)original.width() / (float)original.height();

    final Image2Process i2p = new ImageReader().createI2p(job.getJob(), original);
    i2p.getMeta(); // we need to force this call here once!

    updateImage();


  }

  @Override
  public void setPreviewFilters(boolean isPreview, boolean isSbS) {
    super.setPreviewFilters(isPreview, isSbS);
    // Re-renders at once so the new preview or side-by-side choice is shown.
    showImage();
  }

  /** Shows on the player the original or filtered image */
  private void showImage() {
    // Runs on the FX thread because it changes ImageView content; it also hides the loading
    // indicator.
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        fxImgLoad.setVisible(false);

        Mat imageToShow = original;

        // Side by side pairs resized with filtered, which both come from the same scaled copy.
        if(isPreviewFilters && isPreviewFiltersSideBySide)
          imageToShow = CvTools.getSideBySide(resized, filtered);
        else if(isPreviewFilters)
          imageToShow = filtered;
        else if(!isPreviewFilters)
          imageToShow = original;

        final Image img = FxCvTools.getImage(imageToShow);
        fxImgPhoto.setImage(img);
      }
    });
  }

  /**
   * Refreshes dimensions of the image
   */
  final void updateSize() {
    // Before setJob has loaded an image there is nothing to size.
    if(original == null) return;

    Platform.runLater(new Runnable() {
      @Override
      public void run() {

        try {
          double fullWidth = original.width();
          double fullHeight = original.height();
          double aspectRatio = PhotoPreview.this.aspectRatio;
          // A quarter turn (90, -90 or 270) swaps width and height and inverts the ratio:
          // 4000x3000 becomes 3000x4000 with ratio 0.75. A half turn keeps the original layout.
          if(job.getFixRotate().get() && (job.getRotAngle().get() == 90 || job.getRotAngle().get() == -90 || job.getRotAngle().get() == 270)) {
            aspectRatio = 1. / PhotoPreview.this.aspectRatio;
            fullWidth = original.height();
            fullHeight = original.width();
          }


          double scrollWidth = fxScrollPane.widthProperty().get();
          double scrollHeight = fxScrollPane.heightProperty().get();


          double fitWidth = fullWidth, fitHeight = fullHeight;

          //-- fit the image to scroll panel
          if(zoomMode == 0) {
            // Fit caps each side on its own at the smaller of image and pane, minus a 5 px margin:
            // a 4000x3000 image in an 800x600 pane gets 795x595.
            fitWidth = Math.min(fullWidth, scrollWidth) - 5;
            fitHeight = Math.min(fullHeight, scrollHeight) - 5;
          } else
          //-- fill-in the entire space
          if(zoomMode == 1) {
            // Fill bounds only the shorter side by the pane and derives the other from the ratio,
            // so the image can overflow and scroll. With ratio 1.333 and a 600-high pane, height
            // is 585 and width 780.
            if(aspectRatio > 1) {
              //-- wider than higher
              fitHeight = Math.min(fullHeight, scrollHeight) - 15;
              fitWidth = fitHeight * aspectRatio;
            } else {
              //-- higher than wider
              fitWidth = Math.min(fullWidth, scrollWidth) - 15;
              fitHeight = fitWidth / aspectRatio;
            }
          } else
          //-- 100%
          if(zoomMode == 2) {
            // Divides by the UI scale so one image pixel maps to one physical pixel; at scale 2 a
            // 4000 px width becomes 2000 layout units.
            fitWidth = fullWidth / FxApp.getApp().getUiScale();
            fitHeight = fullHeight / FxApp.getApp().getUiScale();
          } else
          //-- 200%
          if(zoomMode == 3) {
            fitWidth = fullWidth * 2. / FxApp.getApp().getUiScale();
            fitHeight = fullHeight * 2. / FxApp.getApp().getUiScale();
          }

          fxImgPhoto.setFitHeight(fitHeight);
          fxImgPhoto.setFitWidth(fitWidth);

        } catch(final Exception e) {
          // On failure the error is logged and the previous fit size stays.
          JavaApplication.log(e);
        }

      }
    });

  }

  @Override
  protected void applyFilters() {
    // Filtering runs only in preview mode with a loaded image; otherwise the method just
    // re-renders and resizes.
    if(isPreviewFilters && original != null) {
      //-- get filters
      List filters = job.getJob().getFilters(true);

      //-- fit to current screen size
      if(original != null && original.total() != 0) {
        try {
          if(SemaphoreTools.acquire(resizeLock)) {
            if(resized != null) resized.release();
            // At 100% and 200% the filters run on a full-resolution clone; the other modes work on
            // a copy scaled to the current fit size.
            if(zoomMode == 2 || zoomMode == 3) {
              resized = original.clone();
            } else {
              double scrollWidth = fxImgPhoto.getFitWidth();
              double scrollHeight = fxImgPhoto.getFitHeight();
              //-- find best scale
              double scale = Math.max(Math.abs(scrollWidth / original.width()), Math.abs(scrollHeight / original.height()));
              resized = CvTools.resize(original, new Size(original.width() * scale, original.height() * scale));
            }
          }
        } finally {
          resizeLock.release();
        }
      }
      if(resized == null || resized.total() <= 0) {
        // With no usable resized copy, the unfiltered original is shown as the filtered result.
        filtered = original.clone();
      } else {
        // Filters run on a clone, so resized stays unchanged for the side-by-side view.
        final Image2Process image2process = new ImageReader().createI2p(job.getJob(), resized.clone());
        ImageFilterer filterer = new ImageFilterer(filters);
        filterer.filter(image2process);
        filtered = image2process.getMat();
      }
    }

    showImage();
    updateSize();
  }

}
