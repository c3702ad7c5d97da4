/*
 * Drives a small panel inside the input method that shows either an entrance button or, once
 * opened, an editable view of the composed text, laid out over up to three lines with a blinking
 * cursor and a confirm button. The text is held as three pieces (before the cursor, the composing
 * or selected part, and after), and each change is followed by invalidate, which reruns
 * updateLayout, resizes the panel through the drawer host when its size changes and requests a
 * redraw. Touches go through onTouchEvent to hitTest against rectangles placed in draw, and key
 * and action codes arrive through onKeyDown and onActionKey. The editor is kept in step by pushing
 * the whole text as one composing region and mapping selection updates back through offset, the
 * editor position of the text's first character. Shared AppState flags 38 and 39 record whether
 * the panel and its text view are shown.
 */
package com.baidu.input.ime;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.baidu.ColorScheme;
import com.baidu.ThemeRenderer;
import com.baidu.input.pub.AppState;
import com.baidu.input_baidutv.R;

/**
 * One instance serves one InputHandler; show must attach a drawer host first, since until then
 * invalidate does nothing and no layout happens.
 */
public class ComposeEngine
{
  /**
   * Text size multipliers tried from largest to smallest; scaleIndex points at the one
   * updateLayout picked.
   */
  private static final float[] TEXT_SCALES = { 1.5F, 1.2F, 1.0F };
  private int buttonMargin;
  private Rect confirmRect = new Rect();
  private int confirmWidth;
  private int confirmHeight;
  private Rect entranceRect = new Rect();
  private int entranceWidth;
  private int entranceHeight;
  /**
   * Offsets of the entrance rectangle as given by the theme; updateLayout doubles them to give the
   * entrance panel the same margin on both sides, and draw reuses entranceLeft.
   */
  private int entranceTop;
  private int entranceLeft;
  private Rect boundsRect = new Rect();
  private Rect innerRect = new Rect();
  private Paint bgFillPaint = new Paint();
  
  private Paint bgStrokePaint = new Paint();
  private Paint confirmShadowPaint = new Paint();
  private Paint entrancePaint = new Paint();
  private Paint confirmPaint = new Paint();
  private NinePatch confirmPressedNinePatch;
  private NinePatch confirmNinePatch;
  private boolean confirmPressed = false;
  private boolean entrancePressed = false;
  private InputHandler host;
  /**
   * Panel size computed by updateLayout and reported through getBounds; zero while nothing is
   * shown.
   */
  private int contentWidth;
  private int contentHeight;
  private DrawerHost drawerHost;
  /**
   * getText joins textBefore, composingText and textAfter; the cursor sits between composingText
   * and textAfter, so its index is textBefore.length() + composingText.length().
   */
  private String textBefore;
  private String textAfter;
  private String composingText;
  /**
   * Skin background entry used to paint the text view; show keeps it only when its fill color is
   * 0, otherwise the plain fill and stroke paints are used.
   */
  ColorScheme background;
  private float baseTextSize;
  private Paint textPaint = new Paint();
  private Paint cursorPaint = new Paint();
  private Rect textRect = new Rect();
  private Rect textTouchRect = new Rect();
  private Rect cursorRect = new Rect();
  private int cursorWidth;
  private boolean cursorHidden = false;
  /**
   * Position of the last ACTION_DOWN, used to tell a tap from a drag.
   */
  private int downX = -1;
  private int downY = -1;
  private long lastBlinkTime = System.currentTimeMillis();
  /**
   * Character boundaries of the laid-out lines: the line in slot i covers text indices
   * lineStarts[i] to lineStarts[i + 1], for slots lineStart up to lineEnd - 1 out of three, so
   * four entries are needed.
   */
  private int[] lineStarts;
  private int lineStart;
  private int lineEnd;
  /**
   * Drawn text of each line slot, including a leading or trailing ".." when text is hidden on that
   * side; lineRects holds the matching hit areas set while drawing.
   */
  private String[] lineTexts;
  private Rect[] lineRects;
  private int scaleIndex;
  /**
   * Range of text indices shown in the panel; updateLayout moves it so the cursor stays inside.
   */
  private int visibleStart;
  private int visibleEnd;
  /**
   * Editor position of the first character of the text, taken from candidatesStart in
   * onUpdateSelection; -1 until the first such update arrives.
   */
  private int offset = -1;
  /**
   * Cursor index to restore once the editor reports the selection change caused by
   * setComposingText; -1 when none is pending.
   */
  private int pendingCursor = -1;
  /**
   * Set to 1 while composingText holds live composing input (setInput, showText), which
   * commitComposing may fold into textBefore; 2 while it holds a non-empty range taken from the
   * editor by replaceRange, which deleteBackward drops as a whole; 0 after such text is committed
   * or cleared.
   */
  private int compositionState;
  
  public ComposeEngine(InputHandler inputHandler)
  {
    this.host = inputHandler;
    // Three line slots, with one extra boundary entry in lineStarts for the end of the last line.
    this.lineRects = new Rect[3];
    for (int i = 0; i < 3; i++) {
      this.lineRects[i] = new Rect();
    }
    this.lineTexts = new String[3];
    this.lineStarts = new int[4];
    
    this.scaleIndex = 0;
    this.lineEnd = 1;
    this.visibleStart = 0;
    this.visibleEnd = 0;
    
    this.textBefore = "";
    this.textAfter = "";
    this.composingText = "";
    
    this.compositionState = 0;
    
    // 38: entrance bar shown, 39: text editing shown
    AppState.stateFlags[38] = false;
    AppState.stateFlags[39] = false;
    
    this.entrancePaint.setAntiAlias(true);
    this.entrancePaint.setTextAlign(Paint.Align.CENTER);
    this.entrancePaint.setColor(-1);
    
    this.confirmPaint.setAntiAlias(true);
    this.confirmPaint.setTextAlign(Paint.Align.CENTER);
    this.confirmPaint.setColor(-1);
    
    this.textPaint.setAntiAlias(true);
    this.textPaint.setTextAlign(Paint.Align.LEFT);
    this.textPaint.setColor(-1);
    
    this.cursorPaint.setColor(-1);
    this.cursorPaint.setAntiAlias(false);
    
    // Shadow laid over the confirm button in night mode by drawConfirm.
    this.confirmShadowPaint.setColor(2130706432);
    this.confirmShadowPaint.setStyle(Paint.Style.FILL);
    
    this.bgStrokePaint.setStyle(Paint.Style.STROKE);
    this.bgFillPaint.setStyle(Paint.Style.FILL);
    
    // Both confirm button images are nine-patch resources; the chunk read from each decoded bitmap
    // tells NinePatch how to stretch it over confirmRect.
    Bitmap bitmap = BitmapFactory.decodeResource(this.host.imeService.getResources(), R.drawable.hwcmp_confirm_normal);
    
    this.confirmNinePatch = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
    
    bitmap = BitmapFactory.decodeResource(this.host.imeService.getResources(), R.drawable.hwcmp_confirm_pressed);
    
    this.confirmPressedNinePatch = new NinePatch(bitmap, bitmap
      .getNinePatchChunk(), null);
  }
  
