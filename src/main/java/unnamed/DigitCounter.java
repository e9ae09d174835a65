/*
 * Draws a number as a row of bitmap-font digits and animates each change by sliding changed digits
 * out vertically while the new ones slide in over 500 ms. addValue sets a target counter and fills
 * bottomDigits. onDrag advances the slide, and after 500 ms setValue copies the target into the
 * shown topDigits and value. Once started, onDrag also counts the target down by one per second
 * and, for variant 1, advances the current ActionQueue once the shown value reaches zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DigitCounter extends SceneNode
{
	private static char[] charBuf = new char[1];

	/**
	 * Static, so the latest addValue on any instance sets the slide direction for all of them: -1
	 * when the counter grows, 1 when it shrinks.
	 */
	private static int sign = -1;
	/**
	 * Set by initMetrics, which must run before construction because the constructor derives the
	 * node width from it.
	 */
	private static int digitWidth = 0;
	private static int digitHeight = 0;

	/**
	 * Static and written by the constructor, so the last counter built decides whether addValue
	 * animates on every instance.
	 */
	private static boolean enabled = true;

	private boolean animating = false;
	private boolean active = false;
	private boolean changed = false;
	private boolean running = false;
	
	/**
	 * Mode 0 never flashes, 1 flashes for limit ms, 2 flashes while value is at most limit, 3
	 * while value is at least limit.
	 */
	private int mode = 0;
	private int limit = 0;
	/**
	 * Milliseconds spent active; bit 0x100 toggles the flash colour every 256 ms.
	 */
	private int elapsed = 0;
	private int frameTime = 0;
	/**
	 * Milliseconds collected toward the next one-per-second countdown step.
	 */
	private int accumulator = 0;

	/**
	 * Digits of the shown value, least significant first; topLength counts the used slots.
	 */
	private char[] topDigits;
	private char[] bottomDigits;
	private int value = 0;
	private int counter = 0;
	private int digitCount = 0;
	private int topLength = 0;
	private int bottomLength = 0;

	private static int getDigitWidth()
	{
		return digitWidth;
	}

	public DigitCounter(int componentId, int posX, int posY, int style, int digitCount_, boolean enabled_)
	{
		super(componentId, 12, posX, posY, getDigitWidth() * digitCount_ + 0, BitmapFont.lineHeight, style);
		enabled = enabled_;
		digitCount = digitCount_;
		topDigits = new char[digitCount];
		bottomDigits = new char[digitCount];
		for(int idx = 0; idx < digitCount; idx++)
		{
			topDigits[idx] = '0';
			bottomDigits[idx] = '0';
		}
		bottomLength = 1;
		topLength = 1;
		value = 0;
		counter = 0;
		animating = false;
	}
	
	public final void start() {
		running = true;
		setStateFlag(8, false);
	}
	
	public static final void initMetrics() {
		digitWidth = BitmapFont.glyphAdvance('0');
		digitHeight = BitmapFont.lineHeight;
	}
	
	public final void reset() {
		for( int i1 = 0; i1 < this.digitCount; i1++ )
		{
			// Every slot past the first becomes '#', so only a single 0 is drawn.
			this.topDigits[i1] = '#';
			this.bottomDigits[i1] = '#';
		}
		this.topDigits[0] = '0';
		this.bottomDigits[0] = '0';
		this.bottomLength = 1;
		this.topLength = 1;
		this.value = 0;
		this.counter = 0;
		this.animating = false;
	}
	
	// digits are stored least significant first; '#' marks an empty position
	public final void setValue(int newValue)
	{
		// Commits newValue at once: both digit rows and the target match, so nothing slides.
		value = newValue;
		String s = Integer.toString(value);
		topLength = s.length();
		bottomLength = topLength;
		for(int i1 = 0; i1 < digitCount; i1++)
			if(i1 < topLength)
			{
				topDigits[i1] = s.charAt((topLength - 1) - i1);
				bottomDigits[i1] = s.charAt((topLength - 1) - i1);
			} else
			{
				topDigits[i1] = '#';
				bottomDigits[i1] = '#';
			}

		counter = value;
		animating = false;
	}
	
	// when relative is false, inputValue is a target value rather than a delta
	public final void addValue(int inputValue, boolean relative) {
		// Turns an absolute target into a delta: counter 40 and inputValue 55 give +15.
		if(!relative)
			inputValue -= counter;
		if(enabled) {
			// A slide still running is finished at once, so the new slide starts from the previous
			// target.
			if(animating)
				setValue(counter);
			sign = -1;
			if(inputValue < 0)
				sign = 1;
			counter += inputValue;
			String s = Integer.toString(counter);
			bottomLength = s.length();
			for(int i1 = 0; i1 < digitCount; i1++)
				if(i1 < bottomLength)
					bottomDigits[i1] = s.charAt((bottomLength - 1) - i1);
				else
					bottomDigits[i1] = '#';

			// Restarts the slide; onDrag commits counter into value after 500 ms.
			frameTime = 0;
			animating = true;
		}
	}

	/**
	 * Resets elapsed so a mode 1 flash lasts limit ms from now; modes 2 and 3 recompute active on
	 * each onDrag.
	 */
	public final void setMode(int mode_, int limit_)
	{
		active = false;
		if(mode_ == 1)
			active = true;
		mode = mode_;
		elapsed = 0;
		limit = limit_;
	}

	public final int computeSize()
	{
		return 0;
	}

	public final void onLayout()
	{
	}

	public final void onUpdate()
	{
	}

	public final void onChildDetached(SceneNode child)
	{
	}

	public final void onChildAdded(SceneNode child)
	{
	}

	public final void onEnter()
	{
	}

	public final void onExit()
	{
	}

	public final int hitTest(int x, int y, boolean pressed)
	{
		return 0;
	}

	public final int getPriorityFor(int keyCode)
	{
		return 0;
	}

	public final boolean isReady()
	{
		return true;
	}

	public final void onReset()
	{
	}

	public final void onSelected(boolean selected)
	{
	}

	public final void paintChildren(Graphics g, int x, int y, boolean dirty)
	{
		int rightAligned = 0;
		// The longer of the two numbers sets how many columns are drawn.
		int maxLen = topLength - 1;
		if(bottomLength > topLength)
			maxLen = bottomLength - 1;
		int fontSize = 4;
		// Anchor bit 8 selects right alignment with x as the units column; bit 8 or bit 1 switches
		// the drawText style from 4 to 8.
		if((anchor & 8) != 0)
		{
			fontSize = 8;
			rightAligned = 1;
		} else
		if((anchor & 1) != 0)
			fontSize = 8;
		// Slide distance grows linearly from 0 to one digit height over 500 ms: 250 ms with height
		// 16 gives 8.
		int offset = (digitHeight * frameTime) / 500;
		int color = 0;
		if(active && (elapsed & 0x100) != 0)
			color = 2;
		if(rightAligned == 0)
		// left-aligned: most significant digit first
		{
			for(int digIdx = maxLen; digIdx >= 0; digIdx--)
			{
				// Both numbers align on their most significant digit at x; for 99 to 100, maxLen
				// is 2 and column 2 gets topIdx -1, so only the new 0 is drawn there.
				int topIdx = (topLength - 1) + (digIdx - maxLen);
				int bottomIdx = (bottomLength - 1) + (digIdx - maxLen);
				int differs = 0;
				boolean hasTop = true;
				boolean hasBottom = true;
				if(topIdx < 0)
				{
					differs = 1;
					hasTop = false;
				} else
				if(bottomIdx < 0)
				{
					differs = 1;
					hasBottom = false;
				} else
				if(topDigits[topIdx] != bottomDigits[bottomIdx])
					differs = 1;
				int x1 = x + getDigitWidth() * (maxLen - digIdx);
				int y1 = 0;
				// When rising (sign -1), the old digit moves up and the new one, drawn one height
				// below, rises into place.
				if(differs != 0) {
					y1 = y + (digitHeight >> 1) + offset * sign;
				} else {
					y1 = y + (digitHeight >> 1);
				}
				if(hasTop && topDigits[topIdx] != '#')
				{
					charBuf[0] = topDigits[topIdx];
					BitmapFont.drawText(g, charBuf, getDigitWidth(), x1, y1, 2 | fontSize, color);
				}
				if(hasBottom && bottomDigits[bottomIdx] != '#' && differs != 0)
				{
					charBuf[0] = bottomDigits[bottomIdx];
					BitmapFont.drawText(g, charBuf, getDigitWidth(), x1, y1 + digitHeight * -sign, 2 | fontSize, color);
				}
			}

		} else
		{
			// right-aligned: least significant digit first, moving left
			for(int digIdx = 0; digIdx <= maxLen; digIdx++) {
				// Column digIdx sits digIdx widths left of x, so units line up; slots past a
				// number's length hold '#' and are skipped.
				int topIdx = digIdx;
				int bottomIdx = digIdx;
				int differs = 0;
				boolean hasTop = true;
				boolean hasBottom = true;
				if(topIdx < 0) {
					differs = 1;
					hasTop = false;
				} else
				if(bottomIdx < 0) {
					differs = 1;
					hasBottom = false;
				} else
				if(topDigits[topIdx] != bottomDigits[bottomIdx])
					differs = 1;
				int x1 = (x - getDigitWidth() * digIdx) - 0;
				int y1 = 0;
				if(differs != 0) {
					y1 = y + (digitHeight >> 1) + offset * sign;
				} else {
					y1 = y + (digitHeight >> 1);
				}
				if(hasTop && topDigits[topIdx] != '#')
				{
					charBuf[0] = topDigits[topIdx];
					BitmapFont.drawText(g, charBuf, getDigitWidth(), x1, y1, 2 | fontSize, color);
				}
				if(hasBottom && bottomDigits[bottomIdx] != '#' && differs != 0)
				{
					charBuf[0] = bottomDigits[bottomIdx];
					BitmapFont.drawText(g, charBuf, getDigitWidth(), x1, y1 + digitHeight * -sign, 2 | fontSize, color);
				}
			}

		}
	}

	public final void onDispose()
	{
	}

	public final void onDrag(int deltaMs)
	{
		// The countdown runs only after start and while style bit 16384 is clear.
		if(running && !hasStyleBits(16384))
		{
			accumulator += deltaMs;
			// Strictly over 1000, keeping the remainder: 980 plus 40 gives 1020, leaving 20 and
			// stepping counter from 5 to 4.
			if(accumulator > 1000)
			{
				accumulator -= 1000;
				if(counter > 0)
					addValue(-1, true);
			}
			// value is the shown number, so proceed fires only after the slide to zero ends, and
			// again on every later tick while it stays zero.
			if(value == 0) {
				switch(variant) {
					case 1:
						ActionQueue.getCurrent().proceed();
						break;
				}
			}
		}
		if(animating) {
			frameTime += deltaMs;
			changed = true;
		} else {
			changed = false;
		}
		if(frameTime >= 500)
		{
			frameTime = 0;
			setValue(counter);
		}
		if(mode == 3)
		{
			if(value >= limit)
				active = true;
			else
				active = false;
		} else
		if(mode == 2) {
			if(value <= limit)
				active = true;
			else
				active = false;
		}
		if(active)
		{
			elapsed += deltaMs;
			// Mode 1 ends its flash once more than limit ms have passed.
			if(mode == 1 && elapsed > limit)
				active = false;
		}
	}

	public final void paintOverlay(Graphics g)
	{
	}

}
