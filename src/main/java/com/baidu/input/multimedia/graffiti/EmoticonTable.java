/*
 * Draws a page that mixes freehand strokes with multi-line text typed into an overlaid editor, and
 * paints each emoticon span in that text as a bitmap cut from a sprite sheet. While `editing` is
 * true the live editor sits over the canvas. `layoutText` snapshots the editor's layout into
 * `lineInfos` and, through `collectSpans`, into `spanInfos`, so that `drawLine` can repaint the
 * text onto `pageBitmap` or an export canvas without the editor. `scrollOffset` ties the layers
 * together: strokes, text and the grid lines are all shifted by it, and `onHistoryChanged` sets
 * the scrollable extra height from the lowest stroke or the editor height. `buildResult` scales
 * everything to at most 1200 px of content height, writes a JPEG and returns its path.
 * `writeExtra` and `readExtra` persist the text, the line data and the chosen background.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeMultiMediaActivity;
import com.baidu.input_baidutv.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * A GraffitiDrawer whose page can show one of five backgrounds chosen by `selectedIndex`; index 0
 * is the only one that also gets dashed grid lines.
 */
public class EmoticonTable extends GraffitiDrawer
{
    /**
     * Stays at -1 until `setLineSpacing` is called; `drawGridBackground` draws nothing while it is
     * -1 or 0.
     */
    private float lineSpacing = -1.0f;

    /**
     * Each entry is {offset of the line's last character, baseline y in editor coordinates
     * including top padding}. `layoutText` rebuilds it, `readExtra` appends to it and `writeExtra`
     * saves it.
     */
    private List<int[]> lineInfos;
    /**
     * Filled by `collectSpans` and kept sorted by `spanComparator`, so `drawLine` can stop at the
     * first span that starts after the current line.
     */
    private List<int[]> spanInfos;

    /**
     * One hit rectangle per background picker icon; `drawIconOptions` fills them and
     * `handleSwipeAt` hit-tests them.
     */
    private Rect[] buttonRects;
    private int[] buttonResIds;
    /**
     * Tiled onto the exported image in `buildResult`, indexed by `selectedIndex` like
     * `backgroundResIds`.
     */
    int[] patternResIds;
    /**
     * The on-screen backgrounds; `applyBackground` fills this array before `readExtra`,
     * `restoreBackground` or `handleSwipeAt` index it.
     */
    int[] backgroundResIds;
    /**
     * Root view colours parallel to `backgroundResIds`, applied together with the background in
     * `init` and `handleSwipeAt`.
     */
    private final int[] backgroundColors = new int[] 
    { 0xfff1f2f2, 0xfff0e3c3, 0xffe9e9e9, 0xffffdcaf, 0xfff7f8fa };
    private Comparator spanComparator;
    /**
     * Index into the background, pattern, colour and picker arrays; every use checks it against
     * the array length first.
     */
    private int selectedIndex = 0;
    protected Canvas pageCanvas;
    /**
     * Maps each emoticon's text to its bitmap. It is static and is built only while null, so later
     * instances reuse the first one's bitmaps.
     */
    static HashMap bitmapCache;
    /**
     * Scratch rectangles that `drawLine` reuses while scaling span bitmaps, so no Rect is
     * allocated per span.
     */
    private Rect tmpSrcRect;
    private Rect tmpDstRect;
    /**
     * `showEditor` sets both paddings, but `drawGridBackground` zeroes them before handing them to
     * `drawDashedLine`.
     */
    private int textPaddingRight;
    private int textPaddingLeft;
    /**
     * The scale the line cache was last drawn at; a different scale makes `drawGridBackground`
     * redraw the cache.
     */
    private float lastScale = 1.0f;
    /**
     * Set in `scrollTo` to the editor height minus `strokeOffset`; `onHistoryChanged` takes the
     * larger of it and `maxBottom` as the extra scroll height.
     */
    private int textHeightOffset;
    private Paint textPaint;
    private int patternOffsetX;
    private int patternOffsetY;
    private GraEditTxt editText;
    private GraScroll scrollView;
    /**
     * True while the live editor is the source of the text; `undoStroke` sets it false and renders
     * the text into `pageBitmap`, and `saveImage` or `reset` set it true again.
     */
    protected boolean editing = true;
    private int startOffset = 0;
    /**
     * Caret position saved before the editor hides; -1 until first captured. It is restored only
     * when it still lies within the text.
     */
    private int selectionStart = -1;
    private EmoticonTextWatcher spanWatcher;
    /**
     * A layer the size of the canvas that holds the rendered text while not editing;
     * `drawBackgroundLayer(true)` paints it.
     */
    protected Bitmap pageBitmap;
    private int buttonWidth;
    private int buttonHeight;
    private Paint linePaint;
    private float lineHeight;
    /**
     * One screen-wide dashed line, stamped once per grid row. `layoutCanvas` and `onRefresh` drop
     * it so it is rebuilt at the current screen width.
     */
    private Bitmap lineCacheBitmap;
    private Canvas lineCacheCanvas;
    /**
     * Y of the first grid line at scale 1, set through `setLineOffset`.
     */
    private float lineOffset;

    /**
     * Cap on the unscaled content height of an export; taller content is scaled down to fit.
     */
    private static int maxOutputSize = 1200;
    private RectF tmpRectF;

    /**
     * Fills the shared emoticon cache before any drawing, and sets the span comparator and the
     * dashed-line geometry from the screen scale.
     */
    @SuppressWarnings("unchecked")
    public EmoticonTable(Context context, GrafView view)
    {
        super(context,view);

        loadBitmaps();
        // The field is still null in a fresh instance, so this branch runs for every construction.
        if (spanComparator == null)
            initComparator();
        // The dashed-pattern offsets scale with AppState.scale / 1.5. At AppState.scale 1.5 they are 3 and 2 px.
        patternOffsetX = (int) (3 * AppState.scale / 1.5);
        patternOffsetY = (int) (2 * AppState.scale / 1.5);
        // The grid line thickness is 0.6 px per unit of AppState.scale.
        lineHeight = 0.6f * AppState.scale;
    }

    /**
     * Repaints onto `pageCanvas` only the text lines that fall inside the current scroll window,
     * using the `lineInfos` snapshot rather than the editor layout.
     */
    private void drawEditText()
    {
        if (editText != null)
        {
            String eta = editText.getText().toString();
            // Replacing each newline with one space keeps every character offset equal to the
            // editor's offsets while keeping line breaks out of the drawn text.
            eta = eta.replace("\n", " ");
            if (lineInfos.size() == 1)
                drawLine(pageCanvas, eta,eta, 0, 0, 1.0f, textPaint, true, 0, 0);
            else if (lineInfos.size() > 1)
            {
                // Visible window in document coordinates: from `scrollOffset` down one canvas
                // height.
                Rect viewRect0 = new Rect(0, scrollOffset, AppState.screenWidth,
                        scrollOffset + view.canvasRect.height());
                int count = 0;
                int[] infoPrev = lineInfos.get(0);
                int[] info = lineInfos.get(1);
                // The gap between the first two baselines is treated as the pitch of every line.
                int height = info[1] - infoPrev[1];
                // A zero pitch would divide by zero below, so nothing is drawn in that case.
                if (height != 0)
                {
                    int prevCount = viewRect0.top / height;
                    count = viewRect0.bottom / height;
                    if (count >= lineInfos.size())
                        count = lineInfos.size() - 1;
                    String tempString = "";
                    int start2 = 0;
                    if (prevCount < lineInfos.size())
                    {
                        // The first visible line starts just after the last character of the line
                        // above it.
                        if (prevCount > 0)
                            start2 = lineInfos.get(prevCount - 1)[0] + 1;
                        else
                            start2 = 0;

                        for (int idx = prevCount; idx <= count; idx++)
                        {
                            int end2 = lineInfos.get(idx)[0];
                            // The line normally spans `start2` to `end2`; when `end2` reaches the
                            // end of the text the rest of the string is used, and a start past the
                            // end gives an empty line.
                            if (end2 + 1 < eta.length() && start2 < eta.length() && start2<=end2+1)
                                tempString = eta.toString().substring(start2,end2 + 1);
                            else if (start2 < eta.length())
                            {
                                tempString = eta.toString().substring(start2);
                            }else
                                tempString = "";

                            tempString = tempString.replace("\n", " ");
                            // `start2` lets `drawLine` map line-relative text back to offsets in
                            // the full string, which is what the span data uses.
                            drawLine(pageCanvas, tempString,eta, idx, start2, 1.0f, textPaint, true, 0, 0);
                            start2 = end2 + 1;
                        }
                    }
                }
            }
        }
    }

