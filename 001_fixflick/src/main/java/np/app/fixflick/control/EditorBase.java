package np.app.fixflick.control;

import javafx.stage.Stage;

import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.threading.ThreadTools;

/** Base of the editors: the members they share and the delayed refresh of the filtered preview. */
public abstract class EditorBase {

  protected boolean        disposed         = false;
  private volatile boolean updateRequested  = false;

  public abstract boolean analyzeVideo();

  public abstract void dispose();

  public abstract Stage getEditorDialogStage();

  public abstract FiltersPanel getFiltersPanel();

  public abstract PlayerAnchorPane getPlayer();

  public abstract void resume();

  public abstract boolean setJob(JobModel job);

  public abstract void setJobsView(JobsViewAdvanced jobsView);

  public abstract void stop();

  public abstract void updateFilterCacheAndShowCurrentFrame();

  /** Asks for a refresh; many requests in a short time give one refresh. */
  public void requestDelayedUpdate() {
    updateRequested = true;
  }

  /** Until disposed, refreshes the preview shortly after a refresh was asked for. */
  protected void startDelayedUpdateThread() {
    ThreadTools.start(new Runnable() {
      @Override
      public void run() {
        while(!disposed) {
          try {
            Thread.sleep(200);
          } catch(InterruptedException e) {
            return;
          }
          if(updateRequested) {
            updateRequested = false;
            try {
              updateFilterCacheAndShowCurrentFrame();
            } catch(Exception e) {
              JavaApplication.log(e);
            }
          }
        }
      }
    }, "editorUpdate");
  }
}