  /**
   * Acts on the area code from hitTest: 3 moves the cursor within the text, 2 (confirm) ends
   * editing through reset, 1 (entrance) opens the text view on the current composing text; 0 is
   * ignored. Each accepted action bumps a capped usage counter in settings.
   */
  private void onTap(int x, int y)
  {
    int area = hitTest(x, y);
    switch (area)
    {
    case 3: 
      moveCursorToPoint(x, y);
      break;
    case 2: 
      reset();
      AppState.settings.incrementByteCapped(1721);
      break;
    case 1: 
      // Without composing text there is nothing to edit, so the bar is closed.
      if (AppState.composingText != null)
      {
        // Start 0 and end = length make the whole composing text the composing part, so the cursor
        // starts after it.
        showText(AppState.composingText, 0, AppState.composingText.length());
        AppState.settings.incrementByteCapped(1719);
      }
      else
      {
        dismiss();
      }
      break;
    }
  }
  
  /**
   * Syncs the split with an editor selection start..end given as text indices. The current range
   * is the composing part in state 2, otherwise an empty range at the cursor; only when it differs
   * is the text split again. E.g. text "abcd" with the cursor at 4: (1, 3) gives before "a", range
   * "bc", after "d" and state 2, while (2, 2) gives "ab", "", "cd" and state 0.
   */
  private void replaceRange(int start, int end)
  {
    String text = getText();
    
    int currentStart = this.compositionState == 2 ? this.textBefore.length() : this.textBefore.length() + this.composingText.length();
    
    int currentEnd = this.compositionState == 2 ? currentStart + this.composingText.length() : currentStart;
    if ((currentStart != start) || (currentEnd != end))
    {
      beginEdit();
      
      this.textBefore = text.substring(0, start);
      this.composingText = text.substring(start, end);
      this.textAfter = text.substring(end);
      if (this.composingText.length() == 0) {
        this.compositionState = 0;
      } else {
        this.compositionState = 2;
      }
      invalidate();
    }
  }
  
  /**
   * Only the entrance button is live while the text view is hidden; once it is shown, the text
   * area is tested before the confirm button, so an overlap goes to the text. The rectangles are
   * those placed by the last draw.
   */
  private int hitTest(int x, int y)
  {
    if (!AppState.stateFlags[39])
    {
      if (this.entranceRect.contains(x, y)) {
        return 1;
      }
    }
    else
    {
      if (this.textTouchRect.contains(x, y)) {
        return 3;
      }
      if (this.confirmRect.contains(x, y)) {
        return 2;
      }
    }
    return 0;
  }
  
  /**
   * Maps a touch to a character index: finds the laid-out line under the point, builds the x
   * position of every character edge on that line and takes the nearest one. Tapping a leading or
   * trailing ".." lands outside the line's range and puts the cursor at the very start or end of
   * the text.
   */
  private void moveCursorToPoint(int x, int y)
  {
    int line = -1;
    int i;
    for (i = this.lineStart; i < this.lineEnd; i++) {
      if (this.lineRects[i].contains(x, y))
      {
        line = i;
        break;
      }
    }
    if (line >= 0)
    {
      String lineText = this.lineTexts[line];
      float[] widths = new float[lineText.length()];
      this.textPaint.getTextWidths(lineText, widths);
      // edges has one more entry than there are characters; e.g. widths 10 and 12 from a left edge
      // of 5 give edges 5, 15, 27.
      int[] edges = new int[lineText.length() + 1];
      edges[0] = (this.lineRects[line].left + AppState.textPadding);
      for (i = 1; i < edges.length; i++) {
        edges[i] = (edges[(i - 1)] + (int)widths[(i - 1)]);
      }
      // Stop at the character edge closest to the touch point
      for (i = 0; i < edges.length - 1; i++) {
        // Edges grow left to right, so the first edge closer to x than its successor is the
        // nearest; e.g. edges 5, 15, 27 and x 18 give index 1, and when no edge wins the loop ends
        // on the last edge.
        if (Math.abs(edges[i] - x) < Math.abs(edges[(i + 1)] - x)) {
          break;
        }
      }
      // Converts a position in the drawn line to a text index; the drawn line carries two extra
      // ellipsis characters at its front when text is hidden before it.
      i += this.lineStarts[line];
      if (lineText.startsWith("..")) {
        i -= "..".length();
      }
      // A tap on the current cursor position changes nothing.
      if (i != this.textBefore.length() + this.composingText.length())
      {
        // The text is read before composingText is cleared, so any composing part stays in the
        // text as plain characters.
        String text = getText();
        this.composingText = "";
        this.compositionState = 0;
        beginEdit();
        
        // An index before the line start can only come from the leading ellipsis, and one past the
        // line end only from the trailing ellipsis.
        if (i < this.lineStarts[line])
        {
          this.textBefore = "";
          this.textAfter = text;
        }
        else if (i > this.lineStarts[(line + 1)])
        {
          this.textBefore = text;
          this.textAfter = "";
        }
        else
        {
          this.textBefore = text.substring(0, i);
          this.textAfter = text.substring(i);
        }
        invalidate();
        
        // The cursor is set in the editor directly, so no deferred cursor may override it later.
        this.pendingCursor = -1;
        this.host.inputConnection.setSelection(this.offset + i, this.offset + i);
      }
    }
  }
  
