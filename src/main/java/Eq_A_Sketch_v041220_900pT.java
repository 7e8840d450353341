/*
 * Draws over a 2:1 equirectangular map, where each pixel column is a longitude from -180 to 180
 * degrees and each row a latitude from 90 down to -90. Two reference points, in radians, define a
 * great circle. setGeodesic finds its highest point (the apex), and setGeodesicArray stores that
 * circle's row for every column in phiArray. In geodesic mode, draw() only traces phiArray between
 * the mouse's previous and current columns. showLayers stacks the white, drawing, grid and data
 * layers, then the markers. Key handlers change mode, points, grid offset and pen, and each mouse
 * release stores a copy of draw_layer in the ImageCycle used for undo and redo.
 */
import java.io.File;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;

/** 
 *  Eq A Sketch
 *  
 *  config.txt allows setting the height (width = height*2).
 *  
 *  Sketching only leaves visible marks along the geodesic line defined by the two reference points.
 *  The grid is shown as a guide for sketching.
 */
public class Eq_A_Sketch_v041220_900pT extends PApplet {

/**
 * Separate text window. It runs its own sketch loop and reads this sketch's fields directly.
 */
PWindow win;

/**
 * Defaults only: settings() may replace them from config.txt, and setup() copies the final canvas
 * size back into them.
 */
int sizeX = 1800;
int sizeY = 900;
int pixelN; //pixel position
/**
 * Grid shift in degrees. changeOffset keeps it within [-360,360], and renderGrid turns it into
 * pixelOffset.
 */
int offset = 0;
int pixelOffset = 0;
int maxCol = 0;
/**
 * Half the side of the square the eraser clears, so radius r clears up to (2r+1)x(2r+1) pixels.
 * The '+' and '-' keys set it equal to pencilSize.
 */
int eraserRadius = 1;
int pencilSize = 1;
int pencilSizeMax = 10;

/**
 * Apex of the current great circle in degrees: longitude, then latitude.
 */
float lambdaM = 0;
float phiM = 45;

float angleMouseX = 0;
float angleMouseY = 0;

int mode = 0;
// modes: 0=geodesic
// 1=free hand
// 2=offset translation
// 3=vertical line
// 4=eraser

int fixedX = 0;
/**
 * Mouse x clamped to a valid column, and its value from the previous frame, so geodesic mode fills
 * every column crossed between two frames.
 */
int fMouseX=0;
int fPMouseX=0;

PGraphics blank_layer, grid_layer, draw_layer, data_layer, save_layer;
PImage grid, gridMod, loadedImage, undo;

/**
 * l1,p1 and l2,p2 are the two reference points in radians. a, b and c are the cross product of
 * their unit vectors, which is the normal of the great-circle plane.
 */
float l1, p1, l2, p2, a, b, c, lm, pm; // lm, pm - lambdaM, phiM in radians

boolean showGrid =true;
boolean showDraw = true;
boolean showData =true;
boolean showMarkers = true;

boolean ctrlPressed;
boolean shiftPressed; 
ImageCycle undoCycle;
int undoSteps = 0;
int redoSteps = 0;
int undoLength = 20;

boolean redrawLayers=true;

int [] phiArray;
int pixelNum;



public void settings() {
     try {
    // Only the first line is read, and it is taken only when it lies strictly between 100 and
    // 4000. Any exception, such as a missing file, is printed and the default size stays.
    String lines[] = loadStrings("config.txt");
    if(parseInt(lines[0])>100 && parseInt(lines[0])<4000)
    {
      sizeY = parseInt(lines[0]);
      sizeX = sizeY*2;
      print("size is "+sizeX+","+sizeY+".....");
    }
  }
  catch (Exception e) {

    println(e);
  }
   size(sizeX, sizeY);
 
}

public void setup() {
  sizeX = width;
  sizeY = height;

  // Must exist before setGeodesic() below, because setGeodesicArray writes one entry per column
  // into it.
  phiArray = new int[sizeX];
  pixelNum = sizeX*sizeY;


  win = new PWindow(); //initialize text window

  grid = loadImage("equi_grid_centerlined_600pTransp.png");
  // Slot 0 starts as a blank transparent image, so undoing the first stroke returns to an empty
  // drawing.
  undoCycle = new ImageCycle (undoLength, width, height);
  gridMod = grid.copy();


  grid_layer = createGraphics(width, height);
  draw_layer = createGraphics(width, height);
  blank_layer = createGraphics(width, height);
  data_layer = createGraphics(width, height);
  save_layer = createGraphics(width, height);

  //set first geodesic line as default
  l1 = radians(30);
  p1 = radians(30);
  l2 = radians(60);
  p2 = radians(60);
  setGeodesic();

  //initialize layers
  blank_layer.beginDraw();
  blank_layer.background(255);
  blank_layer.endDraw();

  data_layer.beginDraw();
  data_layer.endDraw();


  draw_layer.beginDraw();
  draw_layer.endDraw();

  grid_layer.beginDraw(); 
  // With offset 0 this is angleToPixelX(-180), which is column 0, so the grid starts unshifted.
  grid_layer.image(grid, angleToPixelX(offset-180), 0, width, height);
  grid_layer.endDraw();
  
 

  
  strokeWeight(pencilSize);
  color(255, 0, 0);
  stroke(0, 0, 0);
}

public synchronized void draw() {
  
  // Clamped because the loops below index phiArray up to fMouseX, and it has exactly sizeX entries.
  if(mouseX>=sizeX) fMouseX=sizeX-1;
  else if(mouseX<0) fMouseX=0;
  else fMouseX=mouseX;
 
  // Kept only for the readout in the text window.
  angleMouseX = angleX(mouseX);
  angleMouseY = angleY(mouseY);

  // Strokes go both to the screen, for immediate feedback, and to draw_layer, which keeps them for
  // later redraws.
  strokeWeight(pencilSize);
  draw_layer.beginDraw();
  draw_layer.strokeWeight(pencilSize);

  if (mousePressed) {

    switch(mode) {

    case 0:
      //geodesic

      if (fMouseX>=fPMouseX) {
        // The mouse's vertical position is ignored here. Each step joins column i to column i+1 on
        // the stored curve, and since i+1 never exceeds fMouseX, at most sizeX-1, the index stays
        // in bounds.
        for (int i=fPMouseX; i <fMouseX; i++) {
          draw_layer.line(i, phiArray[i], i+1, phiArray[i+1]);
          line(i, phiArray[i], i+1, phiArray[i+1]);
        }
      } else {
        // Leftward movement: the same segments, walked from the current column up to the previous
        // one.
        for (int i=fMouseX; i <=fPMouseX-1; i++) {
          draw_layer.line(i, phiArray[i], i+1, phiArray[i+1]);
          line(i, phiArray[i], i+1, phiArray[i+1]);
        }
      }
      break;

    case 1:
      // free hand
      draw_layer.line(mouseX, mouseY, pmouseX, pmouseY);
      line(mouseX, mouseY, pmouseX, pmouseY);
      break;

    case 2:
      // The full width maps onto 0..360 degrees. For example, mouseX 900 on an 1800-wide canvas
      // gives offset 180.
      offset = parseInt(map(mouseX, 0, sizeX, 0, 360));
      changeOffset(0);
      redrawLayers = true;
      break;

    case 3:
      // vertical line

      draw_layer.line(fixedX, mouseY, fixedX, pmouseY);
      line(fixedX, mouseY, fixedX, pmouseY);
      break;

    case 4:
      // eraser: clears a square of pixels around the mouse
      loadPixels();
      draw_layer.beginDraw();
      draw_layer.loadPixels();
      int mX = mouseX;
      int mY = mouseY;

      // The square is clamped to the canvas, so pixelN = row*width + column stays inside the pixel
      // array. For example, the mouse at (5,5) with radius 1 clears rows 4..6 and columns 4..6,
      // which is 9 pixels.
      int minLine = max(0, mY-eraserRadius);
      int maxLine = min(mY+eraserRadius, height-1);
      int minCol = max(0, mX-eraserRadius);
      int maxCol = min(mX+eraserRadius, width-1);


      for (int i=minLine; i <= maxLine; i++) {
        for (int j=minCol; j <= maxCol; j++) {
          pixelN =  i*width + j ;
          // Gray 0 with alpha 0, so the erased pixels become fully transparent and the layers
          // beneath show through.
          draw_layer.pixels[pixelN] = color(0, 0);
        }
      }

      draw_layer.updatePixels();
      draw_layer.endDraw();

      updatePixels();
      // Recomposites at once so the erased area disappears in the same frame.
      showLayers();

      break;

    default:
    }
  }
  draw_layer.endDraw();


  // A one-shot flag: handlers set it, and the next frame redraws once and clears it.
  if (redrawLayers) {
    showLayers();
    redrawLayers=!redrawLayers;
  }

  // Updated every frame, pressed or not, so a new stroke starts from the press position and not
  // from where the last stroke ended.
  fPMouseX=fMouseX;
}

public void mouseReleased() {
  // Fires after every press in any mode, including dragging the grid offset, so each one adds an
  // undo step.
  undoCapture();
}

/**
 * A 20-pixel ring plus a 1-pixel dot at each reference point, drawn in the current stroke color on
 * the main canvas only.
 */
public void drawMarkers() {
  noFill();


  // representation of the two reference points
  circle(angleToPixelX(degrees(l1)), angleToPixelY(degrees(p1)), 20);  //signaling N
  circle(angleToPixelX(degrees(l2)), angleToPixelY(degrees(p2)), 20);  //signaling M
  //inner central pixel
  circle(angleToPixelX(degrees(l1)), angleToPixelY(degrees(p1)), 1);
  circle(angleToPixelX(degrees(l2)), angleToPixelY(degrees(p2)), 1);
}

/**
 * Returns -1, 0 or 1.
 */
public float sgn(float x) {
  //signum function
  if (x==0)return 0;
  return x/abs(x);
}

public void setGeodesic() {
  //apex of the great circle through the two reference points
  a=-cos(p2)*sin(l2)*sin(p1)+cos(p1)*sin(l1)*sin(p2);
  b=-cos(p1)*cos(l1)*sin(p2)+cos(p2)*cos(l2)*sin(p1);
  // Example: the points (0,0) and (90°,0) on the equator give a = 0, b = 0, c = 1, so pm = atan(0)
  // = 0 and the circle is the equator. When c is 0, sqrt(a*a+b*b)/0 is infinite and pm becomes 90
  // degrees.
  c=cos(p1)*cos(p2)*sin(l2-l1);

  // Negating by the sign of c points the horizontal part of the normal toward the apex side, so lm
  // is the apex longitude. pm is the plane's tilt from the equator, which is the apex latitude.
  lm=atan2(-sgn(c)*b, -sgn(c)*a);
  pm=atan(sqrt(a*a+b*b)/abs(c));

  //lambdaM is the geodesic vertex longitude
  lambdaM=degrees(lm);
  phiM=degrees(pm);
  
  setGeodesicArray();
}

public void setGeodesicArray() {
  // Each row is truncated to an int when stored.
  for (int i=0; i < sizeX; i++) {
    phiArray[i]=parseInt(equipoint(i, lambdaM, phiM));
  }
}

public float angleX(int x) {
  // Example: with sizeX 1800, x 900 gives 0 degrees and x 0 gives -180.
  return map(x, 0, sizeX, -180, 180);
}

public float angleY(int y) {
  // The axis is flipped: row 0 is +90 and row sizeY is -90.
  return map(y, 0, sizeY, 90, -90);
}

public int angleToPixelX(float angle) {
  // Truncates to an int, while angleToPixelY keeps the fraction.
  return parseInt(map(angle, -180, 180, 0, sizeX));
}

public float angleToPixelY(float angle) {
  return map(angle, 90, -90, 0, sizeY);
}


/**
 * Latitude of the great circle at longitude lambda, from tan(phi) = tan(phiM)*cos(lambda -
 * lambdaM). With phiM 45, it gives 45 at the apex longitude and 0 at 90 degrees from it.
 */
public float geodesic(float lambda, float lambdaM, float phiM) {
  return degrees(atan(tan(radians(phiM))*cos(radians(lambda-lambdaM))));
}

public float equipoint(int x, float lambdaM, float phiM) {
  //x is the pixel coordinate
  return (angleToPixelY(geodesic(angleX(x), lambdaM, phiM)));
}


public void showLayers() {

  // The opaque white layer goes first so it hides the previous frame. The later layers draw on top
  // in this order, and the grid covers the drawing.
  image(blank_layer, 0, 0);

  if (showDraw) {
    image(draw_layer, 0, 0);
  }

  if (showGrid) {
    image(grid_layer, 0, 0);
  }

  if (showData) {
    image(data_layer, 0, 0);
  }

  drawMarkers();
}

public void renderGrid(int pixelOffset) {
  //called for changes in grid position, for instance when changing offset


  grid_layer.beginDraw();
  grid_layer.clear();

  // The grid is stretched to the full canvas. The second copy, shifted one width the other way,
  // fills the gap the shift leaves. For example, pixelOffset 450 draws copies at 450 and -1350.
  // This needs |pixelOffset| <= sizeX, which holds while offset stays within [-360,360].
  grid_layer.image(grid, pixelOffset, 0, width, height);
  //wraps the needed pixels from right to left and vice-versa
  if (pixelOffset > 0) {
    grid_layer.image(grid, pixelOffset-sizeX, 0, width, height);
  } else if (pixelOffset<0) {
    grid_layer.image(grid, pixelOffset+sizeX, 0, width, height);
  }
  grid_layer.endDraw();
}

/**
 * A single +-360 step keeps offset within [-360,360] for the small changes used here. map()
 * spreads 0..360 degrees over the width. Example: sizeX 1800, offset 90 gives pixelOffset 450.
 */
public void changeOffset(int change) {
  offset+=change;
  if (offset <-360) {
    offset+=360;
  } else if (offset>360) {
    offset-=360;
  }
  pixelOffset = parseInt(map(offset, 0, 360, 0, sizeX));
  renderGrid(pixelOffset);
}

public void printData() {
  data_layer.beginDraw();
  // Adds text without clearing data_layer first, so earlier text stays under it.
  data_layer.text("offset="+offset, 59, 50);
  data_layer.endDraw();
}

//separate text window showing the current state and the key bindings
class PWindow extends PApplet {
  PWindow() {
    // Starts this as a second Processing sketch with its own window and loop.
    PApplet.runSketch(new String[] {this.getClass().getSimpleName()}, this);
  }

