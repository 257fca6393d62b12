/*
 * Checks the file tools on the example module: Save writes a thumbnail and one text line per
 * aspect, which Load restores; Capture writes the model with a footer; Reload returns to
 * config.xml; and Log toggles logging, whose output goes under logs/<module>/<date>/DRAW. Every
 * test first reopens the example module on its figure tab.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PImage;

/**
 * Extends the sketch class only to use its static constants, lists and nested types by their short
 * names.
 */
class FilesTest extends EMCCV_Prototype {
  @TempDir
  static Path dir;
  static SketchHarness app;

  @BeforeAll
  static void launch() throws Exception {
    // The parent "nosuch" names no id, so opening this module later writes the "not a valid ID"
    // message to the log.
    SketchHarness.module(dir, "logged", "<set id=\"s\" title=\"S\" visible=\"true\">"
            + "<aspect id=\"x\" parent=\"nosuch\"><style id=\"xs\"><file src=\"full.png\"/></style></aspect></set>");
    app = SketchHarness.start(dir);
  }

  @BeforeEach
  void openExample() throws Exception {
    app.open("example");
    app.tab("figure");
  }

  static List<Path> files(String folder, String ending) throws Exception {
    try (Stream<Path> paths = Files.list(dir.resolve(folder))) {
      return paths.filter(p -> p.toString().endsWith(ending)).toList();
    }
  }

  @Test
  void saveEntityWritesThumbnailAndAspectLines_loadEntityRestoresThem() throws Exception {
    app.press(app.aspect("head"), "cp");
    // The first swatch is pure red; the click at 400,110 then leaves the picker.
    app.click(SWATCH_X + 5, SWATCH_Y + 5);
    app.click(400, 110);
    app.press(app.aspect("head"), "cog");
    app.press(elements.get("headSquare"), "toggle");
    app.tool(TOOL_SAVE);
    assertEquals(PLAY, app.mode);
    assertFalse(TOOL_SAVE.active);
    // The .txt name without its ending also names the matching .png thumbnail and becomes the
    // thumbnail's SRC.
    Path txt = files("modules/example/entities", ".txt").get(0);
    String name = txt.getFileName().toString().replace(".txt", "");
    PImage thumb = app.loadImage(dir.resolve("modules/example/entities/" + name + ".png").toString());
    assertEquals(150, thumb.height);
    // Each line reads id;colour;selected style; with the colour as a signed decimal int, so red
    // 0xFFFF0000 is written as -65536.
    assertEquals(List.of("body;" + app.aspect("body").colour + ";bodyPlain;", "head;" + 0xFFFF0000 + ";headSquare;",
            "eyes;" + app.aspect("eyes").colour + ";eyesDots;", "ground;" + app.aspect("ground").colour + ";groundFlat;"),
            Files.readAllLines(txt));

    // Reloading and hiding head make the state differ from the saved one, so the restore below can
    // be seen.
    app.tool(TOOL_RELOAD);
    app.tab("figure");
    app.press(app.aspect("head"), "toggle");
    app.tool(TOOL_LOAD);
    assertEquals(LOAD, app.mode);
    assertEquals(name, EMCCVThumb.thumbs.get(0).SRC);
    assertEquals(GUI_VIEW, app.get(150, 250)); // the thumbnail's backdrop
    app.tool(TOOL_LOAD); // closes the thumbnails, nothing restored
    assertEquals(PLAY, app.mode);
    assertFalse(app.aspect("head").visible);
    assertEquals(GUI_ACTIVE, app.get(150, 250)); // the aspect menu again
    // A ground pixel greener than red by over 40 shows the model is drawn again.
    int ground = app.get(ASPECTMENU_W + 300, IMG_Y + 365);
    assertTrue(app.green(ground) - app.red(ground) > 40); // the model again

    app.tool(TOOL_LOAD);
    EMCCVThumb t = EMCCVThumb.thumbs.get(0);
    app.click(t.x + 10, t.y + 10);
    assertEquals(PLAY, app.mode);
    assertFalse(TOOL_LOAD.active);
    assertTrue(app.aspect("head").visible);
    assertEquals(0xFFFF0000, app.aspect("head").colour);
    assertTrue(((EMCCVStyle) elements.get("headSquare")).selected);
    assertFalse(((EMCCVStyle) elements.get("headRound")).selected);
    // Pixel 155,75 is covered only by the square head, here red.
    app.assertModel(0xFF0000, 155, 75);
  }

  @Test
  void captureWritesTheModelWithItsFooter() throws Exception {
    app.tool(TOOL_CAPTURE);
    assertEquals(PLAY, app.mode);
    assertFalse(TOOL_CAPTURE.active);
    PImage img = app.loadImage(files("modules/example/images", ".png").get(0).toString());
    assertEquals(400, img.width);
    assertEquals(420, img.height);
    // Apart from its footer the capture matches the model buffer, checked at 200,120.
    assertEquals(app.pg.get(200, 120), img.get(200, 120));
    assertTrue(app.brightness(img.get(200, 410)) < app.brightness(app.pg.get(MARGIN, 380))); // darkened footer
  }

  @Test
  void reloadReturnsToTheConfigFile() throws Exception {
    int colour = app.aspect("head").colour;
    app.press(app.aspect("head"), "toggle");
    app.press(app.aspect("body"), "cp");
    app.click(SWATCH_X + 5, SWATCH_Y + 5);
    app.click(400, 110);
    app.tool(TOOL_RELOAD);
    assertEquals(PLAY, app.mode);
    assertTrue(app.aspect("head").visible);
    // Body is compared with head's starting colour, since the config gives both the same colour.
    assertEquals(colour, app.aspect("body").colour);
    app.assertModel(0xC89664, 200, 120);
  }

  @Test
  void logToolSwitchesLoggingAndLogsGoUnderTheModuleAndDate() throws Exception {
    app.tool(TOOL_LOG);
    assertTrue(logging);
    assertTrue(TOOL_LOG.active);
    app.tool(TOOL_LOG);
    assertFalse(logging);

    app.open("logged");
    // The log folder is named after today's date as yyyyMMdd.
    String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
    File[] logs = dir.resolve("logs/logged/" + day + "/DRAW").toFile().listFiles();
    assertTrue(logs.length > 0);
    assertTrue(Files.readString(logs[0].toPath()).contains("nosuch id not a valid ID."));
  }
}
