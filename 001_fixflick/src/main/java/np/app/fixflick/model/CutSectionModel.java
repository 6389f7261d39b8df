/*
 * Wraps a CutSection for the editor's list. Its start and end frames become properties, and one
 * shared listener copies both values back into the section and marks the job changed whenever
 * either one moves.
 */
package np.app.fixflick.model;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.op.video.job.CutSection;

/** A cut section's start and end frames as properties that write back to the section. */
public class CutSectionModel {

  private final CutSection      cutSection;
  private final JobModel        jobModel;
  private final IntegerProperty startFrame;
  private final IntegerProperty endFrame;

  public CutSectionModel(CutSection cutSection, JobModel jobModel) {
    this.cutSection = cutSection;
    this.jobModel = jobModel;
    startFrame = new SimpleIntegerProperty(cutSection.start);
    endFrame = new SimpleIntegerProperty(cutSection.end);
    final ChangeListener<Number> writeBack = new ChangeListener<Number>() {
      @Override
      public void changed(ObservableValue<? extends Number> o, Number oldValue, Number newValue) {
        // Both values are copied whichever one changed, so after any change the section holds both
        // current values.
        CutSectionModel.this.cutSection.start = startFrame.get();
        CutSectionModel.this.cutSection.end = endFrame.get();
        // Edits pass false here; the completed analysis in VideoAnalysisRunner passes true
        // instead.
        CutSectionModel.this.jobModel.getJob().changed(false);
      }
    };
    startFrame.addListener(writeBack);
    endFrame.addListener(writeBack);
  }

  public IntegerProperty startFrameProperty() {
    return startFrame;
  }

  public IntegerProperty endFrameProperty() {
    return endFrame;
  }

  public CutSection getCutSection() {
    return cutSection;
  }

  public JobModel getJobModel() {
    return jobModel;
  }
}
