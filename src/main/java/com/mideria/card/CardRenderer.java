package com.mideria.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.mideria.util.Log;

import java.io.ByteArrayInputStream;

/**
 * Card renderer. Draws panels, images and texts of a {@link CardSpec} to a {@link Bitmap}. 
 */
public class CardRenderer {

  /**
   * These paints are static and shared by every render, and each render mutates them, so
   * concurrent renders would interfere.
   */
  private static Paint backgroundPaint  = new Paint(Paint.FILTER_BITMAP_FLAG);
  private static Paint blackPaint = new Paint(); 
  private static Paint boldBlackPaint = new Paint(); 
  private static Paint serifPaint = new Paint();
  private static Paint panelPaint = new Paint();
  private static Paint imagePaint = new Paint();
  
  private static Context context = null;
  
  /** Scale bitmap to width and height. 
   * If squashFit is true the image is distorted as necessary to fill exactly,  
   * otherwise the image is enlarged/diminished maintaining original proportions.   */
  private static Bitmap scaleBitmap(Bitmap src, int width, int height, boolean squashFit) {
    // Stays null when the source is null or has a zero dimension, so callers must handle a null
    // result.
    Bitmap scaledBm = null;
    
    if (src != null && src.getWidth() > 0 && src.getHeight() > 0) {
      int srcWidth = src.getWidth();
      int srcHeight = src.getHeight();
      float scaleX, scaleY;
      // calculate the scale 
      scaleX = ((float) width) / srcWidth;
      // For example, a 536x846 source scaled to 268x300 gives scaleX 0.5 and scaleY about 0.355;
      // keeping proportions uses 0.355 for both.
      scaleY = ((float) height) / srcHeight;
      
      if (!squashFit) {
        // if an aspect ratio is to be maintained, use the smaller component as the scale factor for both
        if (scaleX < scaleY)
          scaleY = scaleX;
        else
          scaleX = scaleY;
      }
      // A single scale at origin; createBitmap with this matrix returns a new bitmap, leaving the
      // source intact.
      Matrix matrix = new Matrix(); 
      // resize the bit map
      matrix.postScale(scaleX, scaleY);
      
      // return the resized bitmap
      scaledBm = Bitmap.createBitmap(src, 0, 0, srcWidth, srcHeight, matrix, false);
    } 
    
    return scaledBm; 
  }
  
  /**
   * Renders the card at its own size when it has one, else at a 536x846 drawing size, then scales
   * to width by height.
   */
  public final static Bitmap renderCard(CardSpec card, int width, int height) { 
    // determine size of drawing card to scale from
    int drawWidth = card.getWidth() > 1 ? card.getWidth() : 536;
    // A size of 0 or 1 counts as unset and falls back to the default.
    int drawHeight = card.getHeight() > 1 ? card.getHeight() : 846;
    return renderCardToSize(card, width, height, drawWidth, drawHeight);
  }
  
  /**
   * Render card by scaling from its internal original coordinate system
   * @param card {@link CardSpec} to get image of
   * @param width Pixel width in resulting image to scale image to
   * @param height Pixel height in resulting image to scale image to
   * @param srcW Original width of CardSpec to scale from
   * @param srcH Original height of CardSpec to scale from
   * @return Calculated instance of the card
   */
  public final static Bitmap renderCardToSize(CardSpec card, int width, int height, int srcW, int srcH) {
    // Initialising shared paints here resets any colour or size a previous render left behind.
    Bitmap bitmap;
    Canvas canvas;

    initBackground();
    initPaints();

    // we need a standard ARGB bitmap as a base for our card graphic
    Bitmap.Config bmpFmt = Bitmap.Config.ARGB_8888; 
    // the card is drawn at its source size; a landscape card (orientation 2) swaps width and height
    if (card.getOrientation() == 2)
      bitmap = Bitmap.createBitmap(srcH, srcW, bmpFmt);
    else
      bitmap = Bitmap.createBitmap(srcW, srcH, bmpFmt);
    // create a canvas to draw the elements onto the bitmap
    canvas = new Canvas(bitmap);

    // erase bitmap background
    Paint bckgPaint = backgroundPaint;
    // The white fill must come first; panels, images and texts are then layered in that order,
    // each drawing over the last.
    canvas.drawPaint(bckgPaint);
    
    // draw panels
    drawPanels(canvas, card);
    // draw images
    drawImages(canvas, card);
    // draw texts
    drawTexts(canvas, card);
    // scale image to final size
    Bitmap scaledBm = null;
    // The drawn bitmap is returned unscaled only when it already has the requested width and height.
    if (width == bitmap.getWidth() && height == bitmap.getHeight())
      scaledBm = bitmap;
    else {
        // Aspect ratio is kept, so the result may be smaller than the requested height or width in
        // one dimension.
        scaledBm = scaleBitmap(bitmap, width, height, false);
        // remove orig bitmap in memory
        bitmap.recycle();
        }
    // return the resized bitmap
    return scaledBm;
  }
    
  /**
   * Initialize background and image drawing
   */
  private static void initBackground() { 
    backgroundPaint.setColor(Color.WHITE);
    backgroundPaint.setStyle(Style.FILL);
    
    imagePaint.setAntiAlias(true);
    imagePaint.setFilterBitmap(true);
    imagePaint.setDither(true); 
   
  }
  
