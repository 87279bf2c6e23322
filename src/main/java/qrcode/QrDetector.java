/*
 * Finds a QR symbol in an Android bitmap and samples its modules into a BitMatrix. detect runs a
 * fixed pipeline: scale down, copy the pixels, binarize them to 0 (dark) and -1 (light), and
 * flood-fill each dark region with its own negative label. It then keeps regions whose row and
 * column runs fit the 1:1:3:1:1 finder ratio, picks three at a right angle, rotates the image to
 * align them, counts timing transitions to get the version and a fourth reference box, and samples
 * the grid. Each stage rewrites the shared pixels, width, height and version fields, so the stages
 * must run in this order.
 */
package qrcode;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Stack;
import java.util.Vector;

public final class QrDetector {

  public static final boolean debug = false;
  public static final int MODE_DETECT = 1;
  public static final int maxIterations = 10;
  /**
   * scaleDown leaves images narrower than this alone and shrinks wider ones to this width.
   */
  static final int maxWidth = 640;
  /**
   * loadPixels resets this to -1. detectVersion sets it from the transition counts before checking
   * the range, so it can hold a rejected value after detectVersion returns false.
   */
  int version;
  int width;
  int height;
  Bitmap image;
  int lastIndex;
  int mode;
  int threshold;
  boolean inverted;
  /**
   * With the value 5, none of the drawing branches for levels 1 to 4 run, but the debugLevel > 0
   * branches do, including the one at the end of sampleGrid that overwrites pixels.
   */
  int debugLevel = 5;
  int channelRed;
  int channelGreen;
  int channelBlue;
  int channelAlpha;
  /**
   * Row-major pixels indexed x + y * width. They start as ARGB, become 0 or -1 after binarize, and
   * dark regions later hold negative labels of -3 or below.
   */
  int[] pixels;
  /**
   * Built by sampleGrid and returned by getBits; it stays null until a detect call reaches
   * sampleGrid.
   */
  BitMatrix grid;
  Context context;

  /**
   * The context is used only by saveImage to reach the ContentResolver.
   */
  public QrDetector(Context context) {
    this.context = context;
  }

  // debug output is disabled
  public static final void log(Object message) {
  }

