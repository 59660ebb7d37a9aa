/*
 * Holds the state of one cell in a grid that is 8 columns wide, and paints that cell on a Canvas.
 * setKind and startMove set the shown flags. markRemoved moves the old flags into pendingFlags so
 * a removal burst can play, and spawn sets targetFlags so a jewel drops in from dropRow rows
 * above. On each frame the caller takes the area to repaint from computeDirtyRect, then calls
 * drawEffects and drawOverlay. These call advance to move tick and the offset wobble, and
 * drawCell/drawJewel to paint. A non-zero fallDelay marks a running removal or drop; it goes back
 * to 0 only when pendingFlags and targetFlags are both -1 again. The shared SwipeState names the
 * dragged cell, its swap target and the selected cell.
 */
package eu.rentenor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import eu.bl.common.base.Codec;
import eu.bl.common.base.RandomSource;
import eu.bl.common.graphics.AnimSprite;
import eu.bl.common.graphics.GraphicsResources;
import eu.bl.common.graphics.SpriteSet;

public class JewelCell {
	JewelTheme theme;
	SwipeState swipe;

	/**
	 * -1 marks an empty cell: markRemoved sets it, and drawEffects paints nothing for it. The low
	 * 4 bits select the jewel sprite frame.
	 */
	int flags;
	int index;
	int x;
	int y;

	int cellSize;
	int fallDelay;
	/**
	 * Flags of a jewel being removed, with bit 0x400 set; -1 when no removal animation is pending.
	 */
	int pendingFlags;
	/**
	 * Flags of a jewel dropping into this cell; -1 when none is dropping.
	 */
	int targetFlags;
	int dropRow;
	/**
	 * Two-digit label value, -1 until setKind picks it. The low 3 bits and the value shifted right
	 * by 3 are drawn as separate digits.
	 */
	int kind;
	int phase;
	int mode;
	int offsetX;
	int offsetY;
	int shiftX;
	int shiftY;
	int tick;
	/**
	 * Random start in 0..896 that shifts this cell's 900-tick cycles, so cells do not blink in
	 * step.
	 */
	int phaseOffset;
	int faceValue;

	boolean falling;
	boolean settled;
	float jitter;


	/**
	 * Example: column 3, row 2 gives index 19, and the pixel origin is three cell widths right and
	 * two cell heights down.
	 */
	JewelCell(int column, int row, JewelTheme theme, SwipeState swipe) {
		this.theme = theme;
		index = row * 8 + column;
		this.swipe = swipe;
		x = theme.cellWidth * column;
		y = theme.cellHeight * row;
		cellSize = theme.cellHeight;
		fallDelay = 0;
		pendingFlags = -1;
		targetFlags = -1;
		dropRow = 0;
		kind = -1;
		mode = 0;
		offsetY = 0;
		offsetX = 0;
		shiftY = 0;
		shiftX = 0;
		tick = 0;
		RandomSource random = Codec.random;
		phaseOffset = random.nextInt(897);
		// Random fraction in [0, 1).
		jitter = random.nextInt(100000) / 100000.0f;
	}


	/**
	 * Active cells get phase 1, which pulses the overlay in drawJewel, and mode 3, which
	 * alternates the offset wobble in advance.
	 */
	public void setActive(boolean active) {
		if (active) {
			phase = 1;
			mode = 3;
		} else {
			phase = 0;
			mode = 0;
		}
	}


	public void setKind(int flags) {
		this.flags = flags;
		// Only the first call picks a label. Later calls keep the kind so the label survives a
		// change of flags.
		if (kind == -1) {
			RandomSource random = Codec.random;
			int low = random.nextInt(5);
			kind = (random.nextInt(7) << 3) + low;
			// Values 40..52 drop by 16. Example: 6<<3 + 2 = 50 becomes 34. The high digit
			// therefore ends in 0..4, with 3 and 4 twice as likely, and the low digit is in 0..4.
			if (kind >= 40) {
				kind -= 16;
			}
		}
		pendingFlags = -1;
		setActive(false);
	}


	/**
	 * Six ints per cell starting at index*6, so state needs 6*(index+1) entries. flags is not
	 * stored; restoreState must read the slots in this same order.
	 */
	public void saveState(int[] state, int index) {
		index *= 6;
		state[index] = kind;
		state[index + 1] = phase;
		state[index + 2] = mode;
		state[index + 3] = tick;
		state[index + 4] = offsetX;
		state[index + 5] = offsetY;
	}


