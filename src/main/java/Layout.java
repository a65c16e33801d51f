/*
 * Runs a full-screen menu made of a header label with an optional icon, a vertically scrolling
 * list of MenuItem rows and two soft-key slots; load builds it from a numbered record in the "/m"
 * resource. Keys move the selection, cycle multi-frame rows or fire an action. Action 1 opens
 * another Layout, any other action goes through GameController.send, and later keys wait until
 * that request is handled. A loaded layout mirrors its selection and scroll into static per-slot
 * arrays, so initStorage must run first and slots must be below 9.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Layout extends BaseCanvas {

	// ─── Static state ─────────────────────────────────────────────────────
	public static int upIcon = -1;
	public static int downIcon = -1;
	/**
	 * Optional shared hook: it paints a per-slot background before the header and is told about
	 * each loaded layout.
	 */
	private static GameState listener = null;
	private static int[] savedSelection;
	private static int[] savedScroll;

	// ─── Instance state ───────────────────────────────────────────────────
	private int slot = -1;
	private String label;
	private int labelWidth;
	private int iconId;
	private int marqueeTicks = 0;
	private int marqueeOffset = 0;
	private int marqueeDir = 1;
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/**
	 * Index 0 and 1 are the two soft keys. An action of 0 means the selected row's action is used
	 * instead.
	 */
	private int[] keyActions = new int[2];
	private int[] keyParams = new int[2];
	private String[] keyLabels = new String[2];
	private boolean[] keyEnabled = new boolean[2];
	private Vector items = new Vector();
	public int selected = -1;
	private int scrollY = 0;
	/**
	 * Holds the result of the last GameController.send. onKey ignores keys while
	 * GameController.isHandled is false for it.
	 */
	private int pendingRequest = -1;

	// Layout dimensions
	private int top;
	public int headerHeight;
	private boolean highlighted = false;
	public int footerHeight;
	private boolean showFooterBar = false;
	private int marginLeft;
	private int listTop;
	private int listWidth;
	private int listHeight;
	public int scrollbarX;

	// ─── Static initialisation ────────────────────────────────────────────
	public static final void initStorage() {
		savedSelection = new int[9];
		savedScroll = new int[9];
	}

	public Layout(final String label, final int iconId) {
		this.setLabel(label, iconId);
		this.invalidate(2);
	}

	// ─── Layout ───────────────────────────────────────────────────────────
	private final void layout() {
		// Footer height is the medium monospace font height plus 4, and the header is a fixed 60
		// px. On a 240×320 screen with a 16 px font this gives listTop 71, listWidth 230,
		// listHeight 218 and scrollbarX 226; load uses scrollbarX as the width of row text.
		this.footerHeight = -1;
		if (this.footerHeight == -1) {
			this.footerHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 4;
		}
		this.headerHeight = 60;
		if (this.headerHeight == -1) {
			this.headerHeight = this.font.getHeight() + 4;
			if (this.iconId != -1) {
				this.headerHeight = Math.max(this.headerHeight, ResourceLoader.getFrameValue(this.iconId, 3));
			}
		}
		this.top = 0;
		this.marginLeft = 5;
		this.listTop = this.top + 11 + this.headerHeight;
		// A negative width or height is read as an inset from the screen edge: -5 leaves 5 px on
		// the right, and -11 leaves 11 px above the footer.
		this.listWidth = -5;
		if (this.listWidth < 0) {
			this.listWidth = BaseCanvas.screenWidth - this.marginLeft + this.listWidth;
		}
		this.listHeight = -11;
		if (this.listHeight < 0) {
			this.listHeight = BaseCanvas.screenHeight - this.footerHeight - this.listTop + this.listHeight;
		}
		this.scrollbarX = this.listWidth - 4;
	}

	// ─── Item management ──────────────────────────────────────────────────
	public final int addEntry(final TextBlock[] frames, final int kind, final int actionType, final int actionParam) {
		final MenuItem item = new MenuItem();
		item.frames = frames;
		item.kind = (byte) kind;
		item.actionType = (short) actionType;
		item.actionParam = (short) actionParam;
		this.items.addElement(item);
		final int idx = this.items.size() - 1;
		if (this.selected == -1) {
			this.selectIndex(idx);
		}
		return idx;
	}

	public final int addSingleFrame(final TextBlock frame) {
		return this.addEntry(new TextBlock[] { frame }, 0, -1, -1);
	}

	public final int addFrameAction(final TextBlock frame, final int actionType) {
		return this.addEntry(new TextBlock[] { frame }, 1, actionType, -1);
	}

	/**
	 * When the selected row is removed, the nearest selectable row above is preferred, then the
	 * nearest one below. The index below is found before removal and so is one too high, and the
	 * shift after removeElementAt corrects it.
	 */
	public final void removeItem(final int index) {
		if (this.selected == index) {
			if (this.items.size() == 1) {
				this.selectIndex(-1);
			} else {
				this.selectIndex(this.findPrevSelectable(this.selected));
				if (this.selected == -1) {
					this.selectIndex(this.findNextSelectable(index));
				}
			}
		}
		this.items.removeElementAt(index);
		if (this.selected != -1) {
			if (this.selected > index) {
				this.selectIndex(this.selected - 1);
			} else {
				this.clampScroll();
			}
		}
	}

	/**
	 * An unselectable index is ignored and keeps the old selection, but key labels and scroll are
	 * still refreshed; -1 clears the selection.
	 */
	public final void selectIndex(final int index) {
		if (index != -1) {
			if (this.isSelectable(index)) {
				this.selected = index;
				if (this.slot != -1) {
					savedSelection[this.slot] = index;
				}
				this.invalidate(2);
			}
		} else {
			this.selected = -1;
		}
		this.refreshKeys();
		this.clampScroll();
	}

	public final void setLabel(final String label, final int iconId) {
		this.label = label;
		this.labelWidth = this.font.stringWidth(this.label);
		this.iconId = iconId;
		this.layout();
	}

	public final void setKeyAction(final int slot, final String label, final int actionType, final int actionParam) {
		this.keyActions[slot] = actionType;
		this.keyParams[slot] = actionParam;
		this.keyLabels[slot] = label;
		this.keyEnabled[slot] = true;
		this.refreshKeys();
	}

	private void refreshKeys() {
		for (int i = 0; i < 2; ++i) {
			this.setSoftKeyLabel(this.keyLabels[i], i);
		}
	}

	public final boolean isSelectable(final int index) {
		return index >= 0 && index < this.items.size() && ((MenuItem) this.items.elementAt(index)).kind != 0;
	}

	// ─── Item accessors ───────────────────────────────────────────────────
	public final int getFrameIndex(final int index) {
		return ((MenuItem) this.items.elementAt(index)).frameIndex;
	}

	public final void setFrameIndex(final int index, final int frameIndex) {
		((MenuItem) this.items.elementAt(index)).frameIndex = frameIndex;
	}

	public final void replaceFrameText(final int index, final String text) {
		final MenuItem item = (MenuItem) this.items.elementAt(index);
		// Keeps the width, alignment and icon of the first frame and swaps only its text. Other
		// frames of a kind 2 row are left as they are.
		item.frames[0] = new TextBlock(text, item.frames[0].width, item.frames[0].alignment, item.frames[0].icon);
	}

	// ─── Layout helpers ───────────────────────────────────────────────────
	private int itemOffset(final int index) {
		int y = 0;
		for (int i = 0; i < index; ++i) {
			y += this.frameHeight((MenuItem) this.items.elementAt(i)) + 2;
		}
		return y;
	}

	private int itemEnd(final int index) {
		final MenuItem item = (MenuItem) this.items.elementAt(index);
		return this.itemOffset(index) + this.frameHeight(item);
	}

	/**
	 * Uses the height of the frame currently shown plus 4 px, so a kind 2 row can change height as
	 * its frames cycle.
	 */
	private int frameHeight(final MenuItem item) {
		return item.frames[item.frameIndex].height + 4;
	}

	private int findPrevSelectable(final int index) {
		for (int i = index - 1; i >= 0; --i) {
			if (this.isSelectable(i)) {
				return i;
			}
		}
		return -1;
	}

	private int findNextSelectable(final int index) {
		for (int i = index + 1; i < this.items.size(); ++i) {
			if (this.isSelectable(i)) {
				return i;
			}
		}
		return -1;
	}

	// ─── Scrolling ────────────────────────────────────────────────────────
	private void pageUp() {
		// Moves up one row if the previous selectable row is in view or its bottom lies within 20
		// px above the view. Otherwise it scrolls 20 px without changing the selection, so tall
		// unselectable content is paged through in steps. Scroll never goes below 0.
		if (this.items.size() == 0) {
			return;
		}
		final int prev = this.findPrevSelectable(this.selected);
		int newScroll = this.scrollY;
		if (prev == -1) {
			newScroll -= 20;
		} else {
			final int top = this.itemOffset(prev);
			final int bottom = this.itemEnd(prev);
			if (newScroll <= top) {
				this.selectIndex(prev);
			} else if (bottom > newScroll - 20) {
				this.selectIndex(prev);
				newScroll = this.scrollY;
			} else {
				newScroll -= 20;
			}
		}
		if (newScroll < 0) {
			newScroll = 0;
		}
		this.scrollY = newScroll;
	}

	private void pageDown() {
		if (this.items.size() == 0) {
			return;
		}
		// Mirror of pageUp. With listHeight 218 and scrollY 0, a next row ending at 150 is simply
		// selected. One starting at 230, which is before 238, is selected and scrolled into view.
		// One starting at 300 only scrolls 20 px.
		final int next = this.findNextSelectable(this.selected);
		int newScroll = this.scrollY;
		if (next == -1) {
			newScroll += 20;
		} else {
			final int top = this.itemOffset(next);
			final int bottom = this.itemEnd(next);
			if (newScroll + this.listHeight > bottom) {
				this.selectIndex(next);
			} else if (top < newScroll + this.listHeight + 20) {
				this.selectIndex(next);
				newScroll = this.scrollY;
			} else {
				newScroll += 20;
			}
		}
		// Caps scroll so the last row's bottom meets the list's bottom, or sets it to 0 when all
		// rows fit.
		final int totalEnd = this.itemEnd(this.items.size() - 1);
		if (totalEnd <= this.listHeight) {
			newScroll = 0;
		} else if (newScroll > totalEnd - this.listHeight) {
			newScroll = totalEnd - this.listHeight;
		}
		this.scrollY = newScroll;
	}

	/**
	 * Scrolls the least amount that brings the selected row's top, or else its bottom, into view.
	 * Nothing happens when no row is selected.
	 */
	private void clampScroll() {
		if (this.selected == -1) {
			return;
		}
		final int top = this.itemOffset(this.selected);
		final int bottom = this.itemEnd(this.selected);
		if (top < this.scrollY) {
			this.scrollY = top;
		} else if (bottom > this.scrollY + this.listHeight) {
			this.scrollY = bottom - this.listHeight;
		}
		if (this.slot != -1) {
			savedScroll[this.slot] = this.scrollY;
		}
	}

	// ─── Key handling ─────────────────────────────────────────────────────
	@Override
	public final void onKey(final int key) {
		// Ignores all input while GameController has not yet handled the request from the last
		// send.
		if (!GameController.isHandled(this.pendingRequest)) {
			return;
		}
		MenuItem item = (this.selected != -1) ? ((MenuItem) this.items.elementAt(this.selected)) : null;
		// A disabled row behaves like no row: it cannot cycle its frames or supply its action.
		if (item != null && !item.enabled) {
			item = null;
		}
		final byte kind = (item != null) ? item.kind : -1;
		int actionType = -1;
		int actionParam = -1;
		switch (key) {
		// Keys 1 and 2 page up and down. Keys 3 and 4 step a kind 2 row's frame back or forward,
		// wrapping around, and fire the row's action.
		case 1: {
			this.pageUp();
			break;
		}
		case 2: {
			this.pageDown();
			break;
		}
		case 3: {
			if (kind == 2) {
				--item.frameIndex;
				if (item.frameIndex < 0) {
					item.frameIndex = item.frames.length - 1;
				}
				actionType = item.actionType;
				actionParam = item.actionParam;
			}
			break;
		}
		case 4: {
			if (kind == 2) {
				++item.frameIndex;
				if (item.frameIndex >= item.frames.length) {
					item.frameIndex = 0;
				}
				actionType = item.actionType;
				actionParam = item.actionParam;
			}
			break;
		}
		case 5:
		case 6:
		case 7:
		case 31: {
			int keySlot;
			// Keys 6 and 31 use soft-key slot 1, and keys 5 and 7 use slot 0, which also advances
			// a kind 2 row like key 4. A slot whose action is 0 falls back to the row's action,
			// and a slot never set does nothing.
			if (key == 6) {
				keySlot = 1;
			} else if (key == 31) {
				keySlot = 1;
			} else {
				keySlot = 0;
				// Fire key uses key slot 0; kind==2 advances the frame index first
				if (kind == 2) {
					++item.frameIndex;
					if (item.frameIndex >= item.frames.length) {
						item.frameIndex = 0;
					}
				}
			}
			if (this.keyEnabled[keySlot]) {
				if (this.keyActions[keySlot] != 0) {
					actionType = this.keyActions[keySlot];
					actionParam = this.keyParams[keySlot];
				} else if (item != null) {
					actionType = item.actionType;
					actionParam = item.actionParam;
				}
			}
			break;
		}
		}
		// An actionType of -1 means there is nothing to do. Action 1 replaces the canvas with the
		// layout at slot actionParam without sending a request.
		if (actionType != -1) {
			if (actionType == 1) { // open another layout
				GameController.showCanvas(load(actionParam));
				return;
			}
			this.pendingRequest = GameController.send(actionType, this);
		}
	}

	@Override
	public final void unsupportedEvent(final int keycode, final int type, final char ch) {
		throw new RuntimeException("Unsupported operation");
	}

	// ─── Marquee ─────────────────────────────────────────────────────────
	@Override
	public final void tick(final int dt) {
		// Only a label wider than the space after the icon scrolls. It pauses 3 s, moves 20 px per
		// second until the hidden part shows, then reverses. A 300 px label in 236 px overflows by
		// 64, so each sweep ends 3.2 s after its pause.
		final int iconW = (this.iconId != -1) ? (ResourceLoader.getFrameValue(this.iconId, 2) + 2) : 0;
		final int textMaxW = BaseCanvas.screenWidth - 4 - iconW;
		if (textMaxW < this.labelWidth) {
			if (this.marqueeTicks >= 3000) {
				if (this.marqueeDir > 0) {
					this.marqueeOffset = (this.marqueeTicks - 3000) * 20 / 1000;
					if (this.marqueeOffset > this.labelWidth - textMaxW) {
						this.marqueeOffset = this.labelWidth - textMaxW;
						this.marqueeTicks = 0;
						this.marqueeDir = -1;
					}
				} else {
					this.marqueeOffset = this.labelWidth - textMaxW - (this.marqueeTicks - 3000) * 20 / 1000;
					if (this.marqueeOffset <= 0) {
						this.marqueeOffset = 0;
						this.marqueeTicks = 0;
						this.marqueeDir = 1;
					}
				}
			}
			this.marqueeTicks += dt;
		}
	}

	// ─── Rendering ────────────────────────────────────────────────────────
	@Override
	public final void paint(final Graphics g) {
		// Draws from back to front: background and listener layer, header band, icon, label,
		// footer bar, arrows, then the rows under the list clip.
		g.setColor(0);
		g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		if (listener != null) {
			listener.paintSlot(g, this.slot);
		}
		if (this.highlighted) {
			g.setColor(4473924); // 0x444444
			g.fillRect(0, 0, BaseCanvas.screenWidth, this.headerHeight);
		}
		int iconW = 0;
		if (this.iconId != -1) {
			iconW = ResourceLoader.getFrameValue(this.iconId, 2) + 2;
			ResourceLoader.drawFrame(2 + ResourceLoader.getFrameValue(this.iconId, 4), this.top + 2 + ResourceLoader.getFrameValue(this.iconId, 5), this.iconId, g);
		}
		final int textX = 2 + iconW;
		final int textMaxW = BaseCanvas.screenWidth - 4;
		g.setFont(this.font);
		g.setClip(textX, this.top, textMaxW - iconW, this.headerHeight);
		// A label that fits with no icon is centred; otherwise it is left-aligned and shifted by
		// marqueeOffset. A black copy 1 px down-right serves as a shadow.
		if (this.labelWidth <= textMaxW && this.iconId == -1) {
			g.setColor(0);
			g.drawString(this.label, (BaseCanvas.screenWidth >> 1) + 1, this.top + 2 + 1, Graphics.TOP | Graphics.HCENTER);
			g.setColor(16777215);
			g.drawString(this.label, BaseCanvas.screenWidth >> 1, this.top + 2, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.setColor(0);
			g.drawString(this.label, textX - this.marqueeOffset + 1, this.top + 2 + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(16777215);
			g.drawString(this.label, textX - this.marqueeOffset, this.top + 2, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		if (this.showFooterBar) {
			g.setColor(16752800); // 0xFFA0A0
			g.fillRect(0, BaseCanvas.screenHeight - this.footerHeight, BaseCanvas.screenWidth, this.footerHeight);
		}
		// The up arrow appears once the list is scrolled, and the down arrow while the last row
		// still ends below the view. Both are centred on the list, just above and just below it.
		if (upIcon != -1 && this.scrollY > 0) {
			final int upX = ResourceLoader.getFrameValue(upIcon, 4) - (ResourceLoader.getFrameValue(upIcon, 2) >> 1);
			final int upY = ResourceLoader.getFrameValue(upIcon, 5) - ResourceLoader.getFrameValue(upIcon, 3);
			ResourceLoader.drawFrame(upX + (this.marginLeft + (this.listWidth >> 1)), upY + (this.listTop - 2), upIcon, g);
		}
		if (downIcon != -1 && !this.items.isEmpty() && this.scrollY < this.itemEnd(this.items.size() - 1) - this.listHeight) {
			final int downX = ResourceLoader.getFrameValue(downIcon, 4) - (ResourceLoader.getFrameValue(downIcon, 2) >> 1);
			final int downY = ResourceLoader.getFrameValue(downIcon, 5);
			ResourceLoader.drawFrame(downX + (this.marginLeft + (this.listWidth >> 1)), downY + (this.listTop + this.listHeight + 2), downIcon, g);
		}
		// This clip is still set when paint returns.
		g.setClip(this.marginLeft, this.listTop, this.listWidth, this.listHeight);
		for (int i = 0; i < this.items.size(); ++i) {
			final MenuItem item = (MenuItem) this.items.elementAt(i);
			final int itemTop = this.itemOffset(i);
			// Rows are in order, so the first row starting below the view ends drawing. Rows
			// partly above the view are still drawn, and the clip trims them.
			if (itemTop > this.scrollY + this.listHeight) {
				return;
			}
			final int itemBottom = itemTop + this.frameHeight(item);
			if (itemBottom >= this.scrollY) {
				final int ix = this.marginLeft;
				final int iy = this.listTop + itemTop - this.scrollY;
				int color;
				// Each combination of enabled and selected state gets its own colour.
				if (item.enabled) {
					color = (i == this.selected) ? 16777215 : 9277539;
				} else {
					color = (i == this.selected) ? 7668480 : 4803370;
				}
				// The shadow is drawn in black 1 px down and right with the icon hidden. The row
				// is then drawn in its colour with the icon, which leaves iconVisible true.
				g.setColor(0);
				item.frames[item.frameIndex].iconVisible = false;
				item.frames[item.frameIndex].draw(g, ix + 2 + 1, iy + 2 + 1);
				g.setColor(color);
				item.frames[item.frameIndex].iconVisible = true;
				item.frames[item.frameIndex].draw(g, ix + 2, iy + 2);
			}
		}
	}

	// ─── Static helpers ───────────────────────────────────────────────────
	public static final void setListener(final GameState gameState) {
		listener = gameState;
	}

	/**
	 * Load the layout stored at the given slot of the "/m" resource.
	 */
	public static final Layout load(final int slot) {
		// Read before parsing, because adding rows auto-selects the first selectable row and
		// overwrites savedSelection[slot]. The arrays start at 0, so a slot never visited restores
		// row 0 if it is selectable, and otherwise keeps the first selectable row.
		final int savedSel = savedSelection[slot];
		DataInputStream in = null;
		try {
			in = new DataInputStream(
					GameController.midlet.getClass().getResourceAsStream("/m"));
			Layout out = null;
			@SuppressWarnings("unused") final int magic = in.readInt();
			// Records are sequential, so every earlier slot is parsed just to skip it. A missing
			// slot hits end of stream, the stream is closed and load returns null.
			for (int i = 0; i <= slot; ++i) {
				final boolean createObj = i == slot;
				// Each record holds a title string id, an icon id, an unused int, a key count, the
				// key entries, a row count and the rows.
				final short frameId = in.readShort();
				final short iconId = in.readShort();
				@SuppressWarnings("unused") final int height = in.readInt();
				if (createObj) {
					out = new Layout(ResourceLoader.getString(frameId), iconId);
					out.slot = slot;
				}
				final int numKeys = in.readInt();
				for (int j = 0; j < numKeys; ++j) {
					// Each key entry is a 1-based slot byte followed by three shorts: label string
					// id, action and parameter.
					int keyIdx = in.readByte();
					final short keyFrameId = in.readShort();
					final short keyAction = in.readShort();
					final short keyParam = in.readShort();
					--keyIdx;
					if (createObj) {
						out.setKeyAction(keyIdx, ResourceLoader.getString(keyFrameId), keyAction, keyParam);
					}
				}
				final short numItems = in.readShort();
				for (int k = 0; k < numItems; ++k) {
					final byte kind = in.readByte();
					// Only kind 2 rows store a frame count, and they store no action parameter, so
					// theirs is -1. Other rows have one frame and one parameter.
					final short numFrames = (kind != 2) ? 1 : in.readShort();
					final TextBlock[] frames = new TextBlock[numFrames];
					for (int f = 0; f < numFrames; ++f) {
						final short textId = in.readShort();
						final short itemIconId = in.readShort();
						final int align = in.readInt();
						if (createObj) {
							final int[] iconArr = (itemIconId != -1) ? new int[] { itemIconId } : null;
							frames[f] = new TextBlock(ResourceLoader.getString(textId), out.scrollbarX, align, iconArr);
						}
					}
					final short actionType = in.readShort();
					final short actionParam = (kind != 2) ? in.readShort() : -1;
					if (createObj) {
						out.addEntry(frames, kind, actionType, actionParam);
					}
				}
			}
			in.close();
			// Restores the saved selection only after all rows exist, so that isSelectable can
			// accept it.
			out.selectIndex(savedSel);
			if (listener != null) {
				listener.onLayoutLoaded(out, slot);
			}
			return out;
		} catch (IOException ex) {
			try {
				in.close();
			} catch (IOException closeEx) {
			}
			return null;
		}
	}
}
