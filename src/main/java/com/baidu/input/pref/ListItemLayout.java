/*
 * Builds a row view with a title, an optional summary and an optional action view, and reports
 * taps by index to a PanelClickListener. The PhraseGPInfo constructor makes an unstyled row with a
 * toggle button. The explicit constructor makes a styled row with alternating backgrounds and an
 * arrow. Both constructors set every field before calling buildLayout, because the layout reads
 * them. onClick tells a row tap from an action tap by the view it receives. Long taps are reported
 * only after setLongClick.
 */
package com.baidu.input.pref;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.PhraseGPInfo;
import com.baidu.input_baidutv.R;

/**
 * List item as a customized layout.
 * </BR></BR>
 * 
 * 
 */
@SuppressLint({ "ViewConstructor", "NewApi" })
final public class ListItemLayout extends LinearLayout implements
    View.OnClickListener, View.OnLongClickListener {
  // Toggle button in unstyled rows, arrow image in styled rows with showArrow; absent when
  // hideAction is set.
  private View actionView;
  private boolean checked;
  // Passed to every listener call and chooses the background parity; stored as a short.
  private short index;
  private String mName;
  // Set by the owner after construction; while null, taps are ignored.
  public PanelClickListener listener;
  // Only the explicit constructor sets this; true omits the whole action block.
  private boolean hideAction;
  private boolean showArrow;
  private String summary;
  // Chooses text colours, alternating backgrounds, arrow instead of toggle, and whether a divider
  // is drawn.
  private boolean styled;
  // Set only by the PhraseGPInfo constructor; it lets onClick flip checked.
  private boolean toggleEnabled;

  /**
   * By the PhraseGPInfo object.
   * 
   * @param context
   *          Context object.
   * @param gpInfo
   *          PhraseGPInfo object.
   */
  public ListItemLayout(Context context, PhraseGPInfo gpInfo) {
    super(context);
    mName = gpInfo.word;
    summary = gpInfo.summary;
    index = (short) gpInfo.index;
    toggleEnabled = true;
    // Initial toggle state from the phrase group's open flag.
    checked = gpInfo.is_open;
    buildLayout();
  }

  /**
   * Built from explicit values.
   * 
   * @param context
   *          Context object.
   * @param mName
   *          List name.
   * @param summary
   *          List description text.
   * @param index
   *          Item index.
   * @param hideAction
   *          True for hiding the action button.
   */
  public ListItemLayout(Context context, String mName, String summary,
      int index, boolean hideAction) {
    super(context);
    this.mName = mName;
    this.summary = summary;
    this.index = (short) index;

    this.hideAction = hideAction;
    // Explicit rows are always styled and show the arrow unless hideAction is set.
    styled = true;
    showArrow = true;
    buildLayout();
  }

  /**
   * Builds the view layout.
   */
  private final void buildLayout() {
    // This selector stays only for unstyled rows; styled rows replace it below.
    setBackgroundResource(android.R.drawable.list_selector_background);
    setOnClickListener(this);
    setFocusable(true);
    // Full width, 66 dp tall, e.g. density 2 gives 132 px.
    setLayoutParams(new android.widget.LinearLayout.LayoutParams(-1,
        (int) (66.0F * AppState.density)));
    setGravity(Gravity.CENTER_VERTICAL);
    if (styled) {
      // Even indices get the even background, odd ones the odd background.
      if (index % 2 == 0) {
        setBackgroundResource(R.drawable.list_bkg_even);
      } else {
        setBackgroundResource(R.drawable.list_bkg_odd);
      }
    }
    setOrientation(HORIZONTAL);
    
    //	Title-summary block.
    LinearLayout linearlayout0 = new LinearLayout(getContext());
    // Weight 1 lets this block take the leftover width, pushing the action block to the right
    // edge.
    android.widget.LinearLayout.LayoutParams linearlayout0Leyout = new android.widget.LinearLayout.LayoutParams(
                                       LinearLayout.LayoutParams.WRAP_CONTENT, 
                                       LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
    linearlayout0.setLayoutParams(linearlayout0Leyout);
    // Left padding is 18 dp; bottom padding is 4 raw pixels.
    linearlayout0.setPadding((int) (AppState.density * 18.0F), 0, 0, 4);
    linearlayout0.setGravity(Gravity.CENTER_VERTICAL);
    linearlayout0.setOrientation(VERTICAL);

    //	Title label
    TextView textView0 = new TextView(getContext());
    textView0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
    textView0.setText(mName);
    if (styled) {
      textView0.setTextColor(0xff434343);
    }
    linearlayout0.addView(textView0);

    //	Summary label
    if (summary != null && !summary.equals("")) {
      // A summary view is added only for a non-empty summary.
      TextView summaryView = new TextView(getContext());
      summaryView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
      summaryView.setText(summary);
      if (styled) {
    	  summaryView.setTextColor(0xff9e9e9e);
        }
      linearlayout0.addView(summaryView);
    }
    addView(linearlayout0);

    //	Action block, value for Boolean result.
    if (!hideAction) {
      // The action block takes 18 dp padding on both sides, wraps its width (-2), fills the height
      // (-1) and has weight 0.
      LinearLayout linearlayout1 = new LinearLayout(getContext());
      linearlayout1.setPadding((int) (AppState.density * 18.0F), 0, 
    		  (int) (AppState.density * 18.0F), 0);
      linearlayout1.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
      linearlayout1
          .setLayoutParams(new android.widget.LinearLayout.LayoutParams(
              -2, -1, 0.0F));

      // ImageView arrow
      if (styled) {
        if (showArrow) {
          actionView = new ImageView(getContext());
          ((ImageView) actionView).setImageResource(R.drawable.noti_item_arrow);
        }
      } else {
        // Unstyled rows start the toggle at the stored checked value.
        actionView = new ToggleButton(getContext());
        ((ToggleButton) actionView).setChecked(checked);
        actionView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
            -2, -2));
      }
      // The action view shares this onClick, which sees a view other than the row and calls
      // onClickButton.
      actionView.setOnClickListener(this);
      linearlayout1.addView(actionView);
      addView(linearlayout1);
    }
  }

  /**
   * Draws the boundary line.
   */
  @Override
  protected final void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    // Only unstyled rows draw a translucent gray line along the top edge as a divider.
    if (!styled) {
      Paint paint = new Paint();
      paint.setColor(0x7f808080);
      canvas.drawLine(0.0F, 0.0F, getWidth(), 0.0F, paint);
    }
  }

  /**
   * Handles the click event by a listener.
   * 
   * @param v
   *          The view.
   */
  public final void onClick(View v) {
    // A row tap calls onClickPanel, an action tap calls onClickButton, and checked flips only when
    // styled and toggleEnabled are both true.
    if (listener != null) {
      if (v == this) {
        listener.onClickPanel(index);
      } else {
        listener.onClickButton(index);
        if (styled && toggleEnabled) {
          checked = !checked;
          ((StateSwitchView) actionView)
              .setState(!checked ? 0 : 1);
        }
      }
    }
  }

  /**
   * Handles the long-click event by a listener.
   */
  @Override
  public final boolean onLongClick(View v) {
    // Only long taps on the row itself are reported, but focus is always cleared and the event is
    // consumed by returning true.
    if (listener != null && v == this) {
      listener.onLongClick(index);
    }
    clearFocus();
    return true;
  }

  /**
   * Makes the view long-clickable.
   */
  public final void setLongClick() {
    // Long taps are off until this is called.
    setLongClickable(true);
    setOnLongClickListener(this);
  }
}