  public void settings() {
    size(400, 700);
  }

  public void setup() {
    background(150);
    textSize(15);
  }


  public void draw() {
    background(0);
    // Each angle is cut to a multiple of 0.5 toward zero, because % keeps the sign. For example,
    // 12.7 shows as 12.5 and -12.7 as -12.5.
    text("bearing="+(angleMouseX - angleMouseX % 0.5f) + "\u00BA" + "   elevation="+(angleMouseY - angleMouseY % 0.5f) +  "\u00BA" + "\n" +
      "grid offset="+offset + "\u00BA" + "   " + "Apex=(" +(lambdaM - lambdaM % 0.5f) + "\u00BA" + "," + (phiM - phiM % 0.5f) + "\u00BA" + ")" +"\n"+
      "Pencil size=" + pencilSize + "\n" + 
      " \n" +"Eq A Sketch 360 (v271020_900pT) \n by Jane Q. Example"+"\n" + 
      " \n" + " keys: \n" + "n/m = set reference points."+"\n"+ "SHIFT+n/m = select antipode of point n/m."+"\n"+"arrow keys=slide grid"+"\n"+ "SHIFT+arrow keys=Slide to cardinal points"+"\n" + "CTRL+arrow keys=Set point n at cardinal point"+"\n" + "v = draw verticals "+"\n"+
      "e= draw non-verticals (default mode) "+"\n"+"f = free drawing,   "+ "x = select by apex"+"\n" +
      "g = show/hide grid  backspace=eraser "+"\n"+"s=quicksave     Ctrl+l=load "+"\n"+"r=red,  b=black,   +/-=brush size    "+"\n"+
      "Ctrl+Z=Undo, Ctrl+Shift+Z=Redo"+"\n"+"Shift+Ctrl+Del=Reset",
      30, 40);
  }