  /**
   * Moves the cursor for the four navigation codes: 51 one character back and 52 one forward
   * (clamped to the text), 49 to the line above and 50 to the line below at about the same x.
   * Composing input is committed first, and the editor selection is moved to match. Always returns
   * true.
   */
  private boolean handleNavKey(int keyCode)
  {
    commitComposing();
    
    int cursor = this.textBefore.length();
    int target = cursor;
    String text = getText();
    float[] widths = new float[text.length()];
    this.textPaint.getTextWidths(text, widths);
    switch (keyCode)
    {
    case 49: 
      float upWidth = 0.0F;
      target = cursor;
      for (int line = this.lineStart; line < this.lineEnd; line++) {
        // Finds the line holding the cursor; a cursor on a boundary belongs to the line it ends,
        // except on the first shown line.
        if ((this.lineStarts[line] < cursor) || ((this.lineStarts[line] == cursor) && (line == this.lineStart)))
        {
          if (cursor <= this.lineStarts[(line + 1)]) {
            // On a first line with hidden text before it, moving up jumps to the start of the
            // text; on a first line without it, the cursor stays.
            if (this.lineTexts[line].startsWith(".."))
            {
              target = 0;
              break;
            }
            if (line == this.lineStart) {
              break;
            }
            float cursorX = this.textPaint.measureText(this.lineTexts[line].substring(0, cursor - this.lineStarts[line]));
            
            this.textPaint.getTextWidths(this.lineTexts[(line - 1)], widths);
            
            // Range of the previous line, widened by the ellipsis characters its drawn text
            // carries so indices line up with the widths just measured from that text.
            int prevStart = this.lineStarts[(line - 1)];int prevEnd = this.lineStarts[line];
            if (this.lineTexts[(line - 1)].startsWith("..")) {
              prevStart -= "..".length();
            }
            if (this.lineTexts[(line - 1)].endsWith("..")) {
              prevEnd += "..".length();
            }
            int pos = prevStart;
            while (pos < prevEnd)
            {
              upWidth += widths[(pos - prevStart)];
              // The character that overshoots cursorX is passed only when less than half of it
              // lies beyond cursorX; e.g. width 10 after a prefix of 30 with cursorX 37 overshoots
              // by 3 and 10 > 6 moves past it, while cursorX 34 overshoots by 6 and stays before
              // it.
              if (upWidth > cursorX)
              {
                if (widths[(pos - prevStart)] > (upWidth - cursorX) * 2.0F) {
                  pos++;
                }
                break;
              }
              pos++;
            }
            target = pos;
          }
        }
      }
      break;
    case 50: 
      float downWidth = 0.0F;
      target = cursor;
      for (int line = this.lineStart; line < this.lineEnd; line++) {
        if ((this.lineStarts[line] < cursor) || ((this.lineStarts[line] == cursor) && (line == this.lineStart)))
        {
          if (cursor <= this.lineStarts[(line + 1)]) {
            // On a last line with hidden text after it, moving down jumps to the end of the text;
            // on a last line without it, the cursor stays.
            if (this.lineTexts[line].endsWith(".."))
            {
              target = text.length();
              break;
            }
            if (line == this.lineEnd - 1) {
              break;
            }
            // Shifts the cursor into the drawn line's coordinates, which begin with two ellipsis
            // characters.
            if (this.lineTexts[line].startsWith("..")) {
              cursor += "..".length();
            }
            float cursorX = this.textPaint.measureText(this.lineTexts[line].substring(0, cursor - this.lineStarts[line]));
            
            this.textPaint.getTextWidths(this.lineTexts[(line + 1)], widths);
            
            int nextStart = this.lineStarts[(line + 1)];int nextEnd = this.lineStarts[(line + 2)];
            if (this.lineTexts[(line + 1)].startsWith("..")) {
              nextStart -= "..".length();
            }
            if (this.lineTexts[(line + 1)].endsWith("..")) {
              nextEnd += "..".length();
            }
            target = nextStart;
            while (target < nextEnd)
            {
              downWidth += widths[(target - nextStart)];
              if (downWidth > cursorX)
              {
                if (widths[(target - nextStart)] > (downWidth - cursorX) * 2.0F) {
                  target++;
                }
                break;
              }
              target++;
            }
          }
        }
      }
      break;
    case 51: 
      if (cursor > 0)
      {
        target = cursor;
        target--; break;
      }
      target = cursor;
      break;
    case 52: 
      if (cursor < text.length())
      {
        target = cursor;
        target++;
      }
      else
      {
        target = cursor;
      }
      break;
    default: 
      target = cursor;
    }
    // Only a real move splits the text again and moves the editor cursor; pendingCursor is cleared
    // so a stale deferred cursor cannot undo the move.
    if (target != cursor)
    {
      this.textBefore = text.substring(0, target);
      this.textAfter = text.substring(target);
      
      this.pendingCursor = -1;
      this.host.inputConnection.setSelection(this.offset + target, this.offset + target);
      
      invalidate();
    }
    return true;
  }
  
  /**
   * Pushes the whole text to the editor as one composing region. The editor then places its cursor
   * after that region, so the wanted index is stored in pendingCursor and reapplied when
   * onUpdateSelection reports the change. Does nothing without an input connection.
   */
  private void updateComposingText()
  {
    if (this.host.inputConnection != null)
    {
      this.pendingCursor = (this.textBefore.length() + this.composingText.length());
      this.host.inputConnection.setComposingText(getText(), 1);
    }
  }
  
