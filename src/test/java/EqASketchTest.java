/*
 * Tests the sketch end to end by launching it in a temporary folder holding a generated grid
 * image, then posting Processing key and mouse events and checking its fields, layers and saved
 * files. One sketch instance is shared by every test, and reset clears its drawing and history
 * before each one. Each event goes through post, which waits until the sketch has drawn two more
 * frames, so assertions only run after the event has been handled. Modifier keys are sent as
 * separate coded press and release events, never as event modifiers.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.Event;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/** Drives the real sketch, started as its main starts it, with Processing's own key and mouse events. */
public class EqASketchTest {
  /**
   * Started once in startSketch and changed by every test, so any state a test leaves behind that
   * reset does not clear carries into later tests.
   */
  static Eq_A_Sketch_v041220_900pT s;
  static File dir;

  /**
   * Passes the folder as the sketch path so the data files written there are what the sketch
   * reads, then polls up to 400 × 50 ms = 20 s until both the main window and win have drawn at
   * least three frames.
   */
  static Eq_A_Sketch_v041220_900pT start(File folder) throws Exception {
    Eq_A_Sketch_v041220_900pT sketch = new Eq_A_Sketch_v041220_900pT();
    PApplet.runSketch(new String[] {"--sketch-path=" + folder, "Eq_A_Sketch_v041220_900pT"}, sketch);
    // win is checked for null before its frameCount is read because the second window can appear
    // after the main sketch has started drawing.
    for (int i = 0; i < 400 && (sketch.frameCount < 3 || sketch.win == null || sketch.win.frameCount < 3); i++) Thread.sleep(50);
    assertTrue(sketch.frameCount >= 3 && sketch.win.frameCount >= 3, "the sketch did not start");
    return sketch;
  }

  @BeforeAll
  static void startSketch() throws Exception {
    dir = Files.createTempDirectory("eqsk").toFile();
    // A grid with opaque bands at its left and right edges, so that the slides can be seen.
    BufferedImage grid = new BufferedImage(1200, 600, BufferedImage.TYPE_INT_ARGB);
    // Opaque blue bands 20 px wide at x 0..19 and 1180..1199, and the rest transparent, so a slid
    // copy shows up as opaque pixels where the layer was empty.
    for (int y = 0; y < 600; y++) for (int x = 0; x < 20; x++) { grid.setRGB(x, y, 0xff0000ff); grid.setRGB(1180 + x, y, 0xff0000ff); }
    new File(dir, "data").mkdir();
    ImageIO.write(grid, "png", new File(dir, "data/equi_grid_centerlined_600pTransp.png"));
    s = start(dir);
  }

  @BeforeEach
  void reset() throws Exception {
    clearAll();
    type('e', 69);
    type('b', 66);
  }

