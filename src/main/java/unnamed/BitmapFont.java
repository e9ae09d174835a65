package unnamed;

import com.ixtatec.wcp2010.WCP2010;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	public static Image[] fonts;
	public static int fontIndex;
	private static int dataOffset;
	private static boolean compactMetrics;
	private static short[] charIndex;
	private static short[] xOffsets;
	private static short[] yOffsets;
	private static int[] xOffsetsWide;
	private static int[] yOffsetsWide;
	private static short[] advances;
	public static int charPos;
	public static int lineCount;
	private static boolean breakPending;
	public static int lineHeight;
	public static boolean heightKnown;
	public static int spaceWidth;
	public static final int[] codePoints;
	private static int[] charWidths;
	private static short pageCount;
	private static int[] pageRanges;
	private static short[] charLengths;
	private static int loadedPages;
	private static int bytesRead;
	private static char[][] strings;
	public static int clipDepth;
	public static int[] clipX;
	public static int[] clipY;
	public static int[] clipWidth;
	public static int[] clipHeight;
	// bit 1: font images and metrics, bit 2: string index, bit 4: all string pages read
	private static int loadState;

	public static final int countRemainingSteps() {
		int steps = 0;
		if ((BitmapFont.loadState & 1) == 0)
			steps++;
		if ((BitmapFont.loadState & 2) == 0) {
			BitmapFont.loadPageIndex();
			BitmapFont.loadState |= 2;
		}
		if ((BitmapFont.loadState & 4) == 0)
			steps += (BitmapFont.pageRanges).length / 2;
		return steps;
	}

	public static final boolean isLoaded() {
		if ((BitmapFont.loadState & 7) == 7)
			return true;
		return false;
	}

	public static final boolean advanceLoad() {
		if ((BitmapFont.loadState & 1) == 0) {
			BitmapFont.loadFonts();
			BitmapFont.loadState |= 1;
			return false;
		}
		if ((BitmapFont.loadState & 2) == 0) {
			BitmapFont.loadPageIndex();
			BitmapFont.loadState |= 2;
			return false;
		}
		if ((BitmapFont.loadState & 4) == 0) {
			BitmapFont.readPage(WCP2010.defaultLanguage, BitmapFont.loadedPages);
			BitmapFont.loadedPages++;
			if (BitmapFont.loadedPages >= BitmapFont.pageRanges.length / 2) {
				BitmapFont.loadState |= 4;
				if (!WCP2010.flagF)
					ScoreTable.fillDefaultNames();
			}
			return false;
		}
		MainCanvas.updateOrientation();
		return true;
	}

	public static final void resetPageLoad() {
		MainCanvas.gameField.setStyleFlag(8388608, false);
		BitmapFont.loadedPages = 0;
		BitmapFont.bytesRead = 0;
		BitmapFont.loadState &= ~4;
	}

	private static final void loadFonts() {
		try {
			loadFontMetrics();
		} catch (Throwable throwable) {
			/* empty */
		}
	}

	private static void loadPageIndex() {
		InputStream s = null;
		DataInputStream ds = null;
		Class<? extends MainCanvas> cls = WCP2010.game.getClass();
		try {
			s = cls.getResourceAsStream(new StringBuffer().append("/").append(WCP2010.langNames[WCP2010.defaultLanguage]).append(".utf8").toString());
			ds = new DataInputStream(s);
			short rangeCount = ds.readShort();
			pageRanges = new int[rangeCount * 2];
			for (int i = 0; i < pageRanges.length; i++)
				pageRanges[i] = ds.readInt();
			pageCount = ds.readShort();
			dataOffset = 4 + 4 * pageRanges.length;
			strings = new char[pageCount][];
			charLengths = new short[pageCount];
			charWidths = new int[pageCount];
		} catch (Throwable e) {
			/* empty */
		} finally {
			try {
				s.close();
				return;
			} catch (IOException e) {
				/* empty */
			}
		}
	}

	private static final void loadFontMetrics() {
		DataInputStream d = null;
		try {
			Image font1;
			System.gc();
			font1 = Image.createImage("/font.png");
			fonts[0] = font1;
			font1 = null;
			System.gc();
			font1 = Image.createImage("/selectedfont.png");
			fonts[1] = font1;
			font1 = null;
			System.gc();
			Class<? extends MainCanvas> cls = WCP2010.game.getClass();
			InputStream s = cls.getResourceAsStream("/font.fif");
			d = new DataInputStream(s);
			d.readShort();
			int entryCount = d.readShort();
			lineHeight = fonts[0].getHeight() / d.readShort();
			compactMetrics = d.readBoolean();
			charIndex = new short[256];
			if (compactMetrics) {
				xOffsets = new short[entryCount];
				yOffsets = new short[entryCount];
			} else {
				xOffsetsWide = new int[entryCount];
				yOffsetsWide = new int[entryCount];
			}
			advances = new short[entryCount];
			try {
				for (int i = 0; i < 256; i++)
					BitmapFont.charIndex[i] = (short) -1;
			} catch (Throwable e) {
				/* empty */
			}
			try {
				for (int i = 0; i < entryCount; i++) {
					int unicode = (int) d.readShort();
					if (unicode < 256)
						BitmapFont.charIndex[unicode] = (short) i;
					else if (unicode == 8220)
						BitmapFont.charIndex[0] = (short) i;
					else if (unicode == 8222)
						BitmapFont.charIndex[1] = (short) i;
					else if (unicode == 8364)
						BitmapFont.charIndex[2] = (short) i;
					if (compactMetrics) {
						BitmapFont.xOffsets[i] = d.readShort();
						BitmapFont.yOffsets[i] = d.readShort();
					} else {
						BitmapFont.xOffsetsWide[i] = d.readInt();
						BitmapFont.yOffsetsWide[i] = d.readInt();
					}
					if (!heightKnown) {
						if (compactMetrics) {
							if (BitmapFont.yOffsets[i] != 0) {
								heightKnown = true;
								BitmapFont.lineHeight = BitmapFont.yOffsets[i];
							}
						} else if (BitmapFont.yOffsetsWide[i] != 0) {
							heightKnown = true;
							BitmapFont.lineHeight = BitmapFont.yOffsetsWide[i];
						}
					}
					BitmapFont.advances[i] = d.readShort();
				}
			} catch (Throwable throwable) {
				/* empty */
			}
		} catch (IOException e) {
			/* empty */
		} finally {
			try {
				d.close();
			} catch (Exception exception) {
				/* empty */
			}
		}
		spaceWidth = advances[charIndex[65]] >> 1;
		System.gc();
		return;
	}

	private static boolean readPage(int language, int index) {
		String fileName = new StringBuffer().append("/").append(WCP2010.langNames[WCP2010.defaultLanguage]).append(".utf8").toString();
		return readPage(fileName, index);
	}

	private static boolean readPage(String fileName, int index) {
		InputStream s = null;
		DataInputStream d = null;
		int start = pageRanges[index * 2];
		int end = pageRanges[index * 2 + 1] - 1;
		int count = pageRanges[index * 2 + 1] - pageRanges[index * 2];
		byte[] buffer = null;
		int bytesInBuffer = 0;
		short[] localLengths = new short[count];
		int[] localWidths = new int[count];
		char[][] loadedStrings = new char[count][];
		long offset = dataOffset + bytesRead;
		Class<? extends MainCanvas> cls = WCP2010.game.getClass();
		try {
			s = cls.getResourceAsStream(fileName);
			d = new DataInputStream(s);
			d.skipBytes((int) offset);
			buffer = new byte[1024];
			for (int localIndex = start; localIndex <= end; localIndex++) {
				int length = (int) d.readShort();
				bytesRead += 2;
				if (length >= buffer.length)
					buffer = new byte[length];
				localLengths[localIndex - start] = (short) length;
				for (int i = 0; i < length; i++) {
					buffer[i] = d.readByte();
					bytesRead++;
				}
				byte[] utf8 = new byte[length];
				System.arraycopy(buffer, 0, utf8, 0, length);
				try {
					loadedStrings[localIndex - start] = decodeUtf8(utf8);
					localWidths[localIndex - start] = measureWidth(loadedStrings[localIndex - start]);
				} catch (Throwable throwable) {
					/* empty */
				}
			}
		} catch (Throwable e) {
			/* empty */
		} finally {
			try {
				s.close();
			} catch (IOException ioE) {
				/* empty */
			}
		}
		System.arraycopy(loadedStrings, 0, strings, start, count);
		System.arraycopy(localLengths, 0, charLengths, start, count);
		System.arraycopy(localWidths, 0, charWidths, start, count);
		System.gc();
		return true;
	}

	private static char[] decodeUtf8(byte[] bytes) {
		char[] out = new char[bytes.length];
		int opos = 0;
		for (int ipos = 0; ipos < bytes.length;) {
			int u;
			if ((u = bytes[ipos++] & 0xff) >= 128) {
				if (u < 224)
					u = (u & 0x1f) << 6 | bytes[ipos++] & 0x3f;
				else
					u = (u & 0xf) << 12 | (bytes[ipos++] & 0x3f) << 6 | bytes[ipos++] & 0x3f;
			}
			out[opos++] = (char) u;
		}
		char[] res = new char[opos];
		System.arraycopy(out, 0, res, 0, opos);
		return res;
	}

	public static final boolean isWide(int length) {
		if (length > 200)
			return true;
		return false;
	}

	private static int flushWord(int charType, StringBuffer buffer, StringBuffer word, int lineWidth, boolean dryRun) {
		breakPending = false;
		if (dryRun) {
			if (charType == 1)
				lineWidth += charWidth(' ');
			return lineWidth;
		}
		buffer.append((word).toString());
		if (charType == 1) {
			buffer.append(' ');
			lineWidth += charWidth(' ');
		}
		word.setLength(0);
		return lineWidth;
	}

	private static void emitLine(int lineNumber, int width, char[][] lines, int[] widths, StringBuffer output, boolean dryRun) {
		lineCount++;
		breakPending = true;
		if (dryRun)
			return;
		if (lineNumber >= lines.length) {
			char[][] newLines = new char[lineNumber + 1][];
			int[] newWidths = new int[lineNumber + 1];
			System.arraycopy(lines, 0, newLines, 0, lines.length);
			System.arraycopy(widths, 0, newWidths, 0, widths.length);
			lines = newLines;
			widths = newWidths;
		}
		if (output.length() > 0 && output.charAt(output.length() - 1) == ' ') {
			output.setLength(output.length() - 1);
			width -= spaceWidth;
		}
		lines[lineNumber] = new char[output.length()];
		widths[lineNumber] = width;
		output.getChars(0, output.length(), lines[lineNumber], 0);
		output.setLength(0);
	}

	public static void resetLayout() {
		lineCount = 0;
		charPos = 0;
	}

	public static int wrapText(char[][] lines, int[] widths, char[] text, int length, int maxWidth, boolean dryRun, boolean resumable) {
		StringBuffer lineBuffer = null;
		StringBuffer wordBuffer = null;
		int startPos = 0;
		int lineWidth = 0;
		int charType = 0;
		int charsSinceBreak = 0;
		int lineNumber = 0;
		int loopGuard = 0;
		if (!dryRun) {
			lineBuffer = new StringBuffer(0);
			wordBuffer = new StringBuffer(0);
		}
		if (resumable) {
			lineNumber = lineCount;
			startPos = charPos;
		}
		while (startPos < length) {
			charPos = startPos;
			if (resumable)
				MainCanvas.progressCurrent = dryRun ? startPos : startPos + text.length;
			// resumable layout yields after about 30 characters once a line was emitted
			if (resumable && loopGuard >= 30 && breakPending) {
				breakPending = false;
				charPos -= charsSinceBreak;
				return -1;
			}
			int ch = (int) text[startPos];
			charsSinceBreak = 0;
			int wordWidth = 0;
			int spaceOffset = 0;
			int dashOffset = 0;
			if (!dryRun)
				lineBuffer.setLength(0);
			int wordEnd = 0;
			while (wordEnd == 0) {
				if ((charType = classifyChar(ch)) == 1 || (charType = classifyChar(ch)) == 10) {
					if (!dryRun && lineBuffer.length() == 0)
						lineBuffer.append((char) ch);
					wordEnd = 1;
					break;
				}
				int glyphWidth = charWidth((char) ch);
				if (wordWidth + glyphWidth > maxWidth) {
					wordEnd = 1;
					if (dashOffset != 0) {
						if (!dryRun) {
							lineBuffer.setLength(dashOffset);
							lineBuffer.append('-');
						}
						charsSinceBreak = dashOffset;
					} else if (spaceOffset != 0) {
						if (!dryRun)
							lineBuffer.setLength(spaceOffset);
						charsSinceBreak = spaceOffset;
					} else
						charsSinceBreak--;
					break;
				}
				if (charType == 2) {
					spaceOffset = charsSinceBreak;
				} else if (charType == 3) {
					dashOffset = charsSinceBreak;
				} else {
					if (!dryRun)
						lineBuffer.append((char) ch);
					wordWidth += glyphWidth;
				}
				charsSinceBreak++;
				if (startPos + charsSinceBreak >= length) {
					charType = 10;
					break;
				}
				ch = (int) text[startPos + charsSinceBreak];
			}
			if (lineWidth + wordWidth < maxWidth) {
				lineWidth += wordWidth;
				lineWidth = flushWord(charType, wordBuffer, lineBuffer, lineWidth, dryRun);
			} else if (lineWidth > 0) {
				emitLine(lineNumber++, lineWidth, lines, widths, wordBuffer, dryRun);
				lineWidth = flushWord(charType, wordBuffer, lineBuffer, wordWidth, dryRun);
			} else {
				int trailing = flushWord(charType, wordBuffer, lineBuffer, wordWidth, dryRun);
				emitLine(lineNumber++, trailing, lines, widths, wordBuffer, dryRun);
				lineWidth = 0;
			}
			charsSinceBreak++;
			startPos += charsSinceBreak;
			loopGuard += charsSinceBreak;
			if (charType == 10) {
				emitLine(lineNumber++, lineWidth, lines, widths, wordBuffer, dryRun);
				lineWidth = 0;
				charsSinceBreak = 0;
			}
		}
		return lineNumber;
	}

	public static final int resolveStringId(int code) {
		int i = code;
		switch (i) {
		case 310:
			i = 123;
			return i;
		default:
			return code;
		}
	}

	private static int classifyChar(int code) {
		if (code == 32)
			return 1;
		if (code == 10)
			return 10;
		if (code == 130 || code == 8203)
			return 2;
		if (code == 173)
			return 3;
		return -1;
	}

	public static int charWidth(char c) {
		return glyphAdvance(c);
	}

	public static int glyphAdvance(char c) {
		if (advances == null)
			return 0;
		char idx = c;
		if (idx == '\u0001' || idx == ' ' || idx == '\u00a0')
			return spaceWidth;
		if (idx == '\u200b' || idx == '\n' || idx == '\u0082')
			return 0;
		if (idx == '\u201c')
			idx = '\0';
		else if (idx == '\u201e')
			idx = '\u0001';
		else if (idx == '\u20ac')
			idx = '\u0002';
		else if (idx == '\u00ad')
			idx = '-';
		if (idx > 255 || charIndex[idx] == -1)
			return 0;
		return advances[charIndex[idx]];
	}

	public static final char[] getStringChars(int stringId) {
		return strings[stringId];
	}

	public static int measureWidth(char[] text) {
		int width = 0;
		for (char ch : text) {
			width += charWidth(ch);
		}
		return width;
	}

	public static int getCharWidth(int stringId) {
		return charWidths[stringId];
	}

	public static final char[] formatString(int stringId, int[] args) {
		try {
			char[] text = getStringChars(stringId);
			StringBuffer buffer = new StringBuffer(0);
			int start = 0;
			int i = 0;
			int argIndex = 0;
			for (; i < text.length; i++) {
				if (text[i] == '$' && argIndex != args.length) {
					buffer.append(text, start, i - start);
					if (text[i + 1] == 's' || text[i + 1] == 'S')
						buffer.append(getStringChars(args[argIndex++]));
					else if (text[i + 1] == 'd')
						buffer.append(Integer.toString(args[argIndex++]));
					i++;
					start = i + 1;
				}
			}
			buffer.append(text, start, i - start);
			char[] out = new char[buffer.length()];
			buffer.getChars(0, buffer.length(), out, 0);
			return out;
		} catch (Throwable e) {
			return "".toCharArray();
		}
	}

	public static final String getString(int index) {
		try {
			if (index < 0)
				index = 0;
			return new String(strings[index], 0, strings[index].length);
		} catch (Exception exception) {
			return "";
		}
	}

	public static final char[] formatStringArgs(int stringId, char[][] args) {
		try {
			char[] text = getStringChars(stringId);
			StringBuffer buffer = new StringBuffer(0);
			int start = 0;
			int i = 0;
			int argIndex = 0;
			for (; i < text.length; i++) {
				if (text[i] == '$' && argIndex != args.length) {
					buffer.append(text, start, i - start);
					if (text[i + 1] == 's' || text[i + 1] == 'S')
						buffer.append(args[argIndex++]);
					i++;
					start = i + 1;
				}
			}
			buffer.append(text, start, i - start);
			char[] out = new char[buffer.length()];
			buffer.getChars(0, buffer.length(), out, 0);
			return out;
		} catch (Exception exception) {
			return "".toCharArray();
		}
	}

	public static void initClip(Graphics g, int width, int height) {
		g.setClip(0, 0, width, height);
		clipDepth = 0;
		clipX[clipDepth] = 0;
		clipY[clipDepth] = 0;
		clipWidth[clipDepth] = width;
		clipHeight[clipDepth] = height;
	}

	public static boolean pushClip(Graphics g, int x, int y, int w, int h) {
		int depth = clipDepth;
		if (clipDepth < 9)
			clipDepth++;
		if (!applyClip(g, x, y, w, h)) {
			clipDepth = depth;
			return false;
		}
		return true;
	}

	private static boolean applyClip(Graphics g, int x, int y, int w, int h) {
		if (clipDepth > 0) {
			if (x < clipX[clipDepth - 1]) {
				w = x + w - clipX[clipDepth - 1];
				x = clipX[clipDepth - 1];
			}
			if (x + w > clipX[clipDepth - 1] + clipWidth[clipDepth - 1])
				w = clipX[clipDepth - 1] + clipWidth[clipDepth - 1] - x;
			if (w < 0)
				w = 0;
			if (y < clipY[clipDepth - 1]) {
				h = y + h - clipY[clipDepth - 1];
				y = clipY[clipDepth - 1];
			}
			if (y + h > clipY[clipDepth - 1] + clipHeight[clipDepth - 1])
				h = clipY[clipDepth - 1] + clipHeight[clipDepth - 1] - y;
			if (h < 0)
				h = 0;
		}
		if (w <= 0 || h <= 0)
			return false;
		clipX[clipDepth] = x;
		clipY[clipDepth] = y;
		clipWidth[clipDepth] = w;
		clipHeight[clipDepth] = h;
		g.setClip(x, y, w, h);
		return true;
	}

	public static void restoreClip(Graphics g) {
		applyClip(g, clipX[clipDepth], clipY[clipDepth], clipWidth[clipDepth], clipHeight[clipDepth]);
	}

	public static void popClip(Graphics g) {
		if (clipDepth > 0)
			clipDepth--;
		applyClip(g, clipX[clipDepth], clipY[clipDepth], clipWidth[clipDepth], clipHeight[clipDepth]);
	}

	public static boolean intersectClip(Graphics g, int x, int y, int w, int h) {
		if (x < clipX[clipDepth]) {
			w = x + w - clipX[clipDepth];
			x = clipX[clipDepth];
		}
		if (x + w > clipX[clipDepth] + clipWidth[clipDepth])
			w = clipX[clipDepth] + clipWidth[clipDepth] - x;
		if (w < 0)
			w = 0;
		if (y < clipY[clipDepth]) {
			h = y + h - clipY[clipDepth];
			y = clipY[clipDepth];
		}
		if (y + h > clipY[clipDepth] + clipHeight[clipDepth])
			h = clipY[clipDepth] + clipHeight[clipDepth] - y;
		if (h < 0)
			h = 0;
		g.setClip(x, y, w, h);
		if (w <= 0 || h <= 0)
			return false;
		return true;
	}

	public static int drawText(Graphics g, char[] lineChars, int width, int x, int y, int anchor, int style) {
		if (width == -1)
			width = measureWidth(lineChars);
		int totalWidth = width;
		if ((anchor & 0x1) != 0)
			x -= totalWidth >> 1;
		else if ((anchor & 0x8) != 0)
			x -= totalWidth;
		if ((anchor & 0x2) != 0)
			y -= lineHeight >> 1;
		else if ((anchor & 0x20) != 0)
			y -= lineHeight;
		int lineLength;
		if ((lineLength = lineChars.length) == 1 && (lineChars[0] == '\r' || lineChars[0] == '\n'))
			return 1;
		for (int i = 0; i < lineChars.length; i++) {
			char c = lineChars[i];
			if (c == '\u0001' || c == ' ' || c == '\u00a0') {
				x += spaceWidth;
				continue;
			}
			if (c == '\u200b' || c == '\n')
				continue;
			if (c == '\u201c')
				c = '\0';
			else if (c == '\u201e')
				c = '\u0001';
			else if (c == '\u20ac')
				c = '\u0002';
			else if (c == '\u00ad')
				c = '-';
			if (c >= 255 || charIndex[c] == -1)
				continue;
			short idx = charIndex[c];
			int horizontalOffset;
			int verticalOffset;
			if (compactMetrics) {
				horizontalOffset = (int) xOffsets[idx];
				verticalOffset = (int) yOffsets[idx];
			} else {
				horizontalOffset = xOffsetsWide[idx];
				verticalOffset = yOffsetsWide[idx];
			}
			short glyphAdvance = advances[idx];
			intersectClip(g, x, y, glyphAdvance, lineHeight);
			if (style == 1)
				g.drawImage(fonts[1], x - horizontalOffset, y - verticalOffset, 20);
			else {
				if (style != 2 && style == 2) {
					g.setColor(16719904);
					g.fillRect(x, y, glyphAdvance, lineHeight);
				}
				g.drawImage(fonts[0], x - horizontalOffset, y - verticalOffset, 20);
			}
			x += glyphAdvance;
		}
		intersectClip(g, clipX[clipDepth], clipY[clipDepth], clipWidth[clipDepth], clipHeight[clipDepth]);
		return 1;
	}

	static {
		fonts = new Image[2];
		fontIndex = 1;
		dataOffset = 0;
		compactMetrics = true;
		charPos = 0;
		lineCount = 0;
		breakPending = false;
		heightKnown = false;
		codePoints = new int[] { 283, 284, 285, 286, 287 };
		loadedPages = 0;
		bytesRead = 0;
		clipDepth = 0;
		clipX = new int[10];
		clipY = new int[10];
		clipWidth = new int[10];
		clipHeight = new int[10];
		loadState = 0;
	}
}
