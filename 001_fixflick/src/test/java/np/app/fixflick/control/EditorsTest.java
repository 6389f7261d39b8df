/*
 * Drives the video and photo editors on the JavaFX thread against small test media made by ffmpeg,
 * checking frame stepping and playback, rotated and side-by-side previews, cut sections and zoom
 * modes. Every UI access goes through fx, run or until, which hand the work to the FX thread and
 * block the test thread. until polls because previews update asynchronously. Each test opens its
 * own stage through open.
 */
package np.app.fixflick.control;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.*;
import javafx.scene.control.*;
import javafx.scene.image.Image;
import javafx.scene.input.*;
import javafx.stage.*;

import np.app.fixflick.FxApp;
import np.app.fixflick.model.JobModel;

import org.controlsfx.control.PopOver;
import org.junit.jupiter.api.*;
import org.op.tools.fx.*;
import org.op.video.job.*;

class EditorsTest {

  @BeforeAll
  static void setUp() throws Exception {
    // Makes a 30-frame 320x240 video at 10 frames a second and a single 400x300 still; ffmpeg must
    // be on the path.
    for(String s : new String[]{"size=320x240:rate=10 -frames:v 30 target/ed.mp4", "size=400x300 -frames:v 1 target/ed.png"})
      new ProcessBuilder(("ffmpeg -y -v error -f lavfi -i testsrc=" + s).split(" ")).inheritIO().start().waitFor();
    Platform.startup(() -> {});
    FxApp.getApp();
  }

  /**
   * Runs c on the FX thread and waits up to 60 seconds; an exception in c reaches the caller
   * wrapped in an ExecutionException, and a hang ends in a TimeoutException.
   */
  static <T> T fx(Callable<T> c) throws Exception {
    FutureTask<T> t = new FutureTask<>(c);
    Platform.runLater(t);
    return t.get(60, TimeUnit.SECONDS);
  }

  static void run(Runnable r) throws Exception {
    fx(Executors.callable(r));
  }

  static void until(BooleanSupplier c) throws Exception {
    // Polls up to 100 times with 100 ms sleeps, about 10 seconds, then asserts once more so that a
    // failure is reported.
    for(int i = 0; i < 100 && !fx(c::getAsBoolean); i++) Thread.sleep(100);
    assertTrue(fx(c::getAsBoolean));
  }

  static <C extends EditorBase> C open(String fxml, String file) throws Exception {
    return fx(() -> {
      FxRootControl<Parent, C> rc = FxTools.load(fxml);
      Stage s = new Stage();
      s.setScene(new Scene(rc.root, 900, 700));
      s.show();
      // The job is set after the stage is shown, on target/ed.mp4 or target/ed.png according to
      // the extension passed.
      rc.controller.setJob(new JobModel(new Job("target/ed." + file)));
      return rc.controller;
    });
  }