	public void restoreState(int[] state, int index) {
		index *= 6;
		kind = state[index];
		phase = state[index + 1];
		mode = state[index + 2];
		tick = state[index + 3];
		offsetX = state[index + 4];
		offsetY = state[index + 5];
	}


	public void startMove(int flags, int time) {
		this.flags = flags;
		pendingFlags = -1;
		mode = 0;
		tick = time;
	}


	public void markRemoved(int time) {
		fallDelay = time;
		// Bit 0x400 sends drawCell into its burst branch. Emptying flags stops drawEffects from
		// painting the old jewel.
		pendingFlags = flags | 0x400;
		flags = -1;
		tick = time;
		setActive(false);
	}


	public void spawn(int time, int flags, int row, JewelCell source, boolean falling) {
		fallDelay = time;
		targetFlags = flags;
		this.falling = falling;
		dropRow = row;
		tick = time;
		// Default shift is 5, the rest position that advance eases toward. A source's offset is
		// folded into 0..5, for example 8 becomes 2, so the new jewel starts from the source's
		// wobble.
		shiftX = shiftY = 5;
		if (source != null) {
			shiftX = source.offsetX;
			shiftX = shiftX > 5 ? 10 - shiftX : shiftX;
			shiftY = source.offsetY;
			shiftY = shiftY > 5 ? 10 - shiftY : shiftY;
			faceValue = source.kind;
		} else {
			RandomSource random = Codec.random;
			int low = random.nextInt(5);
			// With no source, the label digits are random: the high digit is 0..4 and the low
			// digit is 0..4.
			faceValue = (random.nextInt(5) << 3) + low;
		}
		setActive(false);
	}


	/**
	 * Grows rect to also cover what this cell will change between tick and time. Returns true
	 * while a removal or drop is running, so the caller repaints everything.
	 */
	boolean computeDirtyRect(Rect rect, int time) {
		boolean fullInvalidate = false;
		if (fallDelay > 0) {
			fullInvalidate = true;
		} else if (swipe.fromCell != index && swipe.toCell != index && swipe.pendingCell != index) {
			// The overlay sprite is hidden while the cycle value is 0..3, which is 4 ticks in
			// every 900. A repaint is needed when that hidden state differs between the old and
			// new tick.
			int cycleOld = tick % 900 - phaseOffset;
			int cycleNew = time % 900 - phaseOffset;
			if (mode != 0 || offsetX != 0 || offsetY != 0
			 || (cycleOld < 0 || cycleOld > 3) != (cycleNew < 0 || cycleNew > 3)
			 || (flags & JewelBoard.LIGHTNING_FLAMES) != 0) {
				// Covers half a cell beyond each side, so the region is twice the cell size in
				// each direction.
				int left = x - theme.halfCellWidth;
				int top = y - theme.halfCellHeight;
				rect.left = left < rect.left ? left : rect.left;
				rect.top = top < rect.top ? top : rect.top;
				int right = left + theme.cellWidth * 2;
				int bottom = top + theme.cellHeight * 2;
				rect.right = right > rect.right ? right : rect.right;
				rect.bottom = bottom > rect.bottom ? bottom : rect.bottom;
			} else if ((flags & (JewelBoard.LIGHTNING_HORIZONTAL | JewelBoard.LIGHTNING_VERTICAL)) != 0) {
				// Maps tick/2 % 18 - 2 (range -2..15) to a frame index 0..7 that rises and then
				// falls. Example: tick 24 gives 10, which folds to 6. Only a change of frame
				// dirties the cell.
				int oldGradientIndex = tick / 2 % 18 - 2;
				if (oldGradientIndex > 9) {
					oldGradientIndex = 16 - oldGradientIndex;
				}
				oldGradientIndex = oldGradientIndex < 8 ? oldGradientIndex >= 0 ? oldGradientIndex : 0 : 7;
				int newGradientIndex = time / 2 % 18 - 2;
				if (newGradientIndex > 9) {
					newGradientIndex = 16 - newGradientIndex;
				}
				newGradientIndex = newGradientIndex < 8 ? newGradientIndex >= 0 ? newGradientIndex : 0 : 7;
				if (oldGradientIndex != newGradientIndex) {
					int left = x;
					int top = y;
					rect.left = left < rect.left ? left : rect.left;
					rect.top = top < rect.top ? top : rect.top;
					int right = left + theme.cellWidth;
					int bottom = top + theme.cellHeight;
					rect.right = right > rect.right ? right : rect.right;
					rect.bottom = bottom > rect.bottom ? bottom : rect.bottom;
				} // gradient
			}
		} else {
			// A dragged, swapped or selected cell also dirties its neighbours' area on every side.
			int left = x - theme.cellWidth;
			int top = y - theme.cellHeight;
			rect.left = left < rect.left ? left : rect.left;
			rect.top = top < rect.top ? top : rect.top;
			int right = x + theme.cellWidth * 2;
			int bottom = y + theme.cellHeight * 2;
			rect.right = right > rect.right ? right : rect.right;
			rect.bottom = bottom > rect.bottom ? bottom : rect.bottom;
		}
		return fullInvalidate;
	} // computeDirtyRect


