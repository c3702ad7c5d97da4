/*
 * Holds one skin element's parsed appearance and paints it onto a Canvas as a skin image, as text
 * in a shared typeface, or as a filled rectangle with an optional border. parseAttribute fills the
 * fields from keyed records, scale derives the drawn sizes from the parsed base sizes, and the
 * draw methods pick a path from which fields are set. textPaint, typeface and shadowOffset are
 * static and shared by every instance. textPaint is created only in loadTypeface, so that must run
 * before any text or tinted drawing. Images come from ThemeRenderer.skinLoader, and when it is
 * null draw and drawImage paint nothing.
 */
package com.baidu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;

public final class ColorScheme extends BaseConfig {
   /**
    * Shared by all instances and reconfigured (colour, size, shadow) on each text draw, so one
    * draw's settings must be undone before the next.
    */
   private static Paint textPaint;
   private static Typeface typeface;
   private static float shadowOffset;
   public static boolean hasTextKeys;
   /**
    * Alpha-only copy of the normal image, built lazily by loadAlphaBitmap and reused by
    * drawTinted.
    */
   public Bitmap adjustedBitmap;
   /**
    * Unscaled size from key 30, kept apart from size so repeated scale calls always start from the
    * parsed value.
    */
   private short baseSize;
   private short baseBorderSize;
   public int layerColor = 0;
   public int layerColor_bg2 = 0;
   public int layerColor_fg = 0;
   /**
    * Colour of both the text shadow and the rectangle border; zero disables both.
    */
   public int layerColor_shadow = 0;
   public int mode = 1;
   /**
    * When non-null the element is drawn as this text instead of an alpha mask or rectangle.
    */
   public String name;
   public int normalImageId;
   public int pressedImageId;
   public short size;
   /**
    * Border width after scaling; any positive value turns the border on when a shadow colour is
    * set.
    */
   public int size_bg2 = 0;

   // Halves each RGB channel and keeps the alpha.
   public static final int darken(int color) {
      // Example: 0xFF804020 becomes 0xFF402010; ~0xFFFFFF keeps only the top byte, and each
      // channel is isolated before shifting so no bit spills into its neighbour.
      return ~16777215 & color | (color >> 16 & 255) >> 1 << 16 | (color >> 8 & 255) >> 1 << 8 | (color & 255) >> 1;
   }

   /**
    * Loads keymap.ttf from the assets when enabled; otherwise drops the typeface and clears
    * hasTextKeys. Either way it creates the shared paint on first use and refreshes the shadow
    * offset.
    */
   public static final void loadTypeface(boolean enabled, Context context) {
      if(enabled) {
         typeface = Typeface.createFromAsset(context.getAssets(), "keymap.ttf");
      } else {
         hasTextKeys = false;
         typeface = null;
      }

      if(textPaint == null) {
         textPaint = new Paint();
         textPaint.setAntiAlias(true);
         textPaint.setTextAlign(Paint.Align.CENTER);
      }

      textPaint.setTypeface(typeface);
      // Example: floatY 1.0 gives a 1.0 px shadow drop, and floatY 0 gives 0.5.
      shadowOffset = (AppState.floatY + 1.0F) / 2.0F;
   }