  /**
   * Resets the host's pending input and, when no key code is pending, lets the host refresh;
   * called before the panel changes the text or cursor on its own.
   */
  private void beginEdit()
  {
    this.host.resetInput();
    if (this.host.keyInput.code == 0) {
      this.host.update();
    }
  }
  
  /**
   * Computes the panel size for the current mode and returns whether it changed: zero when hidden,
   * the entrance button plus its margins while only the entrance is shown (and only with
   * ImeSettings.enabled and keymap type 36), otherwise the full clip width and a height for one to
   * three lines. In text mode it also picks the text scale, the visible range and the line breaks
   * used by drawing and touch handling.
   */
  private boolean updateLayout()
  {
    int width = 0;
    int height = 0;
    if (!AppState.stateFlags[38])
    {
      width = 0;
      height = 0;
    }
    else if (!AppState.stateFlags[39])
    {
      if ((ImeSettings.enabled) && (this.host.editorState.keymapType == 36))
      {
        width = this.entranceWidth + this.entranceLeft * 2;
        height = this.entranceHeight + this.entranceTop * 2;
      }
      else
      {
        width = 0;
        height = 0;
      }
    }
    else
    {
      // E.g. a 500-pixel panel at scale 1 leaves 500 - 42 - 2 * 6 = 446 for the text area, less
      // padding on both sides for a line.
      int panelWidth = AppState.clipRight - AppState.clipLeft;
      
      int textWidth = panelWidth - this.confirmWidth - this.buttonMargin * 2;
      
      String text = getText();
      
      int maxLineWidth = textWidth - AppState.textPadding * 2;
      // Largest scale at which the whole text fits on one line, else the smallest
      for (this.scaleIndex = 0; this.scaleIndex < TEXT_SCALES.length; this.scaleIndex += 1)
      {
        this.textPaint.setTextSize(this.baseTextSize * TEXT_SCALES[this.scaleIndex]);
        if (this.textPaint.measureText(text) < maxLineWidth) {
          break;
        }
      }
      // When even the smallest scale overflows, the loop leaves scaleIndex at 3, so it is pulled
      // back to the last entry and the text wraps instead.
      if (this.scaleIndex >= TEXT_SCALES.length) {
        this.scaleIndex = (TEXT_SCALES.length - 1);
      }
      int cursor = this.textBefore.length() + this.composingText.length();
      
      int length = text.length();
      
      boolean relayout = true;
      float ellipsisWidth = this.textPaint.measureText("..");
      
      float[] widths = new float[length];
      this.textPaint.getTextWidths(text, widths);
      
      // Clamps the previous visible range to 0..length with start not after end, since the text
      // may have shrunk since the last layout.
      this.visibleStart = (this.visibleStart >= 0 ? this.visibleStart : 0);
      
      this.visibleEnd = (this.visibleEnd < length ? this.visibleEnd : length);
      
      this.visibleStart = (this.visibleStart < this.visibleEnd ? this.visibleStart : this.visibleEnd);
      
      // Keep the cursor inside the visible range; "forward" lays lines out from the start
      boolean forward = true;
      // Cursor at or before the visible start: if the text from the cursor to the visible end fits
      // one line, show from the cursor and lay out backward from the end; otherwise start one
      // character before the cursor and lay out forward.
      if (this.visibleStart >= cursor)
      {
        if (this.textPaint.measureText(text.substring(cursor, this.visibleEnd)) < maxLineWidth)
        {
          this.visibleStart = cursor;
          forward = false;
        }
        else
        {
          this.visibleStart = (cursor > 0 ? cursor - 1 : 0);
          forward = true;
        }
      }
      // Cursor at or after the visible end: the mirror case, keeping the start and laying out
      // forward when the text up to the cursor fits one line.
      if (this.visibleEnd <= cursor) {
        if (this.textPaint.measureText(text.substring(this.visibleStart, cursor)) < maxLineWidth)
        {
          this.visibleEnd = cursor;
          forward = true;
        }
        else
        {
          this.visibleEnd = (cursor < length ? cursor + 1 : length);
          forward = false;
        }
      }
      while (relayout)
      {
        relayout = false;
        
        float lineWidth = 0.0F;
        if (forward)
        {
          if (this.visibleStart != 0) {
            lineWidth += ellipsisWidth;
          }
          this.lineEnd = 1;
          this.lineStart = 0;
          int segmentStart = this.visibleStart;
          int pos;
          for (pos = segmentStart; pos < length; pos++)
          {
            lineWidth += widths[pos];
            if (lineWidth > maxLineWidth) {
              if (this.lineEnd < 3)
              {
                this.lineStarts[(this.lineEnd - 1)] = segmentStart;
                this.lineEnd += 1;
                
                lineWidth = widths[pos];
                segmentStart = pos;
              }
              else
              {
                // Last line is full: step back to leave room for ".."
                float trimmed = lineWidth + ellipsisWidth;
                // pos becomes back + 1 at the first step where the line plus ellipsis fits; if no
                // step fits, pos stays at the overflowing character, and it ends the visible
                // range.
                for (int back = pos; back > segmentStart; back--)
                {
                  trimmed -= widths[back];
                  if (trimmed <= maxLineWidth)
                  {
                    pos = back + 1;
                    break;
                  }
                }
                break;
              }
            }
          }
          // Closes the last line and records where the visible text ends; when the text ran out,
          // pos equals length.
          this.lineStarts[(this.lineEnd - 1)] = segmentStart;
          this.lineStarts[this.lineEnd] = pos;
          this.visibleEnd = pos;
        }
        else
        {
          // Backward pass: fills slots 2, 1, 0 from visibleEnd toward the start, reserving room
          // for a trailing ".." when text is hidden after it.
          if (this.visibleEnd != length) {
            lineWidth += ellipsisWidth;
          }
          this.lineEnd = 3;
          this.lineStart = 2;
          int segmentEnd = this.visibleEnd;
          int pos = segmentEnd;
          int newStart;
          scan:
          while (true)
          {
            if (pos > 0)
            {
              lineWidth += widths[(pos - 1)];
              if (!(lineWidth > maxLineWidth))
              {
                pos--;
                continue;
              }
              if (this.lineStart > 0)
              {
                this.lineStarts[(this.lineStart + 1)] = segmentEnd;
                this.lineStart -= 1;
                
                lineWidth = widths[(pos - 1)];
                segmentEnd = pos;
                pos--;
                continue;
              }
              // First line is full: step forward to leave room for ".."
              float trimmed = lineWidth + ellipsisWidth;
              for (newStart = pos; newStart < segmentEnd; newStart++)
              {
                trimmed -= widths[(newStart - 1)];
                if (trimmed <= maxLineWidth) {
                  break scan;
                }
              }
            }
            // Reached when the scan hits index 0 or trimming never fits; the first line then
            // starts at pos.
            newStart = pos;
            break;
          }
          this.lineStarts[(this.lineStart + 1)] = segmentEnd;
          this.lineStarts[this.lineStart] = newStart;
          this.visibleStart = newStart;
        }
        // Line texts are plain here, without ellipses, for the extension check below.
        for (int line = this.lineStart; line < this.lineEnd; line++) {
          this.lineTexts[line] = text.substring(this.lineStarts[line], this.lineStarts[(line + 1)]);
        }
        // Lay out again from the other end when one more character would still fit
        if (this.lineEnd - this.lineStart > 1) {
          if (this.visibleStart == 0)
          {
            // Appending the first character of the second line tests whether the first line still
            // had room.
            String extended = this.lineTexts[this.lineStart] + text.substring(this.lineStarts[(this.lineStart + 1)], this.lineStarts[(this.lineStart + 1)] + 1);
            if (this.textPaint.measureText(extended) < maxLineWidth)
            {
              forward = true;
              relayout = true;
            }
            else
            {
              forward = true;
              relayout = false;
            }
          }
          else if (this.visibleEnd == length)
          {
            String extended = text.substring(this.lineStarts[(this.lineEnd - 1)] - 1, this.lineStarts[(this.lineEnd - 1)]) + this.lineTexts[(this.lineEnd - 1)];
            if (this.textPaint.measureText(extended) < maxLineWidth)
            {
              forward = false;
              relayout = true;
            }
            else
            {
              forward = false;
              relayout = false;
            }
          }
        }
      }
      for (int line = this.lineStart; line < this.lineEnd; line++) {
        this.lineTexts[line] = text.substring(this.lineStarts[line], this.lineStarts[(line + 1)]);
      }
      // Ellipses are added only now, after the extension checks; moveCursorToPoint, handleNavKey
      // and drawTextLines adjust indices for them.
      if (this.visibleStart != 0) {
        this.lineTexts[this.lineStart] = (".." + this.lineTexts[this.lineStart]);
      }
      if (this.visibleEnd != length) {
        this.lineTexts[(this.lineEnd - 1)] = (this.lineTexts[(this.lineEnd - 1)] + "..");
      }
      int lineCount = this.lineEnd - this.lineStart;
      
      width = panelWidth;
      // E.g. two lines at base size 24 and scale 1.0 with padding 4 give 2 * 24 + 3 * 4 = 60.
      height = lineCount * (int)(this.baseTextSize * TEXT_SCALES[this.scaleIndex]) + (lineCount + 1) * AppState.textPadding;
      
      this.textRect.set(0, 0, textWidth, height);
      
      // The text view is never shorter than the confirm button with its margins, e.g. 30 + 2 * 6 =
      // 42 at scale 1; textRect keeps the text's own height and draw centers it.
      int minHeight = this.confirmHeight + 2 * this.buttonMargin;
      if (height <= minHeight) {
        height = minHeight;
      }
    }
    boolean changed = (width != this.contentWidth) || (height != this.contentHeight);
    
    this.contentWidth = width;
    this.contentHeight = height;
    
    return changed;
  }
  