  static void key(Node n, KeyCode k) throws Exception {
    // The event is dispatched synchronously to n, so its handlers have run when this returns.
    run(() -> Event.fireEvent(n, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", k, false, false, false, false)));
  }

  static boolean tall(Image i) {
    // Null counts as not tall, so until keeps waiting while no image is shown yet.
    return i != null && i.getHeight() > i.getWidth();
  }

  @Test
  void videoEditor() throws Exception {
    VideoEditor ed = open(VideoEditor.FXML, "mp4");
    assertFalse(ed.getJob().getJob().getJobParts().needsAnalysis());
    VideoPlayerV p = (VideoPlayerV)ed.getPlayer();
    // Waits for the first frame before stepping, since the keys are checked against the shown
    // index.
    until(() -> p.fxImgVideo.getImage() != null);
    key(ed.fxTogPreview, KeyCode.RIGHT);
    assertEquals(1, p.getShowingFrameIndex());
    key(ed.fxTogPreview, KeyCode.LEFT);
    assertEquals(0, p.getShowingFrameIndex());
    // Space starts playback and the second press pauses it; the index must then stay put for half
    // a second.
    key(ed.fxTogPreview, KeyCode.SPACE);
    until(() -> p.getShowingFrameIndex() > 3);
    key(ed.fxTogPreview, KeyCode.SPACE);
    int f = p.getShowingFrameIndex();
    Thread.sleep(500);
    assertEquals(f, p.getShowingFrameIndex());

    run(() -> {
      ed.getJob().getRotAngle().set(90);
      ed.getJob().getFixRotate().set(true);
      ed.fxTogPreview.fire();
    });
    // Rotated by 90 degrees, the 320x240 frame becomes 240x320, so the preview turns taller than
    // wide.
    until(() -> tall(p.fxImgVideo.getImage()));
    run(() -> ed.fxTogPreviewSbs.fire());
    // 500 is 320 plus the rotated 240x320 frame scaled to height 240, which makes it 180 wide.
    until(() -> p.fxImgVideo.getImage().getWidth() == 500);
  }

  @Test
  void cutSections() throws Exception {
    VideoEditor ed = open(VideoEditor.FXML, "mp4");
    VideoPlayerV p = (VideoPlayerV)ed.getPlayer();
    Job job = ed.getJob().getJob();
    run(() -> {
      ed.fxHandleBtnAddSection();
      // Index 1 is the section just added, after the one the list starts with.
      ed.fxListCutSections.getSelectionModel().select(1);
      p.fxSliderFrame.setValue(5);
    });
    key(ed.fxListCutSections, KeyCode.I);
    run(() -> p.fxSliderFrame.setValue(10));
    key(ed.fxListCutSections, KeyCode.O);
    run(() -> {
      ed.removeCutSection(ed.fxListCutSections.getItems().get(0));
      ed.fxToggleSectIndividual.fire();
    });
    CutSection cut = job.getCutSections().getList().get(0);
    assertEquals(1, job.getCutSections().getList().size());
    assertEquals(5, cut.start);
    assertEquals(10, cut.end);
    assertTrue(job.getOutputSettings().isExportSectionsIndividually());
    run(() -> ed.fxToggleSectMerged.fire());
    assertFalse(job.getOutputSettings().isExportSectionsIndividually());
    run(() -> p.fxSliderFrame.setValue(20));
    // Frame 20 lies outside the 5 to 10 section, so the out-of-range marker shows and the video is
    // dimmed to half opacity; frame 7 lies inside.
    until(() -> ed.fxImgExportOor.isVisible() && p.fxImgVideo.getOpacity() == 0.5);
    run(() -> p.fxSliderFrame.setValue(7));
    until(() -> !ed.fxImgExportOor.isVisible() && p.fxImgVideo.getOpacity() == 1);

    // The cell's button opens a PopOver window, and its check box deactivates the section; frame 7
    // then counts as out of range.
    run(() -> ((Button)ed.fxListCutSections.lookup(".cell .button")).fire());
    run(() -> ((CheckBox)Window.getWindows().stream().filter(w -> w instanceof PopOver).findFirst().get()
        .getScene().getRoot().lookup(".check-box")).fire());
    assertFalse(cut.active);
    until(() -> ed.fxImgExportOor.isVisible());

    // Removing the last section leaves the same object reset to cover the whole video, from 0 to
    // the frame count.
    run(() -> ed.removeCutSection(ed.fxListCutSections.getItems().get(0)));
    assertEquals(0, cut.start);
    assertEquals(job.getFramesCount(), cut.end);
  }

  @Test
  void photoPreview() throws Exception {
    PhotoEditor ed = open(PhotoEditor.FXML, "png");
    PhotoPreview p = (PhotoPreview)ed.getPlayer();
    double scale = FxApp.getApp().getUiScale();
    run(() -> p.fxTb200.fire());
    // At 200% the 400-pixel-wide photo is fitted to 800 pixels divided by the UI scale; at 100%
    // its 300-pixel height is fitted to 300 divided by it.
    until(() -> p.fxImgPhoto.getFitWidth() == 800 / scale);
    run(() -> p.fxTb100.fire());
    until(() -> p.fxImgPhoto.getFitHeight() == 300 / scale);
    run(() -> p.fxTbFill.fire());
    // Fill and fit take the smaller of the photo side and the scroll pane side, minus a margin of
    // 15 and 5 pixels.
    until(() -> p.fxImgPhoto.getFitHeight() == Math.min(300, p.fxScrollPane.getHeight()) - 15);
    run(() -> p.fxTbFit.fire());
    until(() -> p.fxImgPhoto.getFitWidth() == Math.min(400, p.fxScrollPane.getWidth()) - 5);
    run(() -> {
      ed.getFiltersPanel().fxChoiceRotAngle.setValue(90);
      ed.getFiltersPanel().fxChkRotate.setSelected(true);
      ed.fxTogPreview.fire();
    });
    // Rotated, the 400x300 still becomes taller than wide; side by side with the unrotated one,
    // the pair is wider again.
    until(() -> tall(p.fxImgPhoto.getImage()));
    run(() -> ed.fxTogPreviewSbs.fire());
    until(() -> !tall(p.fxImgPhoto.getImage()));
  }

  @Test
  void filters() throws Exception {
    PhotoEditor ed = open(PhotoEditor.FXML, "png");
    PhotoPreview p = (PhotoPreview)ed.getPlayer();
    FiltersPanel fp = ed.getFiltersPanel();
    run(() -> {
      fp.fxChoiceRotAngle.setValue(90);
      ed.fxTogPreview.fire();
    });
    // Rotation is switched on after the preview is on, and changing the angle to 180 afterwards
    // must turn the preview back to wide.
    run(() -> fp.fxChkRotate.fire());
    until(() -> tall(p.fxImgPhoto.getImage()));
    run(() -> fp.fxChoiceRotAngle.setValue(180));
    until(() -> !tall(p.fxImgPhoto.getImage()));
  }
}
