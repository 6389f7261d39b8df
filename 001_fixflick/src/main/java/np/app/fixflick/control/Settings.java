/*
 * Modal settings dialog with a link to the log folder, an OpenCL disable switch and a language
 * list. initialize fills the controls from the OpenCL processor singleton and from option 55 of
 * the options store. A language choice is written back as soon as it changes and triggers a
 * notice, while the OpenCL choice is saved only when Close is pressed. The static languages map,
 * which pairs codes with display names, is shared by initialize and applyLanguage.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.SelectionMode;

import np.app.fixflick.FxApp;

import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.dialogs.ModalDialog;

public class Settings extends ModalDialog {

  public static final String FXML        = "/np/app/fixflick/view/Settings.fxml";

  /**
   * Maps language code to display name. It is static so the static applyLanguage can search it,
   * and it is filled in the constructor.
   */
  static final HashMap<String, String> languages = new HashMap<>();
  /**
   * Localized label for automatic language choice; it always heads the list.
   */
  private final static String autoLabel = JavaApplication.getLabel("auto");

  @FXML
  public Hyperlink            fxHypLogDir;
  @FXML
  public CheckBox             fxChkDisableOcl;
  @FXML
  public ListView<String> fxLstLang;

  /**
   * Putting the same keys again overwrites equal values, so repeated dialogs still hold five
   * entries.
   */
  public Settings() {
    languages.put("en", "English");
    languages.put("de", "Deutsch");
    languages.put("fr", "Français");
    languages.put("it", "Italiano");
    languages.put("es", "Español");
  }

  protected void doWhenDialogOpen() {
  }

  @FXML
  public void fxHandleBtnClose() {
    // The OpenCL choice is stored only here; any exception is ignored so the dialog still closes.
    try{
      //-- save OpenCL
      boolean isDisabled = fxChkDisableOcl.isSelected();
      LwjglClProcessor.getInstance().setUserDisabled(isDisabled);
    } catch(Exception e){}
    close();
  }

  @FXML
  public void fxHandleHypLogDir() {
    // The link text is the log folder path, turned into a file URI for the browser.
    FxBrowser.navigate(new File(fxHypLogDir.getText()).toURI().toString());
  }

  @FXML
  public void initialize() {
    fxHypLogDir.setText(FxApp.getApp().getLoggerPath());
    //-- 1. update OpenCL
    try{
      // If reading the flag fails, the checkbox keeps its FXML default.
      boolean bIsDisabled = LwjglClProcessor.getInstance().isUserDisabled();
      fxChkDisableOcl.setSelected(bIsDisabled);
    } catch(Exception e){}
    //-- 2. update Languages
    fxLstLang.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    fxLstLang.getItems().clear();
    fxLstLang.getItems().add(autoLabel);
    // Display names follow the map's iteration order, not alphabetical order.
    for(final String key : languages.keySet())
      fxLstLang.getItems().add(languages.get(key));
    final MultipleSelectionModel<String> selectionModel = fxLstLang.getSelectionModel();
    // String.valueOf turns a missing option into the text "null", which is no key, so the auto
    // label is selected.
    final String selectedLang = String.valueOf(AppOptionsStore.getInstance().getOption(55));
    final String selectedLo = !languages.containsKey(selectedLang) ? autoLabel : languages.get(selectedLang);
    selectionModel.select(selectedLo);
    // Added after the initial select, so preselecting does not store a value or show the notice.
    fxLstLang.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(final ObservableValue<? extends String> paramObservableValue,
          final String oldVal,
          final String newVal) {
        // Store the selected language
        applyLanguage(Settings.this, newVal);
      }
    });

  }

  private static void applyLanguage(final Settings settings, final String lang) {
    // Reverse lookup from display name to code. The auto label matches no entry, so the text
    // "null" is stored, which initialize later reads back as auto.
    String code = "null";
    for(final Map.Entry<String, String> entry : languages.entrySet())
      if(entry.getValue().equals(lang)) {
        code = entry.getKey();
        break;
      }
    AppOptionsStore.getInstance().setOption(55, code);
    FxDialogs.info(settings.dialogStage, JavaApplication.getLabel("lang"), JavaApplication.getLabel("langmsg"));
  }
}