  /**
   * Writes the bytes to imgPath, replacing any existing file, and then registers the file as a
   * JPEG in the external MediaStore. It uses the path as title, display name and the "_data"
   * column. mkdir creates only the last directory level.
   */
  private void saveImage(String imgPath, String path, byte[] jpg) throws IOException {

    String storagestate = Environment.getExternalStorageState();
    // It returns without writing anything when external storage is not mounted.
    if (!Environment.MEDIA_MOUNTED.equals(storagestate)) {
      return;
    }
    File dir = new File(path);
    if (!dir.exists())
      dir.mkdir();
    File image = new File(imgPath);
    if (image.exists()) {
      image.delete();
    }
    OutputStream os = null;
    try {
      os = new FileOutputStream(imgPath);
      os.write(jpg);
      os.close();
    } catch (Exception e) {
      if (os != null) {
        try {
          os.close();
        } catch (Exception e2) {
        }
      }
      throw e;
    }
    ContentValues values = new ContentValues();
    ContentResolver contentResolver = context.getContentResolver();
    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
    values.put(MediaStore.Images.ImageColumns.TITLE, imgPath);
    values.put("_data", imgPath);
    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imgPath);
    contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
  }

  /**
   * Wraps the ARGB array in a bitmap, encodes it as JPEG at quality 80 and saves it under the "qr"
   * folder of external storage. Any failure goes to log, which discards it.
   */
  private void saveDebugImage(int[] pixels,int width,int height, String fullName) {
      try {
        Bitmap bmpTemp = Bitmap.createBitmap(pixels, width, height,Bitmap.Config.ARGB_8888);
        byte[] jpg = QrDetector.compressBitmap(bmpTemp, Bitmap.CompressFormat.JPEG, 80);
        String path = Environment.getExternalStorageDirectory() + "/qr";
        saveImage(Environment.getExternalStorageDirectory() + "/qr/" + fullName, path, jpg);
      } catch (Exception e) {
      	QrDetector.log(e);
      }
  }
  /**
   * Encodes the bitmap into memory and returns the encoded bytes.
   */
  private static byte[] compressBitmap(Bitmap bmpTemp, Bitmap.CompressFormat format, int quality) {
	    ByteArrayOutputStream outstr = new ByteArrayOutputStream();
	    bmpTemp.compress(format, quality, outstr);
	    return outstr.toByteArray();
  }


  /**
   * There is no bounds check, so callers must keep 0 <= x < width and 0 <= y < height.
   */
  int getPixel(int x, int y) {
    return this.pixels[x + (y * this.width)];
  }

  /**
   * Scanline flood fill. It repaints the 4-connected run of the start pixel's value with color and
   * grows bounds to the filled box. Each popped seed is extended left and right along its row, and
   * pushSpans then seeds the matching runs in the rows above and below. It returns the right end
   * of the first span, which findNextRegion uses to resume scanning; if the start pixel already
   * holds color, it returns x. The bounds are reset with large minimums and zero maximums so the
   * first painted pixel sets them.
   */
  int floodFill(int color, int x, int y, Bounds bounds) {
    if (bounds != null) {
      bounds.reset(color, 0xffffff, 0xffffff, 0, 0);
    }

    // replace must differ from color, or every pixel would match both; the early return covers
    // that case.
    int replace = getPixel(x, y);
    if (replace == color) {
      return x;
    }
    Stack stk = new Stack();
    int firstRight = -1;
    Point p = new Point(x, y);
    stk.push(p);

    while (stk.size() > 0) {
      p = (Point) stk.pop();
      // Overlapping spans can push the same pixel more than once, so seeds that are already
      // painted are skipped.
      if (getPixel(p.x, p.y) == color) {
        continue;
      }
      setPixel(color, p.x, p.y);

      // bounds
      boolean changed = false;
      if (bounds != null) {
        if (p.x < bounds.minX) {
          bounds.minX = p.x;
          changed = true;
        }
        if (p.x > bounds.maxX) {
          bounds.maxX = p.x;
          changed = true;
        }
        if (p.y < bounds.minY) {
          bounds.minY = p.y;
          changed = true;
        }
        if (p.y > bounds.maxY) {
          bounds.maxY = p.y;
          changed = true;
        }
        if (changed) {
          bounds.update();
        }
      }

      // scan left
      int left = p.x;
      while (left > 0
              && getPixel(left - 1, p.y) == replace) {
        left--;
        setPixel(color, left, p.y);
      }
      // Only the seed was checked above, so the row's extremes found by the scans are folded in
      // here; minY and maxY cannot change within one row.
      if (bounds != null) {
        if (left < bounds.minX) {
          bounds.minX = left;
        }
      }

      // scan right
      int right = p.x;
      while (right < width - 1
              && getPixel(right + 1, p.y) == replace) {
        right++;
        setPixel(color, right, p.y);
      }
      if (bounds != null) {
        if (right > bounds.maxX) {
          bounds.maxX = right;
        }
      }
      // Only the first popped seed sets this, so the returned value is the right end of the row
      // containing the start pixel.
      firstRight = firstRight < 0 ? right : firstRight;

      // scan above
      if (p.y > 0) {
        // The span left..right limits which cells of the neighbouring row are inspected, but seeds
        // placed there are extended beyond it by the left and right scans.
        pushSpans(stk, left, right, p.y - 1, replace);
      }

      // scan below
      if (p.y < height - 1) {
        pushSpans(stk, left, right, p.y + 1, replace);
      }
	}
    return firstRight;
  }

  public BitMatrix getBits() {
    return grid;
  }

  void setPixel(int color, int x, int y) {
    this.pixels[x + y * width] = color;
  }

  /**
   * The horizontal loop draws both full edge rows including the corners, so the vertical loop can
   * stop before maxY.
   */
  void drawRect(Bounds bounds, int color) {
    for (int i = bounds.minX; i <= bounds.maxX; i++) {
      setPixel(color, i, bounds.minY);
      setPixel(color, i, bounds.maxY);
    }
    for (int i = bounds.minY; i < bounds.maxY; i++) {
      setPixel(color, bounds.minX, i);
      setPixel(color, bounds.maxX, i);
    }
  }

  /**
   * Pushes one seed for each run of replace pixels in row y between from and to, at the run's
   * rightmost pixel. For example, with from=2 and to=8, runs at 3-4 and 7-9 give seeds (4,y) and
   * (8,y), because the second run is clipped at to.
   */
  void pushSpans(Stack stack, int from, int to, int y, int replace) {
    // push spans
    while (from <= to) {
      while (from <= to
              && getPixel(from, y) != replace) {
        from++;
      }
      // No further replace pixel exists in the range, so no seed is pushed for a zero-length run.
      if (to < from) {
        break;
      }
      while (from <= to
              && getPixel(from, y) == replace) {
        from++;
      }
      Point p = new Point(from - 1, y);
      stack.push(p);
    }

    return;
  }

  /**
   * True when (x, y) lies strictly inside the square of half side r around the box centre.
   */
  boolean isNearCenter(float r, Bounds bounds, float x, float y) {
    return bounds.centerX + r > x
            && bounds.centerX - r < x
            && bounds.centerY + r > y
            && bounds.centerY - r < y;
  }

  /**
   * Scans the whole image and grows bounds over every pixel that holds exactly color; startX and
   * startY are not read.
   */
  boolean findRegion(Bounds bounds, int startX, int startY, int color) {
    bounds.reset(color, 0xffffff, 0xffffff, 0, 0);
    boolean result = false;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        if (pixels[x + y * width] == color) {
          boolean changed = false;
          if (x < bounds.minX) {
            bounds.minX = x;
            changed = true;
          }
          if (x > bounds.maxX) {
            bounds.maxX = x;
            changed = true;
          }
          if (y < bounds.minY) {
            bounds.minY = y;
            changed = true;
          }
          if (y > bounds.maxY) {
            bounds.maxY = y;
            changed = true;
          }
          if (changed) {
            bounds.update();
          }
        }
      }
    }
    // This final update runs even when no pixel matched.
    bounds.update();
    // If nothing matched, minX stays at 0xffffff, above maxX, so the result is false; a region one
    // pixel wide is also rejected.
    if (bounds.minX < bounds.maxX) {
      result = true;
    }
    return result;
  }

  /**
   * Resumes a raster scan at start, fills the first pixel of startColor and its region with
   * fillColor, and moves start just past the filled span. Filled pixels no longer match
   * startColor, so repeated calls visit each region once.
   */
  boolean findNextRegion(Bounds bounds, int startColor, int fillColor, Point start) {
    int x = start.x;
    for (int y = start.y; y < height; y++) {
      for (; x < width; x++) {
        if (pixels[x + y * width] == startColor) {
          start.x = floodFill(fillColor, x, y, bounds);
          start.y = y;
          // When the span reaches the right edge, the next scan wraps to column 0 of the next row.
          start.x++;
          if (start.x >= width) {
            start.x = 0;
            start.y++;
          }
          return true;
        }
      }
      // Only the first row resumes at start.x; every later row starts at column 0.
      x = 0;
    }
    return false;
  }

  /**
   * Checks five alternating runs against a 7-module width. For example, {10,10,30,10,10} gives
   * total 70 and module 10; the outer runs must lie in (2.5, 17.5) and the middle run in (22.5,
   * 37.5), so the check passes.
   */
  boolean isFinderRatio(int[] runs) {
    float total = runs[0] + runs[1] + runs[2] + runs[3] + runs[4];
    float moduleSize = total / 7.0f;
    float minMiddle = moduleSize * 2.25f;
    float maxMiddle = moduleSize * 3.75f;
    return runs[0] > moduleSize * 0.25f
            && runs[0] < moduleSize * 1.75f
            && runs[1] > moduleSize * 0.25f
            && runs[1] < moduleSize * 1.75f
            && runs[2] > minMiddle
            && runs[2] < maxMiddle
            && runs[3] > moduleSize * 0.25f
            && runs[3] < moduleSize * 1.75f
            && runs[4] > moduleSize * 0.25f
            && runs[4] < moduleSize * 1.75f;
  }

  /**
   * Load pixels from bitmap, detect QR Code and create BitMatrix
   * @param imageOrig
   */
  public boolean detect(Bitmap imageOrig) {
    this.image = imageOrig;
    boolean found;
    // This runs before loadPixels, which reads the dimensions of the possibly replaced bitmap. For
    // images at least maxWidth wide, the caller's bitmap is recycled here.
    this.scaleDown();

    this.loadPixels();
    this.binarize();
    Vector finderPatterns = new Vector();
    findFinderPatterns(finderPatterns);

    filterPatterns(finderPatterns);
    // Exceptions from these stages are passed to log, which discards them, and the pipeline goes
    // on. For example, rectifyImage throws when fewer than three patterns are left.
    try {
      findCorners(finderPatterns);
    } catch (Exception e) {
      QrDetector.log("findCorners:" + e);
    }

    try {
      rectifyImage(finderPatterns);
    } catch (Exception e) {
      QrDetector.log("rectifyImage:" + e);
    }

    // If detectVersion throws, isVersion stays true and sampleGrid runs; it then relies on its own
    // check of version.
    boolean isVersion = true;
    try {
      isVersion = detectVersion(finderPatterns);
      if(!isVersion)
        return false;
    } catch (Exception e) {
      QrDetector.log("detectVersion:" + e);
    }

  	found = sampleGrid(finderPatterns);
  	if(!found)
  		return false;
  	// Only a successful sample recycles the working bitmap, so the caller must not use it
  	// afterwards.
  	this.image.recycle();
  	System.gc();
  	return true;
  }

  boolean findFinderPatterns(Vector finderPatterns) {
    // Labels start at -3 and count down. This keeps them apart from 0 (dark), -1 (light) and -2,
    // which detectVersion uses to mark the alignment region.
    Bounds bounds = new Bounds();
    Point start = new Point(0, 0);
    int startColor = 0; // black
    int minBlockSize = 10;
    // every black region is filled with its own negative color, starting at -3
    for (int fillColor = -3; findNextRegion(bounds, startColor, fillColor, start); fillColor--) {
      int width = bounds.maxX - bounds.minX;
      int height = bounds.maxY - bounds.minY;
      // The local width and height shadow the fields. Candidates must be more than 10 pixels in
      // each dimension and smaller than half the image in each direction.
      if (width > minBlockSize && height > minBlockSize && width < this.width / 2
              && height < this.height / 2) {
        Bounds b = new Bounds(bounds.color, bounds.minY, bounds.minX,
                bounds.maxY, bounds.maxX);
        finderPatterns.add(b);
      }
      if (fillColor == 0) {
        break;
      }
    }
    return true;
  }

  public void loadPixels() {
    version = -1;
    this.width = image.getWidth();
    this.height = image.getHeight();
    channelRed = 0;
    channelGreen = 1;
    channelBlue = 2;
    channelAlpha = 3;
    pixels = new int[width*height];
    // The stride equals the bitmap width, so pixels matches the x + y * width indexing of
    // getPixel.
    image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    return;
  }

  /**
   * Keeps a candidate only when its centre pixel is dark but carries a different label from the
   * candidate, and when the runs through the centre fit the finder ratio both horizontally and
   * vertically. Rejected entries are removed in place.
   */
  boolean filterPatterns(Vector finderPatterns) {
    int i = 0;
    while (i < finderPatterns.size()) {
      Bounds bounds = (Bounds) finderPatterns.get(i);

      int c = getPixel(bounds.centerX, bounds.centerY);
      boolean found = false;
      if (c == bounds.color || c == -1) {
      } else {
        // Any pixel that is not -1 counts as dark (fill 1), whatever its label.
        int[] steps = {0, 0, 0, 0, 0};
        int lastFill = 0;
        int j = -1;
        for (int x = bounds.minX; x < bounds.maxX; x++) {
          int fill = getPixel(x, bounds.centerY) != -1 ? 1 : 0;
          // Light pixels before the first dark one are skipped.
          if (j < 0 && fill == 0) {
          } else {
            if (fill != lastFill) {
              // The scan stops when a sixth run begins, so only the first five runs are compared.
              if (++j >= 5) {
                break;
              }
              lastFill = fill;
            }
            steps[j]++;
          }
        }

        if (isFinderRatio(steps)) {
          // Besides clearing the runs, this loop leaves j at -1, which the vertical scan needs so
          // that its leading light pixels are skipped again.
          for (j = 4; j >= 0; j--) {
            steps[j] = 0;
          }
          lastFill = 0;
          for (int y = bounds.minY; y < bounds.maxY; y++) {
            int fill = getPixel(bounds.centerX, y) != -1 ? 1 : 0;
            if (j < 0 && fill == 0) {
            } else {
              if (fill != lastFill) {
                if (++j >= 5) {
                  break;
                }
                lastFill = fill;
              }
              steps[j]++;
            }
          }

          if (isFinderRatio(steps)) {
            found = true;
          }
        }
      }
      if (!found) {
        // After a removal, i is not advanced, because the next candidate has moved into slot i.
        finderPatterns.remove(i);
        continue;
      }
      if (debugLevel == 1) {
        drawRect(bounds, 0xff0000ff);
      }
      i++;
    }
    return true;
  }

  /**
   * Scales images of at least maxWidth pixels down to a width of about maxWidth.
   */
  public void scaleDown() {
    int ww = image.getWidth();
    int hh = image.getHeight();
    // scale down large photos
    if (ww < maxWidth) {
      return;
    }
    // For example, 1280x960 gives a ratio of 0.5 and a result of 640x480.
    float ratio = (float) maxWidth / ww;
    Bitmap out = Bitmap.createScaledBitmap(image, (int) (ww * ratio), (int) (ratio * hh), true);
    image.recycle();
    System.gc();
    image = out;
  }

  /**
   * Searches triples of candidates for a right angle: c must lie near a or b offset by the a-b
   * vector turned 90 degrees. The tolerance r is a fraction f of the a-b distance. The right-angle
   * corner is always added first. For example, with a=(100,100), b=(200,100) and f=0.05, r=5, so a
   * c centred within 5 px of (100,200) adds a, b, c.
   */
  boolean findCorners(Vector finderPatterns) {
    boolean found = false;
    Vector v = new Vector();
    for (int i = 0; i < finderPatterns.size(); ++i) {
      v.add(finderPatterns.elementAt(i));
    }
    // The candidates are copied into v because the same vector is reused for the result.
    finderPatterns.clear();

    for (float f = 0.05f; finderPatterns.size() < 3 && f < .06f; f += 0.01f) {
      int l = v.size();
      for (int p = 0; p < 2; ++p) {
        for (int j = 0; j < l - 2; j++) {
          for (int k = j + 1; k < l - 1; k++) {
            // Pass p=0 walks the list from the end and p=1 from the start, so either order of
            // candidates can produce a match.
            Bounds a = (Bounds) v.get(p != 0 ? j : l - 1 - j);
            Bounds b = (Bounds) v.get(p != 0 ? k : l - 1 - k);
            float pxd = a.centerX - b.centerX;
            float pyd = a.centerY - b.centerY;
            float r = (float) Math.sqrt(pxd * pxd + pyd * pyd) * f;
            // look for a third pattern at a right angle to a-b
            for (int i = k + 1; i < l; i++) {
              Bounds c = (Bounds) v.get(p != 0 ? i : l - 1 - i);
              if (isNearCenter(r, c, a.centerX + pyd, a.centerY - pxd)) {
                finderPatterns.add(a);
                finderPatterns.add(b);
                finderPatterns.add(c);
              } else if (isNearCenter(r, c, a.centerX - pyd, a.centerY + pxd)) {
                finderPatterns.add(a);
                finderPatterns.add(c);
                finderPatterns.add(b);
              } else if (isNearCenter(r, c, b.centerX + pyd, b.centerY - pxd)) {
                finderPatterns.add(b);
                finderPatterns.add(c);
                finderPatterns.add(a);
              } else if (isNearCenter(r, c, b.centerX - pyd, b.centerY + pxd)) {
                finderPatterns.add(b);
                finderPatterns.add(a);
                finderPatterns.add(c);
              }
            }
          }
        }
      }
    }

    // Matches are not deduplicated and the loops keep running after a match, so more than three
    // entries can be added; later stages read only the first three or four.
    found = finderPatterns.size() >= 3;

    if (found) {
      if (debugLevel == 2) {
        drawRect((Bounds) finderPatterns.get(0), 0xff0000ff);
        drawRect((Bounds) finderPatterns.get(1), 0xff00ff00);
        drawRect((Bounds) finderPatterns.get(2), 0xffff0000);
      }
    }
    return found;
  }

  /**
   * Converts RGB pixels to black (0) and white (-1) by their luminance.
   * @return boolean true on success
   */
  public boolean binarize() {
    if (channelRed < 0 || channelGreen < 0 || channelBlue < 0) {
      return false;
    }
    int color;
    int[] p = pixels;
    int wh = width * height;
    // j walks the array backwards in step with both loops. The alpha channel is ignored.
    for (int j=wh-1,k,rgb,i=height-1; i >= 0; --i) {
      for (k=width-1; k >= 0; --k) {
        color = p[j];
        // per-pixel luminance
        rgb = (color>>16 & 0xFF); // R
        float r = rgb * 0.298912f;
        rgb = (color>>8 & 0xFF);  // G
        float g = rgb * 0.586611f;
        rgb = (color & 0xFF);     // B
        float b = rgb * 0.114478f;
       	// The weights sum to about 1, so the luminance stays on the 0 to 255 scale. For example,
       	// mid-grey 128,128,128 gives about 128 and becomes white.
       	if (r + g + b >= 100) { // brighter pixels become white
          p[j] = -1;
        } else {
          p[j] = 0;
        }
        j--;
      }
    }
    return true;
  }

  /**
   * Rotates the image about the centre of the first (corner) pattern so that the line through the
   * first two patterns' top-left corners becomes horizontal. The result goes into a square buffer
   * of side sizeB, and width and height change to match. The output is sampled by nearest
   * neighbour, so region labels survive.
   */
  boolean rectifyImage(Vector finderPatterns) {
    // calculate line parameter
    Bounds c1 = (Bounds) finderPatterns.get(0);
    Bounds c2 = (Bounds) finderPatterns.get(1);
    Bounds c3 = (Bounds) finderPatterns.get(2);

    // The rotation angle uses the top-left corners of c1 and c2.
    float a1 = c2.minX - c1.minX;
    float a = c2.minY - c1.minY;
    float b1 = c3.minX - c1.minX;
    float b = c3.maxY - c1.minY;
    float r = (float) -Math.atan2(a, a1);
    float b11 = (float) (b1 * Math.cos(r) - b * Math.sin(r));
    // extent of the second pattern along the rotated axis
    float a11 = c2.maxX - c1.minX;
    float b12 = c2.maxY - c1.minY;
    a11 = (float) (a11 * Math.cos(r) - b12 * Math.sin(r));
    // The square's side is the rotated extent of c2 plus the projection for c3, enlarged by 20%
    // and then by two margins of diag.
    b = Math.abs(a11) + Math.abs(b11);
    b *= 1.2f;
    // pixels1 keeps the source image, because pixels is reallocated below for the output.
    int[] pixels1 = new int[width * height];
    for (int y = height - 1; y >= 0; y--) {
      for (int x = width - 1; x >= 0; x--) {
        pixels1[(y * width) + x] = pixels[x + (y * width)];
      }
    }
    float[] L = new float[6];
    L[0] = (float) Math.cos(-r);// a
    L[1] = (float) -Math.sin(-r);// b
    L[2] = c1.centerX;
    L[3] = (float) Math.sin(-r);// d
    L[4] = (float) Math.cos(-r);// e
    L[5] = c1.centerY;
    // diag is c1's half-diagonal plus 4. It is the margin placed before the c1 centre, so c1 lands
    // near (diag, diag).
    int diag = (int) Math.sqrt((c1.maxX - c1.centerX)
            * (c1.maxX - c1.centerX)
            + (c1.maxY - c1.centerY)
            * (c1.maxY - c1.centerY)) + 4;
    b += diag * 2;
    pixels = new int[(int) (b * b)];
    int sizeB = (int) b;
    for (int y = sizeB - 1; y >= 0; y--) {
      for (int x = sizeB - 1; x >= 0; x--) {
        a = x - diag;
        b = y - diag;
        // For r = 0, the output pixel (x, y) reads source (x - diag + c1.centerX, y - diag +
        // c1.centerY), which is a plain crop. The 0.5 added before truncation rounds to the
        // nearest source pixel.
        a1 = L[0] * a + L[1] * b + L[2] + 0.5f;
        int p1 = (int) a1;
        b1 = L[3] * a + L[4] * b + L[5] + 0.5f;
        int q1 = (int) b1;
        {
          // Output pixels that map outside the source become light.
          if (p1 >= 0 && p1 < width && q1 >= 0 && q1 < height) {
            pixels[(y * sizeB) + x] = pixels1[p1 + (q1 * width)];
          } else {
            pixels[(y * sizeB) + x] = -1;
          }
        }
      }
    }
    // Later stages index the new buffer with this square size.
    height = width = sizeB;
    return true;
  }

  /**
   * In the rotated image, counts light/dark transitions along the strip between c1 and c2 and the
   * strip between c1 and c3, converts the counts to a version, and locates a fourth reference box.
   * It then replaces the vector with four freshly measured boxes.
   */
  boolean detectVersion(Vector finderPatterns) {
    // locate the remaining corner
    // get transition points towards right corner
    Bounds c1 = new Bounds();
    Bounds c2 = new Bounds();
    Bounds c3 = new Bounds();
    Bounds c4 = new Bounds();
    // The boxes are re-measured by label, because rotation has moved them.
    findRegion(c1, 0, 0, ((Bounds) finderPatterns.get(0)).color);
    findRegion(c2, 0, 0, ((Bounds) finderPatterns.get(1)).color);
    findRegion(c3, 0, 0, ((Bounds) finderPatterns.get(2)).color);

    QrDetector.log("symbol2:" + c3.minX + " " + c3.maxX + " "
            + c3.minY + " " + c3.maxY);
    // The scans run from c1's right edge to c2's left edge, and from c1's bottom edge to c3's top
    // edge.
    int x0 = c1.maxX;
    int x1 = c2.minX;
    int y0 = c1.maxY;
    int y1 = c3.minY;
    // get transitions
    int xstep = (x0 - c1.minX) / 14;
    int ystep = (y0 - c1.minY) / 14;
    x0 -= xstep;
    y0 -= ystep;
    x1 += xstep;
    y1 += ystep;
    int maxTransitionsX = 0;

    int yinc = ystep / 8;
    if (yinc < 1) {

      yinc = 1;
    }
    int nEmptySpace = 0;
    // Several rows within half a module of y0 are tried, and the best valid transition count is
    // kept.
    for (int y = -ystep; y <= ystep; y += yinc) {
      Vector spaces = new Vector();
      int xx = x0;
      int yy = y0 + y;
      int color = getPixel(xx, yy);
      int color1 = getPixel(x1, yy);
      // A row is used only when both of its ends land on dark pixels inside the patterns.
      if (color == -1 || color1 == -1) {
        continue;
      } else {
        int transitions = 0;
        xx++;
        int minX = xx;
        while (xx < x1) {
          int color2 = getPixel(xx, yy);
          if (color2 != color) {
            transitions++;
            color = color2;
          }
          if (color2 == -1) {
            nEmptySpace++;
          } else if (nEmptySpace > 0) {
            spaces.add(new Integer(nEmptySpace));
            nEmptySpace = 0;
          }
          xx++;
        }
        // A row counts only if every light run is within 0.5 to 1.5 times the mean light run, so
        // rows that cross noise or data are rejected.
        if (spaces.size() > 0) {
          int sum = 0;
          for (int j = 0; j < spaces.size(); j++) {
            sum += ((Integer) (spaces.get(j))).intValue();
          }
          float mean = (float) sum / (float) spaces.size();
          int nerr = 0;
          for (int j = 0; j < spaces.size(); j++) {
            float f = ((Integer) (spaces.get(j))).intValue();
            if (f > mean * 0.5f && f < mean * 1.5f) {
            } else {
              nerr++;
            }
          }

          if (maxTransitionsX < transitions && nerr == 0) {
            if (debugLevel == 3) {
              xx = minX;
              while (xx < x1) {
                setPixel(0xff00ff00, xx, yy);
                xx++;
              }
            }
            maxTransitionsX = transitions;
          } else {
          }
        } else {
        }
      }
    }
    int xinc = xstep / 8;
    if (xinc < 1) {
      xinc = 1;
    }
    int maxTransitionsY = 0;
    nEmptySpace = 0;
    // The columns are scanned the same way. For yyy = -1 the column leans slightly with depth, but
    // only when y1 lies below y0.
    for (int x = -xstep / 2; x <= xstep / 2; x += xinc) {
      for (int yyy = -1; yyy < 1; yyy++) {
        // A slight slope for the vertical scan, but only when y1 lies below y0.
        float slope = y1 > y0 ? 0.01f * yyy : 0.0f;
        Vector spaces = new Vector();
        int xx = x0 + x;
        int yy = y0;
        int color = getPixel(xx, yy);
        int color1 = getPixel(xx, y1);
        if (color == -1 || color1 == -1) {
          continue;
        } else {
          int transitions = 0;
          yy++;
          int minY = yy;
          while (yy < y1) {
            int color2 = getPixel((int) (xx + (yy - y0) * slope), yy);
            if (color2 != color) {
              transitions++;
              color = color2;
            }
            if (color2 == -1) {
              nEmptySpace++;
            } else if (nEmptySpace > 0) {
              spaces.add(new Integer(nEmptySpace));
              nEmptySpace = 0;
            }
            yy++;
          }

          if (spaces.size() > 0) {
            int sum = 0;
            for (int j = 0; j < spaces.size(); j++) {
              sum += ((Integer) (spaces.get(j))).intValue();
            }
            float mean = (float) sum / (float) spaces.size();
            int nerr = 0;
            for (int j = 0; j < spaces.size(); j++) {
              float f = ((Integer) (spaces.get(j))).intValue();
              if (f > mean * 0.5f && f < mean * 1.5f) {
              } else {
                nerr++;
              }
            }

            if (maxTransitionsY < transitions && nerr == 0) {
              if (debugLevel == 3) {
                yy = minY;
                while (yy < y1) {
                  setPixel(0xff00ff00, xx, yy);
                  yy++;
                }
              }
              maxTransitionsY = transitions;
            } else {
            }
          } else {
          }
        }
      }
    }
    // check version
    int v1 = (maxTransitionsX - 2) / 4;
    int v2 = (maxTransitionsY - 2) / 4;
    // A gap of 1 + 4v modules between the finders gives a transition count T with v = (T - 2) / 4.
    // For example, version 1 has 8 transitions and (8 - 2) / 4 = 1; each version adds four
    // transitions. Both directions must agree, and versions outside 1 to 10 are rejected.
    if (v1 != v2) {
      return false;
    } else {
      version = v1;
    }
    if (version < 1 || version > 10) {
      return false;
    }
    boolean found = false;
    if (version > 1) {
      // search the alignment pattern near the fourth corner
      for (int a = -xstep; a < xstep * 4; a++) {
        // The search walks diagonally from near c2's left and c3's top edges. The first light
        // pixel it meets is filled with -2, and its region's box becomes c4.
        int x2 = x1 + a;
        int y2 = y1 + a;
        int color = getPixel(x2, y2);
        if (color == -1) {
          floodFill(-2, x2, y2, null);
          found = findRegion(c4, 0, 0, -2);
          if (found) {
            if (debugLevel > 0) {
              QrDetector.log("version:" + version);
              QrDetector.log(c4.centerX + " " + c4.centerY);
            }
            break;
          }
        }
      }
    } else {
      // Version 1 has no such region to find, so c4 is built from one module width measured on c2
      // and one module height measured on c3. It spans three modules, starting one module before
      // c2's left edge and one module before c3's top edge.
      int widthDist = (c2.maxX - c2.minX) / 7;
      int heightDist = (c3.maxY - c3.minY) / 7;
      c4.minX = c2.minX - widthDist;
      c4.minY = c3.minY - heightDist;
      c4.maxX = c2.minX + widthDist * 2;
      c4.maxY = c3.minY + heightDist * 2;
      c4.update();
      found = true;
    }

    if (debugLevel == 4) {
      drawRect(c1, 0xff0000ff);
      drawRect(c2, 0xff00ff00);
      drawRect(c3, 0xffff0000);
      drawRect(c4, 0xff00ffff);
    }

    if (found == false) {
      return false;
    }

    finderPatterns.clear();
    finderPatterns.add(c1);
    finderPatterns.add(c2);
    finderPatterns.add(c3);
    finderPatterns.add(c4);
    QrDetector.log("version:" + version);

    return true;
  }

  boolean sampleGrid(Vector finderPatterns) {
    // The version is still -1 when detectVersion never set it.
    if (version < 0) {
      return false;
    }
    // map every module of the grid onto the image between the four patterns
    grid = new BitMatrix(version);
    // blocks is the module count per side that BitMatrix gives for this version.
    int blocks = grid.getDimension();
    Bounds a = (Bounds) finderPatterns.get(0);
    Bounds b = (Bounds) finderPatterns.get(1);
    Bounds c = (Bounds) finderPatterns.get(2);
    Bounds d = (Bounds) finderPatterns.get(3);

    float leftXTop = a.minX;
    float topYLeft = a.minY;
    float leftXBottom = c.minX;
    float topYRight = b.minY;
    // compensate for horizontal skew between the left patterns
    if (leftXBottom < leftXTop) {
      // When the left pattern edges differ, the edge further in is moved by the difference times
      // 7/(blocks - 7). For example, with 25 blocks a 4 px gap adds about 1.56 px.
      leftXTop += (leftXTop - leftXBottom) * 7.0f / (blocks - 7);
    }
    if (leftXBottom > leftXTop) {
      leftXBottom += (leftXBottom - leftXTop) * 7.0f / (blocks - 7);
    }
    // These are module sizes along the grid edges and per pattern. The finder boxes are divided by
    // 7 modules and d by 3.
    float topWidth = b.maxX - leftXTop;
    float topModule = topWidth / blocks;
    float moduleWidthA = (a.maxX - a.minX) / 7f;
    float moduleWidthB = (b.maxX - b.minX) / 7f;
    float bottomWidth = d.maxX - leftXBottom;
    float bottomModule = bottomWidth / (blocks - 5);
    float moduleWidthC = (c.maxX - c.minX) / 7f;
    float leftHeight = c.maxY - topYLeft;
    float leftModule = leftHeight / blocks;
    float moduleHeightA = (a.maxY - a.minY) / 7f;
    float moduleHeightC = (c.maxY - c.minY) / 7f;
    float rightModule = (d.maxY - topYRight) / (blocks - 5);
    // The right-side module height is extrapolated from its difference to the left-side height,
    // scaled by (blocks - 1)/(blocks - 7).
    float rightDifference = rightModule - leftModule;
    rightDifference *= blocks - 1;
    rightModule = rightDifference / (blocks - 7) + leftModule;
    float moduleHeightB = (b.maxY - b.minY) / 7f;
    float moduleHeightD = (d.maxY - d.minY) / 3f;
    for (int y = 0; y < blocks; y++) {
      for (int x = 0; x < blocks; x++) {
        // right and bottom run from 0 to 1 across the grid and weight the blend between the
        // left/top and right/bottom measurements.
        float right = x / (float) (blocks - 1);
        float bottom = y / (float) (blocks - 1);
        float left = 1 - right;
        float top = 1 - bottom;
        float bottomPart = bottomModule * bottom;
        // Near the left edge, x comes from the pattern module widths counted from the left edge.
        // Near the right edge it is measured back from the far side. The two are blended by right,
        // and nY mirrors this vertically.
        float nX1 = leftXTop * top + leftXBottom * bottom + 0.5f
                + ((moduleWidthA * top + moduleWidthC * bottom) * (x + 0.5f) * left
                + ((topModule * top + bottomPart) * blocks
                - (moduleWidthB * top + bottomPart) * (blocks - x - 0.5f)) * right);
        float nY1 = topYLeft * left + right * topYRight + 0.5f
                + ((moduleHeightA * left + moduleHeightB * right) * (y + 0.5f) * top
                + ((leftModule * left + rightModule * right) * blocks
                - (moduleHeightC * left + moduleHeightD * right) * (blocks - y - 0.5f)) * bottom);
        int nX = (int) nX1;
        int nY = (int) nY1;
        int bw;
        {
          // weighted 3x3 vote; region fill colors below -2 mark dark pixels
          int mask[][] = {
                  { 1, 2, 1 },
                  { 2, 4, 2 },
                  { 2, 4, 2 }
          };
          // Labels below -2 are dark regions, while 0, -1 and -2 count as light. The centre pixel
          // is read without a bounds check.
          bw = getPixel(nX, nY) >= -2 ? 0 : 1;
          // The mask weights total 20 and the centre contributes 4.
          int darkWeight = mask[1][1] * bw;
          for (int i1 = 0; i1 < mask.length; i1++) {
            int nCurY = nY + i1 - mask.length / 2;
            for (int i2 = 0; i2 < mask[0].length; i2++) {
              int nCurX = nX + i2 - mask[0].length / 2;
              if (i1 == mask.length / 2 && i2 == mask[0].length / 2) {
              } else {
                if (nCurX >= 0 && nCurX < width && nCurY >= 0 && nCurY < height) {
                  int nColor1 = getPixel(nCurX, nCurY);
                  if (nColor1 < -2) {
                    darkWeight += mask[i1][i2];
                  } else {
                  }
                } else {
                  // Neighbours off the image count as the same colour as the centre.
                  darkWeight += mask[i1][i2] * bw;
                }
              }
            }
          }
          // A module is dark at a weight of 8 or more. For example, a dark centre with dark left
          // and right neighbours gives 4 + 2 + 2 = 8.
          grid.set(x, y, darkWeight >= 8 ? 1 : 0);
        }
      }
    }

    // While debugLevel is positive, pixels is overwritten with one pixel per module, 0 for dark
    // and -1 for light, and width and height become blocks.
    if (debugLevel > 0) {
      pixels = new int[blocks * blocks];
      width = height = blocks;
      for (int y = 0; y < blocks; y++) {
        for (int x = 0; x < blocks; x++) {
          setPixel(grid.get(x, y) != 0 ? 0 : -1, x, y);
        }
      }
    }
    return true;
  }

}