  /**
   * Posted events are queued and handled on the sketch's own thread, so waiting for two new
   * frames, up to 2.5 s, guarantees one full frame has passed since the event was queued.
   */
  static void post(Event e) throws InterruptedException {
    int f = s.frameCount;
    s.postEvent(e);
    for (int i = 0; i < 500 && s.frameCount < f + 2; i++) Thread.sleep(5);
    assertTrue(s.frameCount >= f + 2, "the sketch stopped drawing");
  }
  /**
   * Modifiers are always 0 here, so Control and Shift reach the sketch only through hold.
   */
  static void key(int action, char k, int code) throws Exception { post(new KeyEvent(null, System.currentTimeMillis(), action, 0, k, code)); }
  static void type(char k, int code) throws Exception { key(KeyEvent.PRESS, k, code); key(KeyEvent.RELEASE, k, code); }
  static void coded(int code) throws Exception { type((char) PApplet.CODED, code); }
  static void hold(int code, boolean down) throws Exception { key(down ? KeyEvent.PRESS : KeyEvent.RELEASE, (char) PApplet.CODED, code); }
  static void mouse(int action, int x, int y) throws Exception { post(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PApplet.LEFT, 1)); }
  /**
   * Moves, presses, sends steps evenly spaced DRAG points by integer interpolation, then releases;
   * with steps 0 no DRAG is sent, so the call is a click at (x0, y0).
   */
  static void drag(int x0, int y0, int x1, int y1, int steps) throws Exception {
    mouse(MouseEvent.MOVE, x0, y0);
    mouse(MouseEvent.PRESS, x0, y0);
    for (int i = 1; i <= steps; i++) mouse(MouseEvent.DRAG, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
    mouse(MouseEvent.RELEASE, x1, y1);
  }
  /**
   * Modifiers are released in the reverse of the order they were pressed.
   */
  static void ctrl(char k, int code, boolean shift) throws Exception {
    hold(PApplet.CONTROL, true); if (shift) hold(PApplet.SHIFT, true);
    type(k, code);
    if (shift) hold(PApplet.SHIFT, false); hold(PApplet.CONTROL, false);
  }
  static void clearAll() throws Exception { ctrl((char) 127, 127, true); }
  /**
   * The unsigned shift keeps the alpha byte in 0..255 even when the top bit is set.
   */
  static int alpha(int x, int y) { return s.draw_layer.get(x, y) >>> 24; }
  /** Strongest mark of the drawing in rows y-1..y+1 of column x. */
  static int mark(int x, int y) { return Math.max(alpha(x, y - 1), Math.max(alpha(x, y), alpha(x, y + 1))); }
  /**
   * Reads the lowest blue byte over rows y-1..y+1, so a one-pixel vertical offset in the saved
   * stroke still counts as dark.
   */
  static boolean dark(PImage img, int x, int y) { return Math.min(img.get(x, y - 1) & 0xff, Math.min(img.get(x, y) & 0xff, img.get(x, y + 1) & 0xff)) < 128; }
  /** Processing saves in the background: waits for the file, then reads it. */
  static PImage written(File file) throws Exception {
    // Waits up to 5 s for the file to appear, then a fixed 500 ms more, because the file can exist
    // before it is fully written.
    for (int i = 0; i < 100 && !file.exists(); i++) Thread.sleep(50);
    Thread.sleep(500);
    return s.loadImage(file.getPath());
  }
  /**
   * A 100 px horizontal stroke on row 300 from x 400 to 500, so the tests check x 450 near row
   * 300.
   */
  static void freeStroke() throws Exception { type('f', 70); drag(400, 300, 500, 300, 5); }

  @Test
  void startOpensBothWindowsAndTheTextWindowShowsTheState() throws Exception {
    assertEquals(1800, s.width);
    assertEquals(400, s.win.width);
    // The assertions fix the mapping at 5 px per degree: centre column 900 gives 0, and row 200
    // gives (450 − 200) / 5 = 50.
    mouse(MouseEvent.MOVE, 900, 200);
    assertEquals(0, s.angleMouseX, 0.01);
    assertEquals(50, s.angleMouseY, 0.01);
    boolean text = false;
    // Retries for up to 10 × 50 ms because the text window draws on its own loop, looking for any
    // bright pixel in its top 60 rows.
    for (int i = 0; i < 10 && !text; i++, Thread.sleep(50)) {
      PImage top = s.win.get(0, 0, 400, 60);
      for (int p : top.pixels) text |= (p & 0xff) > 128;
    }
    assertTrue(text, "no text in the text window");
  }

  @Test
  void configSetsTheHeightAndKeepsTheDefaultOutsideItsRange() throws Exception {
    // Each case is {config value, expected width, expected height}; 500 gives 1000×500, while 4000
    // falls back to the default 1800×900.
    int[][] cases = {{500, 1000, 500}, {4000, 1800, 900}};
    for (int[] c : cases) {
      File folder = Files.createTempDirectory("eqcfg").toFile();
      new File(folder, "data").mkdir();
      Files.writeString(new File(folder, "data/config.txt").toPath(), c[0] + "\n");
      Eq_A_Sketch_v041220_900pT other = start(folder);
      assertEquals(c[1], other.width);
      assertEquals(c[2], other.height);
      // Stops the extra instances from drawing further frames while the other tests run.
      other.noLoop();
      other.win.noLoop();
    }
  }

  @Test
  void geodesicDragMarksTheWholeCurveOnlyAndAlikeBothWays() throws Exception {
    drag(100, 450, 700, 450, 40);
    int[] right = s.draw_layer.get().pixels;
    int[] phi = s.phiArray;
    for (int i = 100; i < 700; i++) {
      // Every row strictly between the curve rows of two neighbouring columns must be marked in
      // one of them, so steep stretches of the curve leave no gaps.
      for (int y = Math.min(phi[i], phi[i + 1]) + 1; y < Math.max(phi[i], phi[i + 1]); y++)
        assertTrue(alpha(i, y) > 0 || alpha(i + 1, y) > 0, "gap at column " + i + ", row " + y);
    }
    for (int x = 0; x < 1800; x++) {
      int lo = 900, hi = -1;
      // For x outside 98..702 the loop is empty, leaving lo = 900 and hi = -1, so any mark there
      // fails the range check.
      for (int k = Math.max(x - 2, 100); k <= Math.min(x + 2, 700); k++) { lo = Math.min(lo, phi[k]); hi = Math.max(hi, phi[k]); }
      for (int y = 0; y < 900; y++)
        if (right[y * 1800 + x] >>> 24 > 0) assertTrue(y >= lo - 2 && y <= hi + 2, "mark off the curve at " + x + "," + y);
    }
    clearAll();
    drag(700, 450, 100, 450, 40);
    int[] left = s.draw_layer.get().pixels;
    // The reverse drag must mark exactly the same set of pixels, compared by alpha > 0 only.
    for (int p = 0; p < right.length; p++) assertEquals(right[p] >>> 24 > 0, left[p] >>> 24 > 0, "at pixel " + p);
  }

  @Test
  void referencePointsFollowTheMouseTheirAntipodesAndTheCardinalKeys() throws Exception {
    // Column 300, row 300 maps to (300 − 900) / 5 = −120 and (450 − 300) / 5 = 30 degrees,
    // matching the first pair checked below.
    mouse(MouseEvent.MOVE, 300, 300);
    type('n', 78);
    mouse(MouseEvent.MOVE, 1500, 300);
    type('m', 77);
    float[] points = {s.l1, s.p1, s.l2, s.p2};
    assertArrayEquals(new float[] {PApplet.radians(-120), PApplet.radians(30), PApplet.radians(120), PApplet.radians(30)}, points, 1e-4f);
    assertEquals(180, Math.abs(s.lambdaM), 0.01);
    assertEquals(49.107, s.phiM, 0.01);
    // With Shift held, N and M move the points to their antipodes, (60, −30) and (−60, −30).
    hold(PApplet.SHIFT, true);
    type('N', 78);
    type('M', 77);
    hold(PApplet.SHIFT, false);
    points = new float[] {s.l1, s.p1, s.l2, s.p2};
    assertArrayEquals(new float[] {PApplet.radians(60), PApplet.radians(-30), PApplet.radians(-60), PApplet.radians(-30)}, points, 1e-4f);
    type('f', 70);
    hold(PApplet.CONTROL, true);
    coded(PApplet.DOWN);
    hold(PApplet.CONTROL, false);
    assertEquals(PApplet.PI, s.l1, 1e-6);
    assertEquals(0, s.p1, 1e-6);
    assertEquals(0, s.mode);
    type('a', 65);
    assertEquals(0, s.l1, 1e-6);
    assertEquals(-PApplet.HALF_PI, s.p1, 1e-6);
  }

  @Test
  void xSetsTheApexAtTheMouse() throws Exception {
    type('f', 70);
    mouse(MouseEvent.MOVE, 900, 200);
    type('x', 88);
    assertEquals(0, s.lambdaM, 0.01);
    assertEquals(50, s.phiM, 0.01);
    // The apex curve must pass within one row of the mouse row at the mouse column.
    assertEquals(200, s.phiArray[900], 1);
    assertEquals(0, s.mode);
  }

  @Test
  void freeHandVerticalsColoursAndPencilSize() throws Exception {
    type('r', 82);
    freeStroke();
    int best = 0;
    // Finds the most opaque row near the stroke's centre before reading its colour, since a drawn
    // stroke can straddle rows.
    for (int y = 298; y <= 302; y++) if (alpha(450, y) > alpha(450, best)) best = y;
    assertEquals(0xfac8c8, s.draw_layer.get(450, best) & 0xffffff);
    type('b', 66);
    mouse(MouseEvent.MOVE, 1200, 500);
    type('v', 86);
    assertEquals(0xc86400, s.data_layer.get(1200, 10) & 0xffffff);
    // The drag at column 1300 must land on the vertical at column 1200 instead.
    drag(1300, 600, 1300, 650, 5);
    assertTrue(mark(1200, 625) > 0);
    assertEquals(0, mark(1300, 625));
    assertEquals(0, s.draw_layer.get(1200, 625) & 0xffffff);
    // 12 presses stop at 10 and 11 releases stop at 0, so both ends are clamped.
    for (int i = 0; i < 12; i++) type('+', 61);
    assertEquals(10, s.pencilSize);
    for (int i = 0; i < 11; i++) type('-', 45);
    assertEquals(0, s.pencilSize);
    assertEquals(0, s.eraserRadius);
    type('+', 61);
    assertEquals(1, s.eraserRadius);
  }

  @Test
  void backspaceErasesASquareAroundTheMouseAndClampsAtTheEdges() throws Exception {
    freeStroke();
    type((char) 8, 8);
    drag(450, 300, 450, 300, 0);
    // After the click erase, columns 449..451 are empty while x 440 keeps its mark.
    for (int x = 449; x <= 451; x++) assertEquals(0, mark(x, 300));
    assertTrue(mark(440, 300) > 0);
    // A single drag from the bottom-right corner to the origin; post fails if the sketch stops
    // drawing while erasing at the edges.
    drag(1799, 899, 0, 0, 1);
  }

  @Test
  void gridSlidesWithTheCopyFillingTheStripHidesAndFollowsADrag() throws Exception {
    coded(PApplet.RIGHT);
    coded(PApplet.UP);
    type('9', 57);
    assertEquals(31, s.offset);
    type('1', 49);
    type('2', 50);
    coded(PApplet.DOWN);
    coded(PApplet.LEFT);
    assertEquals(-5, s.offset);
    type('0', 48);
    assertEquals(0, s.offset);
    // Column 436 starts transparent; a Shift+Right slide to offset 90 makes it opaque.
    assertEquals(0, s.grid_layer.get(436, 300) >>> 24);
    hold(PApplet.SHIFT, true);
    coded(PApplet.RIGHT);
    assertEquals(90, s.offset);
    assertTrue(s.grid_layer.get(436, 300) >>> 24 > 0);
    coded(PApplet.LEFT);
    assertTrue(s.grid_layer.get(1364, 300) >>> 24 > 0);
    coded(PApplet.DOWN);
    assertEquals(180, s.offset);
    hold(PApplet.SHIFT, false);
    type('g', 71);
    assertFalse(s.showGrid);
    type('g', 71);
    assertTrue(s.showGrid);
    // The final '0' restores offset 0 for later tests, since reset does not touch it.
    type('t', 84);
    drag(100, 450, 250, 450, 3);
    assertEquals(50, s.offset);
    type('0', 48);
  }

  @Test
  void sQuicksavesTheDrawingOnWhite() throws Exception {
    freeStroke();
    type('s', 83);
    for (String ext : new String[] {".tiff", ".jpg"}) {
      File[] saved = {};
      // Polls up to 5 s for each format, expecting exactly one .tiff and one .jpg whose names
      // start with eqsk; the > 240 threshold allows for JPEG loss.
      for (int i = 0; i < 100 && saved.length == 0; i++, Thread.sleep(50)) saved = dir.listFiles((d, n) -> n.startsWith("eqsk") && n.endsWith(ext));
      assertEquals(1, saved.length, ext);
      PImage img = written(saved[0]);
      assertTrue(dark(img, 450, 300), ext);
      assertTrue((img.get(450, 600) & 0xff) > 240, ext);
    }
  }

  @Test
  void saveAsAndLoadGoThroughTheirDialogCallbacks() throws Exception {
    freeStroke();
    // The dialog is not driven, so the test calls the fileSelected callback itself.
    ctrl((char) 19, 83, false);
    File file = new File(dir, "saved.png");
    s.fileSelected(file);
    assertEquals(1800, written(file).width);
    clearAll();
    assertEquals(0, mark(450, 300));
    ctrl((char) 12, 76, false);
    s.fileSelectedLoad(file);
    // A null file and files holding plain text must leave the loaded drawing in place.
    s.fileSelectedLoad(null);
    for (String name : new String[] {"notes.txt", "notes.png"}) {
      File notImage = new File(dir, name);
      Files.writeString(notImage.toPath(), "not an image");
      s.fileSelectedLoad(notImage);
    }
    mouse(MouseEvent.MOVE, 0, 0);
    // The loaded file brings back its opaque white background as well as the stroke.
    assertEquals(0xffffffff, s.draw_layer.get(450, 600));
    assertTrue(dark(s.draw_layer, 450, 300));
  }

  @Test
  void undoAndRedoBringBackAndTakeAgainAnErase() throws Exception {
    freeStroke();
    type((char) 8, 8);
    drag(450, 300, 450, 300, 0);
    assertEquals(0, mark(450, 300));
    ctrl((char) 26, 90, false);
    assertTrue(mark(450, 300) > 0);
    ctrl((char) 26, 90, true);
    assertEquals(0, mark(450, 300));
  }

  @Test
  void undoStopsAtTheHistoryLengthAndANewStrokeDropsRedo() throws Exception {
    type('f', 70);
    for (int i = 0; i < 22; i++) drag(100 + 20 * i, 100, 110 + 20 * i, 100, 1);
    for (int i = 0; i < 22; i++) ctrl((char) 26, 90, false);
    assertEquals(0, s.undoSteps);
    // After 22 strokes, only 19 undos take effect, leaving the first three strokes at x 105, 125
    // and 145 and removing the fourth at 165.
    assertEquals(19, s.redoSteps);
    assertTrue(mark(105, 100) > 0 && mark(125, 100) > 0 && mark(145, 100) > 0 && mark(165, 100) == 0);
    drag(600, 600, 610, 600, 1);
    // The new stroke has emptied the redo history, so redo does nothing and x 165 stays clear.
    ctrl((char) 26, 90, true);
    assertEquals(0, s.redoSteps);
    assertEquals(0, mark(165, 100));
  }

  @Test
  void ctrlShiftDeleteClearsTheDrawingAndTheHistory() throws Exception {
    freeStroke();
    clearAll();
    assertEquals(0, mark(450, 300));
    // Undo after the clear restores nothing, because the clear also empties the history.
    ctrl((char) 26, 90, false);
    assertEquals(0, mark(450, 300));
    assertEquals(0, s.undoSteps);
  }
}
