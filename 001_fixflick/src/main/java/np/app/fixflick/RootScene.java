package np.app.fixflick;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.op.tools.fx.FxDialogs;

/**
 * The main window's scene: the content under a transparent overlay pane, with the app's css sheets.
 */
public class RootScene extends Scene {

	private final Pane overlayPane = new Pane();

	public RootScene(Parent content) {
		super(new StackPane());
		// Clicks on empty parts of the overlay reach the content below.
		overlayPane.setPickOnBounds(false);
		((StackPane) getRoot()).getChildren().addAll(content, overlayPane);
		FxDialogs.applyCss(this);
	}

	public Pane getOverlayPane() {
		return overlayPane;
	}
}
