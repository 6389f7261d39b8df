/*
 * Renders each cut section of the editor's list as a row that is built anew on every updateItem.
 * The row holds a label bound to the section's start and end frames, a button that opens the
 * filters popup for that section, and a button that asks the editor to remove it.
 */
package np.app.fixflick.control;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import np.app.fixflick.model.CutSectionModel;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;

/** A cut section in the editor's list: start - end, its filters button and its remove button. */
public class CutSectionCell extends ListCell<CutSectionModel> {

  private final VideoEditor editor;

  public CutSectionCell(VideoEditor editor) {
    this.editor = editor;
  }

  @Override
  protected void updateItem(final CutSectionModel item, boolean empty) {
    super.updateItem(item, empty);
    // Reused cells receive empty or null items when the list shrinks or scrolls; clearing the
    // graphic keeps an old row from showing.
    if(empty || item == null) {
      setGraphic(null);
      return;
    }
    final Label range = new Label();
    // Bound rather than set, so moving a frame updates the label without redrawing the cell; start
    // 12 and end 80 read "12 - 80".
    range.textProperty().bind(item.startFrameProperty().asString().concat(" - ").concat(item.endFrameProperty()));
    final Button filters = new Button("Filters");
    filters.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        final FxRootControl<AnchorPane, FiltersPanelPopup> popup = FxTools.load(FiltersPanelPopup.FXML);
        popup.controller.setCutSectModel(item, editor, filters);
        PopOverCreator.show(popup.root, popup.controller, filters);
      }
    });
    final Button remove = new Button("x");
    remove.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        editor.removeCutSection(item);
      }
    });
    setGraphic(new HBox(5, range, filters, remove));
  }
}
