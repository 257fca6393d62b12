/*
 * Runs a Processing sketch that lets the user choose a module folder, reads its config.xml into a
 * tree of sets, aspects, styles and image files, and composites the chosen files into one picture
 * beside a control menu. initXML fills the shared static structures (elements by id, setList,
 * fileLayers sorted by layer, randomKeys), and the drawing and click code reads them, so a module
 * must be loaded before PLAY-mode drawing. draw() runs on demand because of noLoop and repaints
 * only the regions whose redraw flags are set; the mouse and key handlers change mode, element
 * state and flags, then call redraw(). Whether a layer shows is decided by isActive() and
 * checkParents, following file to style to aspect to set, with answers cached in each element's
 * checked field until resetCheckedMarker clears them after the model is painted. Toolbar tools
 * save the picture or the current selections, reload saved selections, and randomize choices or
 * colours.
 */
import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.data.XML;

/**
 * Processing calls settings(), then setup() once, then draw() whenever redraw() or loop() asks for
 * a frame, and the mouse and key callbacks on input events.
 */
public class EMCCV_Prototype extends PApplet {

  String EMCCV_VERSION = "v4.2";

  /**
   * Static so the nested static element classes and setLogDirectory can reach it; initXML swaps in
   * a fresh instance per module, and this first instance has a null id, which makes setup log
   * under the dashboard folder.
   */
  public static EMCCVModule activeModule = new EMCCVModule();

  /**
   * Filled by initXML from the module id and null until a module has been opened, so capture, save
   * and entity loading need a loaded module.
   */
  String CONFIGFILE, DIR_ENTITIES;
  /**
   * DIR_MODULES is the one fixed path; the others follow modules/<id>/ext/, mod/, images/ and
   * data/, so id "demo" gives DIR_DATA "modules/demo/data/", relative to the sketch folder.
   */
  String DIR_MODULES = "modules/", DIR_EXT, DIR_MOD, DIR_IMAGES, DIR_DATA;

  // mode: 0 =  Dashboard, 1 = load entity, 2 = save entity, 3 = capture image, 4 = reload, 5 = colourpicker, 6 = play on
  int mode = 0;
  /**
   * SAVE, CAPTURE and RELOAD last a single frame: draw() shows an alert and puts mode back to PLAY
   * at once. DASH is the state with no module loaded, which the click and hover handlers treat in
   * a branch of their own.
   */
  final int DASH = 0, LOAD = 1, SAVE = 2, CAPTURE = 3, RELOAD = 4, CP = 5, PLAY = 6;

  /**
   * pg holds the model at module size on a transparent background; pgExport is pg plus a 20-pixel
   * credit footer and is what Capture saves. preparePG rebuilds both on every model redraw, and
   * pgExport stays null until the first one.
   */
  PGraphics pg, pgExport;

  /**
   * Shared by the static element classes for style and visibility draws; it is unseeded, so
   * results differ between runs.
   */
  static Random random = new Random();

  /**
   * Root element of the config.xml that initXML read last.
   */
  static XML xml;

  /**
   * Names of the subfolders of modules/ that hold a config.xml; loadModuleIDs refills it on every
   * dashboard draw.
   */
  static ArrayList<String> moduleids = new ArrayList<>();
  /**
   * Index from id to set, aspect or style of the loaded module, and to the module buttons on the
   * dashboard. Parent conditions, colormaster and xmlParent links and randomization all look
   * elements up here. All kinds share one id namespace, so a later element with an existing id
   * replaces the earlier one.
   */
  static HashMap<String, EMCCVMenuElement> elements = new HashMap<>();// holds sets, aspects and styles
  /**
   * Maps a keyboard character, taken from a randomize attribute, to the set or aspect it re-rolls;
   * being a TreeMap, it lists the shortcuts on the info tab in key order.
   */
  static Map<String, EMCCVMenuElement> randomKeys = new TreeMap<>(); // holds sets and aspects
  /**
   * Every file of the module in ascending layer order, with equal layers kept in declaration
   * order; preparePG paints in this order, so later entries end up on top.
   */
  static ArrayList<EMCCVFile> fileLayers = new ArrayList<>();

  /**
   * Image cache keyed by the full sketch path of each file; initXML clears it, so reloading a
   * module re-reads the images from disk.
   */
  static HashMap<String, PImage> graphics = new HashMap<>();

  // palette for the colour picker
  static ArrayList<Integer> COLOURS_50BRI = new ArrayList<>();

  /**
   * Bitmap .vlw fonts loaded in setup; SansSerif12 sets the text of the export footer.
   */
  PFont OpenSans12;
  PFont SansSerif12;

  /**
   * Master switch for the log, flipped at runtime by the Log tool.
   */
  static boolean logging = false;
  /**
   * These copy logging's value once, when the class is initialised, so later flips of logging
   * leave them as they were; most log calls require both logging and one of these flags.
   */
  static boolean logInitXML = logging;
  static boolean logInfo = logging;
  static boolean logGui = logging;
  /**
   * logActions and logSuccess start false and are never assigned anywhere in this class.
   */
  static boolean logActions = false;
  static boolean logSuccess = false;
  /**
   * Collected log text. printLog writes it to a file and returns a fresh builder, so each draw
   * ends with an empty buffer. Error lines are appended even while logging is off.
   */
  public static StringBuilder log = new StringBuilder();
  static String logDirectory = ""; // is set after each XML loading
  static String logline = "------------------------------------\n";
  static String indent = "||||||||||||||||||| ";

  static final int PADDING = 10, MARGIN = 20, MENURADIUS = 4, TEXTSIZE = 13, CONTROLSIZE = 16;
  public static EMCCVTool TOOL_LOAD, TOOL_SAVE, TOOL_CAPTURE, TOOL_COLORLINK, TOOL_COLORCHAIN, TOOL_COLLAPSE, TOOL_GLOBALMODE,
          TOOL_RANDOMIZE, TOOL_LOG, TOOL_RELOAD, TOOL_DASH, TOOL_COLORSHIFT, TOOL_RANDOMIZECOLOR;
  public static PImage IMG_LOGO, IMG_CREDITS, IMG_GRADIENT_HUE, IMG_GRADIENT_SAT, IMG_GRADIENT_BRI;
  public static PImage ICON_CHECK;
  public static PImage ICON_LINK;
  public static PImage ICON_SETTINGS;
  public static PImage ICON_FIRST, ICON_UP, ICON_DOWN, ICON_LAST;
  /**
   * Set tabs are MENUSET_W wide by default and 19 high at y 116, with MENUSET_D between them, so
   * with default widths tab n starts at x = 2 + 72n.
   */
  static final int MENUSET_W = 70, MENUSET_H = 19, MENUSET_Y = 116, MENUSET_D = 2, MENUSET_P = 10;
  /**
   * The aspect menu panel is 285 pixels wide; its rows start at y 155 and step by 22 pixels, which
   * also fixes how many rows fit before scrolling.
   */
  static final int ASPECTMENU_W = 285, ASPECTMENU_X = MARGIN, ASPECTMENU_Y = 155, ASPECTMENU_D = 22;
  /**
   * The three colour gradients are 65 by 255 pixels from y 240, so a click's distance below
   * GRADIENT_Y maps one to one onto a 0..255 HSB channel value.
   */
  static final int GRADIENT_W = 65, GRADIENT_H = 255, GRADIENT_H_X = MARGIN, GRADIENT_S_X = 95, GRADIENT_B_X = 170, GRADIENT_Y = 240;
  /**
   * Top left of the swatch grid in the colour picker.
   */
  static final int SWATCH_X = MARGIN, SWATCH_Y = 575;

  /**
   * The window stays resizable because initXML later fits it to each module's size.
   * setLogDirectory runs first so the setup log lands under the dashboard folder.
   */
  public void setup() {
    surface.setResizable(true);
    setLogDirectory();

    background(GUI_ACTIVE);

    // From here on every color(), fill(), tint() and hue()/saturation()/brightness() call in the
    // sketch works on 0..255 HSB channels.
    colorMode(HSB, 255);
    // CORNER places ellipses by their top-left corner, which the style radio circles in the aspect
    // menu rely on.
    ellipseMode(CORNER);
    // With noLoop, draw() runs only after redraw() or loop() calls from the handlers.
    noLoop();

    // Icons, tools and palette load before the first frame, which draws them.
    loadIcons();
    loadTools();
    loadPalette();

    // Both fonts are read from the sketch's data folder; SansSerif12 is later set on pgExport for
    // the footer.
    OpenSans12 = loadFont("OpenSans-12.vlw");
    SansSerif12 = loadFont("SansSerif-12.vlw");

    if (logging && logInfo) {
      log.append(getTime() + "====================================\n");
    }
    if (logging && logInfo) {
      log.append(getTime() + " SETUP COMPLETE!\n");
    }
    if (logging && logInfo) {
      log.append(getTime() + "====================================\n");
    }

    // Writes whatever setup logged under SETUP/ and starts a fresh buffer.
    log = printLog(log, "SETUP/");
  }

  /**
   * Runs once per redraw() while noLoop is in effect, or every frame while loop() runs. Header
   * regions are drawn first when flagged; then the mode decides the left panel; the aspect menu
   * and the model are drawn after the switch, and only if their flags are still set by then.
   */
  public void draw() {

    // Shows a busy cursor during the repaint; mouseMoved sets the arrow or hand again on the next
    // mouse move.
    cursor(WAIT);
    noStroke();

    // redraw menu sets if necessary
    if (redrawSetMenu) {
      drawMenuSets();
    }

    // Nothing in this class sets redrawToolbar back to false, so once set the toolbar is repainted
    // on every draw.
    if (redrawToolbar) {
      drawToolbar();
    }

    // MODE 0: DASHBOARD/LOAD MODULE
    // MODE 1: LOAD ENTITY
    // MODE 2: SAVE ENTITY
    // MODE 3: CAPTURE IMAGE
    // MODE 4: RELOAD
    // MODE 5: COLOURPICKER
    // MODE 6: PLAY
    switch (mode) {

      // Clearing both flags keeps the block after the switch from drawing a menu or a model, since
      // no module is loaded on the dashboard.
      case DASH: // MODULE SELECTION
        redrawAspectMenu = false;
        redrawModel = false;
        drawModuleMenu();
        break;

      case LOAD: // LOAD ENTITY
        redrawAspectMenu = false;
        redrawModel = false;
        // The thumbnails cover the menu and model area, so both flags are cleared to keep the
        // model from painting over them.
        loadThumbnails();
        break;

      case SAVE: // SAVE ENTITY

        // reset mode
        mode = PLAY;

        // draw ALERT
        drawAlert("Entity saved in the modules' entities folder");

        // disable mode button
        TOOL_SAVE.active = false;

        // prevent redraw
        redrawAspectMenu = false;
        redrawToolbar = true;

        // enable loop for processing
        frameRate(0.5f);
        // The save already happened in processSaveClick, so this frame only shows the alert.
        // frameRate(0.5) plus loop() makes the next frame come about two seconds later; that frame
        // runs the PLAY branch, which calls noLoop again and repaints the menu over the alert.
        loop();
        redraw();

        break;

      case CAPTURE: // CAPTURE IMAGE

        // reset mode
        mode = PLAY;

        // draw ALERT
        drawAlert("Image saved in the modules' images folder");

        // disable mode button
        TOOL_CAPTURE.active = false;

        // prevent redraw
        redrawAspectMenu = false;
        redrawToolbar = true;

        // enable loop for processing
        frameRate(0.3f);
        // At 0.3 frames per second the alert stays up for about 3.3 seconds before the PLAY frame
        // repaints the panel.
        loop();
        redraw();
        break;

      case RELOAD: // RELOAD

        // processReloadClick has already re-read the module; PLAY makes the next frame draw it
        // normally.
        mode = PLAY;

        // draw ALERT
        drawAlert("Reloading...");

        // disable mode button
        TOOL_RELOAD.active = false;

        // prevent redraw of individual elements
        redrawSetMenu = true;
        redrawAspectMenu = false;
        redrawToolbar = true;

        // enable loop for processing
        frameRate(0.5f);
        // The same two-second pause as for SAVE, after which the PLAY frame redraws the tabs, menu
        // and model.
        loop();
        redraw();

        break;

      case CP: // COLOURPICKER

        // draw color picker, logic is triggered by mouse clicks
        drawColorPicker();

        break;

      default:

        // Only PLAY reaches this default branch, as every other mode has its own case.
        if (refreshModel) { // this is necessary if thumbnails are loaded, because drawing previews only occurs in the
          // draw-cycle

          // enable draw flags
          redrawAspectMenu = true;
          redrawModel = true;

          refreshModel = false;
          // loop() makes one more frame follow; that frame finds refreshModel false, takes the
          // else branch and calls noLoop again, so a refresh normally gives two frames.
          loop();

        } else {
          // disable loop
          noLoop();
          // Restores the normal rate after the slow rates used to hold the SAVE, CAPTURE and
          // RELOAD alerts.
          frameRate(60);

          // enable draw flags
          redrawAspectMenu = true;
          redrawModel = true;
        }

        break;
    }

    // prevent application crash during development
    try {
      // redraw menu if necessary
      if (redrawAspectMenu) {
        if (activeModule != null) {
          drawAspectMenu();
        }
      }

      // redraw EMCCV model (PGraphics) if necessary
      if (redrawModel) {
        // updateView recomputes view_W and view_H for the current window before the grey backdrop
        // fills the area to the right of the menu.
        updateView();
        fill(GUI_VIEW); // sets the color for the background of the ShapeModel
        rect(ASPECTMENU_W, IMG_Y, (width - ASPECTMENU_W), view_H);
        // preparePG composites the layers into pg and fills pgExport; it calls isActive(), which
        // stores its results in the elements' checked fields.
        preparePG();
        // Clearing the caches after painting means the next frame recomputes visibility from
        // whatever clicks changed in the meantime.
        resetCheckedMarker(); // necessary for isActive() check
        noTint();
        // pg is drawn scaled to view_W by view_H, so a 1000-pixel-wide module at factor 0.6375
        // appears 637 pixels wide.
        image(pg, ASPECTMENU_W, IMG_Y, view_W, view_H);
      }

      // disable draw flags
      redrawModel = false;
      redrawSetMenu = false;
      redrawAspectMenu = false;

    } catch (Exception e) {
      log.append(getTime() + " ============================================================ \n");
      log.append(indent + " ========= !!! ERROR DURING DRAWING PROCESS !!! ============= \n");
      log.append(indent + " ========= !!!          Error #0001         !!! ============= \n");
      log.append(indent + " ========= !!!       Reloading module       !!! ============= \n");
      log.append(indent + " ============================================================ \n");
      redraw();
    }

    // save log if necessary
    log = printLog(log, "DRAW/");
  }

  /**
   * Repaints pg from scratch: files are visited in fileLayers order, each is drawn only if its
   * isActive() chain holds, with tint and blend mode chosen per file; pgExport is then composed
   * from pg plus a footer. A new PGraphics on each call keeps the canvas size in step with the
   * current module.
   */
  public void preparePG() {
    updateView();
    pg = createGraphics(activeModule.w, activeModule.h);
    pg.beginDraw();
    pg.colorMode(HSB, 255);
    // A background with alpha 0 followed by clear() leaves pg fully transparent, so uncovered
    // areas show the grey view backdrop on screen.
    pg.background(255, 255, 255, 0);
    pg.clear();
    pg.noStroke();
    pg.noTint();

    // Later files paint over earlier ones; with layers 1, 2 and 5, the layer-5 file ends on top.
    for (EMCCVFile file : fileLayers) {

      if (logging && logInfo) {
        log.append(getTime() + "[DRAW][LAYER]: " + file.layer + " - " + file.src + "\n");
        log.append(getTime() + "                 xmlParent: " + file.xmlParent + "\n");
      }


      // The file's own test is computed afresh each time, while the style, aspect and set answers
      // it depends on come from their checked caches.
      if (file.isActive()) {
        // The blend mode goes back to BLEND for every file, so a preceding multiply file doesn't
        // carry over.
        pg.blendMode(BLEND);

        // check if file is already in HashMap
        if (graphics.get(sketchPath(DIR_DATA) + file.src) == null) {
          try {
            PImage img = loadImage(sketchPath(DIR_DATA) + file.src);
            graphics.put(sketchPath(DIR_DATA) + file.src, img);
            if (logging && logSuccess) {
              log.append(getTime() + "[DRAW][FILE ADDED]: " + file.src + "\n");
            }
          } catch (Exception e) {
            log.append(getTime() + "[DRAW] ==> FILE NOT FOUND: " + file.src + "\n");
          }
        }

        // determine tint color for file
        if (file.colormaster != null && !file.colormaster.equals("")) {
          try {
            pg.tint(file.getColormaster().getColour()); // colormaster
          } catch (Exception e) {
            // An unknown colormaster id yields null from elements and the call throws; the catch
            // logs it and the file is still drawn.
            log.append(getTime() + "[ERROR] Can't find colormaster." + e);
          }
        } else if (file.colorizable) {
          // For a file, getColour climbs xmlParent links from file to style to aspect and returns
          // the aspect's colour.
          pg.tint(file.getColour()); // own color (in selected Aspect)
        } else {
          pg.noTint();
        }

        // Only the exact value "multiply" changes the mode; any other or missing blendmode draws
        // with BLEND.
        if (file.blendmode != null && file.blendmode.equals("multiply")) {
          pg.blendMode(MULTIPLY);
        }

        // in case no custom size values are given by the user, fall back to noScale()-method

        try {

          // A file is scaled only when both w and h are non-zero; with either at 0 it is drawn at
          // its natural pixel size at (x, y).
          if (file.w != 0 && file.h != 0) {
            // Flipping translates by the image's natural width and mirrors x, so a point at x maps
            // to width - x; an image 200 wide drawn at x 0 still covers 0..200, only mirrored.
            // pushMatrix and popMatrix keep the transform to this file.
            if (file.flipped) {
              pg.pushMatrix();
              pg.translate(graphics.get(sketchPath(DIR_DATA) + file.src).width, 0);
              pg.scale(-1, 1);

            }
            pg.image(graphics.get(sketchPath(DIR_DATA) + file.src), file.x, file.y, file.w, file.h);
            if (file.flipped) {
              pg.popMatrix();
            }
          } else {
            if (file.flipped) {
              pg.pushMatrix();
              pg.translate(graphics.get(sketchPath(DIR_DATA) + file.src).width, 0);
              pg.scale(-1, 1);
            }
            pg.image(graphics.get(sketchPath(DIR_DATA) + file.src), file.x, file.y);
            if (file.flipped) {
              pg.popMatrix();
            }
          }
        } catch (Exception e) {
          log.append("\n" + getTime() + "[ERROR] FILE COULD NOT BE FOUND: " + file.src + "\n");
          println("\n" + getTime() + "[ERROR] FILE COULD NOT BE FOUND: " + file.src + "\n");
        }

      }
    }
    pg.endDraw();

    // EXPORT graphic
    pgExport = createGraphics(activeModule.w, activeModule.h + 20);
    pgExport.beginDraw();
    pgExport.image(pg, 0, 0);
    pgExport.noTint();
    pgExport.noStroke();
    // The band's base colour is sampled from pg at (20, h - 20), so the footer continues the
    // model's colour near its lower-left corner.
    int footerColor = pg.get(MARGIN, activeModule.h - 20);
    pgExport.fill(footerColor);
    pgExport.rect(-1, activeModule.h - 1, activeModule.w + 2, 21);
    // pgExport keeps the default RGB mode, so this overlays black at alpha 75 of 255 to darken the
    // band; the text colour that follows is light grey at alpha 95.
    pgExport.fill(0, 0, 0, 75);
    pgExport.rect(-1, activeModule.h - 1, activeModule.w + 2, 22);
    pgExport.fill(255, 95);
    // The model credit is right-aligned and the program name left-aligned in the same 20-pixel
    // strip that starts at y = h.
    String credit = "Model: " + activeModule.title + " v" + activeModule.version;
    pgExport.textAlign(RIGHT, CENTER);
    pgExport.textFont(SansSerif12, 12);
    pgExport.text(credit, 0, activeModule.h, activeModule.w - 5, MARGIN);
    credit = "EMCCV Prototype " + EMCCV_VERSION;
    pgExport.textAlign(LEFT, CENTER);
    pgExport.text(credit, 5, activeModule.h, activeModule.w - 5, MARGIN);
    pgExport.noFill();
    pgExport.blendMode(BLEND);
    // The credits image is drawn 35 by 35 with its top left at (15, h - 50), inside the model area
    // just above the band.
    pgExport.image(IMG_CREDITS, MARGIN - 5, activeModule.h - 50, 35, 35);
    pgExport.endDraw();
  }