  /**
   * Tracks whether the finger is over each button, clearing it on ACTION_UP (action 1), and
   * repaints only the rectangle of a button whose pressed state flipped.
   */
  private void updateHover(MotionEvent event)
  {
    int x = (int)event.getX();
    int y = (int)event.getY();
    int action = event.getAction();
    
    boolean pressed = (this.confirmRect.contains(x, y)) && (action != 1);
    if (this.confirmPressed != pressed)
    {
      this.confirmPressed = pressed;
      
      this.drawerHost.getView().postInvalidate(this.confirmRect.left, this.confirmRect.top, this.confirmRect.right, this.confirmRect.bottom);
    }
    pressed = (this.entranceRect.contains(x, y)) && (action != 1);
    if (this.entrancePressed != pressed)
    {
      this.entrancePressed = pressed;
      
      this.drawerHost.getView().postInvalidate(this.entranceRect.left, this.entranceRect.top, this.entranceRect.right, this.entranceRect.bottom);
    }
  }
  
  private void drawEntrance(Canvas canvas)
  {
    // The theme draws the button and returns the label color; 0 means no label is drawn. The
    // baseline sits a third of the text size below the center so the glyphs look centered.
    int color = ThemeRenderer.current.drawEntranceButton(canvas, this.entrancePaint, this.entranceRect, this.entrancePressed);
    if (color != 0)
    {
      this.entrancePaint.setColor(color);
      canvas.drawText(this.host.imeService.getString(R.string.hw_entrance), this.entranceRect.centerX(), this.entranceRect.centerY() + this.entrancePaint.getTextSize() * 1.0F / 3.0F, this.entrancePaint);
    }
  }
  
  private void drawConfirm(Canvas canvas)
  {
    if (this.confirmPressed) {
      this.confirmPressedNinePatch.draw(canvas, this.confirmRect);
    } else {
      this.confirmNinePatch.draw(canvas, this.confirmRect);
    }
    canvas.drawText(this.host.imeService.getString(R.string.hw_confirm), this.confirmRect.centerX(), this.confirmRect.centerY() + this.confirmPaint.getTextSize() * 1.0F / 3.0F, this.confirmPaint);
    // Night mode lays the shadow paint over the whole button after its label.
    if (ImeSettings.nightMode) {
      canvas.drawRect(this.confirmRect, this.confirmShadowPaint);
    }
  }
  