   public final void parseAttribute(int key, byte[] data, int length) {
      switch(key) {
      case 21:
         // A decoding failure leaves name null and hasTextKeys unchanged, so the element keeps
         // drawing as an image or rectangle.
         try {
            this.name = new String(data, 0, length, "UTF-8");
            hasTextKeys |= true;
         } catch (Exception e) {
            ;
         }
         return;
      case 30:
         // Both fields get the value, so drawing works at scale 1 before scale is ever called.
         this.baseSize = (short)this.readNumber(data, length);
         this.size = this.baseSize;
         return;
      case 32:
         this.mode = this.readNumber(data, length);
         return;
      case 33:
         this.layerColor = this.readColor(data, length);
         // Colours are darkened at parse time, so nightMode must be set before the skin is
         // parsed.
         if(ImeSettings.nightMode) {
            this.layerColor = darken(this.layerColor);
         }
         return;
      case 34:
         this.layerColor_shadow = this.readColor(data, length);
         if(ImeSettings.nightMode) {
            this.layerColor_shadow = darken(this.layerColor_shadow);
         }
         return;
      case 35:
         this.layerColor_bg2 = this.readColor(data, length);
         if(ImeSettings.nightMode) {
            this.layerColor_bg2 = darken(this.layerColor_bg2);
         }
         return;
      case 36:
         this.layerColor_fg = this.readColor(data, length);
         if(ImeSettings.nightMode) {
            this.layerColor_fg = darken(this.layerColor_fg);
         }
         return;
      case 51:
         this.baseBorderSize = (short)this.readNumber(data, length);
         this.size_bg2 = this.baseBorderSize;
         return;
      default:
      }
   }

   public final void drawTinted(Canvas canvas, int color, Rect rect) {
      if(this.name == null) {
         // The mask is built on first use; with no usable normal image it stays null and nothing
         // is drawn.
         if(this.adjustedBitmap == null) {
            this.loadAlphaBitmap();
         }

         if(this.adjustedBitmap != null) {
            // Drawing an alpha-only bitmap fills its opaque pixels with the paint colour, which
            // produces the tint.
            textPaint.setColor(color);
            canvas.drawBitmap(this.adjustedBitmap, (float)rect.left, (float)rect.top, textPaint);
         }

      } else {
         // The shadow is set only for this draw and cleared afterwards, because the paint is
         // shared by every instance.
         if(this.layerColor_shadow != 0) {
            textPaint.setShadowLayer(1.0F, 0.0F, shadowOffset, this.layerColor_shadow);
         }

         textPaint.setColor(color);
         textPaint.setTextSize((float)this.size);
         // Text is centred horizontally with its baseline size/6 above the bottom; for example,
         // size 30 puts it 5 px up.
         canvas.drawText(this.name, (float)rect.centerX(), (float)(rect.bottom - this.size / 6), textPaint);
         if(this.layerColor_shadow != 0) {
            textPaint.clearShadowLayer();
         }

      }
   }