  /**
   * Each panel is filled as an opaque rectangle; null entries are skipped.
   */
  private static void drawPanels(Canvas canvas, CardSpec card) {
    CardPanelElement p;
    
    for (CardPanelElement panel : card.getPanels()) {
      p = panel; 
      if (p != null) {
        // draw background
        panelPaint.setColor(ColorUtil.colorOpaque(p.getBackgroundColour()));
        panelPaint.setStyle(Style.FILL_AND_STROKE);
        int x = p.getX();
        int y = p.getY();
        canvas.drawRect(x, y, x + p.getWidth(), y + p.getHeight(), panelPaint);
      }
    }
  }
  

  private static void initPaints() { 
    // init black paint
    blackPaint.setColor(Color.BLACK);
    blackPaint.setStyle(Style.FILL);
    blackPaint.setAntiAlias(true);
    
    // init bold black paint
    boldBlackPaint.setColor(Color.BLACK);
    boldBlackPaint.setStyle(Style.FILL);
    boldBlackPaint.setAntiAlias(true);
    boldBlackPaint.setTypeface(Typeface.DEFAULT_BOLD);
    
    //serif paint
    serifPaint.setColor(Color.BLACK);
    serifPaint.setStyle(Style.FILL);
    serifPaint.setAntiAlias(true);
    // Requests a serif family by name in italic; this paint is set up but only black and bold
    // black are chosen for texts.
    Typeface font = Typeface.create("SERIF", Typeface.ITALIC);
    serifPaint.setTypeface(font);
  }
  
  /** Draw all image elements of the card */
  private static void drawImages(Canvas canvas, CardSpec card) {
    // One-based position of the image, used only in the error log.
    int index = 0; 
    // go through all image elements in the card
    for (CardImageElement image : card.getImages()) {
      index++; 
        
      if (image != null) { 
        // Any failure, including undecodable data where decodeStream returns null, is logged and
        // skips just this image.
        try {
          ImageData imageData = image.getImageData();
          //we have a valid, non-empty image
          if (imageData != null && !imageData.isEmpty()) {
            // create the image data from the raw image data in the element
            ByteArrayInputStream imageDataStream = new ByteArrayInputStream(imageData.getData());
            Bitmap bmp = BitmapFactory.decodeStream(imageDataStream);
            int mWidth = bmp.getWidth();
            int mHeight = bmp.getHeight();
            Bitmap scaledBitmap = bmp;

            // When scaling, a non-positive element width or height falls back to the decoded
            // image's own dimension.
            if (card.isScaled()) {
              // a scaled card draws the image at the element's width and height where these are set,
              // otherwise at the image's own size
              if (image.getWidth() > 0)
                mWidth = image.getWidth();
              else 
                mWidth = bmp.getWidth(); 
  
              if (image.getHeight() > 0)
                mHeight = image.getHeight();
              else
                mHeight = bmp.getHeight(); 
              // squashFit is the inverse of proportional: non-proportional images are stretched to
              // fill exactly.
              scaledBitmap = scaleBitmap(bmp, mWidth, mHeight, !image.isProportional());
            }
            
            // Logs the target size, which equals the decoded size when the card is not scaled.
            Log.debug("paint image w,h", mWidth, mHeight);
            // draw the image onto the card background
            canvas.drawBitmap(scaledBitmap, image.getX(), image.getY(), imagePaint);
            // recycle the image in memory
            scaledBitmap.recycle(); 
            // recycle the old one in memory
            bmp.recycle();
          }
        } catch (Exception ex) {
          Log.error("Error painting card image", index, ex.getMessage()); 
        }
      }
    }
  }

  /** Draw all texts of the card */
  private static void drawTexts(Canvas canvas, CardSpec card) {
    CardTextElement text; 
    
    // go through all text elements of the card
    for (CardTextElement t : card.getTexts()) {
      text = t;
      
      if (text != null) {
        // Shared paints are reconfigured per text, so size and colour must be set on every
        // iteration.
        Paint textPaint = blackPaint;

        // Only normal and bold are distinguished; any other style draws as normal.
        if (text.getFont().isBold() == true) {
          textPaint = boldBlackPaint;
        }
        textPaint.setTextSize(text.getFont().getSize());
        // figure out text color
        int colour = text.getFont().getColour();
        // if a color is specified take that, if not, default color of the card
        if (colour == CardFont.DEFAULT_COLOUR) 
          colour = card.getDefaultTextColour(); 
        textPaint.setColor(ColorUtil.colorOpaque(colour));  
        // create layout for drawing on canvas
        Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
        // Alignment 1 and any unknown value fall through to normal (left) alignment.
        if (text.getAlignment() == 2) // centre
          align = Layout.Alignment.ALIGN_CENTER;
        else if (text.getAlignment() == 3) // right
          align = Layout.Alignment.ALIGN_OPPOSITE;
          
        // Text wraps at the element width; with the default width of 0 each character may land on
        // its own line.
        StaticLayout layout = new StaticLayout (
                text.getText(), // the text to determine the layout for
                new TextPaint(textPaint),
                text.getWidth(), // the width for wrapping
                align, // alignment of the layout
                1.0F, // spacing multiplier
                0.0F, // extra space between lines
                false); // whether to include extra space above and below text
        // draw text on canvas
        canvas.save();
        // The layout draws from its own origin, so the canvas is moved to the text position and
        // restored afterwards.
        canvas.translate(text.getX(), text.getY());
        layout.draw(canvas);          
        canvas.restore();
      }
    }
    
  }
  
  

}
