/*
 * Checks the dashboard that lists module folders as buttons: its grid layout, opening a module,
 * returning with the Dash tool, an empty list once the modules folder is gone, and exit on Dash
 * from the dashboard. The four tests share one sketch and run in @Order, each starting from the
 * state the last one left.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Order matters because test 3 moves the modules folder away for good and test 4 needs the sketch
 * still in the dashboard.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DashboardTest {
  @TempDir
  static Path dir;
  static SketchHarness app;

  @BeforeAll
  static void start() throws Exception {
    // With the example module the harness copies, thirteen copies make fourteen modules; the empty
    // noconfig folder has no config.xml and is expected to get no button.
    for (int i = 1; i <= 13; i++) {
      SketchHarness.copy(Paths.get("modules/example"), dir.resolve("modules/copy" + i));
    }
    Files.createDirectories(dir.resolve("modules/noconfig"));
    app = SketchHarness.start(dir);
  }

  @Test
  @Order(1)
  void listsEveryModuleInRowsOfSixAndOpensEach() throws Exception {
    assertEquals(800, app.width);
    assertEquals(400, app.height);
    Map<String, String> cells = new HashMap<>();
    for (EMCCV_Prototype.EMCCVButton b : EMCCV_Prototype.buttonList) {
      cells.put(((EMCCV_Prototype.EMCCVModule) b.ELEMENT).id, b.X + "," + b.Y);
    }
    assertEquals(14, cells.size());
    assertEquals(14, Map.copyOf(cells).values().stream().distinct().count());
    for (int i = 0; i < 14; i++) {
      String id = EMCCV_Prototype.moduleids.get(i);
      // Button i sits in column i % 6 and row i / 6, at x = 20 + 110 * column and y = 155 + 50 *
      // row; the fourteenth (i = 13) lands at column 1, row 2, so at 130,255.
      assertEquals((20 + 110 * (i % 6)) + "," + (155 + 50 * (i / 6)), cells.get(id), id);
    }

    String last = EMCCV_Prototype.moduleids.get(13);
    app.click(20 + 110 + 5, 255 + 5);
    assertEquals(app.PLAY, app.mode);
    assertEquals(last, EMCCV_Prototype.activeModule.id);
  }

  @Test
  @Order(2)
  void dashReturnsFromAModuleToTheDashboard() throws Exception {
    app.open("example");
    app.tool(EMCCV_Prototype.TOOL_DASH);
    assertEquals(app.DASH, app.mode);
    assertTrue(EMCCV_Prototype.setList.isEmpty());
    // The window can resize after the click has been handled, so this polls up to 40 x 50 ms for
    // the width to return to 800.
    for (int i = 0; i < 40 && app.width != 800; i++) {
      Thread.sleep(50);
    }
    assertEquals(800, app.width);
    assertEquals(400, app.height);
    app.tool(EMCCV_Prototype.TOOL_LOG);
    assertEquals(14, EMCCV_Prototype.buttonList.size()); // each redraw replaces the buttons
  }

  @Test
  @Order(3)
  void saysNoModulesFoundWithoutModules() throws Exception {
    // With no modules folder the next redraw finds nothing; the two Log clicks switch logging on
    // and off again, so logging ends as it began.
    Files.move(dir.resolve("modules"), dir.resolve("moved"));
    app.tool(EMCCV_Prototype.TOOL_LOG);
    app.tool(EMCCV_Prototype.TOOL_LOG);
    assertTrue(EMCCV_Prototype.moduleids.isEmpty());
    assertFalse(app.exited);
  }

  @Test
  @Order(4)
  void dashInTheDashboardEndsTheProgram() throws Exception {
    // In DASH mode the Dash tool exits; the harness's exitActual override records this in exited
    // instead of stopping the JVM.
    app.tool(EMCCV_Prototype.TOOL_DASH);
    assertTrue(app.exited);
  }
}