  /**
   * Draws the laid-out lines from the top of textRect, one text size plus padding apart, and
   * splits the cursor's line into a head and a tail with the cursor drawn between them. The cursor
   * flips visibility when more than 400 ms have passed at a draw, and a redraw of just the cursor
   * area is requested 100 ms later so blinking continues. The line rectangles set here are what
   * moveCursorToPoint tests.
   */
  private void drawTextLines(Canvas canvas)
  {
    long now = System.currentTimeMillis();
    if (now - this.lastBlinkTime > 400L)
    {
      this.cursorHidden = (!this.cursorHidden);
      this.lastBlinkTime = now;
    }
    float lineHeight = AppState.textPadding + this.textPaint.getTextSize();
    
    int left = this.textRect.left + AppState.textPadding;
    
    int top = this.textRect.top + AppState.textPadding;
    // The baseline sits five sixths of the text size below the line top.
    int baseline = (int)(top + this.textPaint.getTextSize() * 5.0F / 6.0F);
    
    int cursor = this.textBefore.length() + this.composingText.length();
    
    this.cursorRect.set(0, 0, this.cursorWidth, (int)this.textPaint.getTextSize());
    for (int line = this.lineStart; line < this.lineEnd; line++)
    {
      this.lineRects[line].set(this.textRect.left, top, this.textRect.right, (int)(top + this.textPaint.getTextSize()));
      if (((this.lineStarts[line] < cursor) || ((this.lineStarts[line] == cursor) && (line == this.lineStart))) && (cursor <= this.lineStarts[(line + 1)]))
      {
        int split;
        // Skips the ellipsis in the drawn text so the split falls at the cursor.
        if (this.lineTexts[line].startsWith("..")) {
          split = cursor + "..".length();
        } else {
          split = cursor;
        }
        String head = this.lineTexts[line].substring(0, split - this.lineStarts[line]);
        String tail = this.lineTexts[line].substring(split - this.lineStarts[line]);
        
        canvas.drawText(head, left, baseline, this.textPaint);
        
        this.cursorRect.offsetTo((int)this.textPaint.measureText(head) + left, top);
        if (!this.cursorHidden) {
          canvas.drawLine(this.cursorRect.centerX(), this.cursorRect.top, this.cursorRect.centerX(), this.cursorRect.bottom, this.cursorPaint);
        }
        // The tail starts at the cursor rectangle's right edge, leaving cursorWidth of space after
        // the head.
        canvas.drawText(tail, this.cursorRect.right, baseline, this.textPaint);
      }
      else
      {
        canvas.drawText(this.lineTexts[line], left, baseline, this.textPaint);
      }
      baseline = (int)(baseline + lineHeight);
      top = (int)(top + lineHeight);
    }
    // Extends the first line's hit area upward by the touch slop, matching textTouchRect.
    this.lineRects[this.lineStart].top -= AppState.touchSlop;
    
    this.drawerHost.getView().postInvalidateDelayed(100L, this.cursorRect.left - (int)this.cursorPaint.getStrokeWidth(), this.cursorRect.top, this.cursorRect.right + (int)this.cursorPaint.getStrokeWidth(), this.cursorRect.bottom);
  }
  
  /**
   * Attaches the panel to a drawer host with theme colors and sizes scaled by AppState.scale,
   * marks the panel as shown and lays it out; it returns early while AppState.imePanels is null. A
   * previous host loses this drawer first, so the panel lives in one host at a time.
   */
  public void show(DrawerHost newHost)
  {
    if (AppState.imePanels == null) {
      return;
    }
    this.baseTextSize = (24.0F * AppState.scale);
    
    // Theme-image colors are used only for skin mode above 1 with that flag set, and only when a
    // text style entry exists; night mode darkens them.
    boolean useSkinConfig = (ThemeRenderer.skinMode > 1) && (ThemeRenderer.themeImage.hasFlag(0x100));
    ColorScheme textKey = ThemeRenderer.skinLoader.getEntry(AppState.imePanels.textStyleId);
    int textColor;
    int fillColor;
    int strokeColor;
    if (textKey != null)
    {
      this.baseTextSize = textKey.size;
      if (useSkinConfig)
      {
        textColor = ThemeRenderer.themeImage.textColor;
        fillColor = ThemeRenderer.themeImage.inputFillColor;
        strokeColor = ThemeRenderer.themeImage.inputBorderColor;
        if (ImeSettings.nightMode)
        {
          textColor = ColorScheme.darken(textColor);
          fillColor = ColorScheme.darken(fillColor);
          strokeColor = ColorScheme.darken(strokeColor);
        }
      }
      else
      {
        textColor = textKey.layerColor;
        this.background = ThemeRenderer.skinLoader.getEntry(AppState.imePanels.backgroundStyleId);
        // The background entry is kept only when its fill color is 0; otherwise the plain fill and
        // stroke paints draw with its colors.
        if (this.background != null)
        {
          fillColor = this.background.layerColor;
          strokeColor = this.background.layerColor_shadow;
          if (fillColor != 0) {
            this.background = null;
          }
        }
        else
        {
          strokeColor = 0;
          fillColor = 0;
        }
      }
    }
    else
    {
      strokeColor = 0;
      fillColor = 0;
      textColor = 0;
    }
    this.textPaint.setColor(textColor);
    this.cursorPaint.setColor(textColor);
    
    this.bgStrokePaint.setColor(strokeColor);
    this.bgFillPaint.setColor(fillColor);
    
    this.cursorWidth = ((int)(0.0F * AppState.scale));
    
    // Without a theme entrance rectangle the entrance is empty, so it cannot be hit and the
    // entrance panel has zero size.
    Rect rect = ThemeRenderer.current.getEntranceRect();
    if (rect == null) {
      this.entranceRect.set(0, 0, 0, 0);
    } else {
      this.entranceRect.set(rect);
    }
    this.entranceWidth = this.entranceRect.width();
    this.entranceHeight = this.entranceRect.height();
    
    this.entranceLeft = this.entranceRect.left;
    this.entranceTop = this.entranceRect.top;
    
    this.confirmWidth = ((int)(42.0F * AppState.scale));
    this.confirmHeight = ((int)(30.0F * AppState.scale));
    this.buttonMargin = ((int)(6.0F * AppState.scale));
    
    this.cursorPaint.setStrokeWidth((int)(2.0F * AppState.scale));
    this.entrancePaint.setTextSize(16.0F * AppState.scale);
    this.confirmPaint.setTextSize(16.0F * AppState.scale);
    
    // Only the size matters here; draw moves the rectangle into place.
    this.confirmRect.set(0, 0, this.confirmWidth, this.confirmHeight);
    
    this.confirmPressed = false;
    this.entrancePressed = false;
    
    AppState.stateFlags[38] = true;
    if (this.drawerHost != null) {
      this.drawerHost.removeDrawer(this);
    }
    this.drawerHost = newHost;
    
    invalidate();
  }
  