   public final void draw(Canvas canvas, Paint paint, Rect rect, boolean pressed, byte style) {
      if(ThemeRenderer.skinLoader != null) {
         int imageId;
         if(pressed) {
            imageId = this.pressedImageId;
         } else {
            imageId = this.normalImageId;
         }

         if(imageId != 0) {
            TvSkinImage image = ThemeRenderer.skinLoader.getImage(imageId);
            if(image != null) {
               // Style 1 and unknown styles take alpha from the image, and only style 1 dims it.
               // Styles 2 and 3 derive alpha from layerColor or layerColor_fg when unpressed and
               // that colour is non-zero; otherwise alpha is 255.
               switch(style) {
               case 1:
               default:
                  image.setDimmed(style == 1);
                  paint.setAlpha(image.getAlpha());
                  break;
               case 2:
                  if(!pressed && this.layerColor != 0) {
                     paint.setAlpha(this.layerColor >> 24);
                  } else {
                     paint.setAlpha(255);
                  }
                  break;
               case 3:
                  if(!pressed && this.layerColor_fg != 0) {
                     paint.setAlpha(this.layerColor_fg >> 24);
                  } else {
                     paint.setAlpha(255);
                  }
               }

               paint.setStyle(Paint.Style.FILL);
               if(image.image == null) {
                  if(image.ninePatch != null) {
                     image.ninePatch.setPaint(paint);
                     image.ninePatch.draw(canvas, rect);
                  }
               } else {
                  // A bitmap whose size differs from the rect is rescaled and stored back into the
                  // shared image, so later draws at the same size skip the scaling.
                  if(image.image.getWidth() != rect.width() || image.image.getHeight() != rect.height()) {
                     image.image = Bitmap.createScaledBitmap(image.image, rect.width(), rect.height(), true);
                  }

                  canvas.drawBitmap(image.image, (float)rect.left, (float)rect.top, paint);
               }
            }

         } else {
            int color;
            if(pressed) {
               color = this.layerColor_bg2;
            } else {
               color = this.layerColor;
            }

            if(this.name != null) {
               // Text is skipped when the colour for this state is zero.
               if(color != 0) {
                  if(this.layerColor_shadow != 0) {
                     textPaint.setShadowLayer(1.0F, 0.0F, shadowOffset, this.layerColor_shadow);
                  }

                  textPaint.setColor(color);
                  textPaint.setTextSize((float)this.size);
                  canvas.drawText(this.name, (float)rect.centerX(), (float)(rect.bottom - this.size / 6), textPaint);
                  if(this.layerColor_shadow != 0) {
                     textPaint.clearShadowLayer();
                  }
               }
            } else {
               Rect inner = new Rect(rect);
               // The border is stroked one pixel in from the right and bottom edges so it stays
               // inside rect, and the fill is then inset from the left and top to leave the border
               // visible.
               if(this.size_bg2 > 0 && this.layerColor_shadow != 0) {
                  --inner.right;
                  --inner.bottom;
                  paint.setColor(this.layerColor_shadow);
                  paint.setStyle(Paint.Style.STROKE);
                  canvas.drawRect(inner, paint);
                  ++inner.left;
                  ++inner.top;
               }

               if(color != 0) {
                  paint.setColor(color);
                  if(!pressed && style == 1) {
                     // An unpressed style-1 fill uses about 53% of the colour's alpha: 255 * 136
                     // >> 8 = 135.
                     paint.setAlpha(paint.getAlpha() * 136 >> 8);
                  }

                  paint.setStyle(Paint.Style.FILL);
                  canvas.drawRect(inner, paint);
               }

               // The caller's paint is set back to full opacity because this path changed its
               // alpha.
               paint.setAlpha(255);
            }

         }
      }
   }

   /**
    * Works like draw's image path without alpha or style handling; with alphaOnly it draws the
    * bitmap's alpha mask so the caller's paint colour fills it.
    */
   public final void drawImage(Canvas canvas, Paint paint, Rect rect, boolean pressed, boolean alphaOnly) {
      if(ThemeRenderer.skinLoader != null) {
         int imageId;
         if(pressed) {
            imageId = this.pressedImageId;
         } else {
            imageId = this.normalImageId;
         }

         if(imageId != 0) {
            TvSkinImage image = ThemeRenderer.skinLoader.getImage(imageId);
            if(image != null) {
               if(image.image == null) {
                  if(image.ninePatch != null) {
                     image.ninePatch.draw(canvas, rect);
                  }
               } else {
                  if(image.image.getWidth() != rect.width() || image.image.getHeight() != rect.height()) {
                     image.image = Bitmap.createScaledBitmap(image.image, rect.width(), rect.height(), true);
                  }

                  if(alphaOnly) {
                     canvas.drawBitmap(image.image.extractAlpha(), (float)rect.left, (float)rect.top, paint);
                  } else {
                     canvas.drawBitmap(image.image, (float)rect.left, (float)rect.top, paint);
                  }
               }
            }

         }
      }
   }

   /**
    * Example: baseSize 24 and baseBorderSize 3 at factor 1.5 give size 36 (rounded) and size_bg2 4
    * (truncated from 4.5).
    */
   public final void scale(float factor) {
      this.size = (short)Math.round((float)this.baseSize * factor);
      this.size_bg2 = (short)((int)((float)this.baseBorderSize * factor));
   }

   public final void loadAlphaBitmap() {
      // A nine-patch-only or missing image leaves adjustedBitmap null, so the next drawTinted call
      // tries again.
      if(this.adjustedBitmap == null && this.normalImageId != 0) {
         TvSkinImage image = ThemeRenderer.skinLoader.getImage(this.normalImageId);
         if(image != null && image.image != null) {
            this.adjustedBitmap = image.image.extractAlpha();
         }
      }

   }
}
