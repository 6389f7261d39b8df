/*
 * Runs off the UI thread to fetch the latest version string over HTTP, then on the FX thread shows
 * or hides the toolbar's newer-version link.
 */
package np.app.fixflick.control;

import javafx.application.Platform;

import np.app.fixflick.FxApp;

import org.op.tools.app.JavaApplication;
import org.op.tools.web.HttpRequestHelper;

/**
 * Checks for new updates and announces user if exists
 */
final class ToolbarVersionCheck implements Runnable {
  final Toolbar toolbar;
  ToolbarVersionCheck(Toolbar tb) {
    toolbar = tb;
  }
  @Override
  public void run() {
    
    // Blocking GET to a URL taken from the application's string resources.
    final String response = new HttpRequestHelper().executeGetRequest(FxApp.getApp().getString("urlcurrentversion"));

    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        // A null response leaves the link as it was.
        if(response != null){
          String clean = response.trim();
          // Anything starting with "<" or of 10 or more characters is not a version string; any
          // other short text that differs from VERSION shows the link.
          if(clean.startsWith("<") || clean.length() >= 10 || clean.equals(FxApp.VERSION)){
                    //-- invalid response or no newer version
            toolbar.fxHypNewerVersion.setVisible(false);
          } else {
            toolbar.fxHypNewerVersion.setVisible(true);
            toolbar.fxHypNewerVersion.setText(JavaApplication.getLabel("cnewversion"));
          }
        }
      }
    });

  }
}