  /**
   * Opens the text view on text with start..end as the composing part; null text, a negative
   * start, an end beyond the text or a start after the end are ignored. The whole text is marked
   * visible so the next layout narrows the range around the cursor.
   */
  public void showText(String text, int start, int end)
  {
    if ((text == null) || (start < 0) || (end > text.length()) || (start > end)) {
      return;
    }
    AppState.stateFlags[39] = true;
    
    this.textBefore = text.substring(0, start);
    this.textAfter = text.substring(end);
    this.composingText = text.substring(start, end);
    
    this.visibleStart = 0;
    this.visibleEnd = text.length();
    
    this.compositionState = 1;
    
    invalidate();
    
    AppState.stateFlags[11] = true;
    
    this.host.imeService.softKeyboard.postInvalidate();
    
    AppState.settings.incrementByteCapped(1717);
  }
  
  /**
   * Navigation codes 49 to 52 start an edit and move the cursor, returning true; the listed other
   * codes end editing through reset and, like any other code, return false.
   */
  public boolean onKeyDown(int keyCode)
  {
    boolean handled = false;
    
    switch (keyCode)
    {
    case 52: 
    case 49: 
    case 50: 
    case 51: 
      beginEdit();
      break;
    case 1: 
    case 7: 
    case 8: 
    case 15: 
    case 16: 
    case 31: 
    case 72: 
    case 73: 
    case 118: 
      reset();
    }
    switch (keyCode)
    {
    case 52: 
    case 49: 
    case 50: 
    case 51: 
      handled = handleNavKey(keyCode);
    }
    return handled;
  }
  
  /**
   * Code 40 clears the text, 36 deletes one character or the selected range, and 39 ends editing;
   * 38 ends editing too unless an enter action applies (type 2 or space2Lx), in which case it is
   * returned unhandled.
   */
  public boolean onActionKey(int keyCode)
  {
    boolean handled;
    switch (keyCode)
    {
    case 40: 
      clearAll();
      handled = true;
      break;
    case 38: 
      if ((AppState.hasEnterAction) && ((AppState.enterActionType == 2) || (ImeSettings.space2Lx)))
      {
        handled = false;
      }
      else
      {
        reset();
        handled = true;
      }
      break;
    case 36: 
      beginEdit();
      deleteBackward();
      handled = true;
      break;
    case 39: 
      reset();
      handled = true;
      break;
    default: 
      handled = false;
    }
    return handled;
  }
  
  /**
   * Reports the size from the last updateLayout; a null rect is ignored.
   */
  public void getBounds(Rect rect)
  {
    if (rect != null) {
      rect.set(0, 0, this.contentWidth, this.contentHeight);
    }
  }
  
  /**
   * Folds live composing input into the text before the cursor, so the cursor ends after it; a
   * state 2 range is left as it is.
   */
  public void commitComposing()
  {
    if (this.compositionState == 1)
    {
      this.textBefore += this.composingText;
      this.composingText = "";
      this.compositionState = 0;
    }
  }
  
  /**
   * invalidate runs before the host is released because it does nothing without a drawer host;
   * with flag 38 cleared the layout shrinks to zero and the host is told when the size changed.
   */
  public void dismiss()
  {
    AppState.stateFlags[38] = false;
    
    invalidate();
    if (this.drawerHost != null)
    {
      this.drawerHost.removeDrawer(this);
      this.drawerHost = null;
    }
  }
  
  /**
   * Places the buttons and text area inside rect on each draw: the entrance at its theme offset,
   * the confirm button at the right edge inside its margin and the text at the left, each centered
   * vertically. hitTest and moveCursorToPoint use these positions, so touches follow the last
   * draw.
   */
  public void draw(Canvas canvas, Rect rect)
  {
    this.boundsRect.set(rect);
    this.innerRect.set(this.boundsRect);
    this.innerRect.inset(1, 1);
    
    this.entranceRect.offsetTo(this.boundsRect.left + this.entranceLeft, this.boundsRect.top + (this.boundsRect.height() - this.entranceRect.height()) / 2);
    
    this.confirmRect.offsetTo(this.boundsRect.right - this.confirmRect.width() - this.buttonMargin, this.boundsRect.top + (this.boundsRect.height() - this.confirmRect.height()) / 2);
    
    this.textRect.offsetTo(this.boundsRect.left, this.boundsRect.top + (this.boundsRect.height() - this.textRect.height()) / 2);
    
    this.textTouchRect.set(this.textRect);
    this.textTouchRect.top -= AppState.touchSlop;
    if (!AppState.stateFlags[39])
    {
      drawEntrance(canvas);
    }
    else
    {
      if (this.background != null)
      {
        this.background.draw(canvas, this.bgFillPaint, this.boundsRect, false, (byte)0);
      }
      else
      {
        canvas.drawRect(this.boundsRect, this.bgFillPaint);
        canvas.drawRect(this.innerRect, this.bgStrokePaint);
      }
      drawConfirm(canvas);
      drawTextLines(canvas);
    }
  }
  
