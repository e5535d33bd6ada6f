package cc.sidi.SigmaScript;

import android.app.Activity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric (README): SigmaApp, then the launcher activity; the licence
 * agreement is accepted as a user would; target/screen.png shows the window. With -Dscript=FILE the
 * script is typed into the editor and run, and the output pane's text is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class Start {

  @Test
  public void start() throws Exception {
    Activity window = Host.launch();
    Host.screenshot(Host.decor(ShadowDialog.getLatestDialog()), new File("target/eula.png"));
    Host.answerEula(true);
    String script = System.getProperty("script", "");
    if (!script.isEmpty()) {
      String text = new String(Files.readAllBytes(new File(script).toPath()), StandardCharsets.UTF_8);
      System.out.println(Host.run(window, text));
    }
    Host.screenshot(window.getWindow().getDecorView(), new File("target/screen.png"));
  }
}
