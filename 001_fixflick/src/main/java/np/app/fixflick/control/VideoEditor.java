/*
 * Editor pane for a video job that hosts the player, the filters panel and the list of cut
 * sections. initialize loads the filters panel, and setJob must follow it because it uses that
 * panel and then builds the player, key handler, cell factory and a reset observer. The
 * cutSections list mirrors the job's CutSection list, and adding or removing a section updates
 * both and marks the job changed. stop and resume pause and restart playback and thumbnail
 * extraction around analysis.
 */
package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import np.app.fixflick.FxApp;
import np.app.fixflick.model.CutSectionModel;
import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.observers.Delegs;
import org.op.video.job.CutSection;
import org.op.video.processor.ffmpeg.VideoThumbnailExtractor;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class VideoEditor extends EditorBase {

  public static final String                         FXML                 = "/np/app/fixflick/view/VideoEditor1.fxml";

  /**
   * Backs fxListCutSections; each entry wraps one CutSection of the job.
   */
  private final ObservableList<CutSectionModel>      cutSections          = FXCollections.observableArrayList();
  private VideoPlayerV             player;
  private AnchorPane             playerRoot;

  @FXML public ImageView                 fxImgLoader;
  @FXML public ImageView                 fxImgExportOor;
  @FXML public AnchorPane                fxPlayerPane;
  @FXML public ToggleButton              fxTogPreview;
  @FXML public ToggleButton              fxTogPreviewSbs;
  @FXML public ListView<CutSectionModel> fxListCutSections;
  @FXML public VBox                      fxVboxPlayer;
  @FXML public SplitPane                 fxSplitPlayer;
  @FXML public ToggleGroup               fxGroupSectionExport;
  @FXML public AnchorPane                fxAnchorRight;
  @FXML public ToggleButton              fxToggleSectIndividual;
  @FXML public ToggleButton              fxToggleSectMerged;

  private JobModel                               job                  = null;
  private VideoPlayerKeyHandler                  keyHandler;
  /**
   * Fraction of the split height given to the player, recomputed in handlePlayerResized.
   */
  private float                                  dividerPosition      = 0.5f;
  private FiltersPanel                           filtersPanel;
  /**
   * Stays null until setJobsView; a null value counts as showing in
   * updateFilterCacheAndShowCurrentFrame.
   */
  private JobsViewAdvanced jobsView             = null;

  @Override
  public boolean analyzeVideo() {
    try{
      // Pauses playback and thumbnail extraction during analysis; the finally block resumes them
      // even if analysis throws.
      stop();
      VideoAnalysisRunner analysis = new VideoAnalysisRunner(job);
      return analysis.analyzeVideo();
    } finally {
      resume();
    }
  }

  protected void createCutSections() {
    // Appends without clearing, so callers that rebuild must clear the list first, as the reset
    // observer does.
    for(CutSection cut : job.getJob().getCutSections().getList()){
      cutSections.add(new CutSectionModel(cut, job));
    }
    // Selects the first section so the start and end setters have a target.
    if(cutSections.size() > 0) this.fxListCutSections.getSelectionModel().select(0);
  }

  @Override
  public void dispose() {
    disposed = true;
    PopOverCreator.closeAllPops();
  }

  /** Add new section on list and adds one on video */
  @FXML
  public void fxHandleBtnAddSection() {
    // The section is added to the job before its model, so the list never shows a section the job
    // lacks.
    final CutSection section = new CutSection(job.getJob());
    job.getJob().getCutSections().add(section);
    job.getJob().changed(false);
    cutSections.add(new CutSectionModel(section, job));
  }

  @FXML
  public void fxHandleKeyPressed(KeyEvent ke) {
    keyHandler.handle(ke);
  }

  /** Handles changes to main cut toggle buttons */
  @FXML
  public void fxHandleToggleSectionExport(){
    //-- 1. verify toggles
    if(fxToggleSectIndividual.isSelected() || fxToggleSectMerged.isSelected()){
      job.getJob().getOutputSettings().setCutSectionsExportIndividually(fxToggleSectIndividual.isSelected());
    } else {
      // set FROM options
      fxToggleSectIndividual.setSelected(job.getJob().getOutputSettings().isExportSectionsIndividually());
      fxToggleSectMerged.setSelected(! fxToggleSectIndividual.isSelected());
    }
  }

  @FXML
  public void fxHandleTogPreview() {
    player.setPreviewFilters(fxTogPreview.isSelected(), fxTogPreviewSbs.isSelected());
  }

  @Override
  public Stage getEditorDialogStage() {
    return FxApp.getApp().getMainStage();
  }

  @Override
  public FiltersPanel getFiltersPanel() {
    return filtersPanel;
  }

  /** @return current editing job */
  public JobModel getJob() {
    return job;
  }

  @Override
  public PlayerAnchorPane getPlayer() {
    return player;
  }

  /** Called when the player is resized */
  public void handlePlayerResized() {
    // The ratio is clamped to at least 1, so portrait video is treated as square. With width 800,
    // ratio 1.777 and a 900-high split: (40 + 450) / 900 is about 0.544, capped at 0.95.
    final float aspect = Math.max(1, player.getAspectRatio());
    dividerPosition = Math.min(0.95f, (float)(40 + (playerRoot.getWidth() / aspect)) / (float)fxSplitPlayer.getHeight());
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        fxSplitPlayer.setDividerPosition(0, dividerPosition);
      }
    });
  }

  public void hideLoaderImage() {
    if(fxImgLoader.isVisible()) {
      // The fit size is shrunk to zero as well as hidden.
      fxImgLoader.setFitHeight(0);
      fxImgLoader.setFitWidth(0);
      fxImgLoader.setVisible(false);
    }
  }

  @FXML
  public void initialize() {
    //-- close any other process still working
    FfMpegExecutor.destroyAll();

    fxListCutSections.setItems(cutSections);

    FxRootControl<AnchorPane, FiltersPanel> fpc = FxTools.load("/np/app/fixflick/view/FiltersPanel.fxml");    
    filtersPanel = fpc.controller;
    // setJob calls this again with the job it receives.
    filtersPanel.setJob(job);
    filtersPanel.setEditor(this);
    fxAnchorRight.getChildren().add(fpc.root);

    this.startDelayedUpdateThread();
  }

  public void removeCutSection(final CutSectionModel cutSectModel) {
    // The last section is never removed; instead it is reset to span frame 0 to the job's frame
    // count.
    if(cutSections.size() > 1) {
      job.getJob().getCutSections().remove(cutSectModel.getCutSection());
      cutSections.remove(cutSectModel);
      job.getJob().changed(false);
    } else {
      //-- just change section
      cutSectModel.startFrameProperty().set(0);
      cutSectModel.endFrameProperty().set(player.getJobFramesCount());
    }
  }

  @Override
  public void resume() {
    // Exceptions are swallowed, for example when no player exists yet.
    try{
      player.resume();
      VideoThumbnailExtractor.getExtractor().beginExtractThumbnails(job.getJob());
    } catch(Exception e){}
  }

  /** Sets the given frame as end frame of the selected section */
  public void setCutSectionEnd(final int endFrame) {
    try {
      // With no selection the model is null and the resulting exception is silently caught.
      final CutSectionModel model = fxListCutSections.getSelectionModel().getSelectedItem();
      model.endFrameProperty().set(endFrame);
    } catch(final Exception e) {}

  }

  /** Sets the given frame as start frame of the selected section */
  public void setCutSectionStart(int startFrame) {
    try {
      final CutSectionModel model = fxListCutSections.getSelectionModel().getSelectedItem();
      model.startFrameProperty().set(startFrame);
    } catch(final Exception e) {}
  }

  @Override
  public boolean setJob(final JobModel job) {
    this.job = job;
    //-- create extractor to use it while playing video
    VideoThumbnailExtractor.getExtractor().beginExtractThumbnails(this.job.getJob());

    createCutSections();

    filtersPanel.setJob(job);

    if(job.getJob().getJobParts().needsAnalysis())
      analyzeVideo();

    final boolean bExportCutsInd = job.getJob().getOutputSettings().isExportSectionsIndividually();
    fxToggleSectIndividual.setSelected(bExportCutsInd);
    fxToggleSectMerged.setSelected(!bExportCutsInd);

    // Limits the player pane to 800 or the video width, whichever is smaller.
    fxPlayerPane.setMaxWidth(Math.min(800, job.getJob().getOriginalSize().width));

    //-- load player panel
    FxRootControl<AnchorPane, VideoPlayerV> fvv = FxTools.load("/np/app/fixflick/view/VideoPlayerFxml.fxml");
    player = fvv.controller;
    player.setJob(this.job);
    player.setVideoEditor(this);
    playerRoot = fvv.root;

    // Index 0 puts the player above the other children of the box.
    fxVboxPlayer.getChildren().add(0, playerRoot);

    playerRoot.widthProperty().addListener(new ChangeListener<Number>() {
      @Override
      public void changed(final ObservableValue<? extends Number> observableValue, final Number number,
          final Number number2) {
        handlePlayerResized();
      }
    });

    keyHandler = new VideoPlayerKeyHandler(player);
    filtersPanel.setVideoPlayerKeyHandler(keyHandler);
    keyHandler.setControlEventFilters(new Control[]{fxTogPreview, fxTogPreviewSbs, fxToggleSectIndividual, fxToggleSectMerged});

    this.fxListCutSections.setCellFactory(new javafx.util.Callback<ListView<CutSectionModel>, ListCell<CutSectionModel>>() {
      @Override
      public ListCell<CutSectionModel> call(final ListView<CutSectionModel> listView) {
        return new CutSectionCell(VideoEditor.this);
      }
    });

    // On a data reset, the list is cleared before rebuilding because createCutSections only
    // appends.
    job.getJob().observersDataReset.add(new Delegs.VoidObserver() {
      @Override
      public void invoke() {
        fxListCutSections.getItems().clear();
        cutSections.clear();
        createCutSections();
      }
    });
    return true;

  }

  @Override
  public void setJobsView(final JobsViewAdvanced jobsViewDialog) {
    this.jobsView = jobsViewDialog;
  }

  @Override
  public void stop() {
    try{
      player.stop();
      VideoThumbnailExtractor.getExtractor().cancel();
    }catch(Exception e){}
  }

  /** Updates image tools showing the state of export on current frame (on/off) */
  public void updateExportOor() {
    try {
      final int currentFrame = player.getShowingFrameIndex();
      // A frame outside every active cut section is shown at half opacity with the out-of-range
      // marker.
      final boolean isOutOfRange = !job.getJob().getCutSections().isFrameInActiveCutSection(currentFrame);
      if(!isOutOfRange) {
        fxImgExportOor.setVisible(false);
        player.fxImgVideo.setOpacity(1.0);
      } else {
        fxImgExportOor.setVisible(true);
        player.fxImgVideo.setOpacity(0.5);
      }
    } catch(final Exception e) {
      JavaApplication.log(e);
    }
  }

  @Override
  public void updateFilterCacheAndShowCurrentFrame() {
    // Refreshes filters only when a player exists and the jobs view is absent or showing.
    if((jobsView == null || jobsView.isShowing()) && player != null) {
      player.updateFilters();
    }
  }

}