    // Draws one text line, replacing emoticon spans with their bitmaps.
    private void drawLine(Canvas canvas, String lineText,String fullText, int lineIdx,
            int lineStart, float scale, Paint paint, boolean keepOffset,
            int offsetX0, int offsetY0)
    {
        // Lines outside the snapshot are ignored, so a stale call after the text shrank draws
        // nothing.
        if (lineIdx < lineInfos.size())
        {
            // Baseline y of this line, used for every plain-text run on it.
            int drawByte = lineInfos.get(lineIdx)[1];
            if (spanInfos.size() > 0)
            {
                // `startOffset` is the first full-text offset not yet drawn, and `currentOffset`
                // is the x where the next plain run starts, taken from the end x of the previous
                // span, or 0.
                int startOffset = lineStart;
                int currentOffset = 0;
                for (int spanIdx = 0; spanIdx < spanInfos.size(); spanIdx++)
                {
                    int[] info = spanInfos.get(spanIdx);
                    int drawStart = info[0];
                    int drawEnd = info[1];
                    // Spans are sorted, so once a span starts after this line's last character,
                    // none of the rest can be on this line.
                    if (lineText.length() + lineStart - 1 < drawStart)
                        break;
                    // Spans ending before the line starts belong to earlier lines and are skipped.
                    if (lineStart <= drawEnd)
                    {
                        // The span covers `drawStart` to `drawEnd` inclusive, and that exact text
                        // is the key into `bitmapCache`; text with no cached bitmap leaves a blank
                        // gap.
                        String text = fullText.substring(drawStart, drawEnd + 1);
                        Bitmap bitmap = (Bitmap) bitmapCache.get(text);
                        int startX = info[2];

                        if (bitmap != null)
                        {
                            int destX = startX;
                            destX = (int) ((destX + editText.getPaddingLeft()) * scale + offsetX0);
                            // On screen the bitmap is drawn at natural size, placed at its line
                            // top and shifted up by `scrollOffset`. For export it is placed and
                            // sized by `scale` and the frame offsets, with no scroll shift.
                            if (keepOffset)
                                canvas.drawBitmap(bitmap, destX, editText.getPaddingTop()+ info[4] - scrollOffset + offsetY0, paint);
                            else
                            {
                                if (tmpSrcRect == null)
                                    tmpSrcRect = new Rect();
                                tmpSrcRect.set(0, 0, bitmap.getWidth(), bitmap
                                        .getHeight());

                                int destY = info[4];
                                destY = (int) ((destY + editText.getPaddingTop()) * scale + offsetY0);
                                if (tmpDstRect == null)
                                    tmpDstRect = new Rect();
                                tmpDstRect.set(destX, destY, (int) (destX
                                        + bitmap.getWidth() * scale), (int) (destY
                                        + bitmap.getHeight() * scale));
                                canvas.drawBitmap(bitmap, tmpSrcRect, tmpDstRect,
                                        paint);
                            }
                        }
                        // A span that starts right where drawing stopped has no plain text before
                        // it, so only the position advances to its end.
                        if (drawStart == startOffset)
                        {
                            currentOffset = info[3];
                            startOffset = drawEnd + 1;
                        } else
                        {
                            // The plain run between the last drawn point and this span is drawn
                            // only when that run starts within this line. Example: for line "ab"
                            // followed by an emoticon at offset 2, "ab" is drawn at x 0, then
                            // drawing resumes at offset 3 from the span's end x.
                            if ((startOffset <= (drawStart - 1))
                                    && (startOffset >= lineStart)
                                    && (startOffset <= lineText.length()
                                            + lineStart - 1))
                            {
                                String noSpan = fullText.substring(startOffset,drawStart);
                                if (keepOffset)
                                    canvas.drawText(noSpan, currentOffset
                                            + editText.getPaddingLeft()
                                            + offsetX0, drawByte - scrollOffset
                                            + offsetY0, paint);
                                else
                                    canvas.drawText(noSpan, (currentOffset
                                            + editText.getPaddingLeft()) * scale
                                            + offsetX0, drawByte * scale
                                            + offsetY0, paint);

                                startOffset = drawEnd + 1;
                                currentOffset = info[3];
                            }
                        }
                    }
                }
                // Any plain text left after the last span on the line is drawn from
                // `currentOffset`. When the last span ends the whole text its end x is -1, but
                // there is then nothing left to draw.
                if (startOffset <= (lineText.length() + lineStart - 1))
                {
                    String noSpan = fullText.substring(startOffset, lineText.length() + lineStart);
                    if (keepOffset)
                        canvas.drawText(noSpan, currentOffset
                                + editText.getPaddingLeft() + offsetX0, drawByte
                                - scrollOffset + offsetY0, paint);
                    else
                        canvas.drawText(noSpan, (currentOffset
                                + editText.getPaddingLeft())
                                * scale + offsetX0, drawByte * scale + offsetY0,
                                paint);
                }
            } else if (keepOffset)
                canvas.drawText(lineText, editText.getPaddingLeft() + offsetX0,
                        drawByte - scrollOffset + offsetY0, paint);
            else
                canvas.drawText(lineText, editText.getPaddingLeft() * scale
                        + offsetX0, drawByte * scale + offsetY0, paint);
        }
    }

    /**
     * Snapshots the editor's line ends and baselines into `lineInfos`. `drawEnabled` also paints
     * each line into `pageCanvas`, and `hasBackground` hides the editor and its scroll view
     * afterwards, so the text is shown only through the page layer.
     */
    private void layoutText(boolean drawEnabled, boolean hasBackground)
    {
        if (editText != null)
        {
            // Saves the caret so that `showEditor` can restore it when the editor returns.
            selectionStart = editText.getSelectionStart();
            Layout layout = editText.getLayout();
            // Spans are collected first so `drawLine` sees positions from the same layout pass.
            collectSpans();
            if (layout != null)
            {
                int lineCount = layout.getLineCount();
                if (lineInfos == null)
                    lineInfos = new ArrayList<int[]>();
                else
                    lineInfos.clear();
                int startOffset = 0;
                int i = 0;
                // A copy of the editor's paint, used later by `drawEditText` and `buildResult`
                // even after the editor is hidden.
                textPaint = new Paint(editText.getPaint());
                String eta = editText.getText().toString();
                eta = eta.replace("\n", " ");
                // A single line ends at the last character; for empty text that offset is -1.
                if (lineCount == 1)
                {
                    final int[] tmp = new int[2];
                    tmp[0] = eta.length() - 1;
                    int baseline0 = layout.getLineBaseline(0)
                            + editText.getPaddingTop();
                    tmp[1] = baseline0;
                    lineInfos.add(tmp);
                    if (drawEnabled)
                        drawLine(pageCanvas, eta,eta, 0, 0, 1.0f, textPaint, true, 0, 0);
                } else
                {
                    int tStart = 0;
                    // Every line except the last gets its end from `findLineBreak`; the loop also
                    // stops once the text has been used up.
                    while (i < (lineCount - 1))
                    {
                        if (startOffset >= eta.length())
                            break;
                        int endOffset = findLineBreak(layout, i, layout
                                .getWidth(), eta.length());
                        int baseline0 = layout.getLineBaseline(i)
                                + editText.getPaddingTop();
                        lineInfos.add(new int[] { endOffset, baseline0 });
                        String lineText = eta.substring(startOffset,endOffset + 1);
                        lineText = lineText.replace("\n", " ");
                        if (drawEnabled)
                            drawLine(pageCanvas, lineText,eta, i, startOffset,
                                    1.0f, textPaint, true, 0, 0);
                        startOffset = endOffset + 1;
                        // `tStart` sums the line lengths and becomes the start offset handed to
                        // `drawLine` for the last line.
                        tStart += lineText.length();
                        i++;
                    }
                    int baseline0 = layout.getLineBaseline(lineCount - 1)
                            + editText.getPaddingTop();
                    // The last line always ends at the final character, whatever the layout
                    // reports.
                    lineInfos.add(new int[] { eta.length() - 1, baseline0 });
                    if (drawEnabled)
                    {
                        String lineText = eta.substring(startOffset);
                        lineText = lineText.replace("\n", " ");
                        drawLine(pageCanvas, lineText,eta, lineCount - 1,
                                tStart, 1.0f, textPaint, true, 0, 0);
                    }
                }
                if (drawEnabled)
                    view.postInvalidate(view.canvasRect.left, view.canvasRect.top,
                            view.canvasRect.right, view.canvasRect.bottom);
            }
            // Once the text is in the page layer, the editor would cover it, so both views are
            // hidden.
            if (hasBackground)
            {
                editText.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
            }
        }

        // Runs even when there is no editor, so the toolbar state stays current.
        refreshButtonState();
    }