  /**
   * Puts every element's checked cache back to 0 so the next isActive() call on each one
   * recomputes. It walks elements only, which holds no files; files have no cache.
   */
  public void resetCheckedMarker() {
    for (Map.Entry<String, EMCCVMenuElement> element : elements.entrySet()) {
      EMCCVMenuElement e = element.getValue();
      e.checked = 0;
    }
  }

  /**
   * Discards the loaded module and builds a new one from modules/<moduleid>/config.xml. Every set,
   * aspect, style and file becomes an object whose undeclared attributes inherit from its XML
   * parent; files go into fileLayers by layer and menu elements into elements by id. It ends with
   * the INFO tab selected and the window resized to fit. An exception stops parsing where it
   * happened, and the catch only logs it.
   */
  public void initXML(String moduleid) {

    // reset data structures
    randomKeys.clear();
    // setList holds the INFO tab plus one entry per set, so without clearing a reload would append
    // a second copy of every tab.
    setList.clear();
    elements.clear();
    fileLayers.clear();
    graphics.clear();

    if (logging && logInitXML) {
      log.append(getTime() + "====================================\n");
    }
    if (logging && logInitXML) {
      log.append(getTime() + " INITIALIZING XML\n");
    }
    if (logging && logInitXML) {
      log.append(getTime() + "====================================\n");
    }

    // A fresh module object resets the title, version, logo and randomizecolor values left over
    // from a previously loaded module.
    activeModule = new EMCCVModule();
    activeModule.id = moduleid;

    // set paths
    CONFIGFILE = DIR_MODULES + activeModule.id + "/config.xml";
    DIR_EXT = DIR_MODULES + activeModule.id + "/ext/";
    DIR_MOD = DIR_MODULES + activeModule.id + "/mod/";
    DIR_ENTITIES = DIR_MODULES + activeModule.id + "/entities/";
    DIR_IMAGES = DIR_MODULES + activeModule.id + "/images/";
    DIR_DATA = DIR_MODULES + activeModule.id + "/data/";

    // adjust and set log directory
    setLogDirectory();

    try {
      // load config.xml
      xml = loadXML(CONFIGFILE);

      // load module values
      activeModule.title = xml.getString("title");
      // These are attributes of the root element; width and height set the model canvas that pg,
      // pgExport and updateView use.
      activeModule.version = xml.getString("version");
      activeModule.sDesc = xml.getString("sDesc");
      activeModule.authorid = xml.getString("authorid");
      activeModule.w = xml.getInt("width");
      activeModule.h = xml.getInt("height");
      // The logo comes from the module's own data folder as logo.png; drawInfoTab catches a
      // failure to draw it.
      activeModule.logo = loadImage(sketchPath(DIR_DATA + "logo.png"));
      // A missing randomizecolor attribute counts as true; any declared value other than "true"
      // turns it off for every set that doesn't override it.
      activeModule.randomizecolor = xml.getString("randomizecolor") == null
              || xml.getString("randomizecolor").equals("true");

      if (logging && logInitXML) {
        log.append(getTime() + " WIDTH: ").append(activeModule.w).append(", HEIGHT: ").append(activeModule.h).append("\n");
      }
      if (logging && logInitXML) {
        log.append(getTime() + logline);
      }

      // add info tab
      EMCCVSet infoset = new EMCCVSet();
      // The INFO tab sits at setList index 0 and has no XML behind it; drawAspectMenu shows the
      // module description for it, and the 0 key selects it.
      infoset.id = "setInfo";
      infoset.title = "INFO";
      infoset.buttonwidth = 60;
      setList.add(infoset);
      if (logging && logInitXML) {
        log.append(getTime() + " INFO tab added.\n");
      }

      // get all XML elements
      XML[] xmlSets = xml.getChildren("set");

      // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
      // SET
      // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
      for (XML xmlSet : xmlSets) {
        // Sets take only randomizecolor from the module; their other inheritable attributes start
        // from fixed defaults here and are handed down to their aspects.
        EMCCVSet set = new EMCCVSet();

        // 1. ATTRIBUTES WITHOUT INHERITANCE
        // A. id - required
        set.id = processStringAttribute(xmlSet, "id");
        // B. title
        set.title = processStringAttribute(xmlSet, "title", "unknown title");
        // C. disabled
        set.disabled = processBooleanAttribute(xmlSet, "disabled");
        // D. parent
        set.parent = processStringAttribute(xmlSet, "parent");
        // E. colormaster
        set.colormaster = processStringAttribute(xmlSet, "colormaster");
        // F. color
        set.colour = processColorAttribute(xmlSet, "color", color(255));
        // G. colorizable
        set.colorizable = processBooleanAttribute(xmlSet, "colorizable");
        // I. randomizecolor
        set.randomizecolor = processBooleanAttribute(xmlSet, "randomizecolor", activeModule.randomizecolor);
        // J. x
        set.x = processIntAttribute(xmlSet, "x");
        // K. y
        set.y = processIntAttribute(xmlSet, "y");
        // A w or h of 0 means natural image size in preparePG unless an aspect, style or file
        // below sets it.
        set.w = processIntAttribute(xmlSet, "w");
        set.h = processIntAttribute(xmlSet, "h");
        // buttonwidth is the tab width in pixels and defaults to MENUSET_W.
        set.buttonwidth = processIntAttribute(xmlSet, "buttonwidth", MENUSET_W);
        // L. layer
        set.layer = processFloatAttribute(xmlSet, "layer");
        // M. alwayson
        set.alwayson = processBooleanAttribute(xmlSet, "alwayson");
        // N. randomize
        set.randomize = processStringAttribute(xmlSet, "randomize");
        // O. probability
        set.probability = processIntAttribute(xmlSet, "probability", 75);
        // P. blendmode
        set.blendmode = processStringAttribute(xmlSet, "blendmode");
        // Q. flipped
        set.flipped = processBooleanAttribute(xmlSet, "flipped");
        // R. visible
        set.visible = processBooleanAttribute(xmlSet, "visible", false);
        // S. incognito
        set.incognito = processBooleanAttribute(xmlSet, "incognito", false);

        if (logging && logInitXML) {
          log.append(getTime() + logline);
        }

        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
        // ASPECT
        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
        XML[] xmlAspects = xmlSet.getChildren("aspect");
        // Each aspect starts from its set's colour, colormaster, position, size, layer,
        // probability, blendmode and flip; id, title, disabled, parent and randomize are never
        // inherited.
        for (XML xmlAspect : xmlAspects) {
          EMCCVAspect aspect = new EMCCVAspect();

          // 1. ATTRIBUTES WITHOUT INHERITANCE
          // A. id - required
          aspect.id = processStringAttribute(xmlAspect, "id");
          // B. title
          aspect.title = processStringAttribute(xmlAspect, "title", "unknown title");
          // C. disabled
          aspect.disabled = processBooleanAttribute(xmlAspect, "disabled");
          // D. parent
          aspect.parent = processStringAttribute(xmlAspect, "parent");
          // E. colormaster
          aspect.colormaster = processStringAttribute(xmlAspect, "colormaster", set.colormaster);
          // F. color
          aspect.colour = processColorAttribute(xmlAspect, "color", set.colour);
          // G. colorizable
          aspect.colorizable = processBooleanAttribute(xmlAspect, "colorizable", set.colorizable);
          // I. randomizecolor
          aspect.randomizecolor = processBooleanAttribute(xmlAspect, "randomizecolor", set.randomizecolor);
          // J. x
          aspect.x = processIntAttribute(xmlAspect, "x", set.x);
          // K. y
          aspect.y = processIntAttribute(xmlAspect, "y", set.y);
          aspect.w = processIntAttribute(xmlAspect, "w", set.w);
          aspect.h = processIntAttribute(xmlAspect, "h", set.h);
          // visible defaults to the set's visible or to the aspect's own alwayson, which itself
          // defaults to the set's, so with nothing declared an aspect starts hidden unless its set
          // says visible="true".
          aspect.visible = processBooleanAttribute(xmlAspect, "visible", set.visible
                  || processBooleanAttribute(xmlAspect, "alwayson", set.alwayson));
          aspect.incognito = processBooleanAttribute(xmlAspect, "incognito", false);
          // L. layer
          aspect.layer = processFloatAttribute(xmlAspect, "layer", set.layer);
          // M. alwayson
          aspect.alwayson = processBooleanAttribute(xmlAspect, "alwayson", set.alwayson);
          // N. randomize
          aspect.randomize = processStringAttribute(xmlAspect, "randomize");
          // O. probability
          aspect.probability = processIntAttribute(xmlAspect, "probability", set.probability);
          // P. blendmode
          aspect.blendmode = processStringAttribute(xmlAspect, "blendmode", set.blendmode);
          // Q. flipped
          aspect.flipped = processBooleanAttribute(xmlAspect, "flipped", set.flipped);

          // Records the enclosing set's id; isActive and isDisabled find the set through it.
          aspect.xmlParent = set.id;

          // alwayson forces visibility even when visible="false" was written.
          if (aspect.alwayson) {
            aspect.visible = true;
          }

          if (logging && logInitXML) {
            log.append(getTime() + logline);
          }

          // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
          // STYLE
          // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
          XML[] xmlStyles = xmlAspect.getChildren("style");
          for (XML xmlStyle : xmlStyles) {
            EMCCVStyle style = new EMCCVStyle();

            // 1. ATTRIBUTES WITHOUT INHERITANCE
            // A. id - required
            style.id = processStringAttribute(xmlStyle, "id");
            // B. title
            style.title = processStringAttribute(xmlStyle, "title", "unknown title");
            // C. disabled
            style.disabled = processBooleanAttribute(xmlStyle, "disabled");
            // D. parent
            style.parent = processStringAttribute(xmlStyle, "parent");
            // E. colormaster
            style.colormaster = processStringAttribute(xmlStyle, "colormaster", aspect.colormaster);
            // F. color
            style.colour = processColorAttribute(xmlStyle, "color", aspect.colour);
            // G. colorizable
            style.colorizable = processBooleanAttribute(xmlStyle, "colorizable", aspect.colorizable);
            // J. x
            style.x = processIntAttribute(xmlStyle, "x", aspect.x);
            // K. y
            style.y = processIntAttribute(xmlStyle, "y", aspect.y);
            style.w = processIntAttribute(xmlStyle, "w", aspect.w);
            style.h = processIntAttribute(xmlStyle, "h", aspect.h);
            // incognito is never inherited, for styles as for aspects.
            style.incognito = processBooleanAttribute(xmlStyle, "incognito", false);
            // L. layer
            style.layer = processFloatAttribute(xmlStyle, "layer", aspect.layer);
            // M. stylegroup
            style.stylegroup = processStringAttribute(xmlStyle, "stylegroup", "default");
            // P. blendmode
            style.blendmode = processStringAttribute(xmlStyle, "blendmode", aspect.blendmode);
            // Q. flipped
            style.flipped = processBooleanAttribute(xmlStyle, "flipped", aspect.flipped);
            // R. selected
            style.selected = processBooleanAttribute(xmlStyle, "selected", false);

            // Styles point to their aspect by id, which getColour and isActive follow upward.
            style.xmlParent = aspect.id;

            // add a new StyleGroup when necessary, to access styles quickly
            if (aspect.stylegroups.get(style.stylegroup) == null) {
              EMCCVStylegroup stylegroup = new EMCCVStylegroup(style.stylegroup);
              aspect.stylegroups.put(stylegroup.title, stylegroup);
            }

            if (logging && logInitXML) {
              log.append(getTime() + logline);
            }

            // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            // FILE
            // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            XML[] xmlFiles = xmlStyle.getChildren("file");
            // Files have no id, title or menu state; they inherit colour, position, size, layer,
            // blendmode and flip from their style and are reached only through style.files and
            // fileLayers.
            for (XML xmlFile : xmlFiles) {

              EMCCVFile file = new EMCCVFile();

              // D. parent
              file.parent = processStringAttribute(xmlFile, "parent");
              // E. colormaster
              file.colormaster = processStringAttribute(xmlFile, "colormaster", style.colormaster);
              // F. color
              file.colour = processColorAttribute(xmlFile, "color", style.colour);
              // G. colorizable
              file.colorizable = processBooleanAttribute(xmlFile, "colorizable", style.colorizable);
              file.x = processIntAttribute(xmlFile, "x", style.x);
              file.y = processIntAttribute(xmlFile, "y", style.y);
              file.w = processIntAttribute(xmlFile, "w", style.w);
              file.h = processIntAttribute(xmlFile, "h", style.h);
              // L. layer
              file.layer = processFloatAttribute(xmlFile, "layer", style.layer);
              // src
              file.src = processStringAttribute(xmlFile, "src");
              // blendmode
              file.blendmode = processStringAttribute(xmlFile, "blendmode", style.blendmode);
              // flipped
              file.flipped = processBooleanAttribute(xmlFile, "flipped", style.flipped);

              // Names the style, which preparePG's isActive() call and getColour() climb from.
              file.xmlParent = style.id;

              // add file to styles
              style.files.add(file);

              // add file to fileLayers
              // SORTED according to the layer number!
              if (fileLayers.size() == 0 || file.layer >= fileLayers.get(fileLayers.size() - 1).layer) {
                fileLayers.add(file);
              } else {
                for (int i = 0; i < fileLayers.size(); i++) {
                  if (fileLayers.get(i).layer > file.layer) {
                    fileLayers.add(i, file);
                    break;
                  }
                }
              }

              if (logging && logInitXML) {
                log.append(getTime() + logline);
              }
            }

            if (logging && logInitXML) {
              log.append(getTime() + " [INITXML] FILES added.\n");
            }

            // The first style put into a group is selected even without selected="true"; a later
            // style declaring selected="true" clears the group first and takes over. For styles A,
            // B (selected) and C in one group, A is picked, B replaces it, and C stays off.
            if (aspect.stylegroups.get(style.stylegroup).styles.size() == 0) {
              style.selected = true;
            } else {
              // deselect all other styles
              if (style.selected == true) {
                aspect.stylegroups.get(style.stylegroup).resetStyles();
              }
            }

            // add style to StyleGroup
            aspect.stylegroups.get(style.stylegroup).styles.put(style.id, style);

            // add style to global elements list
            if (elements.get(style.id) != null) {
              log.append(getTime() + " [INITXML] STYLE with ID = " + style.id + " already exists and will be overwritten!\n");
            }
            elements.put(style.id, style);
          }

          if (logging && logInitXML) {
            log.append(getTime() + " [INITXML] STYLES added.\n");
          }

          // add aspect to its set
          set.aspects.add(aspect.id);

          // add aspect to global elements list
          if (elements.get(aspect.id) != null) {
            log.append(getTime() + " [INITXML] ASPECT with ID = " + aspect.id
                    + " already exists and will be overwritten!\n");
          }
          elements.put(aspect.id, aspect);

          // Only non-empty randomize values register a shortcut, and a later element with the same
          // key takes it over.
          if (aspect.randomize != null && !aspect.randomize.isEmpty()) {

            if (randomKeys.get(aspect.randomize) != null) {
              log.append(getTime() + " [INITXML] ASPECT.randomize = " + aspect.randomize + " already exists and will be overwritten!\n");
            }
            randomKeys.put(aspect.randomize, aspect);
          }
        }

        if (logging && logInitXML) {
          log.append(getTime() + " [INITXML] ASPECTS added.\n");
        }

        // add set to global elements list
        if (elements.get(set.id) != null) {
          log.append(getTime() + " [INITXML] SET with ID = " + set.id + " already exists and will be overwritten!\n");
        }
        // The set is registered after its aspects, so a set whose id repeats an aspect id ends up
        // owning that id.
        elements.put(set.id, set);

        if (logging && logInitXML) {
          log.append(getTime() + " [INITXML] SET " + set.id + " added to elements list.\n");
        }

        if (set.randomize != null && !set.randomize.isEmpty()) {

          if (randomKeys.get(set.randomize) != null) {
            log.append(getTime() + " [INITXML] SET.randomize = " + set.randomize + " already exists and will be overwritten!\n");
          }
          randomKeys.put(set.randomize, set);
        }

        // add set to setList
        setList.add(set);

        if (logging && logInitXML) {
          log.append(getTime() + " [INITXML] SET " + set.id + " added to setList.\n");
        }

        // add set to ACTIVE MODULE
        activeModule.sets.add(set.id);

        if (logging && logInitXML) {
          log.append(getTime() + " [INITXML] SET " + set.id + " added to activeModule.sets.\n");
        }
      }

      if (logging && logInitXML) {
        log.append(getTime() + " [INITXML] SETS added: " + setList.size() + "\n");
      }

      // activate first set
      setList.get(0).selected = true;
      activeModule.activeSet = setList.get(0);

      if (logging && logInitXML) {
        log.append(getTime() + " [INITXML] ACTIVE MODULE = " + setList.get(0).id + "\n");
      }

      if (logging && logInitXML) {
        log.append(getTime() + "====================================\n");
      }
      if (logging && logInitXML) {
        log.append(getTime() + " DATA ANALYSIS\n");
      }
      if (logging && logInitXML) {
        log.append(getTime() + "====================================\n");
      }
      if (logging && logInitXML) {
        log.append(getTime() + " Number of XML elements: " + elements.size() + "\n");
      }
      if (logging && logInitXML) {
        log.append(getTime() + " Number of fileLayers: " + fileLayers.size() + "\n");
      }
      if (logging && logInitXML) {
        log.append(getTime() + "\n");
      }

      // save log if necessary
      log = printLog(log, "XML/");

      if (logging && logInitXML) {
        log.append(getTime() + "====================================\n");
      }
      if (logging && logInitXML) {
        log.append(getTime() + " LIST OF LAYERS\n");
      }
      if (logging && logInitXML) {
        log.append(getTime() + "====================================\n");
      }
      if (logging && logInitXML) {
        log.append(getTime() + " Number of fileLayers: " + fileLayers.size() + "\n");
      }
      if (logging && logInitXML) {
        log.append(getTime() + "\n");
      }
      if (logging && logInitXML) {
        for (EMCCVFile f : fileLayers) {
          log.append(getTime() + "[LAYER " + f.layer + "] " + f.src + "\n");
        }
      }

      // save list of layers if necessary
      if (logging && logInitXML) {
        log = printLog(log, "layers/");
      }

      // resize window according to module width and height
      updateView();
      int window_W = view_W + ASPECTMENU_W;
      int window_H = displayHeight - 120;
      surface.setSize(window_W, window_H);

    } catch (Exception e) {
      log.append(getTime() + "ERROR READING XML FILE\n");
    }
  }