	boolean drawEffects(Canvas canvas, int time) {
		boolean invalidate = false;
		if (fallDelay > 0) {
			advance(time, false);
			// Fall distance in fourteenths of a cell, growing with elapsed^1.3.
			int fall = (int)Math.pow(time - fallDelay, 1.3f);
			if (targetFlags != -1) {
				int jumpY = 0;
				if (falling) {
					int elapsed = time - fallDelay;
					// Upward hop of 3e + 1 - 0.1e². Example: at e = 10 the hop is 21. It turns
					// negative at e = 31, which clears falling so the hop stops.
					jumpY = (int)(3.0f * elapsed + 1.0f - elapsed * (0.1f * elapsed));
					if (jumpY < 0) {
						falling = false;
						jumpY = 0;
					}
				}
				// Height above the cell in fourteenths. Example: dropRow 2, e = 10 gives 28 + 21 -
				// 19 = 30, so the jewel is drawn 30/14 cells up.
				int tile = dropRow * 14 + jumpY - fall;
				int dropOffset = cellSize * Math.max(tile, 0) / 14;
				drawCell(canvas, x, y - dropOffset, targetFlags, time, 2);
				// The jewel lands only after any removal burst for this cell has finished. It
				// keeps only the bits in mask 0x1cf and takes over the incoming label and shift.
				if (tile <= 0 && pendingFlags == -1) {
					flags = targetFlags & 0x1cf;
					kind = faceValue;
					offsetX = shiftX;
					offsetY = shiftY;
					targetFlags = -1;
				}
			} // targetFlags != -1
			if (pendingFlags == -1 && targetFlags == -1) {
				fallDelay = 0;
			}
			// A pending removal is painted by drawOverlay, so the caller is asked to keep
			// redrawing.
			if (pendingFlags != -1) {
				invalidate = true;
			}
		} else if (flags != -1) {
			if (swipe.pendingCell == index) {
				canvas.drawBitmap(theme.selectionBitmap, x, y, GraphicsResources.instance.alphaPaint);
			}
			if (swipe.offset != 0) {
				// The dragged cell is painted in drawOverlay, on top of the others. Here it only
				// advances, and returns true.
				if (swipe.fromCell == index) {
					advance(time, true);
					return true;
				} else if (swipe.toCell == index) {
					// The swap target moves opposite to the drag and shrinks by the wobble amount.
					int dragX = 0;
					int dragY = 0;
					float wobble;
					if (swipe.axis == 0) {
						dragY = -swipe.offset;
						wobble = computeWobble(dragY, theme.cellHeight);
					} else {
						dragX = -swipe.offset;
						wobble = computeWobble(dragX, theme.cellWidth);
					}
					float scale = 1 - wobble;
					canvas.save(Canvas.MATRIX_SAVE_FLAG);
					canvas.scale(scale, scale, x + theme.halfCellWidth, y + theme.halfCellHeight);
					drawCell(canvas, x + dragX, y + dragY, flags, time, 5);
					canvas.restore();
					return false;
				}
			}
			advance(time, false);
			drawCell(canvas, x, y, flags, time, 1);
		} // flags != -1
		return invalidate;
	} // drawEffects