    private void initComparator()
    {
        spanComparator = new IntArrayComparator(this);
    }

    /**
     * Cuts every emoticon cell out of the sprite sheet into its own bitmap, keyed by the
     * emoticon's text.
     */
    private void loadBitmaps()
    {
        if (bitmapCache == null)
        {
            bitmapCache = new HashMap();
            EmojiSpriteSheet emoji = new EmojiSpriteSheet(view.mContext);
            String[] emojis = emoji.getEmojis();
            for (int i = 0; i < emojis.length; i++)
            {
                String text = emojis[i];
                Rect rect = emoji.getCellRect(i);
                if (rect != null)
                {
                    Bitmap bitmap = Bitmap.createBitmap(emoji.getSheet(), rect.left, rect.top,
                            rect.width(), rect.height());
                    // `Bitmap.createBitmap` may hand back the source itself when the region is the
                    // whole sheet; in that case a copy is drawn, so the cache never holds the
                    // sheet object that is released below.
                    if (bitmap == emoji.getSheet())
                    {
                        bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
                        Canvas tempCanvas = new Canvas(bitmap);
                        tempCanvas.drawBitmap(emoji.getSheet(), rect, new Rect(0, 0, rect.width(),
                                rect.height()), null);
                    }
                    bitmapCache.put(text, bitmap);
                }
            }
            emoji.release();
        }
    }

    // Each entry holds span start, span end, start x, end x and line top.
    private void collectSpans()
    {
        List<ImageSpan> spans = spanWatcher.emoticonSpans;
        if (spanInfos == null)
            spanInfos = new ArrayList<int[]>();
        else
            spanInfos.clear();
        List<Integer> removeIdx = new ArrayList<Integer>();
        if (spans != null && spans.size() > 0)
        {
            int idx = 0;
            for (ImageSpan span : spans)
            {
                int start = editText.getEditableText().getSpanStart(span);
                // The span end from the editable text is exclusive, so 1 is subtracted to make
                // `info[1]` the last character of the span.
                int end = editText.getEditableText().getSpanEnd(span) - 1;
                // A span no longer attached to the text reports negative offsets; such spans are
                // marked for removal from the watcher's list.
                if (start >= 0 && end >= 0)
                {
                    int[] info = new int[5];
                    // Spans are recorded only when a layout exists; otherwise `spanInfos` stays
                    // empty for this pass.
                    if (editText.getLayout() != null)
                    {
                        float startX = editText.getLayout()
                                .getPrimaryHorizontal(start);
                        float endX = -1;
                        // When the span ends the text there is no following character to measure,
                        // so the end x stays -1.
                        if (end + 1 < editText.getEditableText().length())
                            endX = editText.getLayout().getPrimaryHorizontal(
                                    end + 1);
                        int line = editText.getLayout().getLineTop(
                                editText.getLayout().getLineForOffset(start));
                        info[0] = start;
                        info[1] = end;
                        info[2] = (int) startX;
                        info[3] = (int) endX;
                        info[4] = line;
                        spanInfos.add(info);
                    }
                } else
                {
                    removeIdx.add(idx);
                }

                idx++;
            }
            if (removeIdx.size() > 0)
            {
                // Removing from the highest index down keeps the lower indices valid. `intValue()`
                // makes this removal by position, not by object.
                for (int i = removeIdx.size() - 1; i >= 0; i--)
                {
                    spanWatcher.emoticonSpans.remove(removeIdx.get(i).intValue());
                }
            }
            removeIdx.clear();
        }
        // Sorting by the comparator gives `drawLine` its ordered walk; an empty list sorts to no
        // effect.
        Collections.sort(spanInfos, spanComparator);
    }

    /**
     * Shows the live editor over the canvas, creating the scroll view and editor on first use. It
     * clears the page layer because the editor now shows the text.
     */
    private void showEditor()
    {
        FrameLayout mainLayout = (FrameLayout) view.rootView
                .findViewById(R.id.contentlayout);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                AppState.screenWidth, view.canvasRect.height());
        clearLayer(pageBitmap, pageCanvas, view.canvasRect, true);
        // The scroll view is created once and added to the content layout; after that it is only
        // made visible again.
        if (scrollView == null)
        {
            scrollView = new GraScroll(view.mContext, view, this, view.canvasRect);
            mainLayout.addView(scrollView, params);
        } else
            scrollView.setVisibility(View.VISIBLE);

        // Reapplies the full screen width when the scroll view's width differs from it.
        if (scrollView.getWidth() != AppState.screenWidth)
            scrollView.setLayoutParams(params);
        if (editText == null)
        {
            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            editText = new GraEditTxt(view.mContext, this, view);
            editText.setInputType(3840);
            editText.setSingleLine(false);
            editText.setTextSize(20);
            scrollView.addView(editText, params1);
            // The span watcher is created once and bound to this editor and the canvas bounds.
            if (spanWatcher == null)
            {
                spanWatcher = new EmoticonTextWatcher(view.mContext, editText,
                        view.canvasRect, 0, 0, this);
            }
            editText.addTextChangedListener(spanWatcher);
            scrollView.setKbEt(editText);
            editText.setBackgroundColor(0x00000000);
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // The right padding is widened to the scroll bar image width, so the text wraps before
            // the bar.
            if (view.scrollBitmap != null)
            {
                editText.setPadding(editText.getPaddingLeft(), editText
                        .getPaddingTop(), view.scrollBitmap.getWidth(),
                        editText.getPaddingBottom());
            }
        }
        editText.setVisibility(View.VISIBLE);
        // The saved caret is restored only when it still fits the current text length.
        if (selectionStart != -1 && selectionStart <= editText.getText().length())
        {
            editText.setSelection(selectionStart);
        }
        // The extra line spacing scales with density: 6 px at AppState.scale 1.0.
        editText.setLineSpacing(6f * AppState.scale, 1.0f);
        // These paddings are read after the line spacing is applied and before the redraw.
        textPaddingLeft = editText.getPaddingLeft();
        textPaddingRight = editText.getPaddingRight();