  public void mousePressed() {
  }  // not logged
}

/**
 * A fixed ring of snapshots, with actual marking the snapshot that matches the current drawing.
 */
class ImageCycle {
  //indexes images in a circular array used as undo/redo history
  PImage cycle[];
  public int length;
  public int actual;

  ImageCycle(int nbPics, int picsWidth, int picsHeight) {
    length = nbPics;
    actual = 0;
    cycle = new PImage[length];
    for (int i=0; i< nbPics; i++) {
      // ARGB, so transparent parts of the drawing layer survive in history.
      cycle[i] = createImage(picsWidth, picsHeight, ARGB);
    }
  }

  public void next() {
    actual = (actual + 1) % length;
  }
  public void previous() {
    // Adding length keeps the remainder non-negative. For example, with length 20, actual 0 steps
    // back to 19.
    actual = (actual - 1 + length) % length;
  }
  public void write(PImage data) {
    // Replaces the slot with a copy, so later drawing on the source does not change the history.
    cycle[actual] = data.copy();
  }
  public PImage read() {
    return cycle[actual];
  }
}

public void keyPressed() {
  //Detects ctrl or shift key press 
  if (key == CODED) {
    if (keyCode == CONTROL) ctrlPressed=true;
    if (keyCode == SHIFT) shiftPressed =true;
  }

  // Ctrl+Shift+Delete clears the drawing and the undo history together, so undo
  // cannot bring back the erased drawing.
  if (keyCode==DELETE&&ctrlPressed && shiftPressed ) {
    draw_layer.beginDraw();
    draw_layer.clear();
    draw_layer.endDraw();
    redrawLayers = true;
    undoClear();
  }

  // 90 is the key code of Z.
  if (keyCode==90&&ctrlPressed) {
    if (shiftPressed)                   {
      print("ctrl+shift+z");
      redo();
    } else {
      print("ctrl+z");
      undo();
    }
  }

  if (key=='a') {
    if (l1>=0) {
      l1-=PI;
    } else {
      l1+=PI;
    }
    if (p1>=0) {
      p1-=PI/2;
    } else {
      p1+=PI/2;
    }
    setGeodesic();
    redrawLayers = true;
  }

  // Passing -offset brings offset back to 0.
  if (key =='0') {
    changeOffset(-offset);
    redrawLayers = true;
  }
  if (key =='1') {
    changeOffset(-20);
    redrawLayers = true;
  }
  if (key =='2') {
    changeOffset(-5);
    redrawLayers = true;
  } 
  if (key =='9') {
    changeOffset(+20);
    redrawLayers = true;
  } 



  if (key=='r') {
    stroke(250, 200, 200);
    draw_layer.stroke(250, 200, 200);
  }
  if (key=='b') {
    stroke(0, 0, 0);
    draw_layer.stroke(0, 0, 0);
  }


  // Shift jumps the grid to a cardinal offset. Ctrl puts point n on the equator at a cardinal
  // longitude (90 here, -90 for LEFT, 0 for UP, 180 for DOWN) and switches to geodesic mode. A
  // plain arrow nudges the offset by 1 degree, or by 10 for UP and DOWN.
  if (keyCode == RIGHT) {
    if (shiftPressed) {
      offset=90;
      changeOffset(0);
    } else if (ctrlPressed) {
      l1 = TWO_PI/4;
      p1 = 0;
      setGeodesic();
      mode =0;
    } else {
      changeOffset(1);
    }
    redrawLayers = true;
  }
  if (keyCode == LEFT) {
    if (shiftPressed) {
      offset=-90;
      changeOffset(0);
    } else if (ctrlPressed) {
      l1 = -TWO_PI/4;
      p1 = 0;
      setGeodesic();
      mode =0;
    } else {
      changeOffset(-1);
    }

    redrawLayers = true;
  }
  if (keyCode == UP) {
    if (shiftPressed) {
      offset=0;
      changeOffset(0);
    } else if (ctrlPressed) {
      l1 = 0;
      p1 = 0;
      setGeodesic();
      mode =0;
    } else {
      changeOffset(10);
    }
    redrawLayers = true;
  }
  if (keyCode == DOWN) {
    if (shiftPressed) {
      offset=180;
      changeOffset(0);
    } else if (ctrlPressed) {
      l1 =TWO_PI/2;
      p1 = 0;
      setGeodesic();
      mode =0;
    } else {
      changeOffset(-10);
    }
    redrawLayers = true;
  }
}

public void keyReleased() {

  //change pencil size
  if (key=='+') {
    // The size stays within 0..pencilSizeMax, and the eraser radius follows it.
    pencilSize = min(pencilSize+1, pencilSizeMax) ;
    print("pencilSize" + pencilSize);
    eraserRadius = pencilSize;
  } else if (key=='-') {
    pencilSize = max(pencilSize-1, 0) ;
    print("pencilSize" + pencilSize);
    eraserRadius = pencilSize;
  }
  if (key=='g') {
    showGrid = !showGrid;
    redrawLayers=true;
  }


  if (key == CODED) {
    if (keyCode == CONTROL) {
      ctrlPressed = false;
      print("released control" + ctrlPressed);
    }
    if (keyCode == SHIFT) {
      shiftPressed=false; 
      print("released shift");
    }
  }


  if (key==BACKSPACE) {
    //erase
    mode = 4;
  }



  if (key=='x') {
    // Sets the apex directly from the mouse. l1/p1 and l2/p2 are left unchanged, so the markers
    // stay where they were.
    lambdaM=angleX(mouseX);
    phiM=angleY(mouseY);
    setGeodesicArray();
    mode = 0;
  }
  if (key=='e') {
    //geodesic
    mode = 0;
  }
  if (key=='f') {
    //free hand
    mode = 1;
  }

  if (key=='t') {
    //offset translation
    mode = 2;
  }

  if (key=='v') {
    //vertical
    fixedX=mouseX;
    mode =3;
    // Clears data_layer and draws a guide line at the chosen column.
    data_layer.beginDraw();
    data_layer.clear();
    data_layer.stroke(200, 100, 0);
    data_layer.line(fixedX, 0, fixedX, sizeY);
    data_layer.endDraw();
    redrawLayers = true;
  }

  if (key=='s') {
    //save 
    String saveDate = ""+year()+month()+day()+hour()+minute()+second();
    save_layer.beginDraw();
    save_layer.clear();
    save_layer.image(blank_layer, 0, 0);
    save_layer.image(draw_layer, 0, 0);
    save_layer.save("eqsk"+saveDate+".tiff");
    print("saving tiff" );
    save_layer.save("eqsk"+saveDate+".jpg");
    print("saving jpeg" );
    save_layer.endDraw();
  }

  // 83 is the key code of S. save_layer is prepared here, and fileSelected writes it once the
  // dialog returns.
  if (keyCode==83&&ctrlPressed) {
    //save with selection
    save_layer.beginDraw();
    save_layer.clear();
    save_layer.image(blank_layer, 0, 0);
    save_layer.image(draw_layer, 0, 0);
    save_layer.endDraw();
    selectOutput("Select a file to write to:", "fileSelected");
    // Cleared here instead of waiting for the Ctrl release.
    ctrlPressed = false;
  }

  if (keyCode==76&&ctrlPressed) {
    //load with selection
    print("keycode is " + keyCode);
    print("\n pressed l \n" );
    selectInput("Select a file to load:", "fileSelectedLoad");
    redrawLayers = true;
    ctrlPressed = false;
  }



  // 78 is the key code of N. With Shift, the point moves to its antipode: l1 = 30 degrees gives
  // (30+360)%360 - 180 = -150, and the latitude is negated.
  if (keyCode==78) {
    //geodesic pointA
    print("keycode is " + keyCode);
    print("\n pressed N \n" );
    if (shiftPressed) {
      l1=(l1+TWO_PI)%TWO_PI - PI;
      p1=-p1;
    } else {
      l1=radians(angleX(mouseX));
      print("l1 is now" + l1);
      p1=radians(angleY(mouseY));
    } 
    setGeodesic();
    redrawLayers = true;
    mode = 0;
  }

  // 77 is the key code of M. It works the same way as N, but for the second reference point.
  if (keyCode==77) {
    //geodesic pointB
    if (shiftPressed) {
      l2 = (l2+TWO_PI)%TWO_PI - PI;  
      p2 = -p2;
    } else {
      l2=radians(angleX(mouseX));
      p2=radians(angleY(mouseY));
    }
    setGeodesic();
    redrawLayers = true;
    mode = 0;
  }
}



public void fileSelected(File selection) {
  if (selection == null) {
    println("Window was closed or the user hit cancel.");
  } else {
    println("User selected " + selection.getAbsolutePath());
    // Writes save_layer as last prepared by Ctrl+S. Processing picks the format from the file's
    // extension.
    save_layer.save( selection.getAbsolutePath());
    print("saving");
  }
}

// The file dialog calls this from its own thread: synchronized with draw(), which also draws on draw_layer.
public synchronized void fileSelectedLoad(File selection) {
  if (selection == null) {
    println("Window was closed or the user hit cancel.");
  } else {
    println("User selected " + selection.getAbsolutePath());
    loadedImage = loadImage(selection.getAbsolutePath());
    // Not an image (null, or width -1 for bad data): Processing has said so, and the drawing stays.
    if (loadedImage == null || loadedImage.width == -1) return;
    draw_layer.beginDraw();
    draw_layer.clear();
    // Drawn at the top-left corner at its own size. Loading does not add an undo step.
    draw_layer.image(loadedImage, 0, 0);
    draw_layer.endDraw();
    redrawLayers = true;
  }
}

public void undoCapture() {
  // The cap of length-1 keeps undo from wrapping around onto a slot already overwritten by newer
  // captures.
  undoSteps=min(undoSteps+1, (undoCycle.length - 1) ); //undo steps is capped, ensuring no more undo than the picture cycle object can and also should do
  // A new capture drops any redo history.
  redoSteps = 0;
  undoCycle.next();
  undoCycle.write(draw_layer.get());
  print("captured undo \n");
  print("undosteps:" + undoSteps + "  redoSteps:" + redoSteps + "  actual:" + undoCycle.actual + "\n");
}

public void undo() {
  if (undoSteps>0){
    undoSteps--;
    redoSteps++;
    undoCycle.previous();
    draw_layer.beginDraw();
    draw_layer.clear();
    // Clearing first matters because draw_layer is transparent in places, so drawing the snapshot
    // alone would leave the old strokes showing through.
    draw_layer.image(undoCycle.read(), 0, 0);
    draw_layer.endDraw();
    showLayers();
    print("clicked undo \n");
    print("undosteps:" + undoSteps + "  redoSteps:" + redoSteps + "  actual:" + undoCycle.actual + "\n");
  }
}

public void redo() {
  if(redoSteps>0){
  undoSteps++;
  redoSteps--;
  // Moves forward to the snapshot that undo stepped back from, which is still in its slot because
  // no capture has run since.
  undoCycle.next();
  draw_layer.beginDraw();
  draw_layer.clear();
  draw_layer.image(undoCycle.read(), 0, 0);
  draw_layer.endDraw();
  showLayers();
  print("clicked redo \n");
  print("undosteps:" + undoSteps + "  redoSteps:" + redoSteps + "  actual:" + undoCycle.actual + "\n");
  }
}

public void undoClear() {
  undoSteps = 0;
  redoSteps =0;
  // Replaces the ring with blank snapshots and sets actual back to 0.
  undoCycle = new ImageCycle(undoLength, width, height);
}

public static void main(String[] passedArgs) {
  // Launches this class as a Processing sketch and passes any command-line arguments on to
  // PApplet.main.
  String[] appletArgs = new String[] { "Eq_A_Sketch_v041220_900pT" };
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}
