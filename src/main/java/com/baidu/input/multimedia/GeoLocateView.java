/*
 * Shows a downloaded map image with a pin for a located or searched place. The user can drag or
 * tap to move the pin, zoom between levels 12 and 18, pick among search results, and upload and
 * share a framed copy of the map. Location results reach onReceive, which calls selectPlace; its
 * request returns to toUI code 20 (label and map URL) or 14 (place list). Code 20 leads to
 * requestMap, whose download returns to toUI's default branch and fills mapBitmap. locationInfo
 * carries longitude, latitude, label and uid through these steps, and results set flags that
 * onDraw consumes after postInvalidate.
 */
package com.baidu.input.multimedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.TaskHost2;
import com.baidu.DownloadTask;
import com.baidu.ImageUploadTask;
import com.baidu.UrlRequest;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ImeLauncher;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeMultiMediaActivity;
import com.baidu.input_baidutv.R;
import com.baidu.location.LocationChangeListener;
import com.baidu.location.LocationResultListener;
import com.baidu.location.LocationService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GeoLocateView
    extends View
    implements DialogInterface.OnCancelListener,
               DialogInterface.OnClickListener, TaskHost2, ShareCallback,
               LocationResultListener, LocationChangeListener {
  /**
   * Value 1 starts search mode and launches the input activity; any other value locates the
   * current position. getMmIntent and onCompelet also read it to pick which log counter to
   * increment.
   */
  private byte startType;
  /**
   * The frame patch backs the address bar and both button groups, the shadow patch draws separator
   * shading, and the selected patch highlights the button under the finger.
   */
  private NinePatch frameNinePatch;
  private NinePatch shadowNinePatch;
  private NinePatch selectedNinePatch;
  private Bitmap pinBitmap;                        // pin image
  private Bitmap iconSheet;                        // button icons
  // button rectangles for hit testing
  private Rect[] buttonRects;
  /**
   * One fifth of the sheet width, so icon i spans columns iconWidth*i to iconWidth*(i+1).
   */
  private int iconWidth;
  /**
   * Set when a tap moves the pin, so toUI code 20 only refreshes the label and skips downloading a
   * new map; cleared by setStartType, by the map download result and by a failed label lookup.
   */
  private boolean locating;
  /**
   * Together with pendingMessage, defers an error dialog to the next onDraw; pendingMessage is an
   * index into ImeMultiMediaActivity.stringTable.
   */
  private boolean messagePending;
  /**
   * Set when the share upload fails or the framed image cannot be saved; onDraw then dismisses the
   * progress dialog and shows dialog 2.
   */
  private boolean shareFailed;
  /**
   * latitude and longitude hold the centre of the map now on screen, copied from locationInfo only
   * when a download succeeds; updateLatLng measures pixel offsets from this point.
   */
  private String latitude;
  private String longitude;
  /**
   * Map image URL built from the url and paras of a code 20 reply; requestMap rewrites its zoom
   * value and requestShare appends its query part.
   */
  private String requestUrl;
  /**
   * Search text from setResultData; while non-null, selectPlace asks for a place list (code 14)
   * instead of a label. Moving the pin or a parsed result clears it.
   */
  private String queryText;
  
  private ProgressDialog loadingDialog;
  /**
   * Framed JPEG written by onCompelet and sent by the share intent; it sits in the same cache
   * directory as the raw map file.
   */
  private String shareFilePath;
  /**
   * Last line of the label as last drawn by drawAddressBar, used as the text of the share result
   * "label#path".
   */
  private String addressLabel;
  
  // smaller of screen width and height
  private int screenSize;
  // location info
  private String[] locationInfo;
  /**
   * Taken from the canvas clip bounds on each onDraw; the button row is laid out against it.
   */
  private int viewHeight;
  // downloaded map image
  private Bitmap mapBitmap;
  private Paint paint;
  private TextView completeView;
  private Button shareButton;
  /**
   * Flat list with six entries per place: name, longitude, latitude, address, readable distance,
   * uid. Index j = 6*place.
   */
  private String[] placeInfos;
  /**
   * centerX and centerY are recomputed on each draw and let onTouchEvent turn a tap into a pin
   * offset from the map centre.
   */
  private int centerX;
  private int centerY;
  private int offsetX;                                 // pin offset from map center
  private int offsetY;                                 // pin offset from map center
  private int dragDx;                                // drag map offset x
  private int dragDy;                                // drag map offset y
  /**
   * downX/downY mark the ACTION_DOWN point that drag offsets are measured from; lastX/lastY mark
   * the last accepted event for the touch-slop filter.
   */
  private int downX;
  private int downY;
  private int lastX;
  private int lastY;
  /**
   * Index 0 to 4 of the button under the finger, or -1 for none; ACTION_UP acts on it.
   */
  private byte hoverIndex;
  /**
   * Passed to LocationService as enable or disable of the current location; button 1 turns it on.
   */
  private boolean useCurrentLocation;
  private byte pendingMessage;
  /**
   * View id given to onCompelet; when the upload finishes, toUI code 15 uses it to choose between
   * building the share image and passing the result to the activity.
   */
  private int clickedId;
  private String mapFilePath;
  private ImageUploadTask request;
  private TextView titleView;
  private LocationService locationService;
  /**
   * Last query string built by selectPlace; toggleLocating clears it when locating starts.
   */
  private String imageUrl;
  /**
   * Ratio of screenSize to the downloaded map width when the map was scaled up, else 1; screen
   * offsets are divided by it to get pixels of the unscaled image.
   */
  private float magnification;
  /** [pixel] width of left and right margin */
  private int margin;
  /** [pixel] text size of address bar */
  private int textSize;
  /** [pixel] button width */
  private int buttonWidth;
  /** [pixel] height of address bar and buttons */
  private int headerHeight;
  /**
   * Zoom buttons keep it within 12..18; mode 1 always resets it to 15 and mode 2 resets it only
   * when out of range.
   */
  private int zoomLevel;                      // map zoom level
  /**
   * Set by the reload button so the next code 20 reply recentres the pin; cleared after that reply
   * or when the loading dialog is cancelled.
   */
  private boolean reloadPending = false;
  /**
   * Checked with shareFailed in onDraw; when true it also blanks the complete button text before
   * showing dialog 2.
   */
  private boolean uploadPending;
  /**
   * Set by a successful place search; onDraw clears it and opens the chooser.
   */
  private boolean placeListReady;
  private Context mContext;

  public GeoLocateView(Context mContext, View view) {
    super(mContext);
    this.mContext = mContext;
    // All bitmaps are decoded once here; pinBitmap is recycled and the others are released by
    // onDestory.
    iconSheet = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.geo);
    // the sheet holds five icons side by side
    iconWidth = iconSheet.getWidth() / 5;
    Bitmap frame = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.geo_b1);
    frameNinePatch = new NinePatch(frame, frame.getNinePatchChunk(), null);
    Bitmap selected = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.geo_b2);
    selectedNinePatch = new NinePatch(selected, selected.getNinePatchChunk(), null);
    Bitmap shadow = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.geo_b4);
    shadowNinePatch = new NinePatch(shadow, shadow.getNinePatchChunk(), null);
    pinBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.geo_b3);
    buttonRects = new Rect[5];
    // Sizes scale with AppState.scale and are truncated; at scale 1 textSize is 16, headerHeight
    // 34, margin 10 and buttonWidth 58.
    textSize = (int) (16.0F * AppState.scale);
    headerHeight = (int) (34.666666666666664 * AppState.scale);
    margin = (int) (10.0 * AppState.scale);
    buttonWidth = (int) (58.666666666666664 * AppState.scale);
    paint = new Paint();
    completeView = (TextView) view.findViewById(R.id.bt_complete);
    // Complete starts disabled with grey text, and share starts disabled without a colour change;
    // onDraw enables both once a map is shown.
    setViewState(completeView, false, true);
    completeView.setText(ImeMultiMediaActivity.stringTable[9]);
    shareButton = (Button) view.findViewById(R.id.bt_share);
    setViewState(shareButton, false, false);
    titleView = (TextView) view.findViewById(R.id.locate_title);
    hoverIndex = -1;
    mapFilePath = ResourceCache.dirs[39] + "geo.jpg";
    shareFilePath = ResourceCache.dirs[39] + "geo_frame.jpg";
    useCurrentLocation = false;
    messagePending = false;
    locationInfo = null;
    // Computes screenSize; the Configuration argument is not read.
    onConfigChanged(null);
  }

  private final void drawFittedText(Canvas canvas, String strText, int y) {
    // avail px width for inline text
    int avilWidth = AppState.screenWidth - margin * 2 - (textSize << 1);
    int l;
    Paint.Align textAlign;
    // calculate required width to draw text
    if (paint.measureText(strText) > avilWidth) {      // need abbreviate
      l = textSize + margin;
      textAlign = Paint.Align.LEFT;
      int cnt = strText.length();
      // Finds the first prefix length i that no longer fits and keeps i-1 characters plus "...".
      for (int i = 1; i < cnt; i++) {        // calculate the string to use
        if (paint.measureText(strText, 0, i) > avilWidth) {
          strText = strText.substring(0, i - 1) + "...";
          break;
        }
      }
    } else {                                           // can contain
      l = AppState.screenWidth >> 1;
      textAlign = Paint.Align.CENTER;
    }
    paint.setTextAlign(textAlign);
    canvas.drawText(strText, l, y, paint);
  }

  private final void showPlaceChooser() {
    // Only reached after toUI code 14 found at least one place, so cnt is at least 1.
    int cnt = placeInfos.length / 6;
    // list options
    if (cnt > 1) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      List items = new ArrayList();
      // Each row is {name, address or "", readable distance or null}; GeoListAdapter shows these
      // three strings.
      for (int i = 0, j = 0; i < cnt; i++, j += 6) {
        String item[] = new String[3];
        item[0] = placeInfos[j + 0];
        // readable distance
        if (null != placeInfos[j + 4]) {
          item[2] = placeInfos[j + 4];
        }
        // address string
        if (null != placeInfos[j + 3]) {
          item[1] = placeInfos[j + 3];
        } else {
          item[1] = "";
        }
        items.add(item);
      }
      builder.setTitle(ImeMultiMediaActivity.stringTable[6]);
      // This view gets both the list click and the neutral button through onClick; list positions
      // are non-negative and the neutral button's value is negative, which only hides the loading
      // dialog.
      builder.setAdapter(new GeoListAdapter(getContext(), items), this);
      builder.setNeutralButton(R.string.bt_cancel, this);
      builder.setOnCancelListener(this);
      builder.create().show();
    } else {
      // With one result there is nothing to choose, so it is used directly.
      selectPlace(0);
    }
  }

  private final void requestShare() {
    // Builds a form body "micimetitle=<encoded label>&poiuid=<uid>&<map query>", encrypts it with
    // AES and uploads it as task 15, whose result comes to toUI code 15. locationInfo must be
    // non-null; onCompelet checks this.
    StringBuilder buf = new StringBuilder();
    // map title
    buf.append("micimetitle=");
    // the address label is the title
    if (null != locationInfo[2]) {
      buf.append(URLEncoder.encode(locationInfo[2]));
    }
    buf.append('&');
    buf.append("poiuid=");
    // poi uid
    if (null != locationInfo[3]) {
      buf.append(locationInfo[3]);
    }
    // origin url
    if (requestUrl != null) {
      buf.append('&');
      int index = requestUrl.indexOf('?') + 1;
      // skip past '?' and append the query
      buf.append(requestUrl.substring(index));
    }
    byte[] content = buf.toString().getBytes();
    content = AppState.cipher.encryptAes(content);
    // Cleared before uploading so an earlier failure does not open the error dialog for this
    // upload.
    shareFailed = false;
    request = new ImageUploadTask(this,
                                  (ImeMultiMediaActivity)getContext(),
                                  (byte) 15,
                                  content);
    if (ImageUploadTask.needsContext()) {
      ImageUploadTask.setContext(getContext());
    }
    request.connect();
  }

  @Override
  public final boolean checkMultiClick() {
    return true;
  }

  private final void showErrorDialog() {
    // The message is stringTable[pendingMessage]; if the table is not loaded, no dialog is shown.
    if (ImeMultiMediaActivity.stringTable != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      builder.setTitle(R.string.app_name);
      builder.setMessage(ImeMultiMediaActivity.
                         stringTable[pendingMessage]);
      builder.setNeutralButton(R.string.bt_confirm, null);
      builder.show();
    }
  }

  private final void updateLatLng(int dx, int dy) {
    // Turns a screen displacement into degrees around the map centre in latitude/longitude and
    // writes it to locationInfo[0..1]. If the centre is missing or unparsable it starts from 0,0.
    if (locationInfo != null) {
      // Offsets are in screen pixels of the possibly scaled map; dividing gives pixels of the
      // image the server rendered at zoomLevel.
      if (magnification != 1.0F) {
        dx = (int)((float)dx / magnification);
        dy = (int)((float)dy / magnification);
      }
      double lon = 0, lat = 0;
      try {
        if (latitude != null && longitude != null) {
          lon = Double.parseDouble(longitude);
          lat = Double.parseDouble(latitude);
        }
      } catch (Exception e) {}
      // The distance one pixel covers is taken as cos(lat) metres at zoom 18, doubling with each
      // lower level. The longitude step then divides by R*cos(lat), which cancels that factor. At
      // zoom 15, dx = 100 gives 800*cos(lat) m and a longitude change of about 0.0072°. Callers
      // negate y because screen y grows downward while latitude grows northward.
      double d = Math.cos(lat * Math.PI / 180);
      double x = dx * d * Math.pow(2, 18 - zoomLevel);
      double y = dy * d * Math.pow(2, 18 - zoomLevel);
      // estimate
      lon += x * 180 / 6371004 / Math.PI / d;
      // estimate
      lat += y * 180 / 6371004 / Math.PI;
      locationInfo[0] = String.valueOf(lon);
      locationInfo[1] = String.valueOf(lat);
    }
  }

  // hit test the buttons
  private final void hitTestButton(int x, int y) {
    // Takes the first laid-out button that contains the point. Zoom out at level 12 or below and
    // zoom in at 18 or above are not selectable, so they neither highlight nor act on release.
    hoverIndex = -1;
    for (byte i = 0; i < 5; i++) {
      if (buttonRects[i].width() > 0 && buttonRects[i].contains(x, y)) {
        if (i == 3 && zoomLevel <= 12) {
          hoverIndex = -1;
        } else if (i == 4 && zoomLevel >= 18) {
          hoverIndex = -1;
        } else {
          hoverIndex = i;
        }
        break;
      }
    }
  }

  private final void queueMessage(byte messageId) {
    // The dialog is not opened here; onDraw opens it after the invalidate, so result callbacks can
    // queue errors.
    messagePending = true;
    pendingMessage = messageId;
    postInvalidate();
  }

  // draw the buttons
  private final void drawZoomButtons(Canvas canvas) {
    // three buttons on the left, zoom out and zoom in on the right
    int l = margin, bottomPx, topPx, w, h;
    // The row sits 8*scale above the view bottom and is headerHeight tall. With scale 1, screen
    // 480 and margin 10, buttons 0..2 span 10-68, 68-126 and 126-184, zoom in (4) spans 412-470
    // and zoom out (3) spans 354-412.
    bottomPx = (int)(viewHeight - 8 * AppState.scale);
    topPx = bottomPx - headerHeight;
    // left button group
    
    if (buttonRects[0] == null) {
      buttonRects[0] = new Rect();
    }
    buttonRects[0].left = l;
    buttonRects[0].right = l += buttonWidth;
    buttonRects[0].bottom = bottomPx;
    buttonRects[0].top = topPx;
    
    if (buttonRects[1] == null) {
      buttonRects[1] = new Rect();
    }
    buttonRects[1].left = l;
    buttonRects[1].right = l += buttonWidth;
    buttonRects[1].bottom = bottomPx;
    buttonRects[1].top = topPx;
    
    if (buttonRects[2] == null) {
      buttonRects[2] = new Rect();
    }
    buttonRects[2].left = l;
    buttonRects[2].right = l += buttonWidth;
    buttonRects[2].bottom = bottomPx;
    buttonRects[2].top = topPx;
    
    // background of the left group
    Rect rect = new Rect();
    rect.left = buttonRects[0].left;
    rect.right = buttonRects[2].right;
    rect.top = buttonRects[2].top;
    rect.bottom = buttonRects[2].bottom;
    frameNinePatch.draw(canvas, rect);
    // draw the right side buttons
    l = AppState.screenWidth - margin;
    
    if (buttonRects[4] == null) {
      buttonRects[4] = new Rect();
    }
    buttonRects[4].right = l;
    buttonRects[4].left = l -= buttonWidth;
    buttonRects[4].bottom = bottomPx;
    buttonRects[4].top = topPx;
    
    if (buttonRects[3] == null) {
      buttonRects[3] = new Rect();
    }
    buttonRects[3].right = l;
    buttonRects[3].left = l -= buttonWidth;
    buttonRects[3].bottom = bottomPx;
    buttonRects[3].top = topPx;
    
    // Top and bottom are kept from the left group, because both rows share the same height.
    rect.left = buttonRects[3].left;
    rect.right = buttonRects[4].right;
    // draw both of the zoom in and out buttons
    frameNinePatch.draw(canvas, rect);
    // draw the icons and separators
    if (iconSheet != null) {
      Rect src = new Rect(), dest = new Rect();
      for (byte i = 0; i < 5; i++) {
        if (buttonRects[i].width() > 0) {
          // the button rect
          w = (int)(buttonRects[i].width() - 8 * AppState.scale);
          h = (int)(buttonRects[i].height() - 8 * AppState.scale);
          // horizontal
          rect.left = buttonRects[i].centerX() - (w >> 1);
          rect.right = rect.left + w;
          // vertical
          topPx = (int)(buttonRects[i].centerY() - 0.6666666666666666 * AppState.scale);
          rect.top = topPx - (h >> 1);
          rect.bottom = rect.top + h;
          if (i == hoverIndex) {
            selectedNinePatch.draw(canvas, rect);
          }
          // draw icons
          if (i == 3 && zoomLevel <= 12) {
            paint.setAlpha(153);
          } else if (i == 4 && zoomLevel >= 18) {
            paint.setAlpha(153);
          } else {
            paint.setAlpha(255);
          }
          // icon i in the sheet
          src.set(iconWidth * i, 0, iconWidth * (i + 1), iconSheet.getHeight());
          int x0 = buttonRects[i].centerX() - (iconWidth >> 1);
          // y-axis is centered
          int y0 = topPx - (iconSheet.getHeight() >> 1);
          dest.set(x0, y0, x0 + iconWidth, y0 + iconSheet.getHeight());
          canvas.drawBitmap(iconSheet, src, dest, paint);
          // Buttons 0, 1 and 3 have a neighbour on their right inside their group, so only they
          // get a separator line. setColor here replaces the alpha set above, which the next loop
          // pass sets again.
          if (i == 0 || i == 1 || i == 3) {       // separator lines
            paint.setColor(0x66434343);
            canvas.drawLine(buttonRects[i].right, rect.top,
                            buttonRects[i].right, rect.bottom, paint);
            paint.setColor(0x66111111);
            shadowNinePatch.draw(canvas, new Rect(buttonRects[i].right + 1,
                rect.top, buttonRects[i].right + 1,
                rect.bottom));
          }
        }
      }
    }
  }

  private final void drawAddressBar(Canvas canvas) {
    // Draws nothing until a label exists. A label holding "\n" is split into a name line and an
    // address line, and the bar grows by textSize.
    if (locationInfo != null) {
      if (locationInfo[2] != null) {
        // draw the location bar
        int split = locationInfo[2].indexOf("\n");
        Rect rect = new Rect();
        rect.left = margin;
        rect.right = AppState.screenWidth - margin;
        rect.top = (int)(6 * AppState.scale);
        // the prefered size
        rect.bottom = rect.top + headerHeight;
        if (split > 0) {
          rect.bottom += textSize;
        }
        frameNinePatch.draw(canvas, rect);
        paint.setAntiAlias(true);
        paint.setColor(-1);
        paint.setTextSize(textSize);
        // textSize/5 raises the baselines a little. A single line sits at centre + textSize/2 -
        // offsetY; two lines go one textSize apart around the centre.
        int y, offsetY = textSize / 5;
        // separate the text into two parts
        String strText;
        if (split > 0) {
          y = rect.centerY() - offsetY;
          drawFittedText(canvas, locationInfo[2].substring(0, split), y);
          int l = split + "\n".length();
          strText = locationInfo[2].substring(l);
          y += textSize;
        } else {
          y = rect.centerY() + (textSize >> 1) - offsetY;
          strText = locationInfo[2];
        }
        // Set as a side effect of drawing, so the share text is whatever line was last drawn.
        addressLabel = strText;
        drawFittedText(canvas, strText, y);
      }
    }
  }

  // pick a place from the list, or -1 to keep the current location
  private final void selectPlace(int index) {
    // Index >= 0 copies place index*6 from placeInfos and builds the label "name\naddress". A
    // negative index keeps the coordinates and drops the uid. locationInfo must be non-null.
    if (index >= 0) {
      int j = index * 6;
      locationInfo[0] = placeInfos[j + 1];
      locationInfo[1] = placeInfos[j + 2];
      locationInfo[2] = placeInfos[j + 0] + "\n" + placeInfos[j + 3];
      locationInfo[3] = placeInfos[j + 5];
      showLoading(true);
    } else {
      locationInfo[3] = null;
    }
    boolean hasQuery = queryText != null;
    StringBuilder buf = new StringBuilder();
    if (hasQuery) {
      buf.append("query=");
      buf.append(URLEncoder.encode(queryText));
      buf.append('&');
    }
    // With coordinates, for example "location=116.4,39.9"; with no fix yet, the value is left
    // empty.
    buf.append("location=");
    if (locationInfo[0] != null && locationInfo[0].length() > 0) {
      buf.append(locationInfo[0]);
      buf.append(',');
      buf.append(locationInfo[1]);
    }
    buf.append('&');
    // the map side is four fifths of the screen
    int size = screenSize / 5 << 2;
    buf.append("width=" + size + "&height=" + size + "&zoom=");
    buf.append(zoomLevel);
    if (locationInfo[2] != null) {
      buf.append('&');
      buf.append("addr=");
      // The label is URL-encoded because it may contain "\n".
      buf.append(URLEncoder.encode(locationInfo[2]));
    }
    // The reply comes back to toUI under the request type chosen below.
    imageUrl = buf.toString();
    // 14: search places by the query, 20: look up the location label
    byte requestType = (byte) (hasQuery ? 14 : 20);
    if (UrlRequest.needsContext()) {
      UrlRequest.setContext(getContext());
    }
    new UrlRequest(this, imageUrl, requestType).connect();
  }

  private final void showLoading(boolean isShown) {
    if (isShown) {
      // A new dialog is made only when none is showing, so repeated calls do not stack dialogs.
      // Cancelling it runs onCancel, which stops locating.
      if (loadingDialog == null || !loadingDialog.isShowing()) {
        loadingDialog = new ProgressDialog(getContext());
        loadingDialog.setTitle(R.string.app_name);
        loadingDialog.setMessage(ImeMultiMediaActivity.
                                 stringTable[5]);
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(this);
        loadingDialog.show();
      }
    } else {
      if (loadingDialog != null && loadingDialog.isShowing()) {
        loadingDialog.dismiss();
      }
    }
  }

  private final void toggleLocating(boolean isStarted) {
    if (isStarted) {
      // Each start makes a new service with this view as change and result listener; results
      // arrive in onLocationChanged and onReceive.
      locationService = new LocationService(getContext());
      locationService.setExtraData(ImeMultiMediaActivity.stringTable[13]);
      locationService.setExtraParam(ImeMultiMediaActivity.stringTable[12]);
      if (useCurrentLocation) {
        locationService.enableCurrentLocation();
      } else {
        locationService.disableCurrentLocation();
      }
      locationService.addChangeListener((LocationChangeListener) this);
      locationService.addCallback((LocationResultListener) this);
      locationService.start();
      // Clearing requestUrl disables the refresh and zoom buttons until a new label lookup
      // supplies a map URL; a stale queued message is dropped too.
      imageUrl = null;
      requestUrl = null;
      messagePending = false;
    } else {
      // Stopping twice does nothing the second time, because the service reference is cleared.
      if (locationService != null) {
        locationService.stop();
        locationService.removeCallback();
        locationService.removeChangeListener();
        locationService.release();
        locationService = null;
      }
    }
  }

  // modify the given origin image url format to support zoom levels
  private final boolean requestMap(boolean modifyZoom) {
    // Starts download task 35 into mapFilePath; its result reaches toUI's default branch. Returns
    // false when there is no location or the URL has no "&zoom=" to rewrite.
    boolean isSuccess = false;
    if (locationInfo != null) {
      // need modify the zoom in image url
      if (modifyZoom) {
        // find key zoom, skip "&zoom="
        int indexOf = requestUrl.indexOf("&zoom=");
        if (indexOf < 0) {
          return isSuccess;
        }
        indexOf += 6;
        // Replaces only the zoom value: "...&zoom=15&w=1" with zoomLevel 16 becomes
        // "...&zoom=16&w=1". When zoom is the last parameter there is no tail to copy.
        StringBuilder buf = new StringBuilder();
        // head up to the zoom value
        buf.append(requestUrl.substring(0, indexOf));
        // append zoom
        buf.append(zoomLevel);
        if (indexOf > 0) {
          int next = requestUrl.indexOf('&', indexOf);
          if (next > 0) {
            // append the tail
            buf.append(requestUrl.substring(next));
          }
        }
        requestUrl = buf.toString();
      }
      // Cleared here so a new download starts without a pending upload error.
      uploadPending = false;
      new DownloadTask(this, (byte) 35,
                       requestUrl, mapFilePath, false, true).connect();
      isSuccess = true;
    }
    return isSuccess;
  }

  private Bitmap buildShareImage(boolean forfilter) {
    // Reads the map file as downloaded, not the scaled mapBitmap, so pin offsets below are divided
    // by magnification. Returns null if the file cannot be read.
    byte[] imageData = AssetFiles.readFileBytes(mapFilePath, false);
    final Bitmap target;
    if (imageData == null) {
      target = null;
    } else {
      // margins of the frame around the map
      int bmpHead = 0, bmpLeft = 0, bmpBottom = 0;
      if (forfilter) {
        // With scale 1, a 384 x 384 map becomes a 414 x 459 image: 15 px at the sides and top, and
        // 60 px at the bottom for the frame.
        bmpHead = (int) (15 * AppState.scale);
        bmpLeft = (int) (15 * AppState.scale);
        bmpBottom = (int) (60 * AppState.scale);
      }

      Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0,
          imageData.length);

      //draw bitmap
      Canvas canvas = new Canvas();
      Bitmap newBit = null;
      if (forfilter) {
        newBit = Bitmap.createBitmap(bitmap.getWidth()
            + bmpLeft * 2,
            bitmap.getHeight()
            + bmpHead + bmpBottom,
            Bitmap.Config.RGB_565);
        canvas.setBitmap(newBit);
      } else {
        // otherwise, the canvas draws bitmap inplace
        canvas.setBitmap(bitmap);
      }

      // frame background
      if (forfilter) {
        ((ImeMultiMediaActivity)mContext).drawFrameBg(
            canvas ,bitmap.getWidth() + bmpLeft * 2,
            bitmap.getHeight() + bmpHead
            + bmpBottom, bmpLeft,bmpHead, bmpLeft,bmpBottom);
      } 
      canvas.drawBitmap(bitmap, bmpLeft, bmpHead, null);

      //pin
      int left, top;
      // The pin position is derived from offsetX/offsetY scaled back to image pixels. offsets of
      // 0 give a centered pin.
      top = ((bitmap.getHeight() - pinBitmap.getHeight()) >> 1) + (int) (offsetY / magnification);
      left = ((bitmap.getWidth() - pinBitmap.getWidth()) >> 1) + (int) (offsetX / magnification);
      canvas.drawBitmap(pinBitmap, left + bmpLeft, top + bmpHead,null);

      target = (forfilter ? newBit : bitmap);
    }
    return target;
  }
  // ShareCallback implementation
  @Override
  public final Intent getMmIntent() {
    // The intent is only offered once a map is on screen; it points at the framed JPEG that
    // onCompelet saved, so that must have run first.
    if (mapBitmap != null) {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_SEND);
      intent.setType("image/jpeg");
      intent.putExtra(Intent.EXTRA_STREAM,
                      Uri.parse("file://" + shareFilePath));
      if (startType == 1) {
        ImeMultiMediaActivity.multimediaLog.
          incrementShort(32);
      } else {
        ImeMultiMediaActivity.multimediaLog.
        incrementShort(26);
      }
      return intent;
    }
    return null;
  }

  @Override
  public final boolean isLast() {
    return true;
  }

  // DialogInterface.OnCancelListener
  @Override
  public final void onCancel(DialogInterface dialog) {
    // Shared by the loading dialog and the place chooser: cancelling either stops locating and
    // drops a pending reload.
    showLoading(false);
    if (reloadPending) {
      reloadPending = false;
    }
    toggleLocating(false);
  }

  @Override
  public final boolean onCancel() {
    return true;
  }

  @Override
  public void onCancelShare() {
    
  }

  @Override
  public void onCancelUpload() {
    // Marks the running upload as aborted and tells the activity the upload is over.
    if (request != null) {
      request.setAborted(true);
    }
    if (getContext() instanceof ImeMultiMediaActivity) {
      ((ImeMultiMediaActivity) getContext()).setUploadFinish();
    }
  }

  // list selection changed
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    if (which >= 0) {
      selectPlace(which);
    } else {
      showLoading(false);
    }
  }

  @Override
  public final String onCompelet(int clickId, byte startType,
                                 boolean isSaveBitmap) {
    // Has two modes. With isSaveBitmap it builds the framed image, writes it as JPEG to
    // shareFilePath and returns "label#path", or null if saving fails. Without it, it remembers
    // the button, logs clicks on buttons other than share, and starts the upload, returning null.
    // toUI code 15 calls back the first mode when the share button started the upload.
    String path = null;
    if (isSaveBitmap) {
      Bitmap bitmap = buildShareImage(isSaveBitmap);
      String str = isSaveBitmap ? shareFilePath : mapFilePath;
      if (ImeMultiMediaActivity.compressImg(str, bitmap,
                                            Bitmap.CompressFormat.JPEG)) {
        path = addressLabel + "#" + shareFilePath;
      }
    } else {
      if (locationInfo != null) {
        clickedId = clickId;
        if (this.startType == 1) {
          if (clickId != R.id.bt_share) {
            ImeMultiMediaActivity.multimediaLog.
              incrementShort(30);
          }
        } else {
          if (clickId != R.id.bt_share) {
            ImeMultiMediaActivity.multimediaLog.
              incrementShort(24);
          }
        }
        requestShare();
      }
    }
    return path;
  }

  // Implementation of the abstract members
  @Override
  public final void onConfigChanged(Configuration config) {
    // The smaller screen side sets the size of the requested map and the size the downloaded map
    // is scaled up to.
    screenSize = (int)(AppState.screenWidth < AppState.screenHeight ?
                       AppState.screenWidth : AppState.screenHeight);
  }

  @Override
  public final void onDestory() {
    // Stops location, closes the loading dialog, recycles the map and pin bitmaps and drops
    // references; the view can't be drawn or touched afterwards, because paint and buttonRects are
    // null.
    toggleLocating(false);
    showLoading(false);
    locationService = null;
    loadingDialog = null;
    titleView = null;
    shareButton = null;
    completeView = null;
    buttonRects = null;
    if (mapBitmap != null && !mapBitmap.isRecycled()) {
      mapBitmap.recycle();
    }
    requestUrl = null;
    imageUrl = null;
    locationInfo = null;
    paint = null;
    queryText = null;
    frameNinePatch = null;
    selectedNinePatch = null;
    shadowNinePatch = null;
    if (pinBitmap != null && !pinBitmap.isRecycled()) {
      pinBitmap.recycle();
    }
    iconSheet = null;
    mapFilePath = null;
    placeInfos = null;
    latitude = null;
    longitude = null;
    addressLabel = null;
    request = null;
    System.gc();
  }

  // draw the location shown
  @Override
  protected final void onDraw(Canvas canvas) {
    // clear the background
    canvas.drawColor(0);
    Rect bounds = canvas.getClipBounds();
    // The centre is recomputed on every frame from the clip bounds, so touch handling uses the
    // layout of the last draw.
    viewHeight = bounds.height();
    // horizontal center of the map
    centerX = AppState.screenWidth >> 1;
    // vertical center of the map
    centerY = viewHeight >> 1;
    // During a drag both map and pin are shifted by the drag offset, so the pin moves with the
    // map.
    int originX = centerX + dragDx;
    int originY = centerY + dragDy;
    if (mapBitmap != null) {
      // draw the map bitmap
      canvas.drawBitmap(mapBitmap, originX - (mapBitmap.getWidth() >> 1),
                        originY - (mapBitmap.getHeight() >> 1), null);
      paint.setColor(0xff0000ff);
      originX += offsetX;
      originY += offsetY;
      canvas.drawBitmap(pinBitmap,
                        originX - (pinBitmap.getWidth() >> 1),
                        originY - (pinBitmap.getHeight() >> 1), null);
      drawAddressBar(canvas);                             // draw text
    }
    drawZoomButtons(canvas);
    // Complete and share are enabled only while a map is shown.
    setViewState(completeView, mapBitmap != null, true);
    if (mapBitmap != null) {
      setViewState(shareButton, true, false);
    } else {
      setViewState(shareButton, false, false);
    }
    // Upload or share errors take priority over the place chooser in the same frame; the chooser
    // flag stays set for a later draw.
    if (uploadPending || shareFailed) {                  // show error dialog
      shareFailed = false;
      if (uploadPending) {
        uploadPending = false;
        completeView.setText("");
      }
      ((Activity)getContext()).dismissDialog(ImeMultiMediaActivity.DLG_PROGRESS);
      ((Activity)getContext()).showDialog(2);
    } else if (placeListReady) {
      placeListReady = false;
      showPlaceChooser();
    }
    // A queued error message is shown after the other dialogs.
    if (messagePending) {
      messagePending = false;
      showErrorDialog();
    }
  }

  @Override
  public void onFinishPicPath() {
    
  }

  // implements the LocationChangeListener
  @Override
  public final void onLocationChanged() {
    // Each location change asks the service for a new scan.
    if (locationService != null) {
      locationService.requestScan();
    }
  }

  // implements the LocationResultListener
  @Override
  public final void onReceive(String json) {
    // Expects {"content":{"point":{"x":lng,"y":lat}}}. A missing or empty point or a parse error
    // records code 3 and leaves all four entries null. In every case it stops locating and calls
    // selectPlace(-1), so a query set before locating is sent now.
    locationInfo = new String[4];
    try {
      JSONObject all = new JSONObject(json);
      JSONObject content = all.getJSONObject("content");
      JSONObject location = content.getJSONObject("point");
      String lng = location.getString("x");
      String lat = location.getString("y");
      if (lng == null || lat == null || lng.length() == 0 ||
          lat.length() == 0) {
        if (AppState.backupRecordStore != null) {
          AppState.backupRecordStore.addRecord(3);
        }
      } else {
        locationInfo[0] = lng;
        locationInfo[1] = lat;
        locationInfo[2] = null;
        locationInfo[3] = null;
      }
    } catch (Exception e) {
      if (AppState.backupRecordStore != null) {
        AppState.backupRecordStore.addRecord(3);
      }
    }
    toggleLocating(false);
    selectPlace(-1);
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    // ACTION_DOWN starts a gesture, the default branch tracks movement, and ACTION_UP acts on a
    // button or moves the pin.
    int x = (int) event.getX();
    int y = (int) event.getY();
    int distX, distY;
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        downX = x;
        downY = y;
        // Each gesture starts with no drag; a button hit is decided only at the down point.
        dragDx = dragDy = 0;
        hitTestButton(x, y);
        postInvalidate();
        break;

      default:
        distX = Math.abs(lastX - x);
        distY = Math.abs(lastY - y);
        // filter out the move messages
        if (distX <= AppState.touchSlop && distY <= AppState.touchSlop) {
          return true;
        }
        // Any real movement cancels the button press and makes the gesture a drag measured from
        // the down point.
        hoverIndex = -1;
        dragDx = x - downX;
        dragDy = y - downY;
        postInvalidate();
        break;

      case MotionEvent.ACTION_UP:
        // Buttons: 0 search mode, 1 reload at the current location, 2 reload the map unchanged, 3
        // zoom out, 4 zoom in. Each map request recentres the pin.
        byte click = hoverIndex;
        if (click >= 0) {
          switch (click) {
            case 0:
              setStartType((byte) 1);
              break;
            case 2:                            // refresh the map
              if (locationInfo != null && requestUrl != null) {
                if (requestMap(false)) {
                  offsetX = offsetY = 0;
                  showLoading(true);
                }
              }
              break;

            case 3:                            // zoom out
              if (locationInfo != null && mapBitmap != null &&
                  requestUrl != null && zoomLevel > 12) {
                zoomLevel--;
                // no less than 12
                if (requestMap(true)) {
                  offsetX = offsetY = 0;
                  showLoading(true);
                }
              }
              break;

            case 4:                            // zoom in
              if (locationInfo != null && mapBitmap != null &&
                  requestUrl != null && zoomLevel < 18) {
                zoomLevel++;                 // no more than 18
                if (requestMap(true)) {
                  offsetX = offsetY = 0;
                  showLoading(true);
                }
              }
              break;

            case 1:                            // reload to current location
              useCurrentLocation = true;
              reloadPending = true;
              setStartType((byte) 2);
              break;
          }
        } else {
          if (mapBitmap != null) {
            // allow to move
            if (dragDx != 0 || dragDy != 0) {
              // After a drag the pin keeps its position relative to the map, and a new map is
              // asked for with its centre moved against the drag. If the pin then falls half a map
              // width or more from the centre (192 px for a 384 px map), the label is dropped and
              // the pin is recentred.
              queryText = null;
              offsetX += dragDx;
              offsetY += dragDy;
              int magnition = mapBitmap.getWidth() >> 1;
              if (Math.abs(offsetX) >= magnition ||
                  Math.abs(offsetY) >= magnition) {
                locationInfo[2] = null;
                offsetX = offsetY = 0;
              }
              updateLatLng(-dragDx, dragDy);
              showLoading(true);
              selectPlace(-1);
            } else {                           // determine new location
              // determine new position
              int x0 = x - centerX;
              int y0 = y - centerY;
              int magnition = mapBitmap.getWidth() >> 1;
              if (Math.abs(x0) < magnition && Math.abs(y0) < magnition) {
                offsetX = x0;
                offsetY = y0;
                if (offsetX != 0 || offsetY != 0) {
                  locating = true;
                  queryText = null;
                  locationInfo[2] = null;
                  updateLatLng(offsetX, -offsetY);
                  showLoading(true);
                  selectPlace(-1);
                }
              }
            }
          }
        }
        // Every release clears the highlight and redraws.
        hoverIndex = -1;
        postInvalidate();
        break;
    }
    lastX = x;
    lastY = y;
    return true;
  }

  // set for the multimedia object transfer channel
  @Override
  public final void setResultData(byte[] data, byte actionId) {
    // The bytes are UTF-8 search text. With no location yet, locating starts and onReceive sends
    // the search once the fix arrives; otherwise the search goes out at once with the label
    // dropped.
    try {
      queryText = new String(data, "UTF-8");
      showLoading(true);
      if (locationInfo == null) {
        try {
          toggleLocating(true);
        } catch (Exception e) {
          showLoading(false);
          // If locating fails to start, the loading dialog is closed and error message 27 is
          // queued.
          queueMessage((byte) 27);
        }
      } else {
        locationInfo[2] = null;
        selectPlace(-1);
      }
    } catch (UnsupportedEncodingException e) {}
  }

  // set for the startup type
  @Override
  public final void setStartType(byte startType) {
    // Mode 1 sets zoom 15, logs, updates the title and launches activity 26. Other modes keep a
    // valid zoom level, clear the search and start locating behind the loading dialog. titleView
    // must not be null, so this cannot run after onDestory.
    this.startType = startType;
    locating = false;
    if (startType == 1) {
      zoomLevel = 15;
      ImeMultiMediaActivity.multimediaLog.
        incrementShort(28);
      titleView.setText(ImeMultiMediaActivity.stringTable[3]);
      
      ImeLauncher.launchActivity(getContext(),
                                 (byte) 26, null);
    } else {                           // locate the current position
      if (zoomLevel < 12 || zoomLevel > 18) {
        zoomLevel = 15;
      }
      ImeMultiMediaActivity.multimediaLog.
        incrementShort(22);
      titleView.setText(ImeMultiMediaActivity.stringTable[4]);
      queryText = null;
      showLoading(true);
      try {
        toggleLocating(true);
      } catch (Exception e) {
        showLoading(false);
        queueMessage((byte) 27);
      }
    }
    postInvalidate();
  }

  // enable a view and change its foreground color
  public final void setViewState(final View target,
                                 boolean enabled, boolean changeText) {
    // Always sets the enabled state. Only with changeText does a TextView get white or grey text,
    // or an ImageButton full or half alpha.
    target.setEnabled(enabled);
    if (changeText) {
      if (target instanceof TextView) {
        final TextView textView = (TextView) target;
        textView.setTextColor(enabled ? 0xffffffff : 0xff66696b);
      } else if (target instanceof ImageButton) {
        ImageButton imageButton = (ImageButton) target;
        imageButton.setAlpha(enabled ? 255 : 128);
      }
    }
  }

  // TaskHost2 implementation
  @Override
  public final void toUI(int code, final String[] data) {
    switch (code) {
      // Handles the map download (task 35) and any other code not listed. data[0] equal to "true"
      // marks success. A map narrower than screenSize is scaled up to a screenSize square: 384 px
      // on a 480 px screen gives magnification 1.25.
      default:                                   // map image downloaded
        boolean mapFailed = true;
        if (data != null && 0 == data[0].compareTo("true")) {
          byte[] stream = AssetFiles.
            readFileBytes(mapFilePath, false);
          if (null != stream) {
            // The new map's centre becomes the reference point before the pin offset is converted
            // below.
            longitude = locationInfo[0];
            latitude = locationInfo[1];
            Bitmap block = BitmapFactory.
              decodeByteArray(stream, 0, stream.length);
            if (block.getWidth() < screenSize) {
              magnification = (float) screenSize / block.getWidth();
              mapBitmap = Bitmap.createScaledBitmap(block, screenSize,
                  screenSize, true);
            } else {
              magnification = 1.0F;
              mapBitmap = block;
            }
            mapFailed = false;
          } else {
            mapBitmap = null;
          }
        } else {
          mapBitmap = null;
        }
        locating = false;
        // A new map is centred again, so the drag ends, and any pin offset is turned into
        // coordinates in locationInfo.
        dragDx = dragDy = 0;
        if (offsetX != 0 || offsetY != 0) {
          updateLatLng(offsetX, -offsetY);
        }
        if (mapFailed) {
          if (AppState.backupRecordStore != null) {
            AppState.backupRecordStore.addRecord(2);
          }
          queueMessage((byte) 27);
        } else {
          postInvalidate();
        }
        showLoading(false);
        break;

      case 20:      // label and map url of the location
        JSONObject all;
        String url, paras, label;
        boolean isSuccess = false;
        // Expects JSON with url, paras and label. The label is URL-decoded and becomes
        // locationInfo[2], and url + paras becomes the map URL. A missing key throws and counts as
        // a failure.
        if (data != null && 0 == data[0].compareTo("true")) {
          try {
            all = new JSONObject(data[1]);
            url = all.getString("url");
            paras = all.getString("paras");
            label = all.getString("label");
            locationInfo[2] = label;
            locationInfo[2] =
              URLDecoder.decode(locationInfo[2]);
            // composite the url for multiple zoom requests
            requestUrl = url + paras;
            if (reloadPending) {
              offsetX = offsetY = 0;
            }
            // After a tap only the label changes, so no new map is fetched; otherwise the map for
            // the new URL is downloaded.
            if (!locating) {
              requestMap(false);
            } else {
              locating = false;
              showLoading(false);
              postInvalidate();
            }
            isSuccess = true;
          } catch (Exception e) {
            isSuccess = false;
          }
        }
        if (!isSuccess) {
          if (AppState.backupRecordStore != null) {
            AppState.backupRecordStore.addRecord(2);
          }
          // On failure the view returns to the undragged, centred pin, records code 2 and queues
          // message 27.
          dragDx = dragDy = offsetX = offsetY = 0;
          locating = false;
          showLoading(false);
          queueMessage((byte) 27);
        }
        if (reloadPending) {
          reloadPending = false;
        }
        break;

      case 14:     // places found by the query
        showLoading(false);
        int line = 1, cnt = 0;
        // Expects {"results":[...]}. Each result needs name, distance_readable and location, a
        // JSON string with lng and lat, and may have address and uid. One result missing a
        // required key fails the whole list. A failure or an empty list records code 1 and queues
        // message 28.
        if (data != null && 0 == data[0].compareTo("true")) {
          try {
            queryText = null;
            JSONObject plno = new JSONObject(data[1]);
            placeInfos = null;
            if (plno != null) {
              JSONArray content1 = plno.getJSONArray("results");
              cnt = content1.length();
              placeInfos = new String[cnt * 6];
              int index = 0;
              for (int i = 0; i < cnt; i++, index += 6) {
                JSONObject place = (JSONObject) content1.get(i);
                placeInfos[index + 0] = place.getString("name");
                placeInfos[index + 0] =
                  URLDecoder.decode(placeInfos[index + 0]);
                if (place.has("address")) {
                  placeInfos[index + 3] = place.getString("address");
                }
                if (place.has("uid")) {
                  placeInfos[index + 5] = place.getString("uid");
                }
                placeInfos[index + 4] =
                  place.getString("distance_readable");
                JSONObject location = new JSONObject
                  (place.getString("location"));
                placeInfos[index + 1] =
                  location.getString("lng");
                placeInfos[index + 2] =
                  location.getString("lat");
              }
              if (cnt > 0) {
                placeListReady = true;
                postInvalidate();
                line = 0;
              }
            }
          } catch (Exception e) {
            line = 1;
          }
        }
        if (line != 0) {
          if (AppState.backupRecordStore != null) {
            AppState.backupRecordStore.addRecord(1);
          }
          queueMessage((byte) 28);
        }
        break;

      case 15:     // share upload finished
        // A successful share-button upload saves the framed image and, unless the upload thread
        // was cancelled, opens the activity's chooser. Uploads from other buttons pass their data
        // to setUploadResult. A failed upload records code 4.
        if (data != null && 0 == data[0].compareTo("true")) {
          if (clickedId == R.id.bt_share) {
            String msg = onCompelet(R.id.bt_share, (byte)2, true);
            boolean isCanceled = ((ImeMultiMediaActivity)getContext()).
                                  uploadThread != null ? 
                                      ((ImeMultiMediaActivity)getContext()).uploadThread.isCancelled() : false;
            if (isCanceled || msg == null) {
              if (msg == null) {
                shareFailed = true;
              }
            } else {
              ((ImeMultiMediaActivity)getContext()).
                                   startIntentChoose(data, addressLabel, (byte)1, false);
            }
            ((Activity)getContext()).dismissDialog(ImeMultiMediaActivity.DLG_PROGRESS);
          } else {
            ((ImeMultiMediaActivity)getContext()).setUploadResult((byte) 1, data,
                                                        (byte)40);
          }
        } else {
          shareFailed = true;
          if (AppState.backupRecordStore != null) {
            AppState.backupRecordStore.addRecord(4);
          }
          ((Activity)getContext()).dismissDialog(ImeMultiMediaActivity.DLG_PROGRESS);
        }
        // onDraw opens the share error dialog for this flag.
        if (shareFailed) {
          postInvalidate();
        }
        // The activity is told the upload has ended, whether it worked or not.
        if (getContext() instanceof ImeMultiMediaActivity) {
          ((ImeMultiMediaActivity) getContext()).setUploadFinish();
        }
        break;

    }
  }
}
