package np.app.fixflick.control;

import javafx.event.EventHandler;
import javafx.scene.control.Control;
import javafx.scene.input.KeyEvent;

/** The player's keys: Space play/pause, Left/Right a frame, I/O the selected section's start/end. */
public class VideoPlayerKeyHandler {

  private final VideoPlayerV player;

  public VideoPlayerKeyHandler(VideoPlayerV player) {
    this.player = player;
  }

  public void handle(KeyEvent ke) {
    switch(ke.getCode()) {
      case SPACE:
        player.fxHandleBtnPlay();
        break;
      case LEFT:
        player.step(-1);
        break;
      case RIGHT:
        player.step(1);
        break;
      case I:
        player.editor.setCutSectionStart(player.getShowingFrameIndex());
        player.editor.updateExportOor();
        break;
      case O:
        player.editor.setCutSectionEnd(player.getShowingFrameIndex());
        player.editor.updateExportOor();
        break;
      default:
        return;
    }
    ke.consume();
  }

  /** The keys are taken from these controls before they act on them (Space would press a button) */
  public void setControlEventFilters(Control[] controls) {
    final EventHandler<KeyEvent> filter = new EventHandler<KeyEvent>() {
      @Override
      public void handle(KeyEvent ke) {
        VideoPlayerKeyHandler.this.handle(ke);
      }
    };
    for(Control control : controls) {
      control.addEventFilter(KeyEvent.KEY_PRESSED, filter);
    }
  }
}
