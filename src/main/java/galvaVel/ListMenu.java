/*
 * A scrolling text list of up to 30 rows. setup stores the layout and builds five frame source
 * rectangles, and addItem appends rows. drawItems and drawItemsAt first move scrollOffset so the
 * highlighted row stays inside the window, then draw each visible row as a framed strip, with a
 * highlight bar on the chosen row and its text greyed when its flag is 0. reset blanks the strings
 * and clear sets them to null.
 */
package galvaVel;

import app.battle.Context;
import app.render.ImageCell;
import app.render.Rect;
import app.render.Renderer3D;

final class ListMenu extends MenuPanel {
	String[] items = new String[30];
	int itemCount3;
	int maxRows;
	int visibleRows;
	ImageCell origin = new ImageCell(0, 0);
	int rowSpacing;
	byte[] flags = new byte[30];
	int columnX;
	int scrollOffset;
	Rect[] frames = new Rect[5];
	
	ListMenu(Context a_context) {
		super(a_context);
	}
	
	/**
	 * Returns true because every item is set to "" just before the null check. fontSize is stored
	 * as columnX, the row width used by both frame drawers.
	 */
	final boolean setup(ImageCell pos, int maxRows, int rowSpacing, int fontSize) {
	  	boolean bool = true;
		this.visibleRows = 0;
	  	this.maxRows = maxRows;
	  	this.origin = pos;
	  	this.rowSpacing = rowSpacing;
	  	this.columnX = fontSize;
	  	this.scrollOffset = 0;
	  	for (int i = 0; i < 30; i++) {
	  		this.flags[i] = 0;
	  		this.items[i] = null;
	  		this.items[i] = "";
	  		if (this.items[i] == null) {
	  			bool = false;
	  		}
	  	}
	  	// Five source rectangles of four ints each (x, y, width, height): 0 to 2 are the left cap,
	  	// stretched middle and right cap of a row, and 3 and 4 are the highlight's middle and
	  	// ends.
	  	int[] rc = new int[] {
	  		80, 32, 16, 16,
	  		92, 32, 8, 16,
	  		96, 32, 16, 16,
	  		80, 0, 32, 32,
	  		112, 0, 8, 16};
	  	for (int i = 0; i < 5; i++) {
	  		this.frames[i] = new Rect();
	  		this.frames[i].x = rc[i*4];
	  		this.frames[i].y = rc[i*4+1];
	  		this.frames[i].width = rc[i*4+2];
	  		this.frames[i].height = rc[i*4+3];
	  	}
	  	return bool;
	}
	
	/**
	 * Only non-null slots are blanked, so after clear() the items stay null until addItem or setup
	 * refills them.
	 */
	final void reset() {
		for (int i = 0; i < 30; i++) {
			if (this.items[i] != null) {
				this.items[i] = "";
			}
		}
		this.itemCount3 = 0;
		this.visibleRows = 0;
		this.scrollOffset = 0;
		ScreenText.setLabels(this.canvas.view.renderer, "", "");
	}
	
	final void clear() {
		for (int i = 0; i < 30; i++) {
			this.items[i] = null;
		}
		System.gc();
	}
	
	/**
	 * Items past 30 are dropped. visibleRows is the smaller of itemCount3 and maxRows: with
	 * maxRows 5, adding a 7th item leaves it at 5.
	 */
	final void addItem(String s) {
		if (this.itemCount3 < 30) {
			this.items[this.itemCount3] = s;
			this.flags[this.itemCount3] = 1;
			this.itemCount3++;
			this.visibleRows = this.itemCount3;
			if (this.maxRows < this.itemCount3) {
				this.visibleRows = this.maxRows;
			}
		}
	}
	
	final void drawItems(int highlight) {
	  	int x = 0;
		int y = 0;
		Rect r = new Rect(65, 1, 16, 16);
	  	// Scrolling applies only when there are more items than rows. Example with 8 items, 5 rows
	  	// and offset 0: highlight 4 gives offset 1, so one row shows below it. Highlight 7 gives
	  	// 4, which would run past the end, so it drops to 3 and the highlight sits on the last
	  	// row. Moving up to a highlight at or above the offset sets it to highlight - 1, clamped
	  	// at 0.
	  	if (this.maxRows < this.itemCount3) {
	  		if (highlight >= this.visibleRows + this.scrollOffset - 1) {
	  			this.scrollOffset = highlight - (this.visibleRows - 2);
	  			if (this.scrollOffset + this.visibleRows > this.itemCount3) {
	  				this.scrollOffset = highlight - (this.visibleRows - 1);
	  			}
	  		} else if (highlight <= this.scrollOffset) {
	  			this.scrollOffset = highlight - 1;
	  			if (this.scrollOffset < 0) {
	  				this.scrollOffset = 0;
	  			}
	  		}
	  	}
	  	// Each row steps down rowSpacing + 16 pixels. items and flags are read at i +
	  	// scrollOffset, so that sum must stay below 30.
	  	for (int i = 0; i < this.visibleRows; i++) {
	  		drawHorizontalFrame(this.origin.srcX, this.origin.srcY + y, this.columnX, 16);
	  		if (i + this.scrollOffset == highlight) {
	  			drawVerticalFrame(this.origin.srcX + 3, this.origin.srcY + y, this.columnX + 8, 16);
	  		}
	  		int color;
			int r1 = 255, g1 = 255, b1 = 255;
	  		if (this.flags[i + this.scrollOffset] == 0) {
	  			r1 = g1 = b1 = 128;
	  		}
	  		
			color = Renderer3D.packRgb(r1, g1, b1);
	  		drawText(this.origin.srcX + 0xE,
	  			this.origin.srcY + y + 2 + 9,
	  			this.items[i + this.scrollOffset],
	  			color, 0);
	  		y += this.rowSpacing + 16;
	  	}
	}
	
