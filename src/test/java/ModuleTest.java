/*
 * Builds six small modules in a temporary folder and checks how the sketch opens a module,
 * composes its model into the buffer pg from layered, tinted images, and how set tabs, aspect and
 * style buttons, parent expressions and the tools change what is shown. All tests share one sketch
 * launched once, and each opens its module through app.open, which passes through the dashboard.
 * Model pixels are checked with assertModel, allowing 3 per channel, or by the alpha byte (get >>>
 * 24), where 0 means nothing was drawn.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModuleTest extends EMCCV_Prototype {
  @TempDir
  static Path dir;
  static SketchHarness app;

  @BeforeAll
  static void launch() throws Exception {
    // Both images are white, full.png over the whole 400 x 100 model and half.png over its left
    // half only, so every colour comes from tinting: a in red over b, b without a colour of its
    // own taking the set's blue, c mirrored by flipped, d multiplied grey over a 10 px strip, e
    // taking b's colour through colormaster, and w, in a set without a colour, left white.
    SketchHarness.module(dir, "compose", """
        <set id="s" title="S" buttonwidth="90" color="#0000FF" visible="true">
          <aspect id="a" color="#FF0000" layer="2"><style id="as"><file src="half.png"/></style></aspect>
          <aspect id="b" layer="1"><style id="bs"><file src="full.png"/></style></aspect>
          <aspect id="c" color="#00FF00" layer="3" flipped="true" y="50" w="100" h="50">
            <style id="cs"><file src="half.png"/></style></aspect>
          <aspect id="d" color="#808080" layer="4" blendmode="multiply" h="10">
            <style id="ds" w="400"><file src="full.png"/></style></aspect>
          <aspect id="e" color="#00FF00" colormaster="b" layer="5">
            <style id="es"><file src="half.png" y="20" w="40" h="20"/></style></aspect>
        </set>
        <set id="plain" title="Plain" visible="true">
          <aspect id="w" layer="6"><style id="ws"><file src="half.png" x="100" y="80" w="40" h="20"/></style></aspect>
        </set>""");
    // a and b have no parent; every other aspect's parent is an expression over their ids built
    // from !, and, or and commas. Set t shows a parent at set, aspect, style and file level, each
    // element drawing its own 10 px full-width strip at the y its file gives.
    SketchHarness.module(dir, "rules", """
        <set id="s" title="S" visible="true">
          <aspect id="a"/>
          <aspect id="b"/>
          <aspect id="one" parent="a"/>
          <aspect id="notA" parent="!a"/>
          <aspect id="aAndNotB" parent="a and !b"/>
          <aspect id="aOrNotB" parent="a or !b"/>
          <aspect id="notAAndB" parent="!a and b"/>
          <aspect id="leftToRight" parent="a or b and !b"/>
          <aspect id="commaChains" parent="a or b, !a or !b"/>
          <aspect id="unknown" parent="nosuch"/>
        </set>
        <set id="t" title="T" parent="a" visible="true">
          <aspect id="inT"><style id="inTs"><file src="full.png" y="10" w="400" h="10"/></style></aspect>
          <aspect id="always" alwayson="true"><style id="alwaysS"><file src="full.png" y="30" w="400" h="10"/></style></aspect>
          <aspect id="styled"><style id="first" parent="!a"><file src="full.png" y="50" w="400" h="10"/></style></aspect>
          <aspect id="filed"><style id="filedS"><file src="full.png" parent="b" y="70" w="400" h="10"/></style></aspect>
        </set>""");
    // s1 and s2 have no stylegroup and s2 is marked selected; t1 and t2 share stylegroup g and
    // neither is marked.
    SketchHarness.module(dir, "styles", """
        <set id="s" title="S" visible="true">
          <aspect id="x">
            <style id="s1"/><style id="s2" selected="true"/>
            <style id="t1" stylegroup="g"/><style id="t2" stylegroup="g"/>
          </aspect>
        </set>""");
    // probability -1 and 100 are the two ends, gone hidden and shown shown, while alwayson keeps
    // kept visible; since kept stays visible, a style whose parent is !kept can't hold. Set s2 and
    // aspect ak carry the randomize keys r and k.
    SketchHarness.module(dir, "rand", """
        <set id="s1" title="S1" visible="true">
          <aspect id="gone" probability="-1"/>
          <aspect id="shown" visible="false" probability="100"/>
          <aspect id="kept" alwayson="true" probability="-1"/>
          <aspect id="st" probability="100"><style id="bad" parent="!kept"/><style id="good"/></aspect>
          <aspect id="stuck"><style id="never" parent="!kept"/></aspect>
        </set>
        <set id="s2" title="S2" visible="true" randomize="r">
          <aspect id="other" probability="-1"/>
          <aspect id="ak" randomize="k"><style id="k1" parent="!kept"/><style id="k2"/></aspect>
        </set>""");
    // c1 to c4 hold red, green, blue and red again in layers 1 to 4, so two aspects share red;
    // fixed has randomizecolor="false", bare has no style or file, and c5 sits in set t.
    SketchHarness.module(dir, "colors", """
        <set id="s" title="S" visible="true">
          <aspect id="c1" color="#FF0000" layer="1"><style id="c1s"><file src="full.png"/></style></aspect>
          <aspect id="c2" color="#00FF00" layer="2"><style id="c2s"><file src="full.png"/></style></aspect>
          <aspect id="c3" color="#0000FF" layer="3"><style id="c3s"><file src="full.png"/></style></aspect>
          <aspect id="c4" color="#FF0000" layer="4"><style id="c4s"><file src="full.png"/></style></aspect>
          <aspect id="fixed" color="#123456" layer="5" randomizecolor="false">
            <style id="fs"><file src="full.png"/></style></aspect>
          <aspect id="bare" color="#ABCDEF"/>
        </set>
        <set id="t" title="T" visible="true">
          <aspect id="c5" color="#FF0000"><style id="c5s"><file src="full.png"/></style></aspect>
        </set>""");
    StringBuilder many = new StringBuilder("<set id=\"s\" title=\"S\" visible=\"true\">");
    for (int i = 0; i < 40; i++) {
      many.append("<aspect id=\"a" + i + "\"/>");
    }
    SketchHarness.module(dir, "long", many + "</set>");
    app = SketchHarness.start(dir);
  }

  @Test
  void opensAModuleWithItsInfoTabAndModel() throws Exception {
    app.open("example");
    assertEquals(PLAY, app.mode);
    assertEquals("Example Figure", activeModule.title);
    assertSame(setList.get(0), activeModule.activeSet);
    assertEquals(400 + ASPECTMENU_W, app.width);
    assertEquals(0xFFFFFFFF, app.get(ASPECTMENU_X + 5, ASPECTMENU_Y + 5)); // module logo
    // The keys come from the example module's randomize attributes.
    assertEquals("[f, h]", randomKeys.keySet().toString());
    app.assertModel(0xC89664, 200, 120); // head, tinted by its set's colour
    app.assertModel(0x284678, 183, 113); // eyes, on top of the head
    assertEquals(0, app.pg.get(200, 30) >>> 24); // the hat is hidden
  }

  @Test
  void composesLayersWithTheirInheritedAttributes() throws Exception {
    app.open("compose");
    app.assertModel(0xFF0000, 100, 50); // a (layer 2) over b (layer 1)
    app.assertModel(0x0000FF, 300, 50); // b takes the set's colour
    app.assertModel(0x00FF00, 375, 75); // c flipped, white half mirrored to the right
    app.assertModel(0xFF0000, 25, 75);
    app.assertModel(0x800000, 100, 5); // d multiplies grey over red
    app.assertModel(0x000080, 300, 5);
    app.assertModel(0x0000FF, 10, 30); // e is tinted by its colormaster b
    app.assertModel(0xFFFFFF, 110, 90); // w, in a set without a colour, stays white
    app.assertModel(0xFF0000, 130, 90); // w is scaled to 40 px

    // A set's buttonwidth sets its tab width, here 90; plain has none and gets MENUSET_W.
    assertEquals(90, app.button(elements.get("s"), "toggle").W);
    assertEquals(MENUSET_W, app.button(elements.get("plain"), "toggle").W);
    app.tab("plain");
    assertSame(elements.get("plain"), activeModule.activeSet);
  }

  @Test
  void switchesSetTabsByClickAndDigitKey() throws Exception {
    app.open("example");
    app.tab("figure");
    assertSame(elements.get("figure"), activeModule.activeSet);
    assertNotNull(app.button(app.aspect("head"), "toggle"));
    // Digit keys switch tabs: '2' opens scene here and '0' returns to setList's first set.
    app.type('2');
    assertSame(elements.get("scene"), activeModule.activeSet);
    assertNotNull(app.button(app.aspect("hat"), "toggle"));
    assertNull(app.button(app.aspect("head"), "toggle"));
    app.type('0');
    assertSame(setList.get(0), activeModule.activeSet);
  }

  @Test
  void showsAndHidesAspects() throws Exception {
    app.open("example");
    app.tab("figure");
    app.press(app.aspect("head"), "toggle");
    assertFalse(app.aspect("head").visible);
    assertEquals(0, app.pg.get(200, 120) >>> 24);
    assertNull(app.button(app.aspect("eyes"), "toggle")); // disabled by its parent, collapsed away

    app.press(app.aspect("body"), "toggle");
    assertTrue(app.aspect("body").visible); // alwayson

    app.tool(TOOL_COLLAPSE);
    app.press(app.aspect("eyes"), "toggle"); // drawn dimmed, but can't be toggled
    assertTrue(app.aspect("eyes").visible);
    app.press(app.aspect("head"), "toggle");
    assertTrue(app.aspect("head").visible);
    app.assertModel(0xC89664, 200, 120);
  }

  @Test
  void selectsOneStylePerStylegroup() throws Exception {
    app.open("styles");
    EMCCVStyle s1 = (EMCCVStyle) elements.get("s1"), s2 = (EMCCVStyle) elements.get("s2");
    EMCCVStyle t1 = (EMCCVStyle) elements.get("t1"), t2 = (EMCCVStyle) elements.get("t2");
    // Outside any group the style marked selected wins; in group g, with none marked, the first
    // style t1 is selected.
    assertFalse(s1.selected);
    assertTrue(s2.selected);
    assertTrue(t1.selected);
    assertFalse(t2.selected);

    app.tab("s");
    // Style buttons appear only once the aspect's cog is pressed.
    assertNull(app.button(t2, "toggle"));
    app.press(app.aspect("x"), "cog");
    // Choosing t2 deselects t1 in group g but leaves s2, outside the group, selected.
    app.press(t2, "toggle");
    assertTrue(t2.selected);
    assertFalse(t1.selected);
    assertTrue(s2.selected);
    // Pressing the selected style again keeps it, so a group is not left with no style.
    app.press(t2, "toggle");
    assertTrue(t2.selected);

    app.open("example");
    app.tab("figure");
    app.press(app.aspect("head"), "cog");
    app.press(elements.get("headSquare"), "toggle");
    app.assertModel(0xC89664, 155, 75); // a corner that only the square head covers
  }

  @Test
  void pickerSetsColourComponentsAndTakesPixels() throws Exception {
    app.open("example");
    app.tab("figure");
    int old = app.aspect("head").colour;
    app.press(app.aspect("head"), "cp");
    assertEquals(CP, app.mode);
    // Each gradient turns the click's y offset from GRADIENT_Y into the component's value: 100 px
    // down gives hue 100, 30 saturation 30, 200 brightness 200, within 1.
    app.click(GRADIENT_H_X + 10, GRADIENT_Y + 100);
    assertEquals(100, app.hue(app.aspect("head").colour), 1);
    app.click(GRADIENT_S_X + 10, GRADIENT_Y + 30);
    assertEquals(30, app.saturation(app.aspect("head").colour), 1);
    app.click(GRADIENT_B_X + 10, GRADIENT_Y + 200);
    assertEquals(200, app.brightness(app.aspect("head").colour), 1);
    app.click(SWATCH_X + 5, SWATCH_Y + 5);
    assertEquals(0xFFFF0000, app.aspect("head").colour);
    app.assertModel(0xFF0000, 200, 120);
    // While the picker is open a click outside it takes that pixel's colour, here the model's
    // backdrop GUI_VIEW.
    app.click(ASPECTMENU_W + 200, IMG_Y + 5); // the model's backdrop
    assertEquals(GUI_VIEW, app.aspect("head").colour);
    app.click(MARGIN + 5, 180); // the previous colour
    assertEquals(old, app.aspect("head").colour);
    // The click at 400,110 leaves the picker; body, which started with head's colour, is
    // unchanged, so only head was edited.
    app.click(400, 110);
    assertEquals(PLAY, app.mode);
    assertEquals(old, app.aspect("body").colour);
  }

  @Test
  void colorLinkAndColorChainChangeTiedAspects() throws Exception {
    app.open("example");
    app.tab("figure");
    int eyes = app.aspect("eyes").colour;
    // With colour link on, recolouring body also recolours each aspect that shared body's old
    // colour, here head, but not eyes, which had another.
    app.tool(TOOL_COLORLINK);
    app.press(app.aspect("body"), "cp");
    app.click(SWATCH_X + 5, SWATCH_Y + 5);
    app.click(400, 110);
    assertEquals(0xFFFF0000, app.aspect("body").colour);
    assertEquals(0xFFFF0000, app.aspect("head").colour); // shared the old colour
    assertEquals(eyes, app.aspect("eyes").colour);

    app.tool(TOOL_COLORLINK);
    app.tool(TOOL_COLORCHAIN);
    // Link buttons chain eyes and body; the swatch 21 px right of the first gives 0xFFFF4000,
    // which reaches body but not head, outside the chain.
    app.press(app.aspect("eyes"), "link");
    app.press(app.aspect("body"), "link");
    app.press(app.aspect("eyes"), "cp");
    app.click(SWATCH_X + 26, SWATCH_Y + 5);
    app.click(400, 110);
    app.tool(TOOL_COLORCHAIN);
    assertEquals(0xFFFF4000, app.aspect("eyes").colour);
    assertEquals(0xFFFF4000, app.aspect("body").colour);
    assertEquals(0xFFFF0000, app.aspect("head").colour);
  }

  @Test
  void randomizeRerollsStylesAndVisibilityOfTheActiveSetOrByKey() throws Exception {
    app.open("rand");
    app.tab("s1");
    // Only the active set s1 is rerolled: probability -1 hides gone, 100 shows shown despite
    // visible="false", alwayson keeps kept, and st can only pick good because bad needs !kept.
    app.tool(TOOL_RANDOMIZE);
    assertFalse(app.aspect("gone").visible);
    assertTrue(app.aspect("shown").visible);
    assertTrue(app.aspect("kept").visible);
    assertTrue(((EMCCVStyle) elements.get("good")).selected);
    assertFalse(((EMCCVStyle) elements.get("bad")).selected);
    assertFalse(((EMCCVStyle) elements.get("never")).selected); // no style can hold
    assertTrue(app.aspect("other").visible); // another set

    // A randomize key rerolls only the elements carrying it: k reaches ak, whose k1 needs !kept,
    // so k2 is selected; r reaches set s2, whose other has probability -1.
    app.type('k');
    assertTrue(((EMCCVStyle) elements.get("k2")).selected);
    app.type('r');
    assertFalse(app.aspect("other").visible);
  }

  @Test
  void globalModeActsOnEverySetAndKeepsTheToolsAcrossTabs() throws Exception {
    app.open("rand");
    app.tab("s1");
    // Tool states belong to each set: colour link switched on in s1 is off in s2 and on again back
    // in s1.
    app.tool(TOOL_COLORLINK);
    app.tab("s2");
    assertFalse(TOOL_COLORLINK.active);
    app.tab("s1");
    assertTrue(TOOL_COLORLINK.active);

    // Global mode shares one tool state across tabs, so s1's colour link shows in s2, and
    // Randomize reaches every set, hiding gone in s1 as well as other in s2.
    app.tool(TOOL_GLOBALMODE);
    app.tab("s2");
    assertTrue(TOOL_COLORLINK.active);
    app.tool(TOOL_RANDOMIZE);
    assertFalse(app.aspect("gone").visible);
    assertFalse(app.aspect("other").visible);
    app.tool(TOOL_GLOBALMODE);
    assertFalse(TOOL_COLORLINK.active); // back to s2's own setting
  }

  @Test
  void randomizeColorAndColorShift() throws Exception {
    app.open("colors");
    app.tab("s");
    // Colour shift gives each aspect of the active set the colour after its own in that list: both
    // red aspects c1 and c4 turn green, green c2 turns blue and blue c3 turns #123456.
    app.tool(TOOL_COLORSHIFT); // red, green, blue, #123456 in layer order
    assertEquals(0xFF00FF00, app.aspect("c1").colour);
    assertEquals(0xFF0000FF, app.aspect("c2").colour);
    assertEquals(0xFF123456, app.aspect("c3").colour);
    assertEquals(0xFF00FF00, app.aspect("c4").colour);
    assertEquals(0xFF123456, app.aspect("fixed").colour);
    assertEquals(0xFFFF0000, app.aspect("c5").colour); // another set

    app.tool(TOOL_RANDOMIZECOLOR);
    // Without colour link the two red aspects get separate random colours, while fixed, with
    // randomizecolor="false", and c5 in set t keep theirs.
    assertNotEquals(app.aspect("c1").colour, app.aspect("c4").colour);
    assertEquals(0xFF123456, app.aspect("fixed").colour);
    assertEquals(0xFFFF0000, app.aspect("c5").colour);

    // Reload restores the config colours; with colour link on, one random colour is drawn per
    // shared colour, so c1 and c4 stay equal yet differ from red and from c2.
    app.tool(TOOL_RELOAD);
    app.tab("s");
    app.tool(TOOL_COLORLINK);
    app.tool(TOOL_RANDOMIZECOLOR);
    app.tool(TOOL_COLORLINK);
    assertEquals(app.aspect("c1").colour, app.aspect("c4").colour);
    assertNotEquals(0xFFFF0000, app.aspect("c1").colour);
    assertNotEquals(app.aspect("c1").colour, app.aspect("c2").colour);
    assertNotEquals(0xFFABCDEF, app.aspect("bare").colour); // no file layer has its colour
  }

  @Test
  void scrollButtonsMoveTheAspectMenu() throws Exception {
    app.open("long");
    app.tab("s");
    // The highest offset, at which the last aspect reaches the bottom: forty minus the
    // ASPECTMENU_D-high rows that fit in height - 155.
    int last = 40 - (app.height - 155) / ASPECTMENU_D;
    // Each pair is a y on the scroll strip at x ASPECTMENU_W - 16 and the offset expected after
    // the click: IMG_Y + 80 steps down one, IMG_Y + 48 up one, IMG_Y + 112 jumps to the last and
    // IMG_Y + 16 back to 0, so offsets run 1, 2, 1, last, 0.
    int[][] clicks = {{IMG_Y + 80, 1}, {IMG_Y + 80, 2}, {IMG_Y + 48, 1}, {IMG_Y + 112, last}, {IMG_Y + 16, 0}};
    for (int[] click : clicks) {
      app.click(ASPECTMENU_W - 16, click[0]);
      EMCCVSet set = (EMCCVSet) elements.get("s");
      assertEquals(click[1], set.offset);
      EMCCVButton top = null;
      for (EMCCVButton b : buttonList) {
        // The toggle at ASPECTMENU_Y is the top row, which should show the aspect at the current
        // offset.
        if (b.Y == ASPECTMENU_Y && b.type.equals("toggle")) {
          top = b;
        }
      }
      assertSame(app.aspect("a" + click[1]), top.ELEMENT);
    }
  }

  @Test
  void parentExpressions() throws Exception {
    app.open("rules");
    app.tab("s");
    String[] ids = {"one", "notA", "aAndNotB", "aOrNotB", "notAAndB", "leftToRight", "commaChains", "unknown"};
    boolean[][] states = {{true, true}, {true, false}, {false, false}, {false, true}};
    for (boolean[] ab : states) {
      // A press flips visibility, so each aspect is pressed only when it differs from the wanted
      // state.
      if (app.aspect("a").visible != ab[0]) {
        app.press(app.aspect("a"), "toggle");
      }
      if (app.aspect("b").visible != ab[1]) {
        app.press(app.aspect("b"), "toggle");
      }
      boolean a = ab[0], b = ab[1];
      // Expected truth of each parent, in the order of ids: and/or go left to right without
      // precedence, so "a or b and !b" is (a || b) && !b; commas join clauses that must all hold;
      // the unknown id leaves its aspect enabled.
      boolean[] holds = {a, !a, a && !b, a || !b, !a && b, (a || b) && !b, (a || b) && (!a || !b), true};
      for (int i = 0; i < ids.length; i++) {
        assertEquals(!holds[i], app.aspect(ids[i]).isDisabled(), ids[i] + " with a=" + a + ", b=" + b);
      }
    }
  }

  @Test
  void setAspectStyleAndFileFollowTheirParents() throws Exception {
    app.open("rules");
    // a and b visible: set t is active, style "first" (!a) and file (b) follow
    assertEquals(0xFF, app.pg.get(5, 15) >>> 24); // inT
    assertEquals(0xFF, app.pg.get(5, 35) >>> 24); // always
    assertEquals(0, app.pg.get(5, 55) >>> 24); // styled: its only style needs !a
    assertEquals(0xFF, app.pg.get(5, 75) >>> 24); // filed: its file needs b
    app.tab("s");
    // Both end up hidden: a fails set t's parent and b fails the file's parent.
    app.press(app.aspect("b"), "toggle");
    app.press(app.aspect("a"), "toggle");
    assertEquals(0, app.pg.get(5, 15) >>> 24); // set t's parent a fails
    assertEquals(0xFF, app.pg.get(5, 35) >>> 24); // alwayson skips the set
    assertEquals(0, app.pg.get(5, 75) >>> 24);
    app.tab("t");
    // Collapse draws inT's button although its set is inactive, so the press below can reach it.
    app.tool(TOOL_COLLAPSE);
    assertTrue(app.aspect("inT").isDisabled());
    app.press(app.aspect("inT"), "toggle");
    assertTrue(app.aspect("inT").visible); // can't be toggled while its set is inactive
  }
}