  /**
   * Takes input from the input method: composing input replaces the composing part, other input is
   * appended to the text before the cursor, and null is ignored. In both cases the whole text is
   * pushed back to the editor.
   */
  public final void setInput(String input, boolean composing)
  {
    if (input != null)
    {
      if (composing)
      {
        this.composingText = input;
        this.compositionState = 1;
      }
      else
      {
        this.composingText = "";
        this.textBefore += input;
        this.compositionState = 0;
      }
      invalidate();
      
      updateComposingText();
    }
  }
  
  public String getText()
  {
    return this.textBefore + this.composingText + this.textAfter;
  }
  
  /**
   * Ends editing: moves the editor cursor after the whole text and finishes composing there, so
   * the text stays in the editor, then empties the local text and hides the panel and its text
   * view.
   */
  public void reset()
  {
    AppState.stateFlags[38] = false;
    if (this.host.inputConnection != null)
    {
      int length = getText().length();
      
      this.host.inputConnection.setSelection(this.offset + length, this.offset + length);
      this.host.inputConnection.finishComposingText();
    }
    beginEdit();
    
    AppState.stateFlags[39] = false;
    
    this.textBefore = "";
    this.textAfter = "";
    this.composingText = "";
    this.pendingCursor = -1;
    
    invalidate();
    
    AppState.stateFlags[11] = false;
    
    this.host.imeService.softKeyboard.postInvalidate();
  }
  
  /**
   * In state 2 the whole selected range is dropped; otherwise composing input is committed and the
   * character before the cursor removed, e.g. "ab|c" becomes "a|c". The editor gets the new text,
   * and once nothing is left the panel closes through reset.
   */
  public final void deleteBackward()
  {
    if (this.compositionState == 2)
    {
      this.composingText = "";
      this.compositionState = 0;
      
      updateComposingText();
    }
    else
    {
      commitComposing();
      if (this.textBefore.length() != 0)
      {
        this.textBefore = this.textBefore.substring(0, this.textBefore.length() - 1);
        
        updateComposingText();
      }
    }
    invalidate();
    if (getText().length() == 0) {
      reset();
    }
  }
  
  /**
   * Empties the text and pushes the empty text to the editor, clearing the composing region there,
   * before reset closes the panel.
   */
  public final void clearAll()
  {
    this.textAfter = "";
    this.composingText = "";
    this.textBefore = "";
    this.compositionState = 0;
    
    updateComposingText();
    
    reset();
  }
  
  /**
   * Called after each change to the text or mode: lays out again, resizes through the host when
   * the size changed, shows the cursor solid and restarts its blink timer while the text view is
   * open, then repaints. Without a drawer host it does nothing.
   */
  public void invalidate()
  {
    if (this.drawerHost != null)
    {
      if (updateLayout()) {
        this.drawerHost.updateSize(this);
      }
      if (AppState.stateFlags[39])
      {
        this.cursorHidden = false;
        this.lastBlinkTime = System.currentTimeMillis();
      }
      this.drawerHost.getView().postInvalidate();
    }
  }
  
  /**
   * Press feedback runs for each event; a tap is an ACTION_UP within touchSlop of the ACTION_DOWN
   * on both axes, e.g. down at (100, 50) and up at (104, 52) with a slop of 8.
   */
  public final void onTouchEvent(MotionEvent event)
  {
    updateHover(event);
    int x = (int)event.getX();
    int y = (int)event.getY();
    switch (event.getAction())
    {
    case 0: 
      this.downX = x;
      this.downY = y;
      break;
    case 1: 
      if ((Math.abs(x - this.downX) < AppState.touchSlop) && (Math.abs(y - this.downY) < AppState.touchSlop)) {
        onTap(x, y);
      }
      break;
    }
  }
  
  /**
   * Keeps the panel in step with the editor while a composing region exists; updates without one
   * are ignored. Editor positions become text indices by subtracting candidatesStart, and
   * AppState.workBuffer[15] records which branch runs and is set back to 0 at the end.
   */
  public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd)
  {
    if (candidatesStart != candidatesEnd)
    {
      AppState.workBuffer[15] = 0;
      this.offset = candidatesStart;
      
      int cursor = newSelStart - this.offset;
      if (AppState.stateFlags[39])
      {
        AppState.workBuffer[15] = 1;
        // A cursor stored by updateComposingText wins over the one the editor reports and is
        // applied once.
        if (this.pendingCursor >= 0)
        {
          AppState.workBuffer[15] = 2;
          
          this.host.inputConnection.setSelection(this.offset + this.pendingCursor, this.offset + this.pendingCursor);
          
          this.pendingCursor = -1;
        }
        else if ((cursor < 0) || (cursor > getText().length()))
        {
          reset();
          if (this.host.inputConnection != null) {
            this.host.inputConnection.setSelection(this.offset + cursor, this.offset + cursor);
          }
        }
        else
        {
          AppState.workBuffer[15] = 3;
          
          // Otherwise the internal split follows the editor cursor.
          replaceRange(cursor, cursor);
        }
      }
      else
      {
        AppState.workBuffer[15] = 4;
        // With the view closed, a cursor moved away from the end of the composing text may open
        // it.
        if ((AppState.composingText != null) && (cursor != AppState.composingText.length()))
        {
          AppState.workBuffer[15] = 5;
          // Editing opens only for a cursor strictly inside the composing text and a composing region
          // longer than one character.
          if ((cursor >= 0) && (cursor < AppState.composingText.length()) && (candidatesEnd - candidatesStart > 1))
          {
            AppState.workBuffer[15] = 6;
            
            showText(AppState.composingText, cursor, cursor);
          }
          // beginEdit runs whenever the cursor left the end of the composing text, even when the
          // view stays closed.
          beginEdit();
        }
      }
      AppState.workBuffer[15] = 0;
    }
  }
}