  // **** XML attribute methods ****

  private String processStringAttribute(XML xml, String attribute) {
    // Returns the attribute trimmed, with runs of spaces collapsed to one, or null when it is
    // absent; "  a  and   b " becomes "a and b". checkParents depends on this single spacing when
    // it splits on ", " and " ".
    String result = null;
    if (xml.getString(attribute) != null) {
      if (logging && logInitXML) {
        log.append(getTime() + xml.getName() + " " + attribute + " = " + xml.getString(attribute) + "\n");
      }
      result = xml.getString(attribute).trim().replaceAll(" +", " "); // gets the strings, replaces multiple spaces
      // with one, and trims white-space at the end
    } else {
      if (logging && logInitXML) {
        log.append(getTime() + xml.getName() + " " + attribute + " not declared.\n");
      }
    }
    return result;
  }

  /**
   * Same normalisation, but an absent attribute takes the inherited value unchanged, which may
   * itself be null.
   */
  private String processStringAttribute(XML xml, String attribute, String inherited) {
    String result = null;
    if (xml.getString(attribute) != null) {
      if (logging && logInitXML) {
        log.append(getTime() + xml.getName() + " " + attribute + " = " + xml.getString(attribute) + "\n");
      }
      result = xml.getString(attribute).trim().replaceAll(" +", " "); // gets the strings, replaces multiple spaces
      // with one, and trims white-space at the end
    } else if (inherited != null) {
      if (logging && logInitXML) {
        log.append(getTime() + xml.getName() + " " + attribute + " = " + inherited + " (inherited)\n");
      }
      result = inherited;
    } else {
      if (logging && logInitXML) {
        log.append(getTime() + xml.getName() + " " + attribute + " not declared.\n");
      }
    }
    return result;
  }

  /**
   * Only the exact text "true" yields true; "TRUE" or "yes" yield false. An absent attribute gives
   * false, except colorizable, which defaults to true.
   */
  private boolean processBooleanAttribute(XML xml, String attribute) {
    boolean result = false;

    // check for default cases
    if (attribute == "colorizable") {
      result = true;
    }

    if (xml.getString(attribute) != null) {
      result = xml.getString(attribute).equals("true");
    }

    if (logging && logInitXML) {
      log.append(getTime() + xml.getName() + " " + attribute + " = " + result + "\n");
    }

    return result;
  }

  /**
   * With an inherited value the colorizable default is overwritten in both branches, so only the
   * declared or the inherited value decides.
   */
  private boolean processBooleanAttribute(XML xml, String attribute, boolean inherited) {
    boolean result = false;

    // check for default cases
    if (attribute == "colorizable") {
      result = true;
    }

    if (xml.getString(attribute) != null) {
      if (logging && logInitXML) {
        log.append(getTime() + xml.getName() + " " + attribute + " = " + xml.getString(attribute) + "\n");
      }
      result = xml.getString(attribute).equals("true");
    } else {
      if (logging && logInitXML) {
        log.append(getTime() + xml.getName() + " " + attribute + " = " + inherited + " (inherited)\n");
      }
      result = inherited;
    }

    return result;
  }

  /**
   * Reads "#RRGGBB" by dropping the first character and prefixing an opaque alpha, so "#336699"
   * becomes 0xFF336699. The first character is dropped whatever it is, and a value that doesn't
   * parse as hex leaves white.
   */
  private int processColorAttribute(XML xml, String attribute, int inherited) {
    int result = color(255); // just in case something goes wrong, we return a white color
    if (xml.getString(attribute) != null) {
      try {
        result = unhex("FF" + xml.getString(attribute).substring(1));
        if (logging && logInitXML) {
          log.append(getTime() + xml.getName() + " " + attribute + " = " + hex(result) + "\n");
        }
      } catch (Exception e) {
        log.append(getTime() + xml.getName() + " " + attribute + " = " + hex(result) + " (declaration illegal)\n");
      }
    } else { // inherit from parent
      if (logging && logInitXML) {
        log.append(getTime() + xml.getName() + " " + attribute + " = " + hex(inherited) + " (inherited)\n");
      }
      result = inherited;
    }
    return result;
  }

  /**
   * Layers are floats, so layer="2.5" places a file between layers 2 and 3 in fileLayers; an
   * absent value gives 0.
   */
  private float processFloatAttribute(XML xml, String attribute) {
    float result = 0;
    if (xml.getString(attribute) != null) {
      result = xml.getFloat(attribute);
    }
    if (logging && logInitXML) {
      log.append(getTime() + xml.getName() + " " + attribute + " = " + result + "\n");
    }
    return result;
  }

  /**
   * An absent attribute takes the parent's layer, so a file without its own layer draws at its
   * style's.
   */
  private float processFloatAttribute(XML xml, String attribute, float inherited) {
    float result = 0;
    if (xml.getString(attribute) != null) {
      result = xml.getFloat(attribute);
      if (logging && logInitXML) {
        log.append(getTime() + xml.getName() + " " + attribute + " = " + xml.getString(attribute) + "\n");
      }
    } else {
      result = inherited;
      if (logging && logInitXML) {
        log.append(getTime() + xml.getName() + " " + attribute + " = " + inherited + " (inherited)\n");
      }
    }
    return result;
  }

  /**
   * An absent attribute gives 0, which for w and h means natural size.
   */
  private int processIntAttribute(XML xml, String attribute) {
    int result = 0;
    if (xml.getString(attribute) != null) {
      result = xml.getInt(attribute);
    }
    if (logging && logInitXML) {
      log.append(getTime() + xml.getName() + " " + attribute + " = " + result + "\n");
    }
    return result;
  }

  /**
   * An absent attribute takes the parent's value, so position and size cascade from set down to
   * file.
   */
  private int processIntAttribute(XML xml, String attribute, int inherited) {
    int result = 0;
    if (xml.getString(attribute) != null) {
      if (logging && logInitXML) {
        log.append(getTime() + xml.getName() + " " + attribute + " = " + xml.getString(attribute) + "\n");
      }
      result = xml.getInt(attribute);
    } else {
      if (logging && logInitXML) {
        log.append(getTime() + xml.getName() + " " + attribute + " = " + inherited + " (inherited)\n");
      }
      result = inherited;
    }
    return result;
  }

  // **** EMCCV methods ****

  public static boolean checkParents(String parents) {

    // Evaluates a parent condition against the current isActive() states; null means no condition
    // and yields true. A list joined by ", " is a conjunction of prerequisites; inside one, ids
    // joined by and/or fold strictly left to right with no precedence, and ! negates an id. An
    // unknown id is logged and leaves the result as computed so far.
    boolean bResult = true;

    if (parents != null) {
      // A comma or a space marks a compound condition; a lone id, with or without !, goes to the
      // else branch.
      if (parents.contains(",") || parents.contains(" ")) {
        // Processing's split with a string delimiter cuts at each exact ", ", so "a and b, c or d"
        // yields "a and b" and "c or d".
        String[] prerequisites = split(parents, ", ");

        if (logging && logInfo) {
          log.append(getTime() + "[DRAW][IS ACTIVE][CHECK MULTIPLE PARENTS] " + parents + ": " + prerequisites.length
                  + " statement(s)\n");
        }

        for (String prereq : prerequisites) {
          if (prereq.contains(" ")) {
            String[] words = split(prereq, " ");

            EMCCVMenuElement tempParent = null;
            boolean tempActive = true;
            String tempOperator = "";
            boolean prevWordWasId = false; //prevent things like "id and id id"

            if (logging && logInfo) {
              log.append(getTime() + "      ");
            }

            // Words are expected to alternate id, operator, id: tempActive holds the fold so far,
            // tempOperator the pending operator, and prevWordWasId rejects an operator that
            // doesn't follow an id.
            for (String word : words) {
              if (word.equals("and") || word.equals("or")) {
                if (!prevWordWasId) {
                  log.append(getTime() + "Expecting ID before operator. Prerequisite ignored.\n");
                  break;
                } else {
                  tempOperator = word;
                  prevWordWasId = false;
                }

                if (logging && logInfo) {
                  log.append(getTime() + " " + word + " ");
                }
              } else {
                EMCCVMenuElement parent;
                boolean invert = false; // invert prerequisite

                // A word containing ! is negated and loses its first character, so "!hat" looks up
                // "hat".
                if (word.contains("!")) { // prerequisites with "!" require the parent to be NOT active to be true

                  parent = elements.get(word.substring(1));
                  invert = true;

                } else {
                  parent = elements.get(word);
                }

                if (parent == null) {
                  log.append(getTime() + word + " id not a valid ID. Prerequisite ignored.\n");
                  break;

                } else {

                  // print log
                  if (logInfo && invert) {
                    log.append(getTime() + word + " (" + parent.isActive() + ")\n");
                  }
                  if (logInfo && !invert) {
                    log.append(getTime() + word + " (" + !parent.isActive() + ")\n");
                  }

                  // The first id seeds the fold with its effective value.
                  if (tempParent == null) {
                    tempParent = parent;

                    if (invert == true) {
                      tempActive = tempActive && !parent.isActive();
                    } else {
                      tempActive = tempActive && parent.isActive();
                    }

                    prevWordWasId = true;
                  } else {
                    if (tempOperator.isEmpty()) {
                      log.append(getTime() + "Got multiple IDs (at " + word + ") but no operator. Prerequisite ignored.\n");
                      break;
                    } else {
                      if (tempOperator.equals("and")) {
                        // != binds tighter than && and ||, so this is tempActive && (isActive XOR
                        // invert). For "a or b and c" with a true, b false and c false: a gives
                        // true, "or b" keeps true, "and c" gives false, so the result is (a or b)
                        // and c.
                        tempActive = tempActive && parent.isActive() != invert;

                      } else if (tempOperator.equals("or")) {
                        tempActive = tempActive || parent.isActive() != invert;
                      } else {
                        log.append(getTime() + "Expecting operator 'and/or' between IDs. Got " + word
                                + " instead. Prerequisite ignored.\n");
                      }
                    }
                    // Clearing the operator makes a following id without an operator count as an
                    // error.
                    tempOperator = "";
                    prevWordWasId = true;
                  }
                }
              }
            }

            // Each prerequisite's fold is ANDed into the result, so every comma-separated part
            // must hold.
            bResult = bResult && tempActive;
          }

          if (logging && logInfo) {
            log.append(getTime() + "[DRAW][IS ACTIVE][PREREQ] " + prereq + " (active: " + bResult + ")\n");
          }
        }
      } else {
        EMCCVMenuElement parent;
        boolean invert = false;

        // A ! anywhere inverts the looked-up element's state and drops the first character: "!hat"
        // is true exactly when hat is inactive.
        if (parents.contains("!")) { // Parents with "!" require the parent to be NOT active to be true

          parent = elements.get(parents.substring(1));
          invert = true;

        } else {
          parent = elements.get(parents);
        }
        // An unknown id leaves the result true, so the element behaves as if it had no condition.
        if (parent != null) {
          bResult = bResult && parent.isActive();

          if (invert == true) {
            bResult = !bResult;
          }

          if (logging && logInfo) {
            log.append(getTime() + "[DRAW][IS ACTIVE][CHECK SINGLE PARENTS] " + parent.id + " active: " + bResult + "\n");
          }
        } else {
          log.append(getTime() + parents + " id not a valid ID.\n");
        }
      }

    }
    return bResult;
  }

  /**
   * Covers the left panel below IMG_Y with the active grey and writes the message from the menu's
   * first row, wrapped to the panel width minus margins; the model area to the right is left
   * untouched.
   */
  public void drawAlert(String message) {
    textAlign(LEFT, TOP);

    fill(GUI_ACTIVE);
    rect(0, IMG_Y, ASPECTMENU_W, (height - IMG_Y));

    fill(GUI_TEXT);
    text(message, MARGIN, ASPECTMENU_Y, ASPECTMENU_W - (2 * MARGIN), height - IMG_Y - (2 * MARGIN));
  }

  /**
   * Builds a new SimpleDateFormat per call, as the class keeps mutable state.
   */
  public static String getTime() {
    SimpleDateFormat sdf = new SimpleDateFormat("[yyyyMMdd-HH:mm:ss] ");
    return sdf.format(new Date());
  }