	/**
	 * pass 1 paints the sparkle for a removal with LIGHTNING_FLAMES for 20 ticks. pass 0 paints
	 * the plain removal burst for 12 ticks, or requests a redraw while a sparkle runs. Each one
	 * clears pendingFlags when it has finished.
	 */
	boolean drawOverlay(Canvas canvas, int time, int pass) {
		boolean invalidate = false;
		if (fallDelay > 0) {
			int sparkle = time - fallDelay;
			if (pendingFlags != -1) {
				if ((pendingFlags & JewelBoard.LIGHTNING_FLAMES) != 0) {
					if (pass == 1) {
						if (sparkle < 20) {
							drawSparkle(canvas, sparkle);
						} else {
							pendingFlags = -1;
						}
					} else if (pass == 0) {
						invalidate = true;
					}
				} else if (pass == 0) {
					if (sparkle < 12) {
						drawCell(canvas, x, y, pendingFlags, sparkle, 1);
					} else {
						pendingFlags = -1;
					}
				}
			} // pendingFlags != -1
			if (pendingFlags == -1 && targetFlags == -1) {
				fallDelay = 0;
			}
		} else {
			// The dragged jewel follows the swipe offset, grown by the wobble so it appears lifted
			// over the target.
			if (swipe.offset != 0 && swipe.fromCell == index) {
				int dragX = 0;
				int dragY = 0;
				float wobble;
				if (swipe.axis == 0) {
					dragY = swipe.offset;
					wobble = computeWobble(dragY, theme.cellHeight);
				} else {
					dragX = swipe.offset;
					wobble = computeWobble(dragX, theme.cellWidth);
				}
				float scale = 1 + wobble;
				canvas.save(Canvas.MATRIX_SAVE_FLAG);
				canvas.scale(scale, scale, x + theme.halfCellWidth, y + theme.halfCellHeight);
				drawCell(canvas, x + dragX, y + dragY, flags, time, 5);
				canvas.restore();
			} // swipe.offset != 0 && swipe.fromCell == index
		}
		return invalidate;
	} // drawOverlay


	/**
	 * r = |offset|/length, and the result is 0.6*(0.5 - |r - 0.5|). It is 0 at the rest position
	 * and at a full cell, and peaks at 0.3 at half a cell. Example: offset 30, length 60 gives
	 * 0.3, so scales of 1.3 and 0.7.
	 */
	public static float computeWobble(int offset, int length) {
		return 0.6f * (0.5f - Math.abs(Math.abs((float)offset) / length - 0.5f));
	}


	void drawSparkle(Canvas canvas, int time) {
		int kind = pendingFlags & 15;
		int px = x + theme.halfCellWidth;
		int py = y + theme.halfCellHeight;
		AnimSprite sprite = GraphicsResources.instance.spriteSets[0].sprites[18 + kind];

		// Ticks 0..2 show frame 0 at scale 1, 2, 3. Ticks 3..5 show frames 1..3 at scale 3. After
		// that, sprite 27 shows this jewel's frame.
		if (time < 6) {
			if (time < 3) {
				sprite.draw(canvas, px, py, 0, (time + 1) * 3 / 3.0f, 255);
			} else {
				sprite.draw(canvas, px, py, time - 2, 3, 255);
			}
		} else {
			sprite = GraphicsResources.instance.spriteSets[0].sprites[27];
			if (time < 8) {
				sprite.draw(canvas, px, py, kind, 1.5f, 255);
			} else {
				// From tick 8 the sprite sinks by a fourteenth of a cell per tick. From tick 16 it
				// fades: 192 at tick 16, 48 at tick 19.
				sprite.draw(canvas, px, py + ((time - 8) * theme.cellHeight + 7) / 14, kind, 1.5f, time > 15 ? (20 - time) * 48 : 255);
			}
		} // time
	} // drawSparkle


	void drawCell(Canvas canvas, int px, int py, int flags, int time, int style) {
		int kind = flags & 15;
		// Frames 9 and above are not drawn, and neither is a cell lying wholly above or below the
		// visible height.
		if (kind >= 9 || py >= theme.totalHeight || py + theme.cellHeight < 0) {
			return;
		}

		SpriteSet set = GraphicsResources.instance.spriteSets[0];
		int[] offsets = theme.labelOffsets;

		// Bit 0x40 without the removal bit draws the tinted glow digits. The frame cycles every 18
		// ticks, and the tint is reset to -1 after use.
		if ((flags & 0x440) == 0x40) {
			int frame = time % 18;
			int color = theme.gradientColors[frame] | theme.palette[kind];
			Paint tintPaint = GraphicsResources.instance.tintPaint;
			tintPaint.setColor(color);
			theme.smallDigits[frame].draw(canvas, px, py, tintPaint);
			theme.largeDigits[frame].draw(canvas, px, py, tintPaint);
			tintPaint.setColor(-1);
		}

		if ((flags & 0x400) == 0) {
			drawJewel(canvas, px, py, flags, style, 255, set, offsets);
		}
		else {
			// removal animation: fade the jewel out while the burst sprite plays
			px += theme.halfCellWidth;
			py += theme.halfCellHeight;
			AnimSprite sprite = GraphicsResources.instance.spriteSets[0].sprites[18 + kind];
			if (time < 3) {
				// The jewel fades out at alpha 192, 128, 64 while the burst fades in. Ticks 3..4
				// show burst frames 1..2. Frame 3 holds until tick 8, then fades to 48 at tick 11.
				// Nothing is drawn from tick 12.
				drawJewel(canvas, px - theme.halfCellWidth, py - theme.halfCellHeight, flags, style, (3 - time) * 64, set, offsets);
				sprite.draw(canvas, px, py, 0, 1, (time + 1) * 64);
			} else if (time < 5) {
				sprite.draw(canvas, px, py, time - 2, 1, 255);
			} else if (time < 12) {
				int alpha = time < 8 ? 255 : (12 - time) * 48;
				sprite.draw(canvas, px, py, 3, 1, alpha);
			}
		}
	} // drawCell


