/*
 * Controller of the main window's content: it loads every stored job into a multi-select list,
 * adds jobs from chosen files and shows an editor for the selected job. Two listeners watch the
 * selection. The whole selection goes to the binder as a copy, and the single selected item opens
 * a photo or video editor after the previous editor is stopped and disposed. New jobs are handed
 * to JobPersistor before they appear in the list.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import np.app.fixflick.db.JobPersistor;
import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;

/**
 * The main window's content: the job list and the editor of the selected job.
 */
public class JobsViewAdvanced {

  public static final String FXML = "/np/app/fixflick/view/JobsViewAdvanced.fxml";

  @FXML
  public Button            fxBtnAdd;
  @FXML
  public ListView<JobModel> fxListJobs;
  @FXML
  public StackPane         fxEditorPane;

  private final JobsPaneJobsBinder binder = new JobsPaneJobsBinder();
  /**
   * Package-visible; holds the editor currently shown and is null until the first selection.
   */
  EditorBase               editor         = null;

  @FXML
  public void initialize() {
    fxBtnAdd.setText(JavaApplication.getLabel("cadd"));
    fxListJobs.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    for(Job job : JobPersistor.getInstance().loadJobs())
      fxListJobs.getItems().add(new JobModel(job));
    fxListJobs.getSelectionModel().getSelectedItems().addListener(new ListChangeListener<JobModel>() {
      @Override
      public void onChanged(Change<? extends JobModel> change) {
        // A copy: the binder keeps the list it gets, the selection goes on changing.
        binder.doBinding(FXCollections.observableArrayList(fxListJobs.getSelectionModel().getSelectedItems()));
      }
    });
    fxListJobs.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<JobModel>() {
      @Override
      public void changed(ObservableValue<? extends JobModel> observable, JobModel oldValue, JobModel newValue) {
        // The value is null when the selection is cleared, as addFiles does before selecting the
        // last job; the current editor stays open then.
        if(newValue != null) openEditor(newValue);
      }
    });
  }

  @FXML
  public void fxHandleBtnAdd() {
    List<File> files = new FileChooser().showOpenMultipleDialog(fxListJobs.getScene().getWindow());
    // The list is null when the dialog is cancelled.
    if(files != null) addFiles(files);
  }

  /** Makes a job of each file and selects the last one. */
  public void addFiles(List<File> files) {
    for(File file : files) {
      Job job = new Job(file.getAbsolutePath());
      JobPersistor.getInstance().add(job);
      fxListJobs.getItems().add(new JobModel(job));
    }
    // Clearing first leaves only the new last job selected, so the selected-item listener fires
    // and opens its editor even when other jobs were selected.
    fxListJobs.getSelectionModel().clearSelection();
    fxListJobs.getSelectionModel().selectLast();
  }

  public boolean isShowing() {
    Window window = fxListJobs.getScene() == null ? null : fxListJobs.getScene().getWindow();
    return window != null && window.isShowing();
  }

  private void openEditor(JobModel jobModel) {
    if(editor != null) {
      // Disposing ends the old editor's delayed-update thread before the new editor takes the
      // pane.
      editor.stop();
      editor.dispose();
    }
    String name = jobModel.getInFileName().get().toLowerCase();
    // The editor is chosen by extension without regard to case: "Trip.JPG" becomes "trip.jpg" and
    // opens PhotoEditor, while "trip.mp4" opens VideoEditor.
    boolean photo = name.matches(".*\\.(jpe?g|png|bmp|tiff?)");
    FxRootControl<Node, EditorBase> rc = FxTools.load(photo ? PhotoEditor.FXML : VideoEditor.FXML);
    editor = rc.controller;
    fxEditorPane.getChildren().setAll(rc.root);
    editor.setJobsView(this);
    editor.setJob(jobModel);
  }
}
