import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

import processing.core.PApplet;
import processing.event.Event;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Runs the real sketch in a temporary sketch folder that holds a copy of data/ and of the example
 * module, and acts on it as a user does: events posted on the AWT event thread, each followed by a
 * wait until the sketch has drawn and is idle again.
 */
class SketchHarness extends EMCCV_Prototype {
  final Path dir;
  volatile boolean exited;

  private SketchHarness(Path dir) {
    this.dir = dir;
  }

  /** The Dash tool's exit() ends the sketch but leaves the test JVM running. */
  @Override
  public void exitActual() {
    exited = true;
  }

  static SketchHarness start(Path dir) throws Exception {
    copy(Paths.get("data"), dir.resolve("data"));
    copy(Paths.get("modules/example"), dir.resolve("modules/example"));
    SketchHarness sketch = new SketchHarness(dir);
    PApplet.runSketch(new String[] {"--sketch-path=" + dir, "EMCCV_Prototype"}, sketch);
    for (int n = 0; sketch.frameCount < 2; n++) {
      if (n == 400) {
        fail("the sketch drew no frame");
      }
      Thread.sleep(50);
    }
    sketch.settle();
    return sketch;
  }

  static void copy(Path from, Path to) throws IOException {
    try (Stream<Path> paths = Files.walk(from)) {
      for (Path p : (Iterable<Path>) paths::iterator) {
        Files.createDirectories(to.resolve(from.relativize(p)).getParent());
        if (Files.isRegularFile(p)) {
          Files.copy(p, to.resolve(from.relativize(p)));
        }
      }
    }
  }

  /**
   * Writes a 400 x 100 module: config.xml around the given sets, and in data/ full.png (white) and
   * half.png (white on its left half, transparent on the right).
   */
  static void module(Path dir, String id, String sets) throws IOException {
    Path data = Files.createDirectories(dir.resolve("modules/" + id + "/data"));
    Files.writeString(data.resolveSibling("config.xml"), "<module title=\"" + id
            + "\" version=\"1\" authorid=\"t\" sDesc=\"test\" width=\"400\" height=\"100\">" + sets + "</module>");
    for (int w : new int[] {400, 200}) {
      BufferedImage img = new BufferedImage(400, 100, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      g.fillRect(0, 0, w, 100);
      g.dispose();
      ImageIO.write(img, "png", data.resolve(w == 400 ? "full.png" : "half.png").toFile());
    }
  }

  void settle() throws InterruptedException {
    for (int quiet = 0, n = 0; quiet < 4 && n < 600; n++) {
      Thread.sleep(25);
      quiet = looping || redraw || insideDraw ? 0 : quiet + 1;
    }
  }

  /** Fails when the sketch has not handled the event within 20 seconds, as when it hangs. */
  void post(Event e) throws Exception {
    FutureTask<Void> handled = new FutureTask<>(() -> postEvent(e), null);
    EventQueue.invokeLater(handled);
    handled.get(20, TimeUnit.SECONDS);
    settle();
  }

  void click(int x, int y) throws Exception {
    post(new MouseEvent(null, 0, MouseEvent.MOVE, 0, x, y, LEFT, 0));
    post(new MouseEvent(null, 0, MouseEvent.CLICK, 0, x, y, LEFT, 1));
  }

  void type(char k) throws Exception {
    post(new KeyEvent(null, 0, KeyEvent.PRESS, 0, k, 0));
  }

  void tool(EMCCVTool tool) throws Exception {
    click(tool.X + 16, EMCCVTool.Y + 16);
  }

  /** The newest button drawn for the element, of the given type ("toggle", "cp", "link", "cog"). */
  EMCCVButton button(Object element, String type) {
    EMCCVButton found = null;
    for (EMCCVButton b : new ArrayList<>(buttonList)) {
      if (b.ELEMENT == element && b.type.equals(type)) {
        found = b;
      }
    }
    return found;
  }

  void press(Object element, String type) throws Exception {
    EMCCVButton b = button(element, type);
    if (b == null) {
      fail("no " + type + " button drawn for " + element);
    }
    click(b.X + b.W / 2, b.Y + b.H / 2);
  }

  /** Goes to the dashboard with the Dash tool when needed, then clicks the module's button. */
  void open(String id) throws Exception {
    if (mode != DASH) {
      tool(TOOL_DASH);
    }
    for (EMCCVButton b : new ArrayList<>(buttonList)) {
      if (b.ELEMENT instanceof EMCCVModule && id.equals(((EMCCVModule) b.ELEMENT).id)) {
        click(b.X + 5, b.Y + 5);
        return;
      }
    }
    fail("no button for module " + id);
  }

  void tab(String setId) throws Exception {
    press(elements.get(setId), "toggle");
  }

  EMCCVAspect aspect(String id) {
    return (EMCCVAspect) elements.get(id);
  }

  /** Fails unless each channel of the model's pixel at x, y is within 3 of expected (0xRRGGBB). */
  void assertModel(int expected, int x, int y) {
    int actual = pg.get(x, y);
    for (int shift = 0; shift < 24; shift += 8) {
      if (Math.abs((expected >> shift & 255) - (actual >> shift & 255)) > 3) {
        assertEquals(hex(expected, 6), hex(actual, 6), "model pixel " + x + "," + y);
      }
    }
  }
}