	/**
	 * style bits: 1 draws the borders from this cell's own offsets; 2 draws them from the shift
	 * values and uses the incoming faceValue; 4 draws through the tint paint. drawCell is passed
	 * style 1 for settled cells, 2 for dropping cells and 5 for dragged ones.
	 */
	public void drawJewel(Canvas canvas, int px, int py, int flags, int style, int alpha, SpriteSet set, int[] offsets) {
		AnimSprite[] sprites = set.sprites;
		int kind = flags & 15;
		Paint filter = (style & 4) != 0 ? GraphicsResources.instance.tintPaint : null;

		if (alpha == 255) {
			sprites[0].draw(canvas, px + offsets[0], py, kind, filter);
		} else {
			Paint alphaPaint = filter != null ? filter : theme.bitmapPaint;
			// The shared paint's alpha is put back to 255 so other draws are unaffected.
			alphaPaint.setAlpha(alpha);
			sprites[0].draw(canvas, px + offsets[0], py, kind, alphaPaint);
			alphaPaint.setAlpha(255);
		}
		if ((style & 1) != 0) {
			// The offset is folded into 0..5. Values under 4 pick a sprite for this kind, using
			// frame n on one side and n+4 on the other. Values 4 and 5 pick sprite 8, using frames
			// 0..1 and 2..3 respectively.
			int loBorder = offsetX < 6 ? offsetX : 10 - offsetX;
			sprites[8 + (loBorder < 4 ? kind + 1 : 0)].draw(canvas, px + offsets[1], py + offsets[3], loBorder >= 4 ? loBorder - 4 : loBorder, filter);
			int hiBorder = offsetY < 6 ? offsetY : 10 - offsetY;
			sprites[8 + (hiBorder < 4 ? kind + 1 : 0)].draw(canvas, px + offsets[2], py + offsets[3], hiBorder < 4 ? hiBorder + 4 : hiBorder - 2, filter);
		} else {
			int loBorder = ((style & 2) != 0 ? shiftX : 0);
			sprites[8 + (loBorder < 4 ? kind + 1 : 0)].draw(canvas, px + offsets[1], py + offsets[3], loBorder >= 4 ? loBorder - 4 : loBorder, filter);
			int hiBorder = ((style & 2) != 0 ? shiftY : 0);
			sprites[8 + (hiBorder < 4 ? kind + 1 : 0)].draw(canvas, px + offsets[2], py + offsets[3], hiBorder < 4 ? hiBorder + 4 : hiBorder - 2, filter);
		}

		// offsets holds two label-position entries per kind, starting at index 8.
		kind *= 2;
		int labelX = px + offsets[8 + kind];
		int labelY = py + offsets[9 + kind];
		int cycle = tick % 900 - phaseOffset;
		Paint labelPaint = theme.labelPaints[kind / 2];
		if (filter != null) {
			labelPaint.setFilterBitmap(true);
		}
		// Style bit 2 shows the incoming faceValue. The low 3 bits and the rest are drawn as two
		// digits.
		kind = (style & 2) != 0 ? faceValue : this.kind;
		sprites[2].draw(canvas, labelX + offsets[4], labelY + offsets[5], kind & 7, labelPaint);
		sprites[3].draw(canvas, labelX + offsets[6], labelY + offsets[7], kind >> 3, labelPaint);
		if (filter != null) {
			labelPaint.setFilterBitmap(false);
		}

		if (cycle < 0 || cycle > 3) {
			int overlayState;
			if ((flags & JewelBoard.LIGHTNING_FLAMES) != 0) {
				overlayState = 1;
			} else if (phase == 1) {
				// An active cell pulses the overlay frame as 2, 3, 4, 5, 6, 6, 5, 4, 3, 2,
				// changing every 30 ticks.
				kind = tick / 30 % 10 + 2;
				overlayState = kind > 6 ? 13 - kind : kind;
			} else {
				overlayState = 0;
			}
			sprites[1].draw(canvas, labelX, labelY, overlayState, filter);
		}

		if ((flags & (JewelBoard.LIGHTNING_HORIZONTAL | JewelBoard.LIGHTNING_VERTICAL)) != 0) {
			int gradientState = tick / 2 % 18 - 2;
			gradientState = gradientState > 9 ? 16 - gradientState : gradientState;
			gradientState = gradientState < 8 ? gradientState >= 0 ? gradientState : 0 : 7;
			// When both lightning bits are set, only the vertical sprite is drawn.
			if ((flags & JewelBoard.LIGHTNING_VERTICAL) != 0) {
				sprites[5].draw(canvas, px + theme.sprite5X, labelY + theme.sprite5Offset, gradientState, null);
			} else {
				sprites[4].draw(canvas, px + theme.sprite4X, py + theme.sprite4Y, gradientState, null);
			}
		}
	} // drawJewel


