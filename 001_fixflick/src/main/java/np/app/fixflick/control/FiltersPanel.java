package np.app.fixflick.control;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.layout.AnchorPane;

import np.app.fixflick.model.JobModel;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;

/** The job's filters; each change asks the editor for a refresh of the preview. */
public class FiltersPanel {

  @FXML public CheckBox           fxChkColors;
  @FXML public CheckBox           fxChkSharpen;
  @FXML public CheckBox           fxChkNoise;
  @FXML public CheckBox           fxChkRotate;
  @FXML public ChoiceBox<Integer> fxChoiceRotAngle;

  private EditorBase              editor;
  // Held here: the binding alone keeps only weak references to it
  private ObjectProperty<Integer> rotAngle;

  @FXML
  public void initialize() {
    fxChoiceRotAngle.getItems().addAll(90, 180, 270);
    final ChangeListener<Object> changed = new ChangeListener<Object>() {
      @Override
      public void changed(ObservableValue<?> o, Object oldValue, Object newValue) {
        if(editor != null) editor.requestDelayedUpdate();
      }
    };
    fxChkColors.selectedProperty().addListener(changed);
    fxChkSharpen.selectedProperty().addListener(changed);
    fxChkNoise.selectedProperty().addListener(changed);
    fxChkRotate.selectedProperty().addListener(changed);
    fxChoiceRotAngle.valueProperty().addListener(changed);
  }

  public void setEditor(EditorBase editor) {
    this.editor = editor;
  }

  /** Binds the controls to the job; null (no job yet) leaves them unbound */
  public void setJob(JobModel job) {
    if(job == null) return;
    fxChkColors.selectedProperty().bindBidirectional(job.getFixColors());
    fxChkSharpen.selectedProperty().bindBidirectional(job.getFixSharpen());
    fxChkNoise.selectedProperty().bindBidirectional(job.getFixNoise());
    fxChkRotate.selectedProperty().bindBidirectional(job.getFixRotate());
    rotAngle = job.getRotAngle().asObject();
    fxChoiceRotAngle.valueProperty().bindBidirectional(rotAngle);
  }

  public void setVideoPlayerKeyHandler(VideoPlayerKeyHandler keyHandler) {
    keyHandler.setControlEventFilters(new Control[]{fxChkColors, fxChkSharpen, fxChkNoise, fxChkRotate, fxChoiceRotAngle});
  }

  /** A new cut-section panel; FiltersPanelPopup moves its VBox into the popup */
  public FxRootControl<AnchorPane, FiltersPanelCutSection> getFpCutSectionRC() {
    return FxTools.load("/np/app/fixflick/view/FiltersPanelCutSection.fxml");
  }
}