	final void drawItemsAt(int highlight, ImageCell a_offs) {
	  	int x = 0;
		int y = 0;
		Rect r = new Rect(65, 1, 16, 16);
	  	if (this.maxRows < this.itemCount3) {
	  		if (highlight >= this.visibleRows + this.scrollOffset - 1) {
	  			this.scrollOffset = highlight - (this.visibleRows - 2);
	  			if (this.scrollOffset + this.visibleRows > this.itemCount3) {
	  				this.scrollOffset = highlight - (this.visibleRows - 1);
	  			}
	  		} else if (highlight <= this.scrollOffset) {
	  			if (this.maxRows < this.itemCount3) {
	  				this.scrollOffset = highlight - 1;
	  				if (this.scrollOffset < 0) {
	  					this.scrollOffset = 0;
	  				}
	  			}
	  		}
	  	}
	  	// Scroll arrows use the same 16x16 cell r, passed with argument 0 when rows are hidden
	  	// above and 2 on the last row when rows are hidden below.
	  	if (this.scrollOffset > 0 && this.itemCount3 > this.maxRows) {
	  		drawRegion(1, this.origin.srcX + this.columnX + a_offs.srcX,
	  			this.origin.srcY + 1 + a_offs.srcY, 16, 16, r, 0);
	  	}
	  	if (this.scrollOffset < this.itemCount3 - this.visibleRows && this.itemCount3 > this.maxRows) {
	  		y = (this.rowSpacing + 16) * (this.maxRows - 1);
	  		drawRegion(1, this.origin.srcX + this.columnX + a_offs.srcX,
	  			this.origin.srcY + y - 2 + a_offs.srcY, 16, 16, r, 2);
	  	}
	  	y = 0;
	  	for (int i = 0; i < this.visibleRows; i++) {
	  		drawHorizontalFrame(this.origin.srcX + a_offs.srcX,
	  			this.origin.srcY + y + a_offs.srcY, this.columnX, 16);
	  		if (i + this.scrollOffset == highlight) {
	  			drawVerticalFrame(this.origin.srcX + 3 + a_offs.srcX,
	  				this.origin.srcY + y + a_offs.srcY, this.columnX + 8, 16);
	  		}
	  		int color;
			int r1 = 255, g1 = 255, b1 = 255;
	  		if (this.flags[i + this.scrollOffset] == 0) {
	  			r1 = g1 = b1 = 128;
	  		}
	  		
			color = Renderer3D.packRgb(r1, g1, b1);
	  		drawText(this.origin.srcX + 0xE + a_offs.srcX,
	  			this.origin.srcY + y + 2 + 9 + a_offs.srcY,
	  			this.items[i + this.scrollOffset],
	  			color, 0);
	  		y += this.rowSpacing + 16;
	  	}
	}
	
	/**
	 * The middle piece fills what the two 16-pixel caps leave: a colWidth of 100 draws 16 + 68 +
	 * 16.
	 */
	private void drawHorizontalFrame(int x, int y, int colWidth, int rowHeight) {
	  	int i = 0;
	  	int w = colWidth - (this.frames[0].width + this.frames[2].width);
	  	drawRegion(0, x, y, this.frames[0].width, rowHeight, this.frames[0], 0);
	  	i += this.frames[0].width;
	  	drawRegion(0, x + i, y, w, rowHeight, this.frames[1], 0);
	  	i += w;
	  	drawRegion(0, x + i, y, this.frames[2].width, rowHeight, this.frames[2], 0);
	}
	
	/**
	 * The middle width subtracts twice frames[4].height (16) and the pieces are 1 pixel apart. A
	 * columnWidth of 108 draws the ends at x and x + 86 and the middle at x + 9 with width 76.
	 */
	private void drawVerticalFrame(int x, int y, int columnWidth, int rowHeight) {
	  	int i = 0;
	  	int w = columnWidth - this.frames[4].height * 2;
	  	drawRegion(1, x, y, this.frames[4].width, rowHeight, this.frames[4], 0);
	  	i += this.frames[4].width + 1;
	  	drawRegion(1, x + i, y, w, rowHeight, this.frames[3], 0);
	  	i += w + 1;
	  	drawRegion(1, x + i, y, this.frames[4].width, rowHeight, this.frames[4], 0);
	}
	
	/**
	 * A flag of 0 greys the row's text. An index outside 0..29 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final void setFlag(int index, byte val) {
		this.flags[index] = val;
	}
	
}
