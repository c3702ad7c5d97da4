/*
 * Draws and drives a popup for switching input mode: a row of three alternative modes, with an
 * optional two-choice panel below it for the current mode's layout. setup allocates the paints and
 * bitmaps. prepareLayout builds keyData from the editor state and turns it into labels, icons and
 * colours. onDraw lays out the rectangles and paints both rows. The touch handlers map a point to
 * an index, 0 to 2 for the row and 3 or 4 for the panel; onDraw highlights that index and
 * executeSelected acts on it when the finger lifts, after which the popup is dismissed.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.input.ime.ImeKeyState;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.R;

public final class PopupDialog extends PopupOverlay {
	
  	private Paint          	textPaint;					// 绘制文字的Paint
  	private Paint          	linePaint;					// 绘制背景线的Paint
  	private Paint          	bitmapPaint;				// 绘制背景图片的Paint
	private Bitmap          leftIcon;					// 字头图片
  	private Bitmap          rightIcon;					// 字头图片
  	private NinePatch       backgroundPatch2;			// 第二级按键背景
  	private String[]       	labels;						// 文字标签
  	private int[]          	colors;						// 绘制颜色
  	private Rect           	mainRect;					// 主区域矩形
  	private Rect           	subRect;					// 子区域矩形
	private int            	textSize;					// 文字大小
	private NinePatch       highlightPatch;				// 按键弹下高光
	private int            	pressedIndex2 = -1;			// 按下的按键索引（3、4对应子键盘）
	private byte[]         	keyData;					// 按键数据
	/**
	 * Set to 3 in setup; keyData and labels are sized for one current mode plus three
	 * alternatives.
	 */
	private int           	itemCount2;					// 选项个数
	private int            	itemHeight2;				// 每个选项占的高度
	private int            	itemWidth2;					// 每个选项占的宽度
	private int            	subWidth;					// （子键盘）每个选项占的宽度
	private Bitmap         	arrowBitmap3;				// 箭头
	private Bitmap          selectedBitmap;				// 选中背景
	private Bitmap          unselectedBitmap;			// 未选中背景
	private NinePatch       selectedPatch;				// 选中绘制
	private NinePatch       unselectedPatch;	    	// 未选中绘制
	
	public PopupDialog(KeymapPopupView keymapPopupView) {
		super(keymapPopupView);
	}

	/**
	 * 计算弹出面板的高度
	 * 
	 * @return 弹出面板的高度
	 */
	@Override
	protected final int measureHeight(int width) {
		return 0;
	}

	/**
	 * 重置（计算）布局
	 */
	@Override
	protected final void prepareLayout() {
		// Clearing the pressed index and emptying mainRect drops any old highlight and makes
		// onDraw recompute both rectangles from the new sizes.
		pressedIndex2 = -1;
		buildKeyData();
		mainRect.setEmpty();
		// 计算主键盘每个选项的宽度和高度
		itemHeight2 = (int) (AppState.density * 53);
		itemWidth2 = itemHeight2 * 5 / 4;
		subWidth = (AppState.clipRight - AppState.clipLeft) / 2;
		// 设置第一级按键文字标签
		for (int i = 0; i <= itemCount2; i++) {
			labels[i] = ResourceCache.keymapNames[nameIndex(keyData[i])];
		}
		colors[0] = -11579569;
		colors[1] = -15921907;
		if (ImeSettings.nightMode) {
			colors[0] = ColorScheme.darken(-11579569);
			colors[1] = ColorScheme.darken(-15921907);
			colors[4] = ColorScheme.darken(-1);
		} else {	
			colors[0] = -11579569; // 分割线（上部）
			colors[1] = -15921907; // 分割线（下部）
			colors[4] = -1; // 白色
		}
		// keyData[4] stays 0 when the mode has no layout choice. Labels 4 to 7 and the icons are
		// then left unset, and onDraw skips the panel.
		if (keyData[4] > 0) {
			// 根据第二级按键的类型，分别设置左右字头图标和文字标签
			int base;
			if (keyData[4] < 32) {
				labels[4] = ResourceCache.keymapNames[6];
				labels[5] = ResourceCache.keymapNames[7];
				base = R.drawable.shortcut_kb_1;
			} else {
				labels[4] = ResourceCache.keymapNames[8];
				labels[5] = ResourceCache.keymapNames[9];
				base = R.drawable.shortcut_hw_1;
			}
            // The low four bits of each layout byte pick the icon as an offset from the base
            // drawable; for mode 36 the bytes are 32 and 35, giving offsets 0 and 3.
            rightIcon = BitmapFactory.decodeResource(imeService.getResources(), base + (keyData[5] & 0xf));
			leftIcon = BitmapFactory.decodeResource(imeService.getResources(), base + (keyData[4] & 0xf));
			labels[6] = labels[0] + "-" + labels[4];
			labels[7] = labels[0] + "-" + labels[5];
			// 根据选中状态设置字头颜色
			if ((keyData[4] & 1) == 0) {
				colors[2] = -103; // 浅黄色（左）
				colors[3] = -1; // 白色（右）
			} else {
				colors[2] = -1; // 白色（左）
				colors[3] = -103; // 浅黄色（右）
			}
			if (ImeSettings.nightMode) {	
				colors[2] = ColorScheme.darken(colors[2]);
				colors[3] = ColorScheme.darken(colors[3]);
			}			
		}
		// In night mode the icons and the panel highlight are drawn at alpha 204 of 255.
		if (ImeSettings.nightMode) {
			bitmapPaint.setAlpha(204);
		} else {
			bitmapPaint.setAlpha(255);
		}
	}

	/** The keymapNames row of an input mode: the rows ImeKeyState.modeForKey numbers (0 pinyin to 4 wubi). */
	private static int nameIndex(byte mode) {
		// Row 0 is never tested, so a mode that matches none of rows 1 to 4 is treated as row 0.
		for (int row = 1; row < 5; row++) {
			if (ImeKeyState.modeForKey(row, true) == mode || ImeKeyState.modeForKey(row, false) == mode) {
				return row;
			}
		}
		return 0;
	}

	/**
	 * Builds keyData from the keyboard state: [0] the current mode, [1..3] the first three other
	 * modes, [4]/[5] the layout pair of the current mode (16 + icon for full keys / nine keys, 32 +
	 * icon for half / full-screen handwriting; icon = 2 * side + 1 when that side is not the one in
	 * use), 0 when the mode has no layout choice.
	 */
	private void buildKeyData() {
		ImeKeyState state = imeService.editorState;
		// When inputType is 48, the previous mode stands in for the current one.
		byte mode = state.inputType == 48 ? state.prevMode : state.mode;
		keyData = new byte[6];
		keyData[0] = mode;
		int n = 1;
		// Walks rows 0 to 4, skipping the current mode's row, until keyData[1..3] are filled; a
		// mode on row 2 yields rows 0, 1 and 3.
		for (int row = 0; row < 5 && n <= itemCount2; row++) {
			if (nameIndex(mode) != row) {
				keyData[n++] = ImeKeyState.modeForKey(row, true);
			}
		}
		// Example: mode 37 gives 33 and 34, so the left side (odd) is unused and the right side
		// (even) is in use.
		if (mode == 36 || mode == 37) {
			keyData[4] = (byte) (32 + (mode == 36 ? 0 : 1));
			keyData[5] = (byte) (34 + (mode == 37 ? 0 : 1));
		} else if (state.canSwitchLayout()) {
			keyData[4] = (byte) (16 + (state.inputMode == 2 ? 1 : 0));
			keyData[5] = (byte) (18 + (state.inputMode == 2 ? 0 : 1));
		}
	}

	/**
	 * 初始化相关成员
	 */
	@Override
	protected final void setup() {
		linePaint = new Paint();
		textPaint = new Paint();
		bitmapPaint = new Paint();
		itemCount2 = 3;
		labels = new String[8];
		colors = new int[5];
		mainRect = new Rect();
		subRect = new Rect();
		arrowBitmap3 = BitmapFactory.decodeResource(imeService.getResources(), R.drawable.keymap_arr1);
		// 设置背景图片
		Bitmap tempbg = BitmapFactory.decodeResource(imeService.getResources(), R.drawable.choose2_back);
		backgroundPatch2 = new NinePatch(tempbg, tempbg.getNinePatchChunk(), null);
		// 按键高光
		Bitmap highlightTemp = BitmapFactory.decodeResource(imeService.getResources(), R.drawable.menu_pressed);
		highlightPatch = new NinePatch(highlightTemp, highlightTemp.getNinePatchChunk(), null);
		// 文字配置
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setStrokeWidth(0);
		// 选中按键绘制背景
		selectedBitmap = BitmapFactory.decodeResource(imeService.getResources(), R.drawable.seleted_frame);
		unselectedBitmap = BitmapFactory.decodeResource(imeService.getResources(), R.drawable.unseleted_frame);
		selectedPatch = new NinePatch(selectedBitmap, selectedBitmap.getNinePatchChunk(), null);
		unselectedPatch = new NinePatch(unselectedBitmap, unselectedBitmap.getNinePatchChunk(), null);
		textSize = (int) (22 * AppState.density);
	}

	/**
	 * 面板显示时执行
	 */
	@Override
	protected final void onShown() {
	}

	/**
	 * 隐藏面板时执行
	 */
	@Override
	protected final void onHidden() {
		// Once these are released, prepareLayout and onDraw need setup to assign them again before
		// they dereference them.
		colors = null;
		textPaint = null;
		linePaint = null;
		bitmapPaint = null;
		arrowBitmap3 = null;
		leftIcon=rightIcon=null;
		backgroundPatch2 = null;
		labels = null;
		mainRect = null;
		subRect = null;
		highlightPatch = null;
        selectedBitmap = unselectedBitmap = null;
        selectedPatch = unselectedPatch = null;
		// 输入方式键隐藏时取消箭头状态
		if (imeService != null && imeService.candidateView != null) {
			AppState.hintVisible = false;
		}
	}

	/**
	 * 根据当前触摸坐标，更新按键选中
	 * 
	 * @param x 触摸的x坐标
	 * @param y 触摸的y坐标
	 */
	private final void updatePressed(int x, int y) {
		// Right and bottom edges count as outside, so the main row yields 0 to 2 and the panel,
		// twice subWidth wide, yields 3 or 4; -1 means no item. With items 66 wide, x = left + 140
		// gives 140 / 66 = 2.
		pressedIndex2 = -1;
        if (mainRect.contains(x, y))
        {
        	pressedIndex2 = (x - mainRect.left) / itemWidth2;
        }
        else if (subRect != null && subRect.contains(x, y))
        {
        	pressedIndex2 = (x - subRect.left) / subWidth + 3;
        }
	}

	/**
	 * 按键被按下时的处理
	 * 
	 * @param x 按下的x坐标
	 * @param y 按下的y坐标
	 */
	@Override
	protected final void onTouchDown(int x, int y) {
		updatePressed(x, y);
		popupView.invalidate();
	}

	/**
	 * 手指在按键上移动时的处理
	 * 
	 * @param x 移动的x坐标
	 * @param y 移动的y坐标
	 */
	@Override
	protected final void onTouchMove(int x, int y) {
		updatePressed(x, y);
		popupView.invalidate();
	}

	/**
	 * 按键被抬起时的处理
	 * 
	 * @param x 抬起的x坐标
	 * @param y 抬起的y坐标
	 */
	@Override
	protected final void onTouchUp(int x, int y) {
		updatePressed(x, y);
		// A lift outside both areas leaves the index at -1, so the popup closes with no action.
		executeSelected();
		AppState.keymapPopup.dismiss();
	}

	/**
	 * 执行选中按键对应的操作
	 */
	private final void executeSelected() {
		if (pressedIndex2 > -1) {
            // Each chosen item first reports its position, 1 to 5, as a byte event; in input mode
            // 0x30 it also runs action 4 before the per-item switch.
            AppState.sendByteEvent((byte) 20, (byte) 1, (byte) (pressedIndex2 + 1)); 
		    if (imeService.editorState.inputMode == 0x30) {
			    imeService.imeController.handleAction(4);
		    }
		}
		switch (pressedIndex2) {
		// 主键盘按键
		case 0:
		case 1:
		case 2:
			AppState.settings.incrementShort(1698);
			// Index i was drawn with labels[i + 1], so it selects keyData[i + 1], the matching
			// alternative mode.
			imeService.editorState.setKeymap(keyData[pressedIndex2 + 1]);
			imeService.imeController.handleAction(118);
			imeService.imeController.update();
			break;
		// 子键盘左键
		case 3:
			AppState.settings.incrementShort(1700);
			// Only the side not in use (odd low bit) acts, re-applying the current mode keyData[0]
			// and running action 3; tapping the active side just closes the popup.
			if ((keyData[4] & 1) != 0) {
				imeService.editorState.setKeymap(keyData[0]);
				imeService.imeController.handleAction(3);
				imeService.imeController.update();
			}
			break;
		// 子键盘右键
		case 4:
			AppState.settings.incrementShort(1700);
			if ((keyData[5] & 1) != 0) {
				imeService.editorState.setKeymap(keyData[0]);
				imeService.imeController.handleAction(3);
				imeService.imeController.update();
			}
			break;
		}
	}



	/**
	 * 对面板进行自定义绘制
	 * 
	 * @param canvas 绘图Canvas    
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		int margin, top, delX;
        int fontSize;
        Rect rect;       
		// 仅在矩形区域为空，即第一次时生成矩形
		if (mainRect.isEmpty()) {
			// 计算第一级键盘矩形信息
			margin = (AppState.clipRight - AppState.clipLeft - itemCount2 * itemWidth2) >> 1;
			delX = AppState.clipLeft + margin;
			if (AppState.floatingMode) {
				top = AppState.screenHeight - scrollY - AppState.barHeight - (AppState.displayHeight - AppState.clipRect.top);
			} else {
				top = AppState.screenHeight - scrollY - AppState.clipRect.top;
			}
			mainRect.set(delX, top - itemHeight2, delX + itemCount2 * itemWidth2, top);
			// 计算第二级键盘矩形信息
			if (labels != null) {
				delX = AppState.clipLeft;
                if (AppState.floatingMode) {
                    if (AppState.clipRect.bottom < AppState.displayHeight - AppState.bottomInset) {
                        top = AppState.screenHeight - AppState.barHeight - scrollY - AppState.bottomInset;
                    } else {
                        top = AppState.screenHeight - scrollY - AppState.barHeight;
                    }
                } else {
                    top = AppState.screenHeight - scrollY - AppState.clipRect.bottom;
                }
				// The panel is twice subWidth wide from clipLeft and reaches down to screenHeight
				// - scrollY.
				subRect = new Rect(delX, top, delX + subWidth * 2, AppState.screenHeight - scrollY);
			}
		}
		// 绘制背景图片
		backgroundPatch2.draw(canvas, mainRect);
		// Each divider is a pair of one-pixel lines in colors[0] and colors[1] between
		// neighbouring items, two pairs for three items.
		for (int i = 0; i < itemCount2 - 1; i++) {
			linePaint.setColor(colors[0]);
			canvas.drawLine(mainRect.left + itemWidth2 * (i + 1), mainRect.top + 8,
					mainRect.left + itemWidth2 * (i + 1), mainRect.bottom - 12, linePaint);
			linePaint.setColor(colors[1]);
			canvas.drawLine(mainRect.left + itemWidth2 * (i + 1) + 1, mainRect.top + 8,
					mainRect.left + itemWidth2 * (i + 1) + 1, mainRect.bottom - 12, linePaint);
		}
		// 绘制箭头
		canvas.drawBitmap(arrowBitmap3, AppState.clipRect.centerX() - arrowBitmap3.getWidth() / 2,
				mainRect.bottom - 3, null);
        // Starts one item left of mainRect because the loop shifts it right before each use, so
        // item 0 lands at mainRect.left.
        rect = new Rect(mainRect.left - itemWidth2, mainRect.top, mainRect.left, mainRect.bottom);
        fontSize = (int)(18 * AppState.density);
        textPaint.setTextSize(fontSize);
		textPaint.setColor(colors[4]);
		for (int i = 0; i < itemCount2; i++) {
			rect.left += itemWidth2;
			rect.right += itemWidth2;
			if (pressedIndex2 == i) {
				Rect hlRect = new Rect(rect);
				hlRect.left += AppState.padding;
				hlRect.right -= AppState.padding;
				hlRect.top += AppState.padding;
				hlRect.bottom -= AppState.padding;
				highlightPatch.draw(canvas, hlRect);
			}
            // The paint's alignment centres the text horizontally, and the baseline sits half a
            // font size below the centre line to centre it vertically.
            canvas.drawText(labels[i + 1], rect.centerX(),
                    rect.centerY() + (fontSize >> 1) - AppState.padding, textPaint);
		}
		// 绘制子键盘
		if (keyData[4] > 0 && !(subRect == null || subRect.isEmpty())) {
			backgroundPatch2.draw(canvas, subRect);
			// 绘制分割线
			linePaint.setColor(colors[0]);
			canvas.drawLine(subRect.left + subWidth, subRect.top + 4, subRect.left + subWidth, subRect.bottom - 4,
					linePaint);
			linePaint.setColor(colors[1]);
			canvas.drawLine(subRect.left + subWidth + 1, subRect.top + 4, subRect.left + subWidth + 1,
					subRect.bottom - 4, linePaint);
			int bitHeight;
			int tableWidth = (subRect.width() >> 1) - (AppState.padding << 1);
			int tH = subRect.height() - (AppState.padding << 1);
			textPaint.setTextSize(textSize);
			bitHeight = (int) (122 * AppState.density);
			byte mode = 0;
			// Picks the frame height: 122 times density if it fits the padded height, else the
			// whole padded height if 84 fits, else 48 with mode 1. At density 1, tH 100 gives 100
			// and mode 0; tH 60 gives 48 and mode 1.
			if (bitHeight > tH) {
				bitHeight = (int) (84 * AppState.density);
				if (bitHeight > tH) {
					bitHeight = (int) (48 * AppState.density);
					mode = 1;
				} else {
					bitHeight = tH;
				}
			}
			rect = new Rect();
			rect.top = subRect.centerY() - (bitHeight >> 1);
			rect.bottom = rect.top + bitHeight;
			int width = (int) (196 * AppState.density);
			if (mode == 1) {
				width = (width > tableWidth) ? tableWidth : width;
			} else {
				width = (int) (122 * AppState.density);
			}
			// Centres each frame in its half: the left one on a quarter of the panel width, the
			// right one shifted by half the width.
			rect.left = subRect.left + (subRect.width() >> 2) - (width >> 1);
			rect.right = rect.left + width;

			// 绘制左键
			drawSubItem(canvas, rect, 0, mode);
			// 绘制右键
			rect.offset(subRect.width() >> 1, 0);
			drawSubItem(canvas, rect, 1, mode);

		}
	}

	/**
	 * 绘制子键盘具体按键
	 * 
	 * @param canvas   绘图Canvas
	 * @param rect     坐标信息
	 * @param delX     确定绘子键盘左右按键
	 * @param vertical 绘图方式
	 */
	private final void drawSubItem(Canvas canvas, Rect rect, int delX, byte vertical) {
		int poff = 0, bitHeight , top , left ;
		int height=0;
		// Indices 3 and 4 belong to the panel, so delX + 3 is this side's pressed index.
		if (pressedIndex2 == delX + 3) {
			Rect hlRect = new Rect(rect);
			hlRect.left += AppState.padding;
			hlRect.right -= AppState.padding;
			hlRect.top += AppState.padding;
			hlRect.bottom -= AppState.padding;
			highlightPatch.draw(canvas, hlRect, bitmapPaint);
		}
		boolean selected = (keyData[4 + delX] & 1) == 0;
		if(selected) {
			selectedPatch.draw(canvas, rect);
		} else {
			unselectedPatch.draw(canvas, rect);
		}
        Bitmap bitmap = delX == 0 ? leftIcon : rightIcon;
		// Mode 0 stacks the icon above its label and centres the pair vertically; the icon slot is
		// at least 48 times density tall.
		if (vertical == 0) {			
			bitHeight = (int) (48 * AppState.density);
			if (bitHeight < bitmap.getHeight()) {
				bitHeight = bitmap.getHeight();
			}
			top = rect.top + ((rect.height() - bitHeight - textSize - height) >> 1);
			left = rect.centerX() - (bitmap.getWidth() >> 1);
            height = 0;
		} else {
			bitHeight = bitmap.getHeight();
			top = rect.centerY() - (bitHeight >> 1);
			poff = (int) textPaint.measureText(labels[delX + 6]);
			// Mode 1 puts icon and label in a row and splits the spare width into three equal
			// gaps: a 196 frame, a 48 icon and 70 of text give a gap of 26.
			height = (rect.width() - bitmap.getWidth() - poff) / 3;
			left = rect.left + height;
		}
        canvas.drawBitmap(bitmap, left, top, bitmapPaint);
		if (vertical == 0) {
			left = rect.centerX();
			top += bitHeight + height + textSize;
		} else {
			// The paint centres text, so x is the label's midpoint: left + 48 + 26 + 35 in the
			// example.
			left = (poff >> 1) + left + bitmap.getWidth() + height;
			top = rect.centerY() + (textSize >> 1);
		}
        // colors[2] and colors[3] hold the per-side label colours, and labels[6] and [7] the
        // combined mode and layout names.
        textPaint.setColor(colors[delX + 2]);
		canvas.drawText(labels[delX + 6], left, top- AppState.padding, textPaint);
	}
}