	/**
	 * delta is the number of ticks since the last call. The shift values ease toward 5 by delta
	 * per call, or twice that while falling. Example: shiftX 8 with speed 1 becomes 7.
	 */
	public void advance(int time, boolean dragOnly) {
		int delta = time - tick;
		tick = time;
		if (targetFlags != -1) {
			int speed;
			if (falling) {
				speed = delta * 2;
			} else {
				speed = delta;
			}
			int xDelta = 5 - shiftX;
			shiftX = xDelta >= 0 ? xDelta <= speed ? 5 : shiftX + speed : -xDelta <= speed ? 5 : shiftX - speed;
			int yDelta = 5 - shiftY;
			shiftY = yDelta >= 0 ? yDelta <= speed ? 5 : shiftY + speed : -yDelta <= speed ? 5 : shiftY - speed;
		} // targetFlags != -1
		if (!dragOnly && !settled) {
			int localMode = mode;
			if (localMode == 3) {
				// Mode 3 splits time into 450-tick windows offset by phaseOffset. The first 150
				// ticks of each window settle as mode 0, and the rest alternates between mode 1
				// and mode 2 from one window to the next.
				localMode = (((tick + phaseOffset) / 450) & 1) == 0 ? 1 : 2;
				if ((tick + phaseOffset) % 450 < 150) {
					localMode = 0;
				}
			}
			// Settling folds the offset into 0..5 and then lowers it by delta, stopping at 0. Mode
			// 1 settles Y while X cycles mod 10; mode 2 does the reverse.
			if (offsetX != 0 && (localMode == 0 || localMode == 2)) {
				int xDelta = offsetX > 5 ? 10 - offsetX : offsetX;
				xDelta -= delta;
				xDelta = xDelta < 0 ? 0 : xDelta;
				offsetX = xDelta;
			}
			if (offsetY != 0 && (localMode == 0 || localMode == 1)) {
				int yDelta = offsetY > 5 ? 10 - offsetY : offsetY;
				yDelta -= delta;
				yDelta = yDelta < 0 ? 0 : yDelta;
				offsetY = yDelta;
			}
			if (localMode == 1) {
				offsetX = (offsetX + delta) % 10;
			}
			if (localMode == 2) {
				offsetY = (offsetY + delta) % 10;
			}
		} // !dragOnly && !settled
		else {
			// While dragging, both offsets fold into 0..5 and then ease toward 5.
			offsetX = offsetX > 5 ? 10 - offsetX : offsetX;
			offsetY = offsetY > 5 ? 10 - offsetY : offsetY;
			int xDelta = 5 - offsetX;
			offsetX = xDelta >= 0 ? xDelta <= delta ? 5 : offsetX + delta : -xDelta <= delta ? 5 : offsetX - delta;
			int yDelta = 5 - offsetY;
			offsetY = yDelta >= 0 ? yDelta <= delta ? 5 : offsetY + delta : -yDelta <= delta ? 5 : offsetY - delta;
		}
	} // advance
}