  /**
   * Second-resolution stamp used as the file name for logs, captures and saved entities; two
   * writes to the same folder within one second share a name, and the later one replaces the
   * earlier.
   */
  public static String getDateTime() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    return sdf.format(new Date());
  }

  /**
   * Rebuilds moduleids from the subfolders of modules/ that hold a config.xml; a missing modules
   * folder makes listFiles return null and leaves the list empty. File.listFiles gives no
   * particular order, so the dashboard button order follows the file system.
   */
  public void loadModuleIDs() {
    moduleids.clear();

    File dir = new File(sketchPath(DIR_MODULES));
    File[] files = dir.listFiles();
    if (logging && logInfo) {
      log.append(getTime() + "[LOAD MODULES] Number of files/directories found: " + (files != null ? files.length : 0) + "\n");
    }
    moduleids = new ArrayList<String>();
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          String filename = file.getName();
          if (logging && logInfo) {
            log.append(getTime() + "[LOAD MODULES] Folder found: " + filename + "\n");
          }
          File config = new File(sketchPath(DIR_MODULES + filename + "/config.xml"));
          if (config.isFile()) {
            moduleids.add(filename);
            if (logging && logInfo) {
              log.append(getTime() + "[LOAD MODULES] Config found.\n");
            }
          }
        }
      }
    }
  }

  /**
   * Appends 30 fixed opaque colours to the picker palette; it is called once, from setup, since
   * each call appends another full copy.
   */
  public void loadPalette() {
    COLOURS_50BRI.add(unhex("FFff0000"));
    COLOURS_50BRI.add(unhex("FFff4000"));
    COLOURS_50BRI.add(unhex("FFff8000"));
    COLOURS_50BRI.add(unhex("FFffbf00"));
    COLOURS_50BRI.add(unhex("FFffff00"));
    COLOURS_50BRI.add(unhex("FFbfff00"));
    COLOURS_50BRI.add(unhex("FF80ff00"));
    COLOURS_50BRI.add(unhex("FF40ff00"));
    COLOURS_50BRI.add(unhex("FF00ff00"));
    COLOURS_50BRI.add(unhex("FF00ff40"));
    COLOURS_50BRI.add(unhex("FF00ff80"));
    COLOURS_50BRI.add(unhex("FF00ffbf"));
    COLOURS_50BRI.add(unhex("FF00ffff"));
    COLOURS_50BRI.add(unhex("FF00bfff"));
    COLOURS_50BRI.add(unhex("FF0080ff"));
    COLOURS_50BRI.add(unhex("FF0040ff"));
    COLOURS_50BRI.add(unhex("FF0000ff"));
    COLOURS_50BRI.add(unhex("FF4000ff"));
    COLOURS_50BRI.add(unhex("FF8000ff"));
    COLOURS_50BRI.add(unhex("FFbf00ff"));
    COLOURS_50BRI.add(unhex("FFff00ff"));
    COLOURS_50BRI.add(unhex("FFff00bf"));
    COLOURS_50BRI.add(unhex("FFff0080"));
    COLOURS_50BRI.add(unhex("FFff0040"));
    COLOURS_50BRI.add(unhex("FFffffff"));
    COLOURS_50BRI.add(unhex("FFcccccc"));
    COLOURS_50BRI.add(unhex("FF999999"));
    COLOURS_50BRI.add(unhex("FF666666"));
    COLOURS_50BRI.add(unhex("FF333333"));
    COLOURS_50BRI.add(unhex("FF000000"));

    if (logging && logInfo) {
      log.append(getTime() + "[SETUP] Palettes loaded.\n");
    }
  }

  /**
   * Loads the fixed GUI images from data/images under the sketch; all modules share them, and they
   * are loaded once in setup.
   */
  public void loadIcons() {
    IMG_LOGO = loadImage(dataPath("images/gui/logo.png"));
    IMG_CREDITS = loadImage(dataPath("images/gui/credits.png"));
    IMG_GRADIENT_HUE = loadImage(dataPath("images/gui/gradient_hue.png"));
    IMG_GRADIENT_SAT = loadImage(dataPath("images/gui/gradient_sat.png"));
    IMG_GRADIENT_BRI = loadImage(dataPath("images/gui/gradient_bri.png"));

    ICON_CHECK = loadImage(dataPath("images/icons/16/check.png"));
    ICON_LINK = loadImage(dataPath("images/icons/16/link.png"));
    ICON_SETTINGS = loadImage(dataPath("images/icons/16/settings.png"));

    ICON_FIRST = loadImage(dataPath("images/icons/24/first.png"));
    ICON_UP = loadImage(dataPath("images/icons/24/up.png"));
    ICON_DOWN = loadImage(dataPath("images/icons/24/down.png"));
    ICON_LAST = loadImage(dataPath("images/icons/24/last.png"));

    if (logging && logInfo) {
      log.append(getTime() + "[SETUP] Icons loaded.\n");
    }
  }

  /**
   * Creates the 13 toolbar tools at fixed x positions: icons are 32 wide and 42 apart within three
   * groups (20 to 104, 166 to 418, 480 to 564), with wider gaps between groups. Each constructor
   * registers its tool in EMCCVTool.tools, so calling this again would register a second set.
   */
  public void loadTools() {
    TOOL_LOAD = new EMCCVTool(MARGIN, "Load Entity", loadImage(dataPath("images/icons/32/load.png")));
    TOOL_SAVE = new EMCCVTool(62, "Save Entity",
            loadImage(dataPath("images/icons/32/save.png")));
    TOOL_CAPTURE = new EMCCVTool(104, "Capture Image",
            loadImage(dataPath("images/icons/32/capture.png")));

    TOOL_COLORLINK = new EMCCVTool(166, "Color Link",
            loadImage(dataPath("images/icons/32/colorlink.png")));
    TOOL_COLORCHAIN = new EMCCVTool(208, "Color Chain",
            loadImage(dataPath("images/icons/32/colorchain.png")));
    TOOL_COLLAPSE = new EMCCVTool(250, "Collapse",
            loadImage(dataPath("images/icons/32/collapse.png")));
    TOOL_RANDOMIZE = new EMCCVTool(292, "Randomize",
            loadImage(dataPath("images/icons/32/randomize.png")));
    TOOL_RANDOMIZECOLOR = new EMCCVTool(334, "Randomize Color",
            loadImage(dataPath("images/icons/32/randomizecolor.png")));
    TOOL_COLORSHIFT = new EMCCVTool(376, "Color Shift",
            loadImage(dataPath("images/icons/32/colorshift.png")));
    TOOL_GLOBALMODE = new EMCCVTool(418, "Global Mode",
            loadImage(dataPath("images/icons/32/globalmode.png")));

    TOOL_LOG = new EMCCVTool(480, "Log", loadImage(dataPath("images/icons/32/log.png")));
    TOOL_RELOAD = new EMCCVTool(522, "Reload", loadImage(dataPath("images/icons/32/reload.png")));
    TOOL_DASH = new EMCCVTool(564, "Dash", loadImage(dataPath("images/icons/32/close.png")));

    // Log starts inactive, matching logging being false; a click flips both together.
    TOOL_LOG.active = false;

    if (logging && logInfo) {
      log.append(getTime() + "[SETUP] Tools loaded.\n");
    }
  }

  /**
   * Lays out the thumbnails in EMCCVThumb.thumbs left to right from (20, 155), 154 pixels apart,
   * starting a new row once x passes width - 172; at width 800 that gives four per row. Each call
   * reloads every PNG from the entities folder and stores its position for the hit tests in
   * mouseMoved and processThumbnailClick.
   */
  public void loadThumbnails() {
    fill(GUI_ACTIVE);
    rect(0, IMG_Y, width, height - IMG_Y);

    int x = MARGIN;
    int y = ASPECTMENU_Y;

    if (logging && logActions) {
      log.append(getTime() + "[DRAW][LOAD] Number of thumbs in list: " + EMCCVThumb.thumbs.size() + "\n");
    }

    for (int i = 0; i < EMCCVThumb.thumbs.size(); i++) {
      EMCCVThumb thumb = EMCCVThumb.thumbs.get(i);

      thumb.x = x;
      thumb.y = y;

      PImage img = loadImage(sketchPath(DIR_ENTITIES + thumb.SRC + ".png"));

      if (logging && logGui) {
        log.append(getTime() + "[DRAW][LOAD] drawing: SRC = " + thumb.SRC + "\n");
      }
      if (logging && logGui) {
        log.append(getTime() + "[DRAW][LOAD]            x = " + thumb.x + "\n");
      }
      if (logging && logGui) {
        log.append(getTime() + "[DRAW][LOAD]            y = " + thumb.y + "\n");
      }

      // draw thumbnail
      fill(GUI_VIEW);
      rect(x, y, thumb.W, thumb.H);
      noTint();
      image(img, x, y);

      x = x + thumb.W + 2;

      if (x > width - thumb.W - MARGIN) {
        if (logging && logGui) {
          log.append(getTime() + "[DRAW][LOAD] NEW ROW\n");
        }
        x = MARGIN;
        y = y + thumb.H + 2;
      }
    }
  }

  /**
   * Writes the buffer to logs/<logDirectory>/<directory><timestamp>.txt when it is not empty and
   * always returns an empty builder, which callers assign back to log.
   */
  public StringBuilder printLog(StringBuilder log, String directory) {
    if (log.length() > 0) {
      String filename = "logs/" + logDirectory + "/" + directory + getDateTime() + ".txt";
      PrintWriter output = createWriter(filename);
      output.println(log);
      output.flush();
      output.close();
    }
    return new StringBuilder();
  }

  /**
   * Groups log files by module id and day, or under _dashboard while no module is loaded; initXML
   * calls this again once the id is set.
   */
  public static void setLogDirectory() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    if (activeModule.id != null && !activeModule.id.isEmpty()) {
      logDirectory = activeModule.id + "/" + sdf.format(new Date());
    } else {
      logDirectory = "_dashboard/" + sdf.format(new Date());
    }
  }

  // Classes
  public abstract static class EMCCVElement {

    /**
     * Parent condition string for checkParents; parsed elements get null here when the XML omits
     * it, since the attribute helpers return null for absent attributes.
     */
    public String parent = ""; //optional
    public String xmlParent; // required - all elements have a parent except set, which is root
    public String colormaster; // id of the element whose colour is used
    /**
     * An int in the sketch's HSB 255 colour mode as produced by color() or unhex; for styles and
     * files getColour uses their aspect's colour instead of this field.
     */
    public int colour;
    public boolean colorizable = true;
    /**
     * Anything other than "multiply" draws with normal blending in preparePG.
     */
    public String blendmode = "blend"; // default: blend
    public boolean flipped = false; // default: false

    // position and dimensions in relation to position of the set
    public int x = 0;
    public int y = 0;
    /**
     * A w or h of 0 means the file is drawn at its natural size.
     */
    public int w = 0;
    public int h = 0;

    /**
     * In every menu element this char is hidden by the String field of the same name declared in
     * EMCCVMenuElement.
     */
    public char randomize;
    /**
     * Sort key for fileLayers; larger values draw later and therefore on top.
     */
    public float layer;

    // **** abstract methods

    public abstract boolean isActive();

    // **** methods

    public EMCCVElement getColormaster() {
      // Looks the colormaster id up in elements; an unknown id gives null.
      return elements.get(colormaster);
    }

    /**
     * Gives null for sets, whose xmlParent is never assigned, and for an id not present in
     * elements.
     */
    public EMCCVMenuElement getXMLParent() {
      return elements.get(xmlParent);
    }

    /**
     * Sets and aspects answer with their own colour; any other element asks its xmlParent, so a
     * file resolves through its style to the aspect. A dangling xmlParent id makes the lookup
     * null, and the call throws NullPointerException.
     */
    public int getColour() {

      if (this instanceof EMCCVSet || this instanceof EMCCVAspect) {
        return colour;
      } else {
        return elements.get(xmlParent).getColour();
      }
    }
  }

  public abstract static class EMCCVMenuElement extends EMCCVElement {

    // common attributes of modules, sets, aspects and styles

    public String id;
    public String title = "unknown title";

    /**
     * Sets and aspects marked incognito are left out of the tabs and the aspect menu, but their
     * files still draw in the model.
     */
    public boolean incognito = false;

    public boolean disabled = false;

    // a value of 0 means isActive() has not been run yet, 1 true, -1 false
    public int checked = 0;

    public String randomize; // only used by EMCCVSet, EMCCVAspect

    // **** abstract methods
    public abstract void toggleState(); // allow different toggle behavior

    public abstract void randomize();

    // **** methods

    public boolean isDisabled() {
      // Disabled means greyed out in the menu: the disabled flag or a failing parent condition;
      // the element's own visible or selected state is not consulted.
      if (disabled || !checkParents(parent)) {
        return true;
      } else {
        return false;
      }
    }
  }

  public static class EMCCVModule extends EMCCVMenuElement {

    // attributes
    String id = null;
    /**
     * These id and title declarations hide the inherited fields, so code reading them through an
     * EMCCVMenuElement reference, such as button.ELEMENT.title, sees the inherited values instead.
     */
    String title = "Extendable Modular Creative Concept Visualizer";
    String authorid = "unknown";
    String version = "";
    String sDesc = "";
    String lDesc = "";
    PImage logo;
    /**
     * Module-wide default for randomizecolor, read from the config root and handed to each set.
     */
    boolean randomizecolor = true;

    public boolean selected = false;

    public ArrayList<String> sets = new ArrayList<>(); // IDs of the sets, for aspects see Set.aspects

    /**
     * The set whose tab is selected; drawMenuSets reassigns it to the selected set on each tab
     * redraw, and index 0 of setList is the INFO tab.
     */
    public EMCCVSet activeSet; // active set

    @Override
    public void toggleState() {
      selected = !selected;
    }

    @Override
    public boolean isActive() {

      // A module is active whenever it isn't disabled; the cache adds nothing beyond that.
      if (logging && logInfo) {
        log.append(getTime() + "[DRAW][IS ACTIVE][MODULE] id - " + this.id + "\n");
      }

      if (disabled) {
        return false;
      } else {

        if (checked == 0) {
          boolean bResult = !disabled;

          if (bResult) {
            checked = 1;
          } else {
            checked = -1;
          }
        }
        if (checked == 1) {
          return true;
        } else {
          return false;
        }
      }
    }

    @Override
    public void randomize() {
      // Re-rolls each set listed in sets; the INFO tab is not in that list.
      for (String setID : sets) {
        EMCCVSet set = (EMCCVSet) elements.get(setID);
        if (set != null) {
          set.randomize();
        }
      }
    }
  }

  public static class EMCCVSet extends EMCCVMenuElement {
    // attributes
    public int buttonwidth = MENUSET_W; // width of the set button
    /**
     * Percentage chance that an aspect stays visible on randomize; aspects inherit it as their
     * default.
     */
    public int probability = 75; // randomize probability
    /**
     * Handed to the set's aspects as their default visible value.
     */
    public boolean visible = true;

    public boolean selected = false; // default: false
    public boolean alwayson = false;
    public boolean randomizecolor = true; // default: true

    // aspects
    public ArrayList<String> aspects = new ArrayList<>(); // IDs of the aspects
    public EMCCVAspect activeAspect; // aspect whose styles are shown

    // aspects panel
    public int position = 0;
    public int offset = 0; // first position for positions > then capacity
    public int capacity = 0; // number of total position the scrollable canvas can show

    public boolean scrollable = false; // when numberofpositions > capacity then true, else false

    // different toolbar settings
    public boolean colorlink = false;
    /**
     * colorlink, colorchain and collapse are per-set tool states; selecting a tab copies them into
     * the tools unless Global Mode is on.
     */
    public boolean colorchain = false;
    public boolean collapse = true;

    @Override
    public void toggleState() {
      selected = !selected;
    }

    @Override
    public boolean isActive() {

      // A set is active unless disabled or its parent condition fails; a parent string containing
      // the set's own id with a space on both sides is skipped, so set "arm" with parent "x or arm
      // or y" ignores the condition.
      if (logging && logInfo) {
        log.append(getTime() + "[DRAW][IS ACTIVE][SET] id - " + this.id + "\n");
      }

      if (disabled) {
        return false;
      } else {

        if (checked == 0) {
          boolean bResult = true;

          if (this.parent != null && !this.parent.equals("")
                  && !this.parent.contains(" " + this.id + " ")) { //allow to have an unneccessary parent statement resembling the ID

            bResult = checkParents(this.parent);
          }

          bResult = bResult && !disabled;

          if (bResult) {
            checked = 1;
          } else {
            checked = -1;
          }
        }
        if (checked == 1) {
          return true;
        } else {
          return false;
        }
      }
    }

    @Override
    public void randomize() {
      // Re-rolls each aspect's styles, then its visibility: nextInt(100) gives 0..99 and the
      // aspect is hidden when the draw exceeds probability, so probability 75 hides it on 76..99
      // and keeps it 76 times in 100. alwayson aspects stay visible.
      for (String aspectID : aspects) {
        EMCCVAspect aspect = (EMCCVAspect) elements.get(aspectID);
        if (aspect != null) {
          aspect.randomize();

          // aspect visibility
          int r = random.nextInt(100);
          if (aspect.alwayson == false && r > aspect.probability) {
            aspect.visible = false;
          } else {
            aspect.visible = true;
          }
        }
      }
    }

    /**
     * Draws this set's aspect rows into pa from offset on and registers a button in the shared
     * buttonList for each control: a visibility checkbox, an optional colour-chain link, a cog
     * when the aspect has more than one style, and a swatch for colorizable aspects without a
     * colormaster. The aspect that equals activeAspect is expanded with one row per style. Finally
     * it decides whether the scroll strip is shown.
     */
    public void drawAspectMenu(PApplet pa) {
      int y = ASPECTMENU_Y;

      // Rows that fit below y 155 at 22 pixels each; a height of 900 gives 745 / 22 = 33.
      capacity = (pa.height - ASPECTMENU_Y) / ASPECTMENU_D;

      // ######## C. DRAW ASPECTMENU ASPECTS ########
      for (int i = 0; i < this.aspects.size(); i++) {

        // offset skips whole aspects by list index, so an expanded aspect's styles never start
        // part way down.
        if (i >= offset) {

          String aspectID = this.aspects.get(i);
          EMCCVAspect aspect = (EMCCVAspect) elements.get(aspectID);
          if (aspect != null && aspect.incognito == false) {

            // With Collapse on, disabled aspects are left out entirely; with it off they are drawn
            // greyed.
            if (!aspect.isDisabled() || !TOOL_COLLAPSE.active) {

              // draw checkbutton
              if (aspect.isDisabled()) {
                pa.fill(GUI_DISABLED);
              } else {
                pa.fill(GUI_ENABLED);
              }
              pa.rect(MARGIN, y, CONTROLSIZE, CONTROLSIZE, MENURADIUS);

              // draw visual button
              if (aspect.visible) {
                // The check is drawn dim when the aspect is disabled or always on, because
                // clicking it changes nothing in those cases.
                if (aspect.isDisabled() || aspect.alwayson == true) {
                  pa.tint(GUI_SELECTED_DIS);
                } else {
                  pa.tint(GUI_SELECTED);
                }
                pa.image(ICON_CHECK, MARGIN, y);
              }

              // define checkbutton button
              EMCCVButton checkbox = new EMCCVButton(MARGIN, y, CONTROLSIZE, CONTROLSIZE, aspect);
              buttonList.add(checkbox);

              // draw colorchains link button
              if (TOOL_COLORCHAIN.active && aspect.colorizable) {

                if (aspect.colorchain) {
                  pa.tint(255);
                } else {
                  pa.tint(GUI_SELECTED);
                }

                pa.image(ICON_LINK, LINK_X, y);
                EMCCVButton link = new EMCCVButton(LINK_X, y, CONTROLSIZE, CONTROLSIZE, "link", aspect);
                buttonList.add(link);
              }

              // draw settings cog
              if (aspect.getNumberOfChildren() > 1) {

                if (aspect.isDisabled()) {
                  pa.tint(GUI_SELECTED_DIS);
                } else {
                  pa.tint(GUI_SELECTED);
                }

                int tempX = LINK_X;
                if (TOOL_COLORCHAIN.active) {
                  tempX = COG_X;
                }

                pa.image(ICON_SETTINGS, tempX, y);
                EMCCVButton cog = new EMCCVButton(tempX, y, CONTROLSIZE, CONTROLSIZE, "cog", aspect);
                buttonList.add(cog);
              }

              // draw aspect title
              if (aspect.isDisabled()) {
                pa.fill(GUI_TEXT_DIS);
              } else {
                pa.fill(GUI_TEXT);
              }
              pa.text(aspect.title, getAspectTitleX(), y - 2, getAspectTitleW(), CONTROLSIZE);

              // draw colorpicker button
              if (aspect.colorizable && (aspect.colormaster == null || aspect.colormaster.equals(""))) {
                // draw colorpicker button
                pa.fill(aspect.colour);

                // The outline is the same colour with brightness raised by 15.
                pa.stroke(pa.hue(aspect.colour), pa.saturation(aspect.colour), pa.brightness(aspect.colour) + 15);
                pa.rect(CP_X, y, CONTROLSIZE - 2, CONTROLSIZE - 2, MENURADIUS);

                // define colorpicker button
                EMCCVButton cp = new EMCCVButton(CP_X, y, CONTROLSIZE, CONTROLSIZE, "cp", aspect);
                buttonList.add(cp);
              }

              pa.noStroke();
              y += ASPECTMENU_D;

              // draw all styles if aspect is active
              if (aspect == activeAspect && aspect.getNumberOfChildren() > 1) {

                for (Map.Entry<String, EMCCVStylegroup> entry : aspect.stylegroups.entrySet()) {

                  pa.fill(0, 0, 100, 50);
                  pa.rect(0, y - 3, ASPECTMENU_W, 1);
                  y++; // add separator

                  for (Map.Entry<String, EMCCVStyle> style : entry.getValue().styles.entrySet()) {

                    pa.fill(0, 0, 255, 15);
                    pa.rect(0, y - 3, ASPECTMENU_W, ASPECTMENU_D); // draw background
                    EMCCVStyle emccvStyle = style.getValue();

                    // draw background circle
                    if (emccvStyle.isDisabled()) {
                      pa.fill(GUI_DISABLED);
                    } else {
                      pa.fill(GUI_ENABLED);
                    }
                    // With ellipseMode CORNER the 16-pixel circle's top left is at (titleX - 19,
                    // y), and the selected dot of size 8 is inset by (16 - 8) / 2 = 4 on each
                    // side.
                    pa.ellipse(getAspectTitleX() - CONTROLSIZE - 3, y, CONTROLSIZE, CONTROLSIZE);

                    // draw visual button
                    if (emccvStyle.selected) {
                      if (emccvStyle.isDisabled()) {
                        pa.fill(GUI_SELECTED_DIS);
                      } else {
                        pa.fill(GUI_SELECTED);
                      }

                      int size = 8;
                      pa.ellipse(getAspectTitleX() - CONTROLSIZE - 3 + (CONTROLSIZE - size) / 2, y + (CONTROLSIZE - size) / 2,
                              size, size);
                    }

                    // draw style title
                    if (emccvStyle.isDisabled()) {
                      pa.fill(GUI_TEXT_DIS);
                    } else {
                      pa.fill(GUI_TEXT);
                    }

                    if (emccvStyle.title != null) {
                      pa.text(emccvStyle.title, getAspectTitleX(), y - 2, getAspectTitleW(), CONTROLSIZE); // draw style.title
                    } else {
                      pa.text("unknown", getAspectTitleX(), y - 2, getAspectTitleW(), CONTROLSIZE); // draw style.title
                    }

                    // define button
                    EMCCVButton stylebutton = new EMCCVButton(getAspectTitleX() - CONTROLSIZE - 3, y, CONTROLSIZE, CONTROLSIZE,
                            emccvStyle);
                    buttonList.add(stylebutton);

                    y += ASPECTMENU_D;
                  }
                }

                pa.fill(0, 0, 100, 50);
                pa.rect(0, y - 3, ASPECTMENU_W, 1);
                y++;
              }
            }
          }
        }
      }

      // When everything fits in capacity the offset returns to 0; otherwise a 32 by 128 strip with
      // first, up, down and last icons is drawn at the right edge of the menu, in four 32-pixel
      // bands that mouseClicked reads.
      if (getNumberOfPositions() <= capacity) {
        offset = 0;
        scrollable = false;
      } else {
        scrollable = true;
        pa.fill(GUI_ENABLED);
        pa.rect(ASPECTMENU_W - 32, IMG_Y, 32, 128);

        pa.tint(GUI_SELECTED);
        pa.image(ICON_FIRST, ASPECTMENU_W - 28, IMG_Y + 4);
        pa.image(ICON_UP, ASPECTMENU_W - 28, IMG_Y + 36);
        pa.image(ICON_DOWN, ASPECTMENU_W - 28, IMG_Y + 68);
        pa.image(ICON_LAST, ASPECTMENU_W - 28, IMG_Y + 100);
      }
    }

    /**
     * Counts the aspects that are shown (all when collapse is off, otherwise the ones not
     * disabled) plus the expanded aspect's styles; 10 aspects with 3 disabled, collapse on, and 4
     * expanded styles give 7 + 4 = 11.
     */
    public int getNumberOfPositions() {
      int result = 0;

      for (String aspectid : aspects) {
        if (elements.get(aspectid) != null) {
          if (!this.collapse || !elements.get(aspectid).isDisabled()) {
            result++;
          }
        }
      }

      if (this.activeAspect != null) {
        result += this.activeAspect.getNumberOfChildren();
      }
      return result;
    }
  }

  public static class EMCCVAspect extends EMCCVMenuElement {
    public static int WIDTH = 280; // holds fixed width

    // attributes
    public int probability = 75; // randomize probability of visibility (inherits from SET)
    public boolean visible = false; // default: false
    public String style;
    public boolean alwayson = false;
    public boolean randomizecolor = true;

    // properties
    public Map<String, EMCCVStylegroup> stylegroups = new LinkedHashMap<>();

    /**
     * Marks membership in the colour chain: with Color Chain on, a colour picked for one chained
     * aspect is copied to every chained aspect.
     */
    public boolean colorchain = false;

    @Override
    public boolean isActive() {
      if (logging && logInfo) {
        log.append(getTime() + "[DRAW][IS ACTIVE][ASPECT] id - " + this.id + "\n");
      }

      // Hidden aspects are inactive outright. Otherwise an aspect needs its set active, unless
      // alwayson, and then its own parent condition; alwayson skips only the set check.
      if (disabled || (!visible && !alwayson)) {
        return false;
      } else {

        if (checked == 0) {
          boolean bResult = true;

          if (alwayson == false) {

            EMCCVMenuElement xmlParent = this.getXMLParent();
            if (xmlParent != null) {

              if (logging && logInfo) {
                log.append(getTime() + "[DRAW][IS ACTIVE][ASPECT] xmlParent.id - " + xmlParent.id + "\n");
              }

              bResult = xmlParent.isActive();
            }
          } else {
            if (logging && logInfo) {
              log.append(getTime() + "[DRAW][IS ACTIVE][ASPECT] " + this.id + " is ALWAYSON.\n");
            }
          }

          if (bResult && this.parent != null && !this.parent.equals("")) {
            bResult = bResult && checkParents(this.parent);
          }

          if (bResult) {
            checked = 1;
          } else {
            checked = -1;
          }
        }
        if (checked == 1) {
          return true;
        } else {
          return false;
        }
      }
    }

    @Override
    public void toggleState() {

      // An always-on aspect can't be hidden by a toggle.
      if (alwayson) {
        visible = true;
      } else {
        visible = !visible;
      }
    }

    /**
     * Total number of styles across all of the aspect's groups.
     */
    public int getNumberOfChildren() {
      int numberofstyles = 0;
      for (Map.Entry<String, EMCCVStylegroup> entry : stylegroups.entrySet()) {
        numberofstyles += entry.getValue().styles.size();
      }
      return numberofstyles;
    }

    @Override
    public boolean isDisabled() {
      // An aspect is also greyed out when its set is inactive; every parsed aspect records its
      // set's id, which this lookup uses.
      if (super.isDisabled() || !this.getXMLParent().isActive()) {
        return true;
      } else {
        return false;
      }
    }

    @Override
    public void randomize() {
      // Groups are re-rolled independently in declaration order, each ending with at most one
      // selected style.
      for (Map.Entry<String, EMCCVStylegroup> entry : stylegroups.entrySet()) {

        boolean success = false;
        int attempts = 0;

        // Repeats each group until it reports success. After more than 10 failed draws a group
        // returns false and is tried again from here, up to 10 times; a group whose styles all
        // fail their parents is then left with nothing selected.
        while (!success && attempts++ < 10) {
          success = entry.getValue().randomize();
        }
      }
    }
  }

  public static class EMCCVStylegroup {

    /**
     * Group name from the stylegroup attribute; also the key in the aspect's stylegroups map.
     */
    public String title = "default";
    public Map<String, EMCCVStyle> styles = new LinkedHashMap<>();

    public EMCCVStylegroup(String title) {
      this.title = title;
    }

    /**
     * Deselects every style in the group.
     */
    public void resetStyles() {
      for (Map.Entry<String, EMCCVStyle> entry : styles.entrySet()) {
        entry.getValue().selected = false;
      }
    }

    /**
     * Clears the group, draws a random index and walks the styles to it; if that style's parent
     * condition fails, the walk runs to the end, counts one repeat and draws again. It returns
     * true once a style is selected, or false with none selected after more than 10 failed draws.
     * initXML creates a group only together with its first style, so styles is never empty, which
     * nextInt needs.
     */
    public boolean randomize() {

      resetStyles();

      boolean success = false;
      int index = 0;
      int repeat = 0;

      while (!success) {
        index = 0;
        // With three styles r is 0, 1 or 2; if r is 1 and the middle style's parents fail, index
        // reaches 3, repeat becomes 1 and a new r is drawn.
        int r = random.nextInt(styles.size()); // 0 - styles.size()
        for (Map.Entry<String, EMCCVStyle> entry : styles.entrySet()) {

          if (r == index && checkParents(entry.getValue().parent)) {
            entry.getValue().selected = true;

            success = true;
            // These messages check logging alone, so they are written as soon as the Log tool is
            // on.
            if (logging && repeat > 3) {
              log.append(getTime() + "[RANDMONIZATION PARENT WARNING] ATTEMPT #" + repeat + "; stylegroup '" + title
                      + "' for '" + entry.getValue().xmlParent + "'\n");
            }
            break;
          }
          index++;
          if (index == styles.size()) {
            resetStyles();
            repeat++;
            if (repeat > 10) {
              if (logging) {
                log.append(getTime() + "[RANDMONIZATION PARENT ERROR]   Given up after 10 attempts: stylegroup '" + title
                        + "' for '" + entry.getValue().xmlParent + "'\n");
              }
              if (logging) {
                log.append(getTime() + "|||||||||||||||||||||||||||||   Restarting randomization process for ASPECT '"
                        + entry.getValue().xmlParent + "'\n");
              }
              return success;
            }
          }
        }
      }
      return success;
    }
  }

  public static class EMCCVStyle extends EMCCVMenuElement {

    public static int WIDTH = 280; // holds fixed width

    // properties
    public boolean selected = false; // only 1 selected style per stylegroup allowed
    /**
     * Group this style belongs to; selecting it clears the other styles of the same group.
     */
    public String stylegroup = "default";

    /**
     * Files declared inside this style, in order; drawing goes through fileLayers, not through
     * this list.
     */
    public ArrayList<EMCCVFile> files = new ArrayList<>();

    @Override
    public boolean isActive() {
      // A style counts only while selected and not disabled, with its aspect active and its own
      // parent condition holding.
      if (disabled || !selected) {
        return false;
      } else {

        if (checked == 0) {
          boolean bResult = true;

          EMCCVMenuElement xmlParent = this.getXMLParent();
          if (xmlParent != null) {

            if (logging && logInfo) {
              log.append(getTime() + "[DRAW][IS ACTIVE][STYLE] id - " + this.id + "\n");
            }
            if (logging && logInfo) {
              log.append(getTime() + "[DRAW][IS ACTIVE][STYLE] xmlParent.id - " + xmlParent.id + "\n");
            }

            bResult = xmlParent.isActive();
          }

          if (bResult && this.parent != null && !this.parent.equals("")) {
            bResult = bResult && checkParents(this.parent);
          }

          bResult = bResult && !disabled && selected;
          if (bResult) {
            checked = 1;
          } else {
            checked = -1;
          }

        }
        if (checked == 1) {
          return true;
        } else {
          return false;
        }
      }
    }

    @Override
    public void toggleState() {
      selected = !selected;
    }

    @Override
    public void randomize() {
      // intentionally left empty
    }
  }

  public static class EMCCVFile extends EMCCVElement {

    /**
     * Path relative to the module's data folder.
     */
    public String src;

    @Override
    public boolean isActive() {
      // Computed on every call, with no cache: the style must be active and the file's own parent
      // condition must hold. A file whose style id is unknown skips the style check.
      boolean bResult = true;

      EMCCVMenuElement xmlParent = this.getXMLParent();
      if (xmlParent != null) {

        if (logging && logInfo) {
          log.append(getTime() + "[DRAW][IS ACTIVE][FILE] src: " + this.src + "\n");
        }
        if (logging && logInfo) {
          log.append(getTime() + "[DRAW][IS ACTIVE][FILE] xmlParent: " + this.xmlParent + "\n");
        }

        bResult = xmlParent.isActive();
      }

      if (bResult && this.parent != null && !this.parent.equals("")) {
        bResult = bResult && checkParents(this.parent);
      }

      return bResult;
    }
  }

  public static class EMCCVTool {
    /**
     * Icons are 32 pixels square; the toolbar band runs from y 60 for 36 pixels and icons sit at Y
     * = 62, so hit tests cover y 62..94.
     */
    static final int ICON_SIZE = 32;
    static final int TOOLBAR_Y = 60;
    static final int TOOLBAR_H = 36;
    static final int TOOLBAR_BG = 100;
    /**
     * These are tint alpha values returned by getColor: 128 idle, 255 active, 50 disabled.
     */
    static final int ICON_ENABLED = 128;
    static final int ICON_DISABLED = 50;
    static final int ICON_ACTIVE = 255;
    static final int Y = TOOLBAR_Y + 2;

    /**
     * Filled by the constructor, so tools are drawn and hit-tested in construction order.
     */
    static ArrayList<EMCCVTool> tools = new ArrayList<>();

    final int X;
    final String title;
    final PImage ICON;
    /**
     * Toggle state; the one-shot tools (Randomize, Randomize Color, Color Shift, Save, Capture,
     * Reload) are switched back off after acting.
     */
    boolean active;
    boolean disabled;

    public EMCCVTool(int X, String title, PImage ICON) {
      this.X = X;
      this.title = title;
      this.ICON = ICON;
      tools.add(this);
    }

    /**
     * Inclusive bounds on all four edges of the 32-pixel icon.
     */
    public boolean mouseOver(int x, int y) {
      if (x >= X && x <= X + ICON_SIZE && y >= Y && y <= Y + ICON_SIZE) {
        return true;
      }
      return false;
    }

    /**
     * Disabled wins over active when both are set.
     */
    public int getColor() {
      if (this.disabled) {
        return ICON_DISABLED;
      } else if (this.active) {
        return ICON_ACTIVE;
      } else {
        return ICON_ENABLED;
      }
    }
  }

  public static class EMCCVButton {

    /**
     * Rectangle in window pixels, hit-tested inclusively on all four edges.
     */
    public final int X, Y, W, H;
    /**
     * Tells processButtonClick which control this is: "toggle" for checkboxes, tabs and style
     * circles, or "link", "cog", "cp" or "module".
     */
    public final String type;

    /**
     * The element the control acts on; for dashboard buttons, a temporary EMCCVModule holding only
     * the folder name.
     */
    public final EMCCVMenuElement ELEMENT;

    public EMCCVButton(int X, int Y, int W, int H, EMCCVMenuElement ELEMENT) {
      this.X = X;
      this.Y = Y;
      this.W = W;
      this.H = H;

      this.type = "toggle";
      this.ELEMENT = ELEMENT;
    }

    public EMCCVButton(int X, int Y, int W, int H, String type, EMCCVMenuElement ELEMENT) {
      this.X = X;
      this.Y = Y;
      this.W = W;
      this.H = H;
      this.type = type;

      this.ELEMENT = ELEMENT;
    }

    public boolean isMouseOver(int x, int y) {
      if (x >= X && x <= X + W && y >= Y && y <= Y + H) {
        return true;
      }

      return false;
    }
  }

  public static class EMCCVThumb {
    /**
     * Fixed cell size; processSaveClick scales saved thumbnails to H pixels high.
     */
    public static final int W = 152;
    public static final int H = 150;

    /**
     * Set on each loadThumbnails pass and read by the hover and click hit tests.
     */
    public int x;
    public int y;
    /**
     * File name without extension, shared by the .png thumbnail and the .txt selection file.
     */
    public final String SRC;
    /**
     * Refilled by processLoadClick when Load is switched on.
     */
    static ArrayList<EMCCVThumb> thumbs = new ArrayList<>();

    public EMCCVThumb(String SRC) {
      this.SRC = SRC;

      if (logging && logActions) {
        log.append(getTime() + "Thumbnail created: SRC = " + SRC + "\n");
      }
    }

    public boolean mouseOver(int x, int y) {
      if (x >= this.x && x <= this.x + W && y >= this.y && y <= this.y + H) {
        return true;
      }
      return false;
    }
  }

  // colours shown in the colour picker swatches
  static ArrayList<Integer> colorlist = new ArrayList<>();
  /**
   * Aspect row columns: checkbox at 20, colour swatch at 39, link or cog at 58, and the cog at 77
   * when link icons show; each control is 16 pixels with 3 pixels between.
   */
  static final int CP_X = 39;
  static final int LINK_X = 58;
  static final int COG_X = 77;
  static final int IMG_X = 285;
  /**
   * Top of the menu and model area, below the tabs.
   */
  static final int IMG_Y = 135;

  /**
   * Titles start at COG_X (77) while the cog sits at LINK_X; with Color Chain on, the link takes
   * 58, the cog moves to 77, and titles shift to 96.
   */
  public static int getAspectTitleX() {
    if (TOOL_COLORCHAIN.active) {
      return COG_X + CONTROLSIZE + 3;
    } else {
      return COG_X;
    }
  }

  /**
   * Title width is whatever remains of the 285-pixel panel, 208 or 189 pixels.
   */
  public static int getAspectTitleW() {
    return ASPECTMENU_W - getAspectTitleX();
  }

  // general
  int currentWidth = width;
  /**
   * currentWidth and currentHeight keep the window size seen at the last click; mouseClicked
   * compares against them to force a full repaint after a resize.
   */
  int currentHeight = height;

  int port_W = displayWidth; // port_W is initially set to displayWidth, allowing
  int port_H = displayHeight; // the window to resize to the content's size initially
  /**
   * Scale of the model on screen, never above 1; set by updateView.
   */
  float factor = 1;
  int view_W = displayWidth; // view_W and view_H reflect the shown portions (width and height)
  int view_H = displayHeight; // of the displayed module

  // GUI definitions
  static final int GUI_ENABLED = 0xff646464;
  /**
   * Colours are ARGB ints; the disabled variants carry a lower alpha byte than their opaque
   * counterparts, so the background shows through disabled controls.
   */
  static final int GUI_DISABLED = 0x50646464;
  static final int GUI_ACTIVE = 0xff808080;
  static final int GUI_VIEW = 0xff878787;
  static final int GUI_SELECTED = 0xffB4B4B4;
  static final int GUI_SELECTED_DIS = 0x50B4B4B4;
  static final int GUI_BG = 0xff505050;
  static final int GUI_TEXT = 0xffDCDCDC;
  static final int GUI_TEXT_DIS = 0x50DCDCDC;

  int Y_AXIS = 1;
  int X_AXIS = 2;

  // ************** CREATE ARRAYS *******************
  static ArrayList<EMCCVSet> setList = new ArrayList<>(); // holds all sets
  /**
   * Hit areas registered while drawing; set-tab buttons survive aspect-menu redraws, and every
   * other button is rebuilt with each menu draw.
   */
  static ArrayList<EMCCVButton> buttonList = new ArrayList<>();
  /**
   * Aspect being edited in the colour picker, set by a swatch click and cleared by exitCP;
   * distinct from EMCCVSet.activeAspect, which is the aspect expanded by its cog.
   */
  static EMCCVAspect activeAspect;

  // ************** FLAGS ***************************
  static boolean redrawModel = true;
  static boolean refreshModel = false; // this is necessary if thumbnails are loaded, because drawing previews only
  // occurs in the draw-cycle

  static boolean redrawSetMenu = true;

  /**
   * Set tab and toolbar flags are raised by clicks and read at the top of draw().
   */
  static boolean redrawToolbar = true;

  static boolean redrawAspectMenu = true;

  /**
   * tempColor is the aspect colour as it was when the picker opened, shown in the small square;
   * bTempColor records that it was captured and is reset by exitCP.
   */
  static int tempColor = 0; // for colour picker
  static boolean bTempColor = false; // for colour picker

  /**
   * Fits the model into the area right of the menu and below IMG_Y: factor is the smaller of the
   * width and height ratios, capped at 1. A 1285 by 900 window and a 1000 by 1200 module give a
   * port of 1000 by 765, ratios 1.0 and 0.6375, factor 0.6375, and a view of 637 by 765.
   */
  public void updateView() {

    // update port_W and port_H
    if (port_W != 0) {
      // processDashClick zeroes port_W and port_H, so the next call sizes the port from the
      // display; after that the values are non-zero again and follow the window.
      port_W = width - ASPECTMENU_W;
    } else {
      port_W = displayWidth - ASPECTMENU_W - MARGIN;
    }
    if (port_H != 0) {
      port_H = height - IMG_Y;
    } else {
      port_H = displayHeight - IMG_Y - 120;
    }

    // This first view size uses the previous factor and only feeds the log lines below; it is
    // recomputed once the new factor is known.
    view_W = floor(activeModule.w * factor);
    view_H = floor(activeModule.h * factor);

    if (logging && logGui) {
      log.append(getTime() + "====================================\n");
    }
    if (logging && logGui) {
      log.append(getTime() + "[UPDATEVIEW BEFORE] width: " + width + "\n");
    }
    if (logging && logGui) {
      log.append(getTime() + "[UPDATEVIEW BEFORE] height: " + height + "\n");
    }
    if (logging && logGui) {
      log.append(getTime() + "[UPDATEVIEW BEFORE] port_W: " + port_W + "\n");
    }
    if (logging && logGui) {
      log.append(getTime() + "[UPDATEVIEW BEFORE] port_H: " + port_H + "\n");
    }
    if (logging && logGui) {
      log.append(getTime() + "[UPDATEVIEW BEFORE] view_W: " + view_W + "\n");
    }
    if (logging && logGui) {
      log.append(getTime() + "[UPDATEVIEW BEFORE] view_H: " + view_H + "\n");
    }
    if (logging && logGui) {
      log.append(getTime() + "[UPDATEVIEW BEFORE] factor: " + factor + "\n");
    }
    if (logging && logGui) {
      log.append(getTime() + "[UPDATEVIEW BEFORE] factor_W: " + (port_W * 1f) / activeModule.w + "\n");
    }
    if (logging && logGui) {
      log.append(getTime() + "[UPDATEVIEW BEFORE] factor_H: " + (port_H * 1f) / activeModule.h + "\n");
    }

    float factor_W = (port_W * 1f) / activeModule.w;
    float factor_H = (port_H * 1f) / activeModule.h;

    if (factor_W < factor_H) {

      factor = factor_W;
    } else {
      factor = factor_H;
    }

    // never enlarge model above 100%
    if (factor > 1) {
      factor = 1;
    }

    view_W = floor(activeModule.w * factor);
    view_H = floor(activeModule.h * factor);

    if (logging && logGui) {
      log.append(getTime() + "[UPDATEVIEW AFTER] view_W: " + view_W + "\n");
    }
    if (logging && logGui) {
      log.append(getTime() + "[UPDATEVIEW AFTER] view_H: " + view_H + "\n");
    }
    if (logging && logGui) {
      log.append(getTime() + "[UPDATEVIEW AFTER] factor_W: " + factor_W + "\n");
    }
    if (logging && logGui) {
      log.append(getTime() + "[UPDATEVIEW AFTER] factor_H: " + factor_H + "\n");
    }
    if (logging && logGui) {
      log.append(getTime() + "[UPDATEVIEW AFTER] factor: " + factor + "\n");
    }
    if (logging && logGui) {
      log.append(getTime() + "====================================\n");
    }
  }

  /**
   * Repaints the header: set tabs along y 116 from x 2, the program logo at the top right, and the
   * module title at the top left. A selected tab is drawn in the active grey and also becomes
   * activeModule.activeSet. Each visible tab appends a button to buttonList.
   */
  public void drawMenuSets() {
    // reset menu
    fill(GUI_BG);
    rect(0, 0, width, IMG_Y);

    textAlign(CENTER, CENTER);
    int x = MENUSET_D;

    for (EMCCVSet set : setList) {
      if (set.incognito == false) {
        // draw sets
        if (set.selected) {
          fill(GUI_ACTIVE);
          activeModule.activeSet = set;
        } else {
          fill(GUI_ENABLED);
        }
        rect(x, MENUSET_Y, set.buttonwidth, MENUSET_H, MENURADIUS, MENURADIUS, 0, 0);
        fill(GUI_TEXT);
        text(set.title, x, MENUSET_Y - 2, set.buttonwidth, MENUSET_H);

        // define buttons
        EMCCVButton button = new EMCCVButton(x, MENUSET_Y, set.buttonwidth, MENUSET_H, set);
        buttonList.add(button);

        // prepare x for next menu set
        x += set.buttonwidth + MENUSET_D;
      }
    }

    noTint();
    image(IMG_LOGO, width - PADDING - 254, PADDING); // 254 is the static width of the logo

    textAlign(LEFT, CENTER);
    fill(GUI_TEXT);
    textSize(16);
    // The title box stops a margin short of the logo, so long titles wrap instead of running under
    // it.
    text(activeModule.title, PADDING, 0, width - PADDING - 254 - MARGIN, 60);
    textSize(TEXTSIZE);
  }

  public void drawToolbar() {
    // toolbar background
    fill(255, 0, EMCCVTool.TOOLBAR_BG);
    rect(0, EMCCVTool.TOOLBAR_Y, width, EMCCVTool.TOOLBAR_H);

    // toolbar buttons
    for (EMCCVTool tool : EMCCVTool.tools) {
      // tint(255, alpha) leaves the icon's colours as they are and sets only its opacity from
      // getColor.
      tint(255, tool.getColor());
      image(tool.ICON, tool.X, EMCCVTool.Y);
    }
  }

  /**
   * Redraws the left panel: removes all non-tab buttons, fills the background, then shows either
   * the INFO text, when setList index 0 is active, or the active set's aspect rows. A null
   * activeSet falls back to the first entry of setList, the INFO tab.
   */
  public void drawAspectMenu() {
    // reset menu
    resetButtonList();
    fill(GUI_ACTIVE);
    rect(0, IMG_Y, ASPECTMENU_W, (height - IMG_Y));

    textAlign(LEFT, CENTER);

    // ######## B. DRAW ASPECTMENU BACKGROUND ###############
    if (setList.isEmpty()) {
      log.append(
              getTime() + " [DRAWING ASPECT MENU] ERROR: The active MODULE seems to have no sets.\n");
    } else if (activeModule.activeSet == null) {
      // activate first set in list
      activeModule.activeSet = setList.get(0);
      log.append(getTime()
              + " [DRAWING ASPECT MENU] ERROR: The active MODULE was null. Something is wrong here...\n");
    }

    // The INFO tab has no aspects, so its panel shows the module text instead of rows.
    if (setList.get(0) == activeModule.activeSet) {
      // draw INFO menu, when set is 0
      drawInfoTab();
    } else {
      activeModule.activeSet.drawAspectMenu(this);
    }

    noTint();
  }

  /**
   * Lists module folders as 100 x 40 buttons and registers each with a fresh EMCCVModule in
   * elements. The folders are rescanned from disk on every draw, and the buttons replace the
   * previous ones.
   */
  public void drawModuleMenu() {
    buttonList.clear();

    fill(GUI_ACTIVE);
    rect(0, IMG_Y, width, (height - IMG_Y));

    int w = 100;
    int h = 40;
    int x = MARGIN;
    int y = ASPECTMENU_Y;

    // Buttons per row: at width 800, (800 - 40) / 110 is 6 in integer division.
    int xcount = floor((width - (2 * MARGIN)) / (w + PADDING));

    loadModuleIDs();

    if (moduleids.size() > 0) {

      for (int i = 0; i < moduleids.size(); i++) {
        // The modulo wraps x every xcount buttons; with xcount 6, the button at i = 7 gets x = 20
        // + 770 % 660 = 130 on the second row.
        x = MARGIN + ((i * (w + PADDING)) % (xcount * (w + PADDING)));
        if (i > 0 && i % xcount == 0) {
          y = y + h + PADDING;
        }

        fill(GUI_ENABLED);
        rect(x, y, w, h, 3);
        fill(GUI_TEXT);

        text(moduleids.get(i), x + 10, y, w - 20, h);

        // Each dashboard button carries a throwaway EMCCVModule holding only the folder name as
        // id; clicking it passes that id to initXML.
        EMCCVModule module = new EMCCVModule();
        module.id = moduleids.get(i);
        elements.put(module.id, module);

        EMCCVButton modulebutton = new EMCCVButton(x, y, w, h, "module", module);
        buttonList.add(modulebutton);
      }
    } else {

      fill(GUI_ENABLED);
      rect(x, y, w, h, 3);
      fill(GUI_TEXT);

      text("No modules found.", x + 10, y, w - 20, h);
    }
  }

  /**
   * Removes every button not bound to a set; tab buttons stay because drawMenuSets re-adds them
   * only when the tabs are redrawn. Removals go through a second list, because removing from
   * buttonList while iterating over it would throw ConcurrentModificationException.
   */
  public void resetButtonList() {
    ArrayList<EMCCVButton> deleteList = new ArrayList<>();

    for (EMCCVButton button : buttonList) {
      if (!(button.ELEMENT instanceof EMCCVSet)) {
        deleteList.add(button);
      }
    }

    for (EMCCVButton button : deleteList) {
      buttonList.remove(button);
    }
    deleteList.clear();
  }

  /**
   * Fills the INFO panel: the module logo stretched to 245 by 60, then a text block with the
   * program version, module id and version, author, short description and the randomization keys
   * in sorted order.
   */
  public void drawInfoTab() {
    int y = ASPECTMENU_Y;

    noTint();

    try {
      image(activeModule.logo, ASPECTMENU_X, y, ASPECTMENU_W - (2 * MARGIN), 60);
    } catch (Exception e) {
      log.append(getTime() + "[ERROR] No Module logo found.");
    }

    // create StringBuilder object
    StringBuilder sb = new StringBuilder("EMCCV Prototype " + EMCCV_VERSION + "\n");

    if (activeModule.id != null) {
      sb.append("activeModule id: " + activeModule.id + " v" + activeModule.version + "\n");
    }
    if (activeModule.authorid != null) {
      sb.append("author id: " + activeModule.authorid + "\n");
    }
    if (activeModule.sDesc != null) {
      sb.append("\n" + activeModule.sDesc);
    }

    if (randomKeys.size() > 0) {
      sb.append("\n\nRandomization shortcuts: \n");
      for (Map.Entry<String, EMCCVMenuElement> entry : randomKeys.entrySet()) {
        sb.append(entry.getKey() + ": ");
        sb.append(entry.getValue().title + "\n");
      }
    }

    textAlign(LEFT, TOP);
    fill(GUI_TEXT);
    text(sb.toString(), ASPECTMENU_X, y + 60 + MARGIN, 256, 500);
  }

  /**
   * Paints the picker for activeAspect: its name, its current colour, the colour it had when the
   * picker opened, hue, saturation and brightness gradients with marker lines, and swatches of the
   * palette plus each distinct file colour. It only draws; processColorpickerClick reacts to
   * clicks on these areas, and activeAspect must be set before mode becomes CP.
   */
  public void drawColorPicker() {
    // reset menu area
    fill(GUI_ACTIVE);
    rect(0, IMG_Y, ASPECTMENU_W, height - MENUSET_Y - MENUSET_H);

    textAlign(LEFT, CENTER);
    fill(GUI_TEXT);
    text("COLOR PICKER: " + activeAspect.title, ASPECTMENU_X, ASPECTMENU_Y);

    text("0", ASPECTMENU_W - (2 * MARGIN), GRADIENT_Y);
    text("255", ASPECTMENU_W - (2 * MARGIN), GRADIENT_Y + GRADIENT_H);

    textAlign(CENTER, CENTER);
    text("HUE", GRADIENT_H_X, 505, GRADIENT_W, 20);
    text("SAT", GRADIENT_S_X, 505, GRADIENT_W, 20);
    text("BRI", GRADIENT_B_X, 505, GRADIENT_W, 20);

    textSize(TEXTSIZE + 13);
    text(floor(hue(activeAspect.colour)) + "", GRADIENT_H_X, 505 + PADDING, GRADIENT_W, 2 * MARGIN);
    text(floor(saturation(activeAspect.colour)) + "", GRADIENT_S_X, 505 + PADDING, GRADIENT_W, 2 * MARGIN);
    text(floor(brightness(activeAspect.colour)) + "", GRADIENT_B_X, 505 + PADDING, GRADIENT_W, 2 * MARGIN);
    textSize(TEXTSIZE);

    // file color
    fill(activeAspect.colour);
    rect(MARGIN, 175, 215, 55);

    // temp color
    if (bTempColor == false) {
      tempColor = activeAspect.colour;
      bTempColor = true;
    }

    fill(tempColor);
    stroke(GUI_ACTIVE); // outline
    rect(MARGIN - 1, 174, 20, 20);

    noStroke();

    // hue
    fill(0, 0, brightness(activeAspect.colour));
    // The hue strip is a dark backing of the current brightness with the hue image tinted to that
    // brightness and to an alpha equal to the saturation, so a low-saturation colour shows a faded
    // strip.
    rect(GRADIENT_H_X, GRADIENT_Y, GRADIENT_W, GRADIENT_H);
    tint(0, 0, brightness(activeAspect.colour), saturation(activeAspect.colour));
    image(IMG_GRADIENT_HUE, GRADIENT_H_X, GRADIENT_Y, GRADIENT_W, GRADIENT_H);

    // saturation
    fill(0, 0, brightness(activeAspect.colour));
    rect(GRADIENT_S_X, GRADIENT_Y, GRADIENT_W, GRADIENT_H);
    // The saturation strip is tinted with the current hue at full saturation and the current
    // brightness.
    tint(hue(activeAspect.colour), 255, brightness(activeAspect.colour));
    image(IMG_GRADIENT_SAT, GRADIENT_S_X, GRADIENT_Y, GRADIENT_W, GRADIENT_H);

    // brightness
    tint(hue(activeAspect.colour), saturation(activeAspect.colour), 255);
    // The brightness strip is tinted with the current hue and saturation at full brightness.
    image(IMG_GRADIENT_BRI, GRADIENT_B_X, GRADIENT_Y, GRADIENT_W, GRADIENT_H);

    // palette
    int palX;
    int palY = SWATCH_Y;

    // Rebuilt on every draw: the palette first, then file colours not yet present, so palette
    // swatches keep their cells while file colours follow after them.
    colorlist.clear();

    for (int i = 0; i < COLOURS_50BRI.size(); i++) {
      int c = color(COLOURS_50BRI.get(i));
      colorlist.add(c);
    }

    for (EMCCVFile file : fileLayers) {

      if (!colorlist.contains(file.getColour())) {
        colorlist.add(file.getColour());
      }
    }

    for (int o : colorlist) {

      fill(o);

      // Swatches form a 10-column grid with a 21-pixel pitch; index 13 sits in column 3, row 1, at
      // (83, 596). indexOf finds the first match, so a colour listed twice is drawn in the first
      // one's cell.
      palX = SWATCH_X + (20 * (colorlist.indexOf(o) % 10)) + (1 * (colorlist.indexOf(o) % 10));
      palY = SWATCH_Y + (20 * (colorlist.indexOf(o) / 10)) + (1 * (colorlist.indexOf(o) / 10));
      rect(palX, palY, 20, 20);
    }

    // dark marker if saturation < 60 and brightness > 230, else light marker

    if (saturation(activeAspect.colour) < 60 && brightness(activeAspect.colour) > 230) {
      stroke(0);
    } else {
      stroke(255);
    }
    // Each marker line sits at GRADIENT_Y plus the channel value, so hue 128 draws at y 368, the
    // same mapping processColorpickerClick uses for clicks.
    line(GRADIENT_H_X - 1, GRADIENT_Y + hue(activeAspect.colour),
            GRADIENT_H_X + GRADIENT_W, (GRADIENT_Y + hue(activeAspect.colour)));
    line(GRADIENT_S_X - 1, GRADIENT_Y + saturation(activeAspect.colour),
            GRADIENT_S_X + GRADIENT_W, (GRADIENT_Y + saturation(activeAspect.colour)));
    line(GRADIENT_B_X - 1, GRADIENT_Y + brightness(activeAspect.colour),
            GRADIENT_B_X + GRADIENT_W, (GRADIENT_Y + brightness(activeAspect.colour)));

    // reset

    noFill();
    noTint();
    noStroke();
  }

  /**
   * Returns to PLAY and clears activeAspect, so drawColorPicker must not run again before a new
   * swatch click; the aspect menu is flagged to paint over the picker.
   */
  public void exitCP() {
    mode = PLAY;

    // reset temp color marker
    bTempColor = false;

    // redraw aspects
    redrawAspectMenu = true;
    activeAspect = null;
  }

  /**
   * Only sets the cursor: a hand over tools, buttons, thumbnails or the scroll strip, a cross over
   * pickable colour areas in CP mode, the arrow otherwise. On the dashboard only the Log tool and
   * the module buttons count.
   */
  public void mouseMoved() {
    cursor(ARROW);

    if (mode != DASH) {
      if (mouseY > EMCCVTool.TOOLBAR_Y && mouseY < EMCCVTool.TOOLBAR_Y + EMCCVTool.TOOLBAR_H) { // mouse over toolbar
        // While an alert mode is pending, tools show no hand.
        if (mode != SAVE && mode != RELOAD && mode != CAPTURE) {

          for (EMCCVTool tool : EMCCVTool.tools) {

            if (tool.mouseOver(mouseX, mouseY)) {
              cursor(HAND);
              return;
            }
          }
        }
      } else if (mode == CP
              && (mouseOverHue() || mouseOverSat() || mouseOverBri() || mouseOverModel()
              || mouseOverTempColor() || mouseOverSwatch())) {
        cursor(CROSS);
      } else {
        if (TOOL_LOAD.active) {
          for (EMCCVThumb thumb : EMCCVThumb.thumbs) {
            if (thumb.mouseOver(mouseX, mouseY)) {
              cursor(HAND);
              return;
            }
          }
        } else if ((mouseX >= MARGIN && mouseX <= getAspectTitleX()) || (mouseY >= MENUSET_Y && mouseY <= IMG_Y)) {

          for (EMCCVButton button : buttonList) {
            if (button.isMouseOver(mouseX, mouseY)) {
              cursor(HAND);
              return;
            }
          }
        } else if (activeModule.activeSet.scrollable &&
                (mouseX >= ASPECTMENU_W - 32 && mouseX <= ASPECTMENU_W
                        && mouseY >= IMG_Y && mouseY <= IMG_Y + 128)) {

          cursor(HAND);
        }
      }
    } else {

      if (TOOL_LOG.mouseOver(mouseX, mouseY)) {
        cursor(HAND);
      } else if (moduleids.size() > 0) {
        for (EMCCVButton button : buttonList) {
          if (button.isMouseOver(mouseX, mouseY)) {
            cursor(HAND);
            return;
          }
        }
      }
    }
  }

  /**
   * Routes a click by mode: the toolbar row first, then the picker, entity loading or the aspect
   * menu; on the dashboard, the Log and Dash tools or a module button. Every click also checks
   * whether the window size changed since the last one and forces a full repaint if it did.
   */
  public void mouseClicked() {
    if (mode != DASH) {
      // toolbar is visible
      if (mouseY >= EMCCVTool.Y && mouseY <= EMCCVTool.Y + EMCCVTool.ICON_SIZE) { // mouse over toolbar icons

        if (mode != SAVE && mode != RELOAD && mode != CAPTURE) {

          reactToToolbarClick();
        }

        // color picker logic
      } else if (mode == CP) {
        // A click above the menu area closes the picker; any other click goes to the picker logic,
        // which changes no colour outside its areas.
        if (mouseY < IMG_Y) {
          exitCP();
          redraw();
        } else {
          processColorpickerClick();
        }

        // load entity logic
      } else if (mode == LOAD) {
        // A click outside the thumbnail area, or with no thumbnails listed, returns to PLAY.
        if (mouseY > IMG_Y && EMCCVThumb.thumbs.size() > 0) {
          processThumbnailClick();
        } else {
          mode = PLAY;
          redraw();
        }

        // aspect menu logic
      } else if (mode == PLAY) {

        if (activeModule.activeSet.scrollable
                && (mouseX >= ASPECTMENU_W - 32 && mouseX <= ASPECTMENU_W
                && mouseY >= IMG_Y && mouseY <= IMG_Y + 128)) {
          // First.
          if (mouseY <= IMG_Y + 32) {
            activeModule.activeSet.offset = 0;
            // Up.
          } else if (mouseY <= IMG_Y + 64) {
            activeModule.activeSet.offset = activeModule.activeSet.offset - 1;
            if (activeModule.activeSet.offset < 0) {
              activeModule.activeSet.offset = 0;
            }
            // Down.
          } else if (mouseY <= IMG_Y + 96) {
            activeModule.activeSet.offset = activeModule.activeSet.offset + 1;
            // Last.
          } else if (mouseY <= IMG_Y + 128) {
            // Last sets offset to positions minus capacity; 40 positions at height 900, capacity
            // 33, give offset 7. drawAspectMenu resets the offset to 0 when everything fits.
            activeModule.activeSet.offset = activeModule.activeSet.getNumberOfPositions()
                    - (height - ASPECTMENU_Y) / ASPECTMENU_D;
          }
          redrawAspectMenu = true;
          redraw();
        } else if ((mouseX >= ASPECTMENU_X && mouseX <= COG_X + CONTROLSIZE) || mouseY >= MENUSET_Y && mouseY <= IMG_Y) {

          // Clicks in the control column from x 20 to 93, which also holds the style circles, or
          // in the tab row are tested against buttonList.
          processButtonClick();
        }
      }
    } else { // dashboard
      // On the dashboard only Log and Dash react to the toolbar.
      if (TOOL_LOG.mouseOver(mouseX, mouseY) || TOOL_DASH.mouseOver(mouseX, mouseY)) {

        if (logging && logActions) {
          log.append(getTime() + " LOG CLICK\n");
        }
        reactToToolbarClick();

      } else if (moduleids.size() > 0) {
        // initXML replaces all module data; PLAY mode and all redraw flags then make the next draw
        // paint the tabs, INFO panel, toolbar and model.
        for (EMCCVButton button : buttonList) {
          if (button.isMouseOver(mouseX, mouseY)) {
            EMCCVModule module = (EMCCVModule) button.ELEMENT;

            // initialise module with xml
            initXML(module.id);

            mode = PLAY;

            TOOL_DASH.active = false;

            // prevent redraw of individual elements
            redrawSetMenu = true;
            redrawAspectMenu = true;
            redrawToolbar = true;
            redrawModel = true;

            redraw();
          }
        }
      }
    }

    // Resizes are caught only on the next click, which then repaints tabs, menu and model for the
    // new size.
    if (currentWidth != width || currentHeight != height) {
      redrawSetMenu = true;
      redrawAspectMenu = true;
      redrawModel = true;
      currentWidth = width;
      currentHeight = height;
      redraw();
    }
  }

  /**
   * Digits 0 to 9 select the set at that index in setList, 0 being INFO, and also leave the
   * picker; a digit past the last set does nothing. Any other key that matches a randomize
   * shortcut re-rolls its set or aspect, aspects only while active, and never in picker mode. A
   * digit given as a randomize key is listed on the INFO tab but always handled as a set choice.
   */
  public void keyPressed() {
    String sKey = String.valueOf(key);
    if (sKey.equals("0") || sKey.equals("1") || sKey.equals("2") || sKey.equals("3") ||
            sKey.equals("4") || sKey.equals("5") || sKey.equals("6") || sKey.equals("7") || sKey.equals("8") ||
            sKey.equals("9")) {

      int index = Integer.valueOf(sKey);

      if (index < setList.size()) {
        for (EMCCVSet set : setList) {
          set.selected = false;
        }

        setList.get(index).selected = true;

        // prevent redraw of individual elements
        redrawSetMenu = true;

        // prevent drawing errors if colorpicker is active when keyboard shortcut is used
        exitCP();

        redraw();
      }
    } else if (mode != CP && randomKeys.containsKey(sKey)) {
      if (!(randomKeys.get(sKey) instanceof EMCCVAspect) || randomKeys.get(sKey).isActive()) {
        randomKeys.get(sKey).randomize();

        // enable draw flags
        redrawAspectMenu = true;
        redrawModel = true;
        redraw();
      }
    }
  }

  /**
   * Acts on every button whose rectangle contains the mouse, in buttonList order. Set tabs switch
   * the active set; aspect buttons open the picker, toggle chain membership, expand styles or
   * toggle visibility; style buttons select a style. Aspect and style clicks are ignored while the
   * picker is open.
   */
  public void processButtonClick() {
    // clicked a button
    for (EMCCVButton button : buttonList) {

      if (mouseX >= button.X && mouseX <= button.X + button.W && mouseY >= button.Y
              && mouseY <= button.Y + button.H) {

        // sets
        if (button.ELEMENT instanceof EMCCVSet) {

          if (logging && logActions) {
            log.append(getTime() + " CLICKED: " + button.ELEMENT.title + " (SET)" + "\n");
          }
          // set all sets as inactive
          for (EMCCVSet set : setList) {
            set.selected = false;
          }

          // determine set to be active
          activeModule.activeSet = (EMCCVSet) button.ELEMENT;

          // activate set which matches the menu title
          button.ELEMENT.toggleState();

          // adjust toolbar to reflect settings of the active set
          if (!TOOL_GLOBALMODE.active) {
            TOOL_COLORLINK.active = activeModule.activeSet.colorlink;
            TOOL_COLORCHAIN.active = activeModule.activeSet.colorchain;
            TOOL_COLLAPSE.active = activeModule.activeSet.collapse;
            redrawToolbar = true;
          }

          // prevent redraw of individual elements
          redrawSetMenu = true;
          redrawAspectMenu = true;
          redrawModel = true;

          // deactivate LOAD tool
          TOOL_LOAD.active = false;

          // Switching tabs leaves the picker, since its aspect may belong to the previous set.
          exitCP();

          redraw();

          // aspect button cp (colorpicker button)
        } else if (mode != CP && button.ELEMENT instanceof EMCCVAspect) {
          EMCCVAspect aspect = (EMCCVAspect) button.ELEMENT;

          if (logging && logInfo) {
            log.append(getTime() + "[CHECKPARENTS] of " + aspect.title + ": " + checkParents(aspect.parent));
          }

          // Opening the picker also makes the aspect visible, so colour changes show on the model.
          if (button.type.equals("cp")) {

            if (logging && logActions) {
              log.append(getTime() + " CLICKED: " + button.ELEMENT.title + " (ASPECT CP)" + "\n");
            }

            // determine current active visual
            activeAspect = (EMCCVAspect) button.ELEMENT;

            // enable active visual
            activeAspect.visible = true;

            // set mode to colourpicker
            mode = CP;
            redraw();

            // clicked on a aspect title requesting colorlink
          } else if (button.type.equals("link")) {

            if (logging && logActions) {
              log.append(getTime() + " CLICKED: " + button.ELEMENT.title + " (ASPECT COLORCHAIN)" + "\n");
            }

            aspect.colorchain = !aspect.colorchain;

            // enable draw flags
            redrawAspectMenu = true;

            redraw();

            // clicked on a aspect title requesting settings
          } else if (button.type.equals("cog")) {

            if (logging && logActions) {
              log.append(getTime() + " CLICKED: " + button.ELEMENT.title + " (ASPECT COG)" + "\n");
            }

            // A second cog click on the expanded aspect collapses it; another aspect's cog expands
            // that one instead, and it becomes visible.
            if (aspect == activeModule.activeSet.activeAspect) {
              activeModule.activeSet.activeAspect = null;
              redrawAspectMenu = true;
              redraw();
            } else {

              activeModule.activeSet.activeAspect = aspect;
              aspect.visible = true;

              redrawAspectMenu = true;
              redraw();
            }

            // clicked on a aspect title
          } else if (!aspect.alwayson && !aspect.isDisabled()) {

            // not active 0 > activates aspect
            // active 1 > non disabled, non alwayson > deactivates aspect
            // active 1 > non disabled, alwayson > nothing
            // active 1 > disabled, non alwayson > deactivates aspect
            // active 1 > disabled, && alwayson > nothing

            if (logging && logActions) {
              log.append(getTime() + " CLICKED: " + button.ELEMENT.title + " (ASPECT VISIBILITY)" + "\n");
            }

            button.ELEMENT.toggleState();
            redrawAspectMenu = true;
            redrawModel = true;
            redraw();
          }

          // styles
        } else if (mode != CP && button.ELEMENT instanceof EMCCVStyle) {
          // Styles of a greyed-out aspect or with failing parents can't be chosen.
          if (!button.ELEMENT.isDisabled()) {

            if (logging && logActions) {
              log.append(getTime() + " CLICKED: " + button.ELEMENT.title + " (STYLE)" + "\n");
            }

            // Because the group is cleared first, the toggle below always ends with the style
            // selected: clicking the selected style keeps it, so clicks never leave a group empty.
            // Without an aspect only the toggle runs.
            if (button.ELEMENT.getXMLParent() != null) {

              EMCCVStyle style = (EMCCVStyle) button.ELEMENT;

              // deactivate all styles of the same group
              EMCCVAspect aspect = (EMCCVAspect) button.ELEMENT.getXMLParent();

              if (logging && logInfo) {
                log.append(getTime() + "[CHECKPARENTS] " + aspect.title + ": " + checkParents(aspect.xmlParent));
              }

              // Only the clicked style's group is cleared, so other groups of the same aspect keep
              // their selections.
              for (Map.Entry<String, EMCCVStylegroup> entry : aspect.stylegroups.entrySet()) {
                if (entry.getValue().title.equals(style.stylegroup)) {
                  entry.getValue().resetStyles();
                  break;
                }
              }

              // make sure the aspect is being rendered
              aspect.visible = true;
            }

            // toggle style
            button.ELEMENT.toggleState();

            // enable draw flags
            redrawAspectMenu = true;
            redrawModel = true;
            redraw();
          }
        }
      }
    }
  }

  /**
   * Finds the tool under the mouse, flips its active flag, then runs that tool's action; one-shot
   * tools set active back to false, and every hit ends with a toolbar repaint request and
   * redraw(). The flip happens before the action, so Load and Dash see their new state.
   */
  public void reactToToolbarClick() {
    // clicked on a mode button
    for (EMCCVTool tool : EMCCVTool.tools) {

      boolean processed = false;
      if (tool.mouseOver(mouseX, mouseY)) {

        // toggle mode button state
        tool.active = !tool.active;

        // specific code
        if (tool == TOOL_LOG) {
          // Flipping logging leaves logInfo, logGui, logInitXML, logActions and logSuccess false,
          // so only checks on logging alone, such as the style randomization messages, start
          // writing.
          if (logging && logActions) {
            log.append(getTime() + " LOG CLICK\n");
          }
          logging = !logging;
        } else if (tool == TOOL_COLORCHAIN) {

          // Color Chain, Color Link and Collapse store their state on the active set, so each tab
          // remembers its own.
          activeModule.activeSet.colorchain = tool.active;

        } else if (tool == TOOL_COLORLINK) {

          activeModule.activeSet.colorlink = tool.active;

        } else if (tool == TOOL_COLLAPSE) {

          activeModule.activeSet.collapse = tool.active;

        } else if (tool == TOOL_GLOBALMODE) {

          // link all tools to active set
          TOOL_COLORLINK.active = activeModule.activeSet.colorlink;
          TOOL_COLORCHAIN.active = activeModule.activeSet.colorchain;
          TOOL_COLLAPSE.active = activeModule.activeSet.collapse;

        } else if (tool == TOOL_CAPTURE) {
          if (logging && logActions) {
            log.append(getTime() + " IMAGE CAPTURE CLICK\n");
          }

          // The image is saved at once from pgExport, the model as last drawn; draw() then shows
          // the alert and switches the tool off.
          mode = CAPTURE;
          processCaptureClick();

        } else if (tool == TOOL_SAVE) {
          if (logging && logActions) {
            log.append(getTime() + " SAVE ENTITY CLICK\n");
          }

          // The entity is written at once from pg and the current selections; draw() then shows
          // the alert.
          mode = SAVE;
          processSaveClick();

        } else if (tool == TOOL_LOAD) {
          if (logging && logActions) {
            log.append(getTime() + " LOAD ENTITY CLICK\n");
          }

          // processLoadClick sees the already flipped flag: on means list the thumbnails, off
          // means back to PLAY.
          mode = LOAD;
          processLoadClick();

        } else if (tool == TOOL_RANDOMIZE) {
          if (logging && logActions) {
            log.append(getTime() + " RANDOMIZE CLICK\n");
          }

          // set active menu as current aspect menu
          mode = PLAY;

          // deactivate randomizebutton because it's once button
          TOOL_RANDOMIZE.active = false;

          // processRandomizeClick
          if (TOOL_GLOBALMODE.active) {
            // randomize all sets
            for (EMCCVSet set : setList) {
              // Global Mode re-rolls every set in setList, including the INFO tab, which has no
              // aspects.
              set.randomize();
            }
          } else {
            // randomize only active set
            activeModule.activeSet.randomize();
          }

        } else if (tool == TOOL_RANDOMIZECOLOR) {
          if (logging && logActions) {
            log.append(getTime() + " RANDOMIZE COLOR CLICK\n");
          }

          // set active menu as current aspect menu
          mode = PLAY;

          TOOL_RANDOMIZECOLOR.active = false;

          // refreshModel keeps the draw loop running for one extra frame so the new colours reach
          // the model.
          processRandomizeColorClick();

          // this is necessary because the cycle is running
          refreshModel = true;

        } else if (tool == TOOL_COLORSHIFT) {
          if (logging && logActions) {
            log.append(getTime() + " COLOR SHIFT CLICK\n");
          }

          // set active menu as current aspect menu
          mode = PLAY;

          TOOL_COLORSHIFT.active = false;

          processColorShiftClick();

          // this is necessary because the cycle is running
          refreshModel = true;
          redrawAspectMenu = true;
        } else if (tool == TOOL_RELOAD) {
          if (logging && logActions) {
            log.append(getTime() + " RELOAD CLICK\n");
          }

          mode = RELOAD;
          // initXML starts over from config.xml, so every selection and colour change since
          // loading is lost and the INFO tab is selected again.
          processReloadClick();

        } else if (tool == TOOL_DASH) {
          if (logging && logActions) {
            log.append(getTime() + " DASH CLICK\n");
          }

          processDashClick();
        }

        // redraw toolbar
        redrawToolbar = true;
        processed = true;
        redraw();
      }
      // Tools don't overlap, so at most one is handled per click, and the break ends the scan
      // after it.
      if (processed) {
        break;
      }
    }
  }

  /**
   * Gives aspects whose randomizecolor is set a new random HSB colour, each channel 0..254 because
   * (int) random(255) truncates. Without Color Link each such aspect draws its own colour; with
   * it, aspects that shared a colour get the same new one. Global Mode covers all sets, otherwise
   * only the active set.
   */
  public void processRandomizeColorClick() {
    if (!TOOL_COLORLINK.active) {
      if (TOOL_GLOBALMODE.active) {
        if (logging && logInfo) {
          log.append(getTime() + "[RANDOMIZE COLORS] entered in GLOBAL MODE, no COLORLINK\n");
        }

        for (EMCCVSet set : setList) {
          for (String aspectID : set.aspects) {
            EMCCVAspect aspect = (EMCCVAspect) elements.get(aspectID);
            if (aspect != null && aspect.randomizecolor) {
              aspect.colour = color((int) random(255), (int) random(255), (int) random(255));
            }
          }
        }
      } else {
        if (logging && logInfo) {
          log.append(getTime() + "[RANDOMIZE COLORS] entered in TAB MODE, no COLORLINK\n");
        }
        for (String aspectID : activeModule.activeSet.aspects) {
          EMCCVAspect aspect = (EMCCVAspect) elements.get(aspectID);
          if (aspect != null && aspect.randomizecolor) {
            aspect.colour = color((int) random(255), (int) random(255), (int) random(255));
          }
        }
      }
    } else {
      // oldcolors[i] becomes newcolors[i], one entry per distinct aspect colour. File layers take
      // their aspects' colours, so the aspects, with or without files, cover every colour in use.
      ArrayList<Integer> oldcolors = new ArrayList<>();
      ArrayList<Integer> newcolors = new ArrayList<>();

      for (EMCCVSet set : setList) {
        for (String aspectID : set.aspects) {
          EMCCVAspect aspect = (EMCCVAspect) elements.get(aspectID);
          // oldcolors is built from the aspects of every set, including those with randomizecolor
          // off, so indexOf below finds the colour of any aspect it changes.
          if (aspect != null && !oldcolors.contains(aspect.colour)) {
            oldcolors.add(aspect.colour);
            newcolors.add(color((int) random(255), (int) random(255), (int) random(255)));
          }
        }
      }

      if (TOOL_GLOBALMODE.active) {

        if (logging && logInfo) {
          log.append(getTime() + "[RANDOMIZE COLORS] entered in GLOBAL MODE with COLORLINK\n");
        }

        for (EMCCVSet set : setList) {
          for (String aspectID : set.aspects) {
            EMCCVAspect aspect = (EMCCVAspect) elements.get(aspectID);
            if (aspect != null && aspect.randomizecolor) {
              int i = oldcolors.indexOf(aspect.colour);
              aspect.colour = newcolors.get(i);
            }
          }
        }
      } else {

        if (logging && logInfo) {
          log.append(getTime() + "[RANDOMIZE COLORS] entered in TAB MODE with COLORLINK\n");
        }

        for (String aspectID : activeModule.activeSet.aspects) {
          EMCCVAspect aspect = (EMCCVAspect) elements.get(aspectID);
          if (aspect != null && aspect.randomizecolor) {
            int i = oldcolors.indexOf(aspect.colour);
            aspect.colour = newcolors.get(i);
          }
        }
      }
    }
  }

  /**
   * Moves each aspect with randomizecolor to the next distinct colour in the order the files list
   * them: with file colours A, B and C, an aspect in B becomes C and one in C wraps to A. An
   * aspect whose colour no file uses gets indexOf -1 and so takes the first colour. With no files
   * the list is empty and % 0 throws ArithmeticException.
   */
  public void processColorShiftClick() {
    ArrayList<Integer> oldcolors = new ArrayList<>();

    // File colours come from getColour, that is from their aspects, so this list holds the colours
    // of aspects that own files.
    for (EMCCVFile file : fileLayers) {
      if (!oldcolors.contains(file.getColour())) {
        oldcolors.add(file.getColour());
      }
    }

    if (TOOL_GLOBALMODE.active) {
      for (EMCCVSet set : setList) {
        for (String aspectID : set.aspects) {
          EMCCVAspect aspect = (EMCCVAspect) elements.get(aspectID);
          if (aspect != null && aspect.randomizecolor) {
            int i = oldcolors.indexOf(aspect.colour);
            aspect.colour = oldcolors.get((i + 1) % oldcolors.size());
          }
        }
      }
    } else {

      for (String aspectID : activeModule.activeSet.aspects) {
        EMCCVAspect aspect = (EMCCVAspect) elements.get(aspectID);
        if (aspect != null && aspect.randomizecolor) {
          int i = oldcolors.indexOf(aspect.colour);
          aspect.colour = oldcolors.get((i + 1) % oldcolors.size());
        }
      }
    }
  }

  /**
   * Saves pgExport under the module's images folder as <timestamp>.png; pgExport exists once the
   * model has been drawn at least once.
   */
  public void processCaptureClick() {
    pgExport.save(sketchPath(DIR_IMAGES + getDateTime() + ".png"));
  }

  /**
   * When Load was just switched on, refills EMCCVThumb.thumbs from the files in the entities
   * folder; a missing folder leaves the list empty. When it was switched off, it returns to PLAY
   * and requests a menu and model repaint.
   */
  public void processLoadClick() {
    if (TOOL_LOAD.active) {
      EMCCVThumb.thumbs.clear();

      File dir = new File(sketchPath(DIR_ENTITIES));
      File[] files = dir.listFiles();
      if (files != null) {
        if (logging && logInfo) {
          log.append(getTime() + "[LOAD] Number of files found: " + files.length + "\n");
        }
        for (File file : files) {
          String filename = file.getName();
          // Any name containing ".png" counts, and the name is cut at its last dot.
          if (filename.contains(".png")) {
            EMCCVThumb thumb = new EMCCVThumb(filename.substring(0, filename.lastIndexOf(".")));
            EMCCVThumb.thumbs.add(thumb);
          }
        }
      }
    } else {
      mode = PLAY;
      redrawAspectMenu = true;
      redrawModel = true;
    }
  }

  /**
   * In DASH the module list is redrawn; otherwise the active module is re-read from its
   * config.xml. Both end with a redraw.
   */
  public void processReloadClick() {
    redrawSetMenu = true;

    if (mode == DASH) {
      drawModuleMenu();
    } else {

      initXML(activeModule.id);
    }

    redraw();
  }

  /**
   * From the dashboard, Dash quits the sketch; otherwise it unloads the module: the window shrinks
   * to 800 by 400, set and element data are cleared, and mode becomes DASH. The zeroed port sizes
   * make the next updateView measure from the display.
   */
  public void processDashClick() {
    if (mode == DASH) {
      exit();
    } else {
      port_W = 0;
      port_H = 0;
      surface.setSize(800, 400);

      setList.clear();
      elements.clear();

      TOOL_LOAD.active = false;
      TOOL_DASH.active = true;

      redrawSetMenu = true;
      redrawToolbar = true;

      mode = DASH;
      redraw();
    }
  }

  /**
   * Saves the current entity under one timestamp: a .png copy of pg and a .txt with one line per
   * visible or always-on aspect. Each line holds the aspect id, its colour as a decimal int and
   * the first selected style id of each group, every field followed by ";".
   */
  public void processSaveClick() {
    String filename = getDateTime();

    PImage thumb = pg.copy();

    // A width of 0 keeps the aspect ratio, so a 1000 by 1200 model becomes 125 by 150.
    thumb.resize(0, EMCCVThumb.H);

    thumb.save(sketchPath(DIR_ENTITIES + filename + ".png"));

    PrintWriter output = createWriter(sketchPath(DIR_ENTITIES + filename + ".txt"));

    for (EMCCVSet set : setList) {
      for (String aspectid : set.aspects) {
        StringBuilder sb = new StringBuilder();
        EMCCVAspect aspect = (EMCCVAspect) elements.get(aspectid);
        if (aspect.visible || aspect.alwayson) {
          sb.append(aspect.id + ";" + aspect.colour + ";");
          for (Map.Entry<String, EMCCVStylegroup> groupentry : aspect.stylegroups.entrySet()) {
            for (Map.Entry<String, EMCCVStyle> styleentry : groupentry.getValue().styles.entrySet()) {
              if (styleentry.getValue().selected) {
                sb.append(styleentry.getValue().id + ";");
                break;
              }
            }
          }
          output.println(sb.toString());
        }
      }
    }

    output.flush();
    output.close();
  }

  /**
   * Applies a click inside the picker to activeAspect's colour: the gradients set one HSB channel
   * from the click height, while the model, the saved-colour square and the swatches give the
   * colour of the pixel under the mouse. With Color Link or Color Chain on, the aspects to update
   * are collected before the change, so linking compares against the old colour.
   */
  public void processColorpickerClick() {

    ArrayList<EMCCVAspect> list = new ArrayList<>();

    boolean mouseOverColor = mouseOverHue() || mouseOverSat() || mouseOverBri() || mouseOverModel()
            || mouseOverTempColor() || mouseOverSwatch();

    if (mouseOverColor && (TOOL_COLORLINK.active || TOOL_COLORCHAIN.active)) {

      if (TOOL_GLOBALMODE.active) {
        for (EMCCVSet set : setList) {
          for (String aspectid : set.aspects) {
            EMCCVAspect aspect = (EMCCVAspect) elements.get(aspectid);
            // Link gathers every aspect with exactly the same colour int as the edited one, itself
            // included; chain gathers all chained aspects when the edited one is chained.
            if (TOOL_COLORLINK.active && aspect.colour == activeAspect.colour) {
              list.add(aspect);

            } else if (TOOL_COLORCHAIN.active && activeAspect.colorchain && aspect.colorchain) {
              list.add(aspect);
            }
          }
        }
      } else {
        for (String aspectid : activeModule.activeSet.aspects) {
          EMCCVAspect aspect = (EMCCVAspect) elements.get(aspectid);
          if (TOOL_COLORLINK.active && aspect.colour == activeAspect.colour) {
            list.add(aspect);

          } else if (TOOL_COLORCHAIN.active && activeAspect.colorchain && aspect.colorchain) {
            list.add(aspect);
          }
        }
      }
    }

    if (mouseOverHue() || mouseOverSat() || mouseOverBri()) {
      float hue = hue(activeAspect.colour);
      float sat = saturation(activeAspect.colour);
      float bri = brightness(activeAspect.colour);
      // The click's height below GRADIENT_Y becomes the channel value, so a click at y 368 on the
      // hue strip sets hue 128.
      float value = mouseY - GRADIENT_Y;
      if (mouseOverHue()) {
        activeAspect.colour = color(value, sat, bri);
      } else if (mouseOverSat()) {
        activeAspect.colour = color(hue, value, bri);
      } else if (mouseOverBri()) {
        activeAspect.colour = color(hue, sat, value);
      }
    } else if (mouseOverModel() || mouseOverTempColor() || mouseOverSwatch()) {
      // get() reads the on-screen pixel, so picking from the model returns the scaled, tinted and
      // blended result rather than one file's colour.
      activeAspect.colour = get(mouseX, mouseY);
    }

    // perform linked updates if necessary
    if ((TOOL_COLORLINK.active || TOOL_COLORCHAIN.active) && mouseOverColor) {
      for (EMCCVAspect aspect : list) {
        aspect.colour = activeAspect.colour;

      }
    }

    // update drawing
    redrawModel = true;
    // The picker repaints itself on every CP draw, so only the model needs a flag.
    redraw();
  }

  /**
   * Applies the saved entity whose thumbnail was clicked: every aspect of every set is hidden,
   * then each line of its .txt makes its aspect visible, sets its colour and selects the listed
   * styles. Styles of aspects the file doesn't mention keep their previous selection.
   */
  public void processThumbnailClick() {
    for (EMCCVThumb thumb : EMCCVThumb.thumbs) {
      if (thumb.mouseOver(mouseX, mouseY)) {

        cursor(WAIT);

        if (logging && logActions) {
          log.append(getTime() + "THUMB CLICK: " + thumb.SRC + "\n");
        }

        // loading current entity
        String[] stringlist = loadStrings(sketchPath(DIR_ENTITIES + thumb.SRC + ".txt"));
        if (stringlist != null && stringlist.length > 0) {
          for (EMCCVSet set : setList) {

            for (String aspectid : set.aspects) {
              EMCCVAspect aspect = (EMCCVAspect) elements.get(aspectid);
              aspect.visible = false;
            }
          }
          for (String line : stringlist) {

            // Saved lines end with ";", so split leaves an empty last token: "hat;-5000;s1;s2;"
            // gives five tokens, and the style loop reads only tokens 2 and 3.
            String[] tokens = split(line, ";");

            EMCCVAspect aspect = (EMCCVAspect) elements.get(tokens[0]);

            if (aspect != null) {
              aspect.visible = true;

              // colours may be stored as "#RRGGBB" or as integers
              try {
                // A colour may be written as "#RRGGBB" or as the decimal int processSaveClick
                // writes; an unreadable one keeps the aspect's current colour.
                if (tokens[1].charAt(0) == '#') {
                  aspect.colour = unhex("FF" + tokens[1].substring(1));
                } else {
                  aspect.colour = color(Integer.parseInt(tokens[1]));
                }
              } catch (Exception e) {
                if (logging && logInfo) {
                  log.append(getTime() + "[LOADING ENTITY] ASPECT: " + aspect.id + "; COLOR INVALID\n");
                }
              }

              for (int t = 2; t < tokens.length - 1; t++) {
                EMCCVStyle style = (EMCCVStyle) elements.get(tokens[t]);

                if (style != null) {

                  if (logging && logInfo) {
                    log.append(getTime() + "[LOADING ENTITY] ASPECT: " + aspect.id + "; STYLE: " + style.id
                            + " (group: " + style.stylegroup + ")\n");
                  }

                  EMCCVStylegroup group = aspect.stylegroups.get(style.stylegroup);
                  // Clearing the style's group before selecting it keeps one selection per group
                  // even when the file lists two styles of one group; the later one wins.
                  group.resetStyles();

                  style.selected = true; // make the only style click in each stylegroup active
                } else {
                  log.append(getTime() + "[LOADING ENTITY] STYLE NOT FOUND: " + tokens[t] + "\n");
                }
              }
            } else {
              log.append(getTime() + "[LOADING ENTITY] ASPECT NOT FOUND: " + tokens[0] + "\n");
            }
          }
        }
      }

      // enable draw flags
      redrawAspectMenu = true;
      // These steps sit inside the thumbnail loop and run once per listed thumbnail, hit or not,
      // so a click below IMG_Y with thumbnails present always leaves load mode.
      redrawModel = true;

      refreshModel = true;

      // disable load mode
      TOOL_LOAD.active = false;

      // set active menu as current aspect menu
      mode = PLAY;

      redraw();
    }
  }

  /**
   * Inclusive bounds: x 20..85 and y 240..495.
   */
  public boolean mouseOverHue() {
    if (mouseX >= GRADIENT_H_X && mouseX <= GRADIENT_H_X + GRADIENT_W && mouseY >= GRADIENT_Y
            && mouseY <= GRADIENT_Y + GRADIENT_H) {
      return true;
    }
    return false;
  }

  /**
   * Inclusive bounds: x 95..160 and y 240..495.
   */
  public boolean mouseOverSat() {
    if (mouseX >= GRADIENT_S_X && mouseX <= GRADIENT_S_X + GRADIENT_W && mouseY >= GRADIENT_Y
            && mouseY <= GRADIENT_Y + GRADIENT_H) {
      return true;
    }
    return false;
  }

  /**
   * Inclusive bounds: x 170..235 and y 240..495.
   */
  public boolean mouseOverBri() {
    if (mouseX >= GRADIENT_B_X && mouseX <= GRADIENT_B_X + GRADIENT_W && mouseY >= GRADIENT_Y
            && mouseY <= GRADIENT_Y + GRADIENT_H) {
      return true;
    }
    return false;
  }

  /**
   * The model as shown: from x 285 for view_W pixels and from y 135 for view_H pixels.
   */
  public boolean mouseOverModel() {
    if (mouseX >= ASPECTMENU_W && mouseX <= ASPECTMENU_W + view_W && mouseY >= IMG_Y
            && mouseY <= IMG_Y + view_H) {
      return true;
    }
    return false;
  }

  /**
   * The saved-colour square: x 20..40 and y 174..194.
   */
  public boolean mouseOverTempColor() {
    if (mouseX >= MARGIN && mouseX <= MARGIN + 20 && mouseY >= 174
            && mouseY <= 174 + 20) {
      return true;
    }
    return false;
  }

  /**
   * Bounding box of the swatch grid: up to 10 columns at a 21-pixel pitch, and colorlist.size() /
   * 10 rows plus one 20-pixel row; 34 colours give x 20..230 and y 575..658.
   */
  public boolean mouseOverSwatch() {

    int columns = colorlist.size();

    if (columns > 10) {
      columns = 10;
    }

    if (mouseX >= SWATCH_X && mouseX <= SWATCH_X + 21 * columns && mouseY >= SWATCH_Y
            && mouseY <= SWATCH_Y + (21 * (colorlist.size() / 10)) + 20) {
      return true;
    }
    return false;
  }

  /**
   * Processing calls this before setup; this is the initial dashboard size, later changed through
   * surface.setSize.
   */
  public void settings() {
    size(800, 400);
  }

  /**
   * Starts the sketch by class name and passes any extra command-line arguments after it to
   * PApplet.main.
   */
  public static void main(String[] passedArgs) {
    String[] appletArgs = new String[] {"EMCCV_Prototype"};
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }

}
