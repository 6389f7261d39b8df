/*
 * Editor for image jobs. initialize loads the photo preview and the filters panel, registers
 * itself with the panel and starts the delayed-update thread from EditorBase. Filter changes reach
 * requestDelayedUpdate, and that thread then calls updateFilterCacheAndShowCurrentFrame, which
 * refreshes the preview. setJob hands the job to both the panel and the preview, and the playback
 * methods do nothing here.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import np.app.fixflick.FxApp;
import np.app.fixflick.model.JobModel;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;

/** The editor of an image job: the photo preview and the filters panel. */
public class PhotoEditor extends EditorBase {

  public static final String FXML = "/np/app/fixflick/view/PhotoEditor.fxml";

  @FXML public StackPane    fxPreviewPane;
  @FXML public AnchorPane   fxAnchorRight;
  @FXML public ToggleButton fxTogPreview;
  @FXML public ToggleButton fxTogPreviewSbs;

  private PhotoPreview      preview;
  private FiltersPanel      filtersPanel;
  private JobsViewAdvanced  jobsView = null;

  @FXML
  public void initialize() {
    final FxRootControl<AnchorPane, PhotoPreview> ppc = FxTools.load(PhotoPreview.FXML);
    preview = ppc.controller;
    fxPreviewPane.getChildren().add(ppc.root);

    final FxRootControl<AnchorPane, FiltersPanel> fpc = FxTools.load("/np/app/fixflick/view/FiltersPanel.fxml");
    filtersPanel = fpc.controller;
    filtersPanel.setEditor(this);
    fxAnchorRight.getChildren().add(fpc.root);

    // Started once per editor; dispose sets the flag that ends the thread's loop on its next pass
    // after a 200 ms sleep.
    startDelayedUpdateThread();
  }

  @FXML
  public void fxHandleTogPreview() {
    // Either toggle sends both states; for example, preview on and side by side off shows the
    // filtered image alone.
    preview.setPreviewFilters(fxTogPreview.isSelected(), fxTogPreviewSbs.isSelected());
  }

  /** A photo needs no analysis */
  @Override
  public boolean analyzeVideo() {
    return true;
  }

  @Override
  public void dispose() {
    disposed = true;
  }

  @Override
  public Stage getEditorDialogStage() {
    return FxApp.getApp().getMainStage();
  }

  @Override
  public FiltersPanel getFiltersPanel() {
    return filtersPanel;
  }

  @Override
  public PlayerAnchorPane getPlayer() {
    return preview;
  }

  @Override
  public void resume() {
  }

  @Override
  public boolean setJob(JobModel job) {
    filtersPanel.setJob(job);
    preview.setJob(job);
    return true;
  }

  @Override
  public void setJobsView(JobsViewAdvanced jobsView) {
    this.jobsView = jobsView;
  }

  @Override
  public void stop() {
  }

  @Override
  public void updateFilterCacheAndShowCurrentFrame() {
    // Runs on the update thread. With a jobs view set, no refresh happens while its window is
    // hidden; without one, the preview is refreshed every time.
    if(jobsView == null || jobsView.isShowing()) preview.updateFilters();
  }
}
