/*
 * Controller of the panel for one cut section. Toggling its export checkbox writes the section's
 * active flag, marks the job changed and has the editor refresh its export state. setCutSection,
 * setJob and setEditor must all be called before the box is toggled.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;

import np.app.fixflick.model.JobModel;

import org.op.video.job.CutSection;

/** The panel of one cut section: whether it is exported. */
public class FiltersPanelCutSection {

  @FXML public CheckBox fxChkExport;

  private Node          popOverParent;
  private VideoEditor   editor;
  private CutSection    cutSection;
  private JobModel      job;

  @FXML
  public void fxHandleChkExport() {
    cutSection.active = fxChkExport.isSelected();
    job.getJob().changed(false);
    editor.updateExportOor();
  }

  public void setPopOverParent(Node popOverParent) {
    this.popOverParent = popOverParent;
  }

  public void setEditor(VideoEditor editor) {
    this.editor = editor;
  }

  public void setCutSection(CutSection cutSection) {
    this.cutSection = cutSection;
    fxChkExport.setSelected(cutSection.active);
  }

  public void setJob(JobModel job) {
    this.job = job;
  }
}
