/*
 * Controller of the toolbar. It labels the settings button and starts the version check on its own
 * thread when loaded. Its handlers open the settings dialog and send the newer-version link to the
 * homepage address from the app's strings.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;

import np.app.fixflick.FxApp;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.dialogs.ModalDialog;
import org.op.tools.threading.ThreadTools;

public class Toolbar {

  public static final String FXML = "/np/app/fixflick/view/Toolbar.fxml";

  @FXML
  public Button    fxBtnSettings;
  @FXML
  public Hyperlink fxHypNewerVersion;

  @FXML
  public void initialize() {
    fxBtnSettings.setText(JavaApplication.getLabel("csettings"));
    ThreadTools.start(new ToolbarVersionCheck(this), "VersionCheck");
  }

  @FXML
  public void fxHandleBtnSettings() {
    ModalDialog.show(Settings.FXML);
  }

  @FXML
  public void fxHandleHypNewerVersion() {
    FxBrowser.navigate(FxApp.getApp().getString("urlhomepage"));
  }
}
