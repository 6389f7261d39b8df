package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.image.ImageView;

import np.app.fixflick.model.JobModel;

import org.op.video.processor.Image2Process;

/** Base controller of the views that show a job's image, plain or filtered. */
public abstract class PlayerAnchorPane {

  protected JobModel job;
  protected volatile boolean isPreviewFilters           = false;
  protected volatile boolean isPreviewFiltersSideBySide = false;

  @FXML public ImageView fxImgLoad;

  public abstract void setJob(JobModel job);

  public abstract Image2Process getCurrentImage();

  /** Shows the current image, filtered when previewing */
  protected abstract void applyFilters();

  public void setPreviewFilters(boolean isPreview, boolean isSbS) {
    isPreviewFilters = isPreview;
    isPreviewFiltersSideBySide = isSbS;
    applyFilters();
  }

  /** Called when the job's filters changed */
  public void updateFilters() {
    applyFilters();
  }

  /** Called when the image itself changed */
  public void updateImage() {
    applyFilters();
  }
}