        view.invalidate();
        editText.requestFocus();

    }

    /**
     * Recomputes the lowest stroke bottom relative to `strokeOffset`. It can only lower
     * `maxBottom`, for example after a stroke is removed, and resets it to 0 when no strokes
     * remain. Growth happens in `renderStrokes`.
     */
    private void updateScrollBounds()
    {
        if (strokes.size() > 0)
        {
            int maxBottom0 = 0;
            for (StrokePath path : strokes)
            {
                int b = getStrokeBottom(path);
                b -= strokeOffset;
                if (b > maxBottom0)
                    maxBottom0 = b;
            }

            if (maxBottom0 < maxBottom)
                maxBottom = maxBottom0;
        } else
            maxBottom = 0;
    }

    /**
     * Allocates the text layer at the canvas size; with a zero or negative size the old bitmap and
     * canvas stay as they were.
     */
    protected final void createPageBitmap()
    {
        int w = view.canvasRect.width();
        int h = view.canvasRect.height();
        if (w > 0 && h > 0)
        {
            pageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            pageCanvas = new Canvas(pageBitmap);
        }
    }

    @Override
    protected final boolean isEmpty()
    {
        // An editor that was never created counts as having no text.
        boolean editMod = editText == null
                || editText.getText().length() == 0;

        // True only when there are no strokes and no text; a null stroke list gives false.
        if (strokes != null)
        {
            int count = strokes.size();
            if (count == 0 && editMod)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected final void initLayout()
    {
        // Sets the files for orientation data, the plain export and the framed export, and clears
        // any background image or temporary path.
        view.orientationPath = ResourceCache.dirs[39]
                + "pt_binary.dat";
        view.outputPath = ResourceCache.dirs[39]
                + "graffiti_pt_all.jpg";
        view.tempOutputPath = ResourceCache.dirs[39]
                + "graffiti_pt_frame.jpg";
        view.bgBitmap = null;
        view.tempPath = null;
    }

    @Override
    protected final void applyBackground()
    {
        // These arrays are built here, so this method must run before anything indexes
        // `backgroundResIds` or `patternResIds`.
        backgroundResIds = new int[] {
                R.drawable.gf_bk1, R.drawable.gf_bk2, R.drawable.gf_bk3,
                R.drawable.gf_bk4, R.drawable.gf_bk5};
        patternResIds = new int[] { R.drawable.gf_pa_bk1, R.drawable.gf_pa_bk2, 
        		R.drawable.gf_pa_bk3, R.drawable.gf_pa_bk4, R.drawable.gf_pa_bk5};
        if (selectedIndex < backgroundResIds.length)
        {
            view.setBackgroundResource(backgroundResIds[selectedIndex]);
        }
    }

    @Override
    protected final void initPanels()
    {

        onFocusChanged(true);

        view.titleView.setVisibility(View.GONE);
        view.arrowTab.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        if (!view.inputHidden && editing)
        {
            if (editText != null)
            {
                editText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected final void releaseResources()
    {
        // Stores the current colour index and pen size index in log slots 18 and 16, which
        // `initOptions` reads back.
        int value = findColorIndex(view.strokePaint);
        ImeMultiMediaActivity.multimediaLog.setShort(18, value);
        value = getPenSizeIndex();
        ImeMultiMediaActivity.multimediaLog.setShort(16, value);
    }

    @Override
    protected final void initOptions()
    {

        // The saved colour is applied only when its index is within the palette.
        int value = ImeMultiMediaActivity.multimediaLog.getShort(18);
        if (value >= 0 && value < view.colors.length)
            view.strokePaint.setColor(Integer.valueOf(view.colors[value])
                    .intValue());
        // The saved pen size is used only when the text-input preference is on; otherwise index 1
        // is used. A size of 0 or less leaves the stroke width unchanged.
        if (isTextInput())
            value = ImeMultiMediaActivity.multimediaLog.getShort(16);
        else
            value = 1;
        float strokeWidth = getPenSize(value);
        if (strokeWidth > 0)
            view.strokePaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected final void initMenus()
    {

        // These are static fields on GrafView, so the values stay set for any code that reads them
        // after this drawer runs.
        GrafView.uploadResultType = 43;
        GrafView.uploadErrorCode = 16;

        GrafView.DEFAULT_TYPE = 18;
        GrafView.LOG_COMPLETE = 56;
        GrafView.LOG_SHARE = 58;
        GrafView.PREF_KEY = 61;
        GrafView.LABEL_LEFT = 64;
        GrafView.LABEL_RIGHT = 65;
        GrafView.HINT_SAVED = 74;
    }

    @Override
    protected final boolean isNothingDrawn()
    {
        // Looks only at strokes; text does not count as drawn here.
        return !(strokes != null && strokes.size() > 0);

    }

    public final boolean isTextInput()
    {
        // The text-input state is the preference flag; `onTouchDown` sets it on the first touch.
        return isPrefEnabled();
    }

    @Override
    protected final void restoreBackground()
    {
        if (selectedIndex >= 0 && selectedIndex < backgroundResIds.length)
            view.setBackgroundResource(backgroundResIds[selectedIndex]);

    }

    public final float getLineSpacing()
    {
        return lineSpacing;
    }

    public final void clearText()
    {
        if (editText != null)
            editText.setText("");
    }

    // Returns the offset of the last character laid out on the given line.
    public final int findLineBreak(Layout layout, int lineIndex, int width,
            int textLength)
    {
        int offset = layout.getOffsetForHorizontal(lineIndex, width);
        int gotoDownFlag = 0;

        while (true)
        {
            int currentLineIndex = layout.getLineForOffset(offset);
            if (currentLineIndex == lineIndex)
                break;
            else if (currentLineIndex > lineIndex && gotoDownFlag != 2)
            {
                offset -= 1;
                gotoDownFlag = 1;
            } else if (currentLineIndex < lineIndex && gotoDownFlag != 1)
            {
                offset += 1;
                gotoDownFlag = 2;
            } else
                break;

            if (offset == 0 || offset == textLength - 1)
                break;
        }
        while (offset + 1 < textLength)
        {
            if (layout.getLineForOffset(offset + 1) != lineIndex)
                break;
            offset += 1;
        }

        return offset;
    }

    /**
     * Builds a toolbar icon. Index 1 is a composed pen-size icon; every other index is decoded
     * from the mask or normal icon arrays, depending on `isPressed` and screen density.
     */
    protected final Bitmap loadButtonBitmap(int buttonIndex, boolean isPressed)
    {
        Bitmap bitmap = null;

        if (buttonIndex != 1)
        {
            if (isPressed)
            {
                bitmap = BitmapFactory.decodeResource(view.getResources(),
                        Integer.valueOf(view.maskIconIds[buttonIndex])
                                .intValue());

            } else
            {
                if (isLowDensity())
                {

                    // On low-density screens the unpressed icons are alpha masks tinted elsewhere;
                    // index 3 is left untinted while editing.
                    tintEnabled = buttonIndex != 3 || !editing;

                    bitmap = BitmapFactory.decodeResource(view.getResources(),
                            Integer.valueOf(view.maskIconIds[buttonIndex])
                                    .intValue()).extractAlpha();

                } else
                    bitmap = BitmapFactory.decodeResource(view.getResources(),
                            Integer.valueOf(view.iconIds[buttonIndex])
                                    .intValue());

            }

        } else
        {
            // The pen-size icon is the pen shape with a bar 3 px tall (at scale 1) under it, in
            // the current stroke colour, or in a fixed dark colour while editing.
            int w = (int) (3 * AppState.scale);
            Bitmap pen = BitmapFactory.decodeResource(view.getResources(),
                    R.drawable.gf_pt_c).extractAlpha();
            bitmap = Bitmap.createBitmap(pen.getWidth(), pen.getHeight() + w,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The pen shape is drawn blue when not editing and in the line colour while editing.
            view.bitmapPaint.setColor(!editing ? 0xff4394de
                    : GrafView.lineColor);
            tintEnabled = false;
            canvas.drawBitmap(pen, 0, 0, view.bitmapPaint);
            // `strokePaint` is the shared drawing paint, so its colour is restored after the bar
            // and its style is set back to STROKE for later strokes.
            view.strokePaint.setStyle(Style.FILL);
            int color = view.strokePaint.getColor();
            if (editing)
            {
                view.strokePaint.setColor(0xff44464c);
            }
            canvas.drawRect(new Rect(0,
                    (int) (pen.getHeight() + w * 0.1), bitmap.getWidth(),
                    bitmap.getHeight()), view.strokePaint);
            if (editing)
            {
                view.strokePaint.setColor(color);
            }
            view.strokePaint.setStyle(Style.STROKE);
        }

        return bitmap;
    }

    /**
     * Renders background pattern, grid, strokes and text into one bitmap scaled to at most
     * `maxOutputSize` content height, saves it as a JPEG and returns the path, or null if saving
     * fails. `needFrame` adds margins, a frame and the framed output path.
     */
    @Override
    protected final String buildResult(boolean isCompressed, boolean needFrame,
            String result)
    {

        int offsetx = 0;
        int offsety = 0;
        int bottomOffset = 0;
        // Frame margins are 15 px at the sides and top and 60 px at the bottom, at scale 1.
        if (needFrame)
        {
            offsetx = (int) (15 * AppState.scale);
            offsety = (int) (15 * AppState.scale);
            bottomOffset = (int) (60 * AppState.scale);
        }

        // A layout pass without drawing brings `lineInfos` and `spanInfos` up to date with the
        // editor before the text is rendered.
        if (editing)
        {
            layoutText(false, false);
        }
        int waterMarkHeight = view.extraHeight;
        // Content height is one canvas height plus the extra scrolled height. Example: 1000 + 600
        // = 1600 exceeds 1200, so `scale` becomes 0.75.
        int maxBottom0 = strokeOffset + waterMarkHeight;
        float scale = 1.0f;
        if (maxBottom0 > maxOutputSize)
        {
            scale = maxOutputSize / (float) maxBottom0;
        }
        Matrix matrix = new Matrix();
        // Scaling comes before translation, so the frame offsets themselves are not scaled.
        matrix.postScale(scale, scale);
        matrix.postTranslate(offsetx, offsety);
        System.gc();
        // Example: a width of 720 at scale 0.5 with a frame (offsetx 15 at AppState.scale 1.0) gives 360 +
        // 30 = 390.
        int w2 = (int) (view.canvasRect.width() * scale + offsetx * 2);
        // Example: content 1600 at scale 0.75 with a frame at scale 1.0 gives 1200 + 15 + 60 =
        // 1275.
        int h2 = (int) (maxBottom0 * scale + offsety + bottomOffset);
        Bitmap output = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        view.useTempOutput = needFrame;
        if (needFrame)
            ((ImeMultiMediaActivity) view.mContext).drawFrameBg(canvas,
                    output.getWidth(), output.getHeight(), offsetx, offsety,
                    offsetx, bottomOffset);

        // The pattern fills only the area inside the frame margins.
        if (patternResIds != null && selectedIndex < patternResIds.length)
        {
            this.tileBitmap(canvas, output.getWidth() - offsetx * 2,
                    output.getHeight() - offsety - bottomOffset,
                    patternResIds[selectedIndex], offsetx, offsety);
        }
        // `isBitmap` false draws the grid from the top with no scroll shift, scaled to the output.
        drawGridBackground(false, canvas, maxBottom0, scale, offsetx, offsety);
        Paint paint = new Paint();
        paint.setStyle(Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Cap.ROUND);
        if (strokes.size() > 0)
        {
            for (StrokePath path : strokes)
            {
                int color = path.getColor();
                paint.setStrokeWidth(path.getSize() * scale);
                paint.setStyle(Style.STROKE);
                // A stroke with colour 0 is an eraser: CLEAR wipes whatever the output already
                // holds beneath it.
                if (color != 0)
                {
                    paint.setColor(color);
                    paint.setXfermode(null);
                } else
                {
                    paint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
                }
                Path p = path.getPath();
                Path scaled = new Path();
                p.transform(matrix, scaled);
                canvas.drawPath(scaled, paint);
            }
        }

  
        // Text is drawn only when it is not blank and a line snapshot and paint exist.
        if (editText != null && !editText.getText().toString().trim().equals("") && lineInfos != null
                && lineInfos.size() > 0 && textPaint != null)
        {
            String eta = editText.getText().toString().replace("\n", " ");
            // The copied paint has text size and stroke width scaled so the glyphs match the
            // scaled layout.
            Paint paint2 = new Paint(textPaint);
            paint2.setStrokeWidth(paint2.getStrokeWidth() * scale);
            paint2.setTextSize(paint2.getTextSize() * scale);
            int lineIdx = 0;
            int lineStart = 0;
            for (int[] info : lineInfos)
            {
                if (info.length == 2)
                {
                    int lineEnd = info[0];
                    // Stops once the line starts pass the line ends or the text; this also covers
                    // a -1 end on empty text.
                    if (lineStart > lineEnd || lineStart >= eta.length())
                        break;
                    String lineText = null;
                    if (lineEnd + 1 > eta.length() - 1)
                        lineText = eta.substring(lineStart);
                    else
                        lineText = eta.substring(lineStart, lineEnd + 1);
                    // `keepOffset` false places the text by `scale` and the frame offsets instead
                    // of by `scrollOffset`.
                    drawLine(canvas, lineText,eta, lineIdx, lineStart, scale, paint2, false,
                            offsetx, offsety);

                    lineStart = lineEnd + 1;
                }
                lineIdx++;
            }
        }
   

        Bitmap result2 = null;
        if (isCompressed)
            result2 = scaleBitmap(output);
        else
            result2 = output;
        String name = null;
        if (needFrame)
            name = view.tempOutputPath;
        else
            name = view.outputPath;
        boolean res = false;
        if (result2 != null && !result2.isRecycled())
            res = ImeMultiMediaActivity.compressImg(name, result2,
                    Bitmap.CompressFormat.JPEG);
        // The unscaled bitmap is recycled only when scaling produced a separate one, so one bitmap
        // is not recycled twice.
        if (output != result2 && output != null && !output.isRecycled())
            output.recycle();
        if (result2 != null && !result2.isRecycled())
            result2.recycle();

        System.gc();
        // Null tells the caller that writing the file failed.
        if (!res)
            return null;
        else
            return name;
    }

    public final void setLineSpacing(float lineSpacing0)
    {
        lineSpacing = lineSpacing0;

    }

    /**
     * Redraws the crop layer for a new scroll position: it clears the layer, then draws every
     * stroke whose bounds meet the visible window, shifted up by `offset`.
     */
    public final void scrollTo(int offset)
    {
        scrollOffset = offset;
        Paint paint = new Paint();
        paint.setStyle(Style.FILL);
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
        view.cropCanvas.drawRect(view.canvasRect, paint);
        Rect viewRect0 = new Rect(0, scrollOffset, AppState.screenWidth,
                scrollOffset + view.canvasRect.height());
        RectF viewRect1 = new RectF(viewRect0);
        Matrix matrix = new Matrix();
        matrix.postTranslate(0, -scrollOffset);
        Paint p = new Paint();
        p.setStyle(Style.STROKE);
        p.setAntiAlias(true);
        p.setStrokeCap(Cap.ROUND);
        for (StrokePath path1 : strokes)
        {
            // Stroke bounds are in document coordinates and are tested against the window before
            // the shift.
            if (RectF.intersects(path1.getDirtyRect(), viewRect1))
            {
                int color = path1.getColor();
                p.setStrokeWidth(path1.getSize());
                p.setStyle(Style.STROKE);
                if (color != 0)
                {
                    p.setColor(color);
                    p.setXfermode(null);
                } else
                {
                    p.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
                }
                Path path = new Path();
                path1.getPath().transform(matrix, path);
                view.cropCanvas.drawPath(path, p);
            }
        }
        // Out of editing mode the text comes from the page layer, which is cleared and refilled
        // for the new window.
        if (!editing)
        {
            pageCanvas.drawRect(view.canvasRect, paint);
            drawEditText();
        }

        // Editing mode updates the text height and recomputes the extra height. If the offset is
        // now past it, `onHistoryChanged` calls back here once with the clamped value; that second
        // call then no longer exceeds the bound.
        if (editing)
        {
            textHeightOffset = editText.getHeight() - strokeOffset;
            onHistoryChanged();
        }
        view.postInvalidate(view.canvasRect.left, view.canvasRect.top,
                view.canvasRect.right, view.canvasRect.bottom);
    }

    @Override
    protected final void drawBitmapInRect(Bitmap bitmap0, Canvas canvas,
            RectF viewRect0)
    {
        // The bitmap goes onto the crop layer at its document position shifted by the scroll; the
        // `canvas` argument is not used.
        view.cropCanvas.drawBitmap(bitmap0, viewRect0.left, viewRect0.top
                - scrollOffset, null);
    }

    @Override
    protected final void onDraw(Canvas canvas)
    {
        // Drawing order: grid, strokes, layers, hint, scroll bar; the side labels are added only
        // while text input is off.
        drawGridBackground(true, canvas, view.canvasRect.height(), 1.0f, 0, 0);
        drawStrokes(canvas);
        drawLayers(canvas);
        drawHint(canvas);
        drawScrollBar(canvas);
        if (!isTextInput())
            drawSideLabels(canvas);
    }

    @Override
    protected final void drawBackgroundLayer(Canvas canvas, boolean draw)
    {
        // `draw` true paints the text layer; false paints the crop layer that holds the strokes.
        if (draw)
        {
            if (pageBitmap != null && !pageBitmap.isRecycled())
                canvas.drawBitmap(pageBitmap, 0, 0, null);
        } else
        {
            if (view.cropBitmap != null && !view.cropBitmap.isRecycled())
                canvas.drawBitmap(view.cropBitmap, 0, 0, null);
        }
    }

    @Override
    protected final void drawRectOnCanvas(RectF rect01, Paint paint)
    {
        // Works on a copy, so shifting by the scroll does not change the caller's rectangle.
        RectF rect0 = new RectF(rect01.left, rect01.top, rect01.right,
                rect01.bottom);
        rect0.top -= scrollOffset;
        rect0.bottom -= scrollOffset;
        view.cropCanvas.drawRect(rect0, paint);
    }

    @Override
    public final void init(View contentView, boolean isNew)
    {
        // `lineInfos` starts empty on each init, before `readExtra` appends to it.
        super.init(contentView, isNew);
        lineInfos = new ArrayList<int[]>();
        if (linePaint == null)
        {
            linePaint = new Paint();
            linePaint.setStyle(Style.FILL);
            linePaint.setColor(0xffc4cbd2);
        }
        if (tmpRectF == null)
            tmpRectF = new RectF();
        // The scroll bar image is decoded once and kept on the view; `showEditor` uses its width
        // as padding.
        if (view.scrollBitmap == null)
        {
            view.scrollBitmap = BitmapFactory.decodeResource(view
                    .getResources(), R.drawable.gf_scl);
        }

        // When `fromSource` is 1 and drawing is not yet enabled, saved files are deleted and
        // drawing is enabled; otherwise a hint is shown.
        if (view.fromSource == 1 && !drawEnabled)
        {
            deleteSavedFiles();
            drawEnabled = true;
        } else
            updateHint(ImeMultiMediaActivity.stringTable[33]);

        if (view.rootView != null && selectedIndex < backgroundColors.length)
            view.rootView.setBackgroundColor(backgroundColors[selectedIndex]);
        // The background picker buttons are 233 by 67 at AppState.scale 1.0 and scale with it.
        buttonWidth = (int) (233 * AppState.scale);
        buttonHeight = (int) (67 * AppState.scale);
    }

    /**
     * Reads, in order: text length and UTF-8 bytes, line pair count and pairs, and the selected
     * background index. The order must match what the stream holds at this point.
     */
    @Override
    protected final void readExtra(DataInputStream dis) throws IOException
    {

        int len = dis.readInt();
        byte[] textBytes = new byte[len];
        dis.read(textBytes);
        String text = new String(textBytes, "UTF-8");
        int lineInfosSize = dis.readInt();
        // Pairs are appended to the list created in `init`.
        if (lineInfosSize > 0)
            for (int i = 0; i < lineInfosSize; i++)
            {
                int info0 = dis.readInt();
                int info1 = dis.readInt();
                lineInfos.add(new int[] { info0, info1 });
            }
        int selectIdx = dis.readInt();
        // -1 or an unchanged index leaves the current background alone; `backgroundResIds` must
        // already be filled.
        if (selectIdx != -1 && selectedIndex != selectIdx)
        {
            selectedIndex = selectIdx;
            if (selectedIndex < backgroundResIds.length)
                view.setBackgroundResource(backgroundResIds[selectedIndex]);
        }
        // In editing mode the text goes back into the editor, with the caret restored or placed at
        // the end.
        if (editText != null && editing)
        {
            if (text != null)
            {
                editText.setText(text);
                if (selectionStart != -1 && selectionStart <= editText.getText().length())
                {
                    editText.setSelection(selectionStart);
                } else
                    editText.setSelection(editText.getText().length());
            }
        } else if (!editing)
        {
            scrollView.setVisibility(View.GONE);
            drawEditText();
        }
    }

    /**
     * Writes an int -1, a float -1, the text bytes with their length (0 when no editor), the line
     * pairs with their count, and the selected index.
     */
    @Override
    protected final void writeExtra(DataOutputStream dos) throws IOException
    {
        dos.writeInt(-1);
        dos.writeFloat(-1.0f);
        if (editText != null)
        {
            byte[] data = new String(editText.getText().toString()).getBytes();
            dos.writeInt(data.length);
            dos.write(data);
        } else
            dos.writeInt(0);
        if (lineInfos != null && lineInfos.size() > 0)
        {
            dos.writeInt(lineInfos.size());
            for (int[] info : lineInfos)
            {
                int info0 = info[0];
                int info1 = info[1];
                dos.writeInt(info0);
                dos.writeInt(info1);
            }
        } else
        {
            dos.writeInt(0);
        }
        dos.writeInt(selectedIndex);
    }

    /**
     * Returns to an empty editing state: text, scroll, extra heights and spans are cleared and the
     * page bitmap is recycled before the base reset.
     */
    @Override
    protected final void reset(Boolean emptyHistory)
    {
        editText.getText().clear();
        editing = true;
        scrollOffset = 0;
        view.extraHeight = 0;
        textHeightOffset = 0;
        maxBottom = 0;
        if (spanWatcher != null && spanWatcher.emoticonSpans != null)
            spanWatcher.emoticonSpans.clear();
        recycleBitmapNow(pageBitmap);
        super.reset(emptyHistory);
    }

    @Override
    public final void resetState(boolean show)
    {

        // The editor is shown again when pending picture index 2 applies while editing.
        if (view.pendingPicIndex == 2 && editing)
            showEditor();
        super.resetState(show);
    }

    /**
     * Stamps the cached dashed line once per grid row, down to `maxBottom0`. `isBitmap` true is
     * the on-screen mode and follows the scroll; false draws from the top for export.
     */
    protected final void drawGridBackground(boolean isBitmap, Canvas canvas,
            int maxBottom0, float scale, int offsetX0, int offsetY0)
    {
        float lineOffsetInBitmap = 0;

        // Zeroed on every call, so the cached line always spans the full screen width.
        textPaddingLeft = 0;
        textPaddingRight = 0;
        // Only background 0 with a spacing set gets grid lines.
        if (selectedIndex != 0 || lineSpacing == -1.0f)
            return;
        if (isBitmap)
        {
            // On screen, lines shift by the scroll remainder. Example: spacing 40 and
            // `scrollOffset` 130 move every line up 10 px.
            lineOffsetInBitmap = scrollOffset % lineSpacing;
        } else
        {
            lineOffsetInBitmap = 0;
        }
        if (lineSpacing == 0.0f)
        {
            return;
        }

        boolean cacheUpdate = false;
        // The cache is one line thick plus 1 px, truncated to an int.
        int heightInt = (int) (lineHeight + 1);
        // The cache is rebuilt whenever it is missing or recycled, for example after
        // `layoutCanvas` or `onRefresh`.
        if (lineCacheBitmap == null || lineCacheBitmap.isRecycled())
        {
            lineCacheBitmap = Bitmap.createBitmap(AppState.screenWidth,
                    heightInt, Bitmap.Config.ARGB_8888);
            lineCacheCanvas = new Canvas(lineCacheBitmap);
            drawDashedLine(lineCacheCanvas, heightInt,lineHeight, AppState.screenWidth,
                    patternOffsetX, patternOffsetY, linePaint, 1.0f, textPaddingLeft, textPaddingRight);
            cacheUpdate = true;
            lastScale = scale;
        }
        // A new scale redraws the cache once and records it, so repeated calls at the same scale
        // reuse it.
        if (scale != lastScale && !cacheUpdate)
        {
            lineCacheBitmap.eraseColor(0x00000000);
            drawDashedLine(lineCacheCanvas, heightInt,lineHeight, AppState.screenWidth,
                    patternOffsetX, patternOffsetY, linePaint, 1.0f, textPaddingLeft, textPaddingRight);
            lastScale = scale;
        }
        float y = lineOffset * scale;
        while (y - lineOffsetInBitmap < maxBottom0)
        {
            float lineHeight0 = lineHeight * scale;
            // The row offset never goes below 1 px, so thin lines scaled down still keep a visible
            // row position.
            if (lineHeight0 < 1.0f)
                lineHeight0 = 1.0f;
            // The cached line keeps its size and is placed so its bottom sits at the row's y.
            canvas.drawBitmap(lineCacheBitmap, offsetX0,
                    y - lineOffsetInBitmap - lineHeight0 + offsetY0, null);
            y += lineSpacing * scale;
        }
    }

    @Override
    protected final boolean handleTapAt(int x, int y)
    {
        // Taps are not handled here; this always returns false.
        boolean isHandled = false;

        return isHandled;
    }

    @Override
    protected final boolean isVisibleAt(int index, int selected, Paint paint)
    {

        // While editing, the unselected index 3 is painted blue and untinted; every other case is
        // tinted. The return value mirrors `tintEnabled`.
        if (editing && index == 3 && index != selected)
        {
            paint.setColor(0xff4394de);
            tintEnabled = false;
        } else
            tintEnabled = true;
        return tintEnabled;

    }

    @Override
    protected final boolean handleMotion(MotionEvent e)
    {

        int y1;
        int x1;
        // When touch is disabled the event is consumed and ignored; every path through this method
        // returns true.
        if (view.touchEnabled)
        {
            x1 = (int) e.getX();
            y1 = (int) e.getY();
            int action = e.getAction();
            // `onTouchDown` runs first; it can switch text input on and returns false, so handling
            // continues.
            if (onTouchDown(e))
            {
                return true;
            }
            // A touch above the bottom bar clears the bottom-bar touch state.
            if (y1 < view.getHeight() - view.bottomBarHeight)
                view.touchDown = false;
            if (action == MotionEvent.ACTION_DOWN)
            {

                view.downX = x1;
                view.downY = y1;
            }
            // Hint, scroll and bottom-bar handlers are tried in that order; the first to consume
            // the event ends handling.
            if (handleHintTouch(e) || onScrollTouch(e) || handleBottomTouch(e))
                return true;

            if (handleCanvasTouch(e))
                return true;

            // Out of editing mode, touches not taken above go to the shared drawing dispatch.
            if (!editing)
            {
                dispatchTouch(e);
                return true;
            }
        }
        return true;
    }


	public final void setLineOffset(float offset) {
	lineOffset=offset;		
	}

    /** The editor reports when the soft keyboard goes away or comes back. */
    public final void setImeHidden(boolean hidden)
    {
        view.inputHidden = hidden;
    }

    @Override
    protected final void selectShape(int shapeIndex)
    {

    }

    @Override
    protected final void drawStrokes(Canvas canvas)
    {

    	super.drawStrokes(canvas);		
	

    }

    /**
     * Redraws the strokes that intersect the visible window onto the crop layer, shifted by the
     * scroll. With `updateHistory` it also grows `maxBottom` to the lowest stroke bottom and
     * refreshes the extra height after each stroke.
     */
    @Override
    protected final void renderStrokes(boolean updateHistory)
    {

        Paint paint = new Paint();
        paint.setStyle(Style.STROKE);
        paint.setAntiAlias(true);

        paint.setStrokeCap(Cap.ROUND);
        if (strokes != null)
        {
            for (StrokePath sp : strokes)
            {
                int color = sp.getColor();
                // Colour 0 marks an eraser stroke, drawn with CLEAR.
                if (color == 0)
                {
                    paint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
                } else
                {
                    paint.setColor(color);
                    paint.setXfermode(null);
                }
                paint.setStrokeWidth(sp.getSize());
                RectF drityRect = sp.getDirtyRect();
                // The bounds are moved into screen coordinates so they can be tested against the
                // canvas rectangle.
                Rect rect = new Rect((int) drityRect.left, (int) (drityRect.top
                        - scrollOffset), (int) drityRect.right,
                        (int) (drityRect.bottom - scrollOffset));

                if (Rect.intersects(rect, view.canvasRect))
                {
                    Matrix matrix = new Matrix();
                    matrix.setTranslate(0, -scrollOffset);
                    Path path = new Path();
                    sp.getPath().transform(matrix, path);
                    view.cropCanvas.drawPath(path, paint);
                }
                if (updateHistory)
                {
                    // Bottoms are measured below `strokeOffset`, the canvas height, so only
                    // strokes past the first screen add scroll height.
                    int maxBottom0 = (int) (sp.getDirtyRect().bottom - strokeOffset);
                    if (maxBottom0 > maxBottom)
                        maxBottom = maxBottom0;
                    onHistoryChanged();
                }
            }
        }
    }

    /**
     * After the base layout, this recreates a missing page bitmap, shows the editor when editing
     * with the keyboard up, resizes the span watcher and resets `strokeOffset` to the canvas
     * height.
     */
    @Override
    protected final void layoutCanvas(boolean isFullScreen, boolean refreshUI)
    {

        super.layoutCanvas(isFullScreen, refreshUI);
        if (pageBitmap == null || pageBitmap.isRecycled())
        {
            createPageBitmap();
        }
        if (editing && !view.inputHidden)
        {
            showEditor();
        }
        if (refreshUI && view.refreshOnLayout)
        {
            onShowEditor();
        }
        if (spanWatcher != null && view.canvasRect != null)
            spanWatcher.setBounds(view.canvasRect);

        if (view.canvasRect != null)
            strokeOffset = view.canvasRect.height();
        // The grid cache is dropped so it is rebuilt at the current screen width.
        if (lineCacheBitmap != null && !lineCacheBitmap.isRecycled())
        {
            lineCacheBitmap.recycle();
            lineCacheBitmap = null;
        }
    }

    @Override
    protected final boolean handleSwipeAt(int x, int y)
    {

        // A touch on no picker button returns true; a hit updates the background and colour and
        // returns false.
        int index = findRectIndex(buttonRects, x, y);
        if (index == -1)
            return true;
        // The picker is redrawn with the previous selection before `selectedIndex` changes.
        drawIconOptions(index, buttonResIds, buttonRects, selectedIndex, 2,
                buttonWidth, buttonHeight);
        selectedIndex = index;
        if (selectedIndex < backgroundResIds.length)
        {
            view.setBackgroundResource(backgroundResIds[selectedIndex]);
            if (view.rootView != null && selectedIndex < backgroundColors.length)
                view.rootView.setBackgroundColor(backgroundColors[selectedIndex]);

            if (view.arrowTab != null)
            {
                view.arrowTab.updateArrow(this, false);
            }
        }
        return false;
    }

    @Override
    protected final boolean onTouchDown(MotionEvent e)
    {
        // The first touch down while text input is off selects both shapes and turns the
        // preference on, so it happens only once. It always returns false.
        if (!isTextInput() && e.getAction() == MotionEvent.ACTION_DOWN)
        {
            selectShape(view.firstShapeId);
            selectShape(view.secondShapeId);
            setPref(true);
            view.invalidate(view.canvasRect);
        }

        return false;
    }

    @Override
    protected final void selectEraser(int index)
    {

        // Redraws the background picker with the given index and invalidates the hint area.
        drawIconOptions(index, buttonResIds, buttonRects, selectedIndex, 2,
                buttonWidth, buttonHeight);
        view.invalidate(view.hintRect);

    }

    @Override
    protected final void drawBackgroundBitmap(Canvas canvas)
    {

    }

    @Override
    public final void setFinished(boolean finished)
    {
        super.setFinished(finished);

        // While editing, the scroll view stays visible and its height is matched to the canvas
        // height.
        if (scrollView != null && editing)
        {
            scrollView.setVisibility(View.VISIBLE);

            int height = getCanvasHeight();
            if (scrollView.getHeight() != height)
                scrollView.getLayoutParams().height = height;

        }
    }

    @Override
    protected boolean onScrollTouch(MotionEvent e)
    {
        // Scrolling is ignored while editing or when there is no content beyond the first screen.
        if (view.extraHeight <= 0 || editing)
            return false;
        return super.onScrollTouch(e);
    }

    @Override
    protected void drawScrollBar(Canvas canvas)
    {
        // The scroll bar follows the same rule as `onScrollTouch`.
        if (view.extraHeight <= 0 || editing)
            return;
        super.drawScrollBar(canvas);
    }

    @Override
    protected final void onFocusChanged(boolean show)
    {

        view.arrowTab.updateArrow(this, show);
    }

    @Override
    protected final boolean isOptionEnabled(int index)
    {
        // Option 4 is disabled while editing or when no strokes exist; option 0 is disabled when
        // the page is empty. All other options stay enabled.
        boolean enabledFlag = true;
        switch (index)
        {
        case 4:
            if (editing || (!editing && isNothingDrawn()))
            {
                enabledFlag = false;
            }
            break;
        case 0:
            if (isEmpty())
            {
                enabledFlag = false;
            }
            break;
        }
        return enabledFlag;
    }

    @Override
    protected final Bitmap loadIconBitmap(int index)
    {

        // The pressed icon variant.
        return loadButtonBitmap(index, true);
    }

    @Override
    protected final void drawBottomBar(Canvas canvas)
    {
        super.drawBottomBar(canvas);

        // The caret is saved before the keyboard and editor are hidden, so `showEditor` can
        // restore it.
        if (editText != null)
        {
            selectionStart = editText.getSelectionStart();
            hideKeyboard();
            editText.setVisibility(View.GONE);
        }

    }

    public final void setTouchEnabled(boolean enabled)
    {

        // Also sets the rotating flag on every call, whatever `enabled` is.
        view.rotating = true;
        view.touchEnabled = enabled;

    }

    @Override
    protected final Bitmap loadToolIcon(int index)
    {
        // The unpressed icon variant.
        return loadButtonBitmap(index, false);
    }

    @Override
    public final void drawToolbar(int sel)
    {
        super.drawToolbar(sel);
    }

    @Override
    protected void setScrollOffset(int offset)
    {
        super.setScrollOffset(offset);
        // The base offset is set first, then the layers are redrawn for it.
        scrollTo(offset);
    }

    @Override
    protected final void initListeners()
    {
        // Five picker icons, matching the five backgrounds.
        buttonResIds = new int[] 
        {R.drawable.gf_m_bk1, R.drawable.gf_m_bk2, R.drawable.gf_m_bk3, R.drawable.gf_m_bk4, R.drawable.gf_m_bk5 };
        buttonRects = new Rect[buttonResIds.length];
        // Low-density screens keep the old normal icons and draw alpha masks of the mask icons
        // instead, as `loadButtonBitmap` does.
        if (!isLowDensity())
            view.iconIds = new int[] {
                R.drawable.gf_cl,R.drawable.gf_pt_c, R.drawable.gf_pp, R.drawable.gf_kb, R.drawable.gf_bk};
        view.maskIconIds = new int[] {  
                R.drawable.gf_cl_sel, R.drawable.gf_size, R.drawable.gf_pp_sel, R.drawable.gf_kb_sel, R.drawable.gf_bk_sel};
        view.labels = view.getResources().getStringArray(R.array.mm_pnt_btn);

        // One hit rectangle per tool icon.
        view.toolRects = new Rect[view.maskIconIds.length];
    }

    @Override
    protected final void onHistoryChanged()
    {
        // Extra height is the larger of the stroke bottom and the text height. Example: 300 and
        // 500 give 500.
        view.extraHeight = maxBottom > textHeightOffset ? maxBottom : textHeightOffset;
        // When touch is enabled and the view is scrolled past the new extra height, it scrolls
        // back to it.
        if (!view.touchEnabled || scrollOffset <= view.extraHeight)
            view.invalidate(view.canvasRect);
        else
            scrollTo(view.extraHeight);
    }

    @Override
    protected final void undoStroke()
    {
        // The first call while editing leaves editing: the text is rendered into the page layer
        // and the editor is hidden.
        if (editing)
        {
            editing = false;
            layoutText(true, true);
            resetState(true);
        } else if (isNewSelection())
        {
            resetToolState();
        } else
        {
            resetState(true);
        }

    }

    @Override
    protected final void saveImage()
    {
        // When the editor is already showing, only the keyboard is raised; otherwise editing is
        // restarted first.
        if (editing && editText.getVisibility() == View.VISIBLE)
        {
            showKeyboard();
        } else
        {
            editing = true;
            showEditor();
            showKeyboard();
        }
        resetState(true);
    }

    @Override
    protected void redoStroke()
    {

        // For a new selection, the text is snapshotted, then the background picker opens centred
        // under the hit tool. `hitIndex` must point at a valid tool rectangle.
        if (isNewSelection())
        {
            if (editing)
            {
                layoutText(true, true);
            }
            drawToolbar(2);

            view.centerX = (view.toolRects[view.hitIndex].left + view.toolRects[view.hitIndex].right) / 2;
            drawIconOptions(-1, buttonResIds, buttonRects, selectedIndex, 2,
                    buttonWidth, buttonHeight);
            view.activeRect = null;
            view.refreshPending = false;
        } else
        {

            resetState(true);
        }
    }

    @Override
    public final void onConfigChanged(Configuration newConfig)
    {
        super.onConfigChanged(newConfig);
        hideKeyboard();
    }

    @Override
    public final void onDestory()
    {

        // Bitmaps are recycled and references dropped; the static emoticon cache is kept.
        super.onDestory();
        if (pageBitmap != null && !pageBitmap.isRecycled())
            pageBitmap.recycle();
        pageCanvas = null;
        if (view.scrollBitmap != null && !view.scrollBitmap.isRecycled())
            view.scrollBitmap.recycle();
        editText = null;
        lineInfos = null;
        scrollView = null;
        textPaint = null;
        view.cachedBitmap = null;
        spanWatcher = null;
        linePaint = null;
        buttonResIds = null;
        buttonRects = null;

    }

    public final void showKeyboard()
    {
        if (editText != null)
        {
            // Touch is disabled and the bottom bar hidden before the keyboard is forced up.
            prepareEditing();
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        }
    }


    public final void prepareEditing()
    {
        view.touchEnabled = false;
        LinearLayout bottom = (LinearLayout) view.rootView.findViewById(R.id.bottom);
        bottom.setVisibility(View.GONE);
        // `editText` must exist here, as `showKeyboard` checks before calling.
        selectionStart = editText.getSelectionStart();

    }

    /**
     * Fits the scroll view and canvas to the new window height.
     */
    @Override
    protected final void resize(int height)
    {
        boolean tEnabled = view.touchEnabled;
        RelativeLayout top = (RelativeLayout) view.rootView.findViewById(R.id.top);
        LinearLayout bottom = (LinearLayout) view.rootView.findViewById(R.id.bottom);
        if (scrollView != null)
        {
            // Example: height 1200, top bar 100, bottom layout 80 and bottom bar 120 give 900 when
            // touch is enabled.
            int height0 = height - top.getHeight();
            if (tEnabled)
            {
                height0 -= bottom.getHeight() + view.bottomBarHeight;
                if (bottom.getVisibility() == View.GONE)
                {
                    bottom.setVisibility(View.VISIBLE);
                    top.setVisibility(View.VISIBLE);
                }
            } else
            {
                // With touch disabled, for example while typing, the bottom bar is hidden and its
                // height is not subtracted.
                bottom.setVisibility(View.GONE);
            }
            view.canvasRect.bottom = height0;
            // `sizeChanged` records whether the scroll view needed a new height.
            if (scrollView.getHeight() != height0)
            {
                FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
                        AppState.screenWidth, height0);
                scrollView.setLayoutParams(params1);
                view.sizeChanged = true;
            } else 
            	view.sizeChanged = false;
            
            
        }

    }

    public final void hideKeyboard()
    {

        if (editText != null)
        {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            LinearLayout linearLayout = (LinearLayout) view.rootView.findViewById(R.id.bottom);
            // Brings back the bottom bar that `prepareEditing` hid.
            if (linearLayout != null && linearLayout.getVisibility() == View.GONE)
            {
                linearLayout.setVisibility(View.VISIBLE);
            }
        }

    }


    @Override
    protected final void save()
    {
    	// While editing, the text is rendered into the page layer before the base save.
    	if (editing)
            layoutText(true, true);
        super.save();

    }


    @Override
    protected final RectF renderLastStroke()
    {
        RectF renderLastStroke1 = super.renderLastStroke();
        // Bounds are recomputed after the base render, then the extra height is refreshed.
        updateScrollBounds();
        onHistoryChanged();
        return renderLastStroke1;
    }

    @Override
    protected final void showEditorOnStart()
    {
        super.showEditorOnStart();
        showEditor();
    }

    @Override
    protected final void drawCurrentPath()
    {
        // The stroke in progress is drawn onto the crop layer, shifted by the current scroll.
        Path path = new Path();
        Matrix matrix = new Matrix();
        matrix.setTranslate(0, -scrollOffset);
        view.path.transform(matrix, path);
        view.cropCanvas.drawPath(path, view.strokePaint);
    }

    @Override
    protected final void onShowEditor()
    {
        if (editing)
            showEditor();
        super.onShowEditor();

    }

    @Override
    public final void onRefresh()
    {
        // The page bitmap is recycled without being set to null; `layoutCanvas` recreates it
        // because it checks `isRecycled`. The grid cache is nulled so `drawGridBackground`
        // rebuilds it.
        if (pageBitmap != null && !pageBitmap.isRecycled())
            pageBitmap.recycle();
        if (lineCacheBitmap != null && !lineCacheBitmap.isRecycled())
        {
            lineCacheBitmap.recycle();
            lineCacheBitmap=null;
            lineCacheCanvas=null;
        }
        
        super.onRefresh();
    }

    @Override
    protected final void resetStrokes()
    {
        super.resetStrokes();
        // The editor's scroll view is made invisible before the cache is recycled.
        if (scrollView != null)
            scrollView.setVisibility(View.INVISIBLE);
        recycleCache();
    }
}
