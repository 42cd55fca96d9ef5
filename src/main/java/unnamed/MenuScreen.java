/*
 * Draws a results panel and a scrolling scenery backdrop for a menu-style screen, and throttles
 * sound commands. setup must run before drawing, because it derives the line metrics that
 * initSprites and buildBuffer use to size the backdrop gradient and the framed panel image. open
 * records a score and its place. updateScroll then drops the panel in from above, using 10-bit
 * fixed-point motion, until it settles; after that drawInfo shows the full text and a fire press
 * moves on. The lines vector is shared scratch space for every text wrap.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MenuScreen {
	public int mode;
	/**
	 * True once the footer has been drawn; paint skips the footer until dirty is cleared again.
	 */
	public boolean dirty;

	/**
	 * Score shown by drawInfo, in tenths (see formatValue).
	 */
	private int value;
	/**
	 * Panel position, scroll speed and resting position, all in pixels shifted left by 10 bits, so
	 * 4096 is 4 pixels.
	 */
	private int scrollPos;
	private int scrollStep;
	private int scrollTarget;
	/**
	 * Place code set by open: a place from Navigator, -1 for a zero score, or -2 otherwise.
	 */
	private int status;
	/**
	 * 0 while the panel is still moving, 1 once it has settled at phaseStart.
	 */
	private int phase;
	private long phaseStart;

	/**
	 * Each entry is {position scaled by its factor, y offset from spriteY, scale factor, image
	 * id}, indexed by the IDX constants.
	 */
	private int[][] sprites;
	private static int IDX_POS = 0;
	private static int IDX_Y = 1;
	private static int IDX_SCALE = 2;
	private static int IDX_IMAGE = 3;

	private long holdUntil;
	/**
	 * -1 means no command is waiting; otherwise the latest deferred command and its delay.
	 */
	private int pendingCommand = -1;
	private int pendingDelay = 0;

	private Image bufferImage = null;
	/**
	 * Line counts the panel is sized for (the widest status text) and the count needed by the
	 * current status text.
	 */
	private int totalLines;
	private int headerLines;
	private Image background = null;

	public int height;
	public int lineHeight;
	public int footerY;
	public int textY;

	private Vector lines;

	public MenuScreen(int mode) {
		this.totalLines = 4;
		this.lines = new Vector();
		this.mode = mode;
	}

	/**
	 * Order matters: initSprites needs height for the gradient image, and buildBuffer needs
	 * lineHeight to size the panel.
	 */
	public void setup() {
		lineHeight = Platform.font.getHeight();
		footerY = 8 + lineHeight + 1;
		height = Platform.getHeight() - 20;
		textY = 4;
		dirty = false;
		initSprites();
		buildBuffer();
	}

	public abstract void tick();
	public abstract void paintContent(Graphics g);
	public abstract void refresh();

	public final void paint(Graphics g) {
		Platform.beginPaint();
		g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());

		if (!dirty) {
			drawFooter();
		}
		g.clipRect(0, 0, Platform.getWidth(), height);
		paintContent(g);
		Platform.endPaint();
	}

	public final void clearDirty() {
		this.dirty = false;
	}

	public final void markClean() {
		this.dirty = false;
	}

	public final int getBarHeight() {
		return ImageBank.getWidth(22);
	}

	public static void drawIcon(int x, int y, int total, int anchor) {
		// Maps 0..1024 onto 24 frames: 1024/44 = 23 gives sprite 45, and 500 gives 11, so sprite
		// 33.
		Platform.drawSprite(22 + MathUtil.clamp(total, 0, 1024) / 44, x, y, anchor);
	}

	public final void drawStats(int x, int y, int current, int max, int anchor) {
		int length = Platform.hypot(current, max);
		// Avoids division by zero when both inputs give a zero length.
		if (length == 0) {
			length = 1;
		}
		// values are scaled to 10-bit fixed point
		int fillX = 1024 * current / length;
		int fillMax = 1024 * max / length;
		drawIcon(x, y, MathUtil.max(fillMax, fillX), anchor);
	}

	private void drawFooter() {
		dirty = true;
		Platform.drawSprite(57, 0, Platform.getHeight() - ImageBank.getHeight(57), 20);
	}

	public static int centerX() {
		return Platform.getWidth() >> 1;
	}

	public final void open(int event, int score) {
		this.phase = 0;
		this.value = score;
		// Starts the panel one font height above the top edge, moving down at 4 pixels per tick.
		this.scrollPos = -Platform.font.getHeight() << 10;
		this.scrollStep = 4096;
		int place;
		if (score > 0 && Navigator.enterScore(event, score, null, 1)) {
			place = Navigator.getPlace();
		} else {
			// Covers a zero score, a negative score and a score that enterScore rejects;
			// statusText maps all of these to text 108.
			place = score == 0 ? -1 : -2;
		}

		this.status = place;
		this.headerLines = 4;

		int statusTitle = statusText();
		if (Platform.textWidth(ImageBank.getText(statusTitle)) > Platform.getWidth() - 2) {
			headerLines += wrapText(statusTitle) - 1;
		}
		if (Platform.textWidth(ImageBank.getText(104)) > Platform.getWidth() - 2) {
			headerLines += wrapText(104) - 1;
		}

		// vertical centre of the panel, in 10-bit fixed point
		scrollTarget = Platform.getHeight() - lineHeight * (headerLines + 1) >> 1;
		scrollTarget <<= 10;
	}

	private int statusText() {
		if (status == 0) {
			return 106;
		}
		// Places 1 to 4 get text 107; places of 5 or more fall through to 108.
		if (status > 0 && status < 5) {
			return 107;
		}
		return 108;
	}

	public final void updateScroll() {
		if (phase == 0) {
			// Each tick the speed grows by 4 pixels, so the panel accelerates until it passes the
			// target.
			scrollPos += scrollStep;
			if (scrollPos > scrollTarget) {
				this.scrollPos = scrollTarget;
				// A slow arrival settles the panel; a fast one reverses at one sixth of the speed
				// (truncated, so 24576 becomes -4096), and gravity brings it back.
				if (scrollStep <= 4096) {
					this.phaseStart = System.currentTimeMillis();
					this.scrollStep = 0;
					this.scrollPos = scrollTarget;
					phase = 1;
				} else {
					// bounce back with reduced speed
					this.scrollStep /= -6;
				}
			} else {
				this.scrollStep += 4096;
			}
		}
		// Input is ignored for the first 500 ms after settling, so a held fire key does not skip
		// the result.
		if (phase == 1 && System.currentTimeMillis() - phaseStart > 500L) {
			if (Platform.isFirePressed()) {
				Navigator.go(4, false);
			}
		}
	}

	private void measureLines() {
		totalLines = 4;

		int wPositive = Platform.textWidth(ImageBank.getText(106));
		int wNegative = Platform.textWidth(ImageBank.getText(107));
		int wNone = Platform.textWidth(ImageBank.getText(108));

		int max = wPositive;
		int id = 106;
		// Strict comparisons keep the earlier id on equal widths; the panel must fit the widest of
		// the three status texts.
		if (wNegative > max) {
			max = wNegative;
			id = 107;
		}
		if (wNone > max) {
			max = wNone;
			id = 108;
		}

		if (max > Platform.getWidth() - 2) {
			totalLines += wrapText(id) - 1;
		}

		if (Platform.textWidth(ImageBank.getText(104)) > Platform.getWidth() - 2) {
			totalLines += wrapText(104) - 1;
		}
	}

	private int wrapText(int id) {
		// wrapText clears the shared lines vector and returns the line count after wrapping to the
		// screen width minus 2.
		lines.setSize(0);
		Navigator.wrap(lines, Platform.font, ImageBank.getText(id), Platform.getWidth() - 2, false);
		return lines.size();
	}

	private void buildBuffer() {
		measureLines();

		int w = Platform.getWidth();
		int bufferHeight = lineHeight * (totalLines + 1);

		bufferImage = Image.createImage(w, bufferHeight);
		Graphics g = bufferImage.getGraphics();

		// The image is treated as a vertical strip of square tiles of its own width. Each cell is
		// clipped to sw by sw and the image is shifted up by k*sw, so only tile k shows: 0-2 left
		// column, 3/8/6 middle, 4/5/7 right column.
		Image style = ImageBank.getImage(56);
		int sw = ImageBank.getWidth(56);
		int sh = ImageBank.getHeight(56);

		g.setClip(0, 0, sw, sw);
		g.drawImage(style, 0, 0, 20);

		int stripeHeight = bufferHeight - sw;
		// Edge tiles repeat down to the last full cell; the bottom corner then overdraws the last
		// cell.
		for (int y = sw; y <= stripeHeight; y += sw) {
			g.setClip(0, y, sw, sw);
			g.drawImage(style, 0, y - sw, 20);
		}

		int bottomY = bufferHeight - sw;
		g.setClip(0, bottomY, sw, sw);
		g.drawImage(style, 0, bottomY - 2 * sw, 20);

		for (int x = sw; x < w - sw; x += sw) {
			g.setClip(x, 0, sw, sw);
			g.drawImage(style, x, -3 * sw, 20);
			for (int y2 = sw; y2 <= stripeHeight; y2 += sw) {
				g.setClip(x, y2, sw, sw);
				g.drawImage(style, x, y2 - 8 * sw, 20);
			}
			g.setClip(x, bottomY, sw, sw);
			g.drawImage(style, x, bottomY - 6 * sw, 20);
		}

		g.setClip(w - sw, 0, sw, sw);
		g.drawImage(style, w - sw, -4 * sw, 20);
		for (int y = sw; y <= stripeHeight; y += sw) {
			g.setClip(w - sw, y, sw, sw);
			g.drawImage(style, w - sw, y - 5 * sw, 20);
		}
		g.setClip(w - sw, bottomY, sw, sw);
		g.drawImage(style, w - sw, bottomY - 7 * sw, 20);
	}

	private int drawBuffer(Graphics g) {
		g.drawImage(bufferImage, 0, scrollPos >> 10, 20);
		return 0;
	}

	public final void drawInfo(Graphics g) {
		drawBuffer(g);

		String headline = ImageBank.getText(100);
		String values = "";
		String statusLine = "";
		String description = "";

		// Before settling only the headline is shown. The empty strings still take one line each,
		// so the layout does not jump when the text appears.
		if (phase != 0) {
			values = new StringBuffer().append(ImageBank.getText(109)).append(formatValue(value))
					.append((mode != 1) ? "m" : "").toString();
			statusLine = ImageBank.getText(statusText());
			description = ImageBank.getText(104);
		}

		int cx = Platform.getWidth() >> 1;
		// Centres the current text within a panel sized for totalLines. With equal counts this
		// gives half a line, which is the centre of the first line, because drawing is
		// VCENTER-anchored.
		int y = (totalLines - headerLines + 1) * lineHeight >> 1;

		y = drawWrapped(headline, cx, y + (scrollPos >> 10), lineHeight);
		y = drawWrapped(values, cx, y, lineHeight);
		y = drawWrapped(statusLine, cx, y, lineHeight);
	    drawWrapped(description, cx, y, lineHeight);
	}

	/**
	 * Returns the y of the next line; text wider than the screen minus 2 advances one lineHeight
	 * per wrapped line.
	 */
	private int drawWrapped(String text, int cx, int y, int lineHeight) {
		if (Platform.textWidth(text) > Platform.getWidth() - 2) {
			wrapInto(lines, text);
			for (int i = 0; i < lines.size(); ++i) {
				Platform.drawString((String) lines.elementAt(i), cx, y, Graphics.HCENTER | Graphics.VCENTER);
				y += lineHeight;
			}
		} else {
			Platform.drawString(text, cx, y, Graphics.HCENTER | Graphics.VCENTER);
			y += lineHeight;
		}
	    return y;
	}

	private static void wrapInto(Vector out, String text) {
		out.setSize(0);
		Navigator.wrap(out, Platform.font, text, Platform.getWidth() - 2, false);
	}

	public final void drawSprites(Graphics g, int scrollX, int spriteY, int lineY) {
		int w = Platform.getWidth();

		for (int x = 0; x <= Platform.getWidth(); x += 16) {
			g.drawImage(background, x, 0, 20);
		}

		g.setColor(0xFFFFFF);
		g.fillRect(0, spriteY, w, lineY);
		int tw = ImageBank.getWidth(49);
		int lw = ImageBank.getWidth(52);
		// Ground tiles cycle through images 49-51, and the second row scrolls at one tenth of
		// scrollX.
		int start = MathUtil.abs(scrollX / tw);

		int i = 0;
		while (true) {
			int tx = scrollX + (i + start) * tw;
			Platform.drawSprite(49 + (i + start) % 3, tx, lineY, 20);

			int lx = scrollX / 10 % lw + i * lw;
			Platform.drawSprite(52, lx, spriteY, 36);

			// Stops only when both rows have reached the right edge.
			if (tx + tw >= Platform.getWidth() && lx + lw >= Platform.getWidth()) {
				break;
			}

			++i;
		}

		for (int j = 0; j < 3; ++j) {
			// The first three sprites drift by 4 scaled units per call. Dividing by the scale
			// makes a sprite with scale 18 move slower on screen than one with scale 9, and
			// scrollX is divided the same way.
			sprites[j][IDX_POS] -= 4;
		}

		for (int k = 0; k < sprites.length; ++k) {
			int[] s = sprites[k];
			int px = s[IDX_POS];
			int py = s[IDX_Y];
			int scale = s[IDX_SCALE];

			// sprite left the screen: wrap it around to the right with a random gap
			if ((px + scrollX) / scale < 0) {
				px += (w + ImageBank.getWidth(s[IDX_IMAGE]) + Platform.randomInt(0, 20) * scale) * scale;
				s[IDX_POS] = px;
			}

			Platform.drawSprite(s[IDX_IMAGE], (px + scrollX) / scale, spriteY + py, 40);
		}
	}

	public final void initSprites() {
		// Created once and kept across later setup calls; the two gradient halves share the middle
		// colour.
		if (background == null) {
			background = Image.createImage(16, height);
			Graphics bg = background.getGraphics();
			Platform.drawGradient(bg, 0, 0, 16, height >> 1, 7440553, 11720191);
			Platform.drawGradient(bg, 0, height >> 1, 16, height, 11720191, 14675450);
		}

		int w = Platform.getWidth();
		sprites = new int[5][];
		// Random starts spread these sprites across one scaled screen width.
		sprites[0] = new int[] { Platform.randomInt(0, w * 18), -75, 18, 55 };
		sprites[1] = new int[] { Platform.randomInt(0, w * 12), -81, 12, 54 };
		sprites[2] = new int[] { Platform.randomInt(0, w * 9), -97, 9, 53 };
		sprites[3] = new int[] { 80, 10, 5, 48 };
		sprites[4] = new int[] { 280, 17, 2, 47 };
	}

	public final void queueCommand(int command, int delay, boolean force) {
		long now = System.currentTimeMillis();

		// Runs at once when forced or when the hold has expired; otherwise only the latest command
		// is kept and any earlier pending command is replaced.
		if (force || holdUntil < now) {
			dispatch(command);
			holdUntil = now + delay;
			pendingCommand = -1;
		} else {
			pendingCommand = command;
			pendingDelay = delay;
		}
	}

	public final void dispatch(int command) {
		if (GameScreen.hasFlag(mode, command)) {
			Navigator.playSound(command);
		}
	}

	public final void flushPending() {
		if (pendingCommand != -1) {
			// Not forced, so the command stays pending until holdUntil passes.
			queueCommand(pendingCommand, pendingDelay, false);
		}
	}

	public final void drawFrame(Graphics g, int amount, int rating, int edgeWidth) {
		drawLabels(g, amount, rating);
		drawRating(edgeWidth);
	}

	public final void drawRating(int count) {
		// Mode 3 uses icon 59. Icons are placed side by side from x = 4, anchored at the bottom
		// left.
		int id = (mode == 3) ? 59 : 58;
		int w = ImageBank.getWidth(id);
		for (int i = 0; i < count; ++i) {
			Platform.drawSprite(id, 4 + i * w, height - 3, 36);
		}
	}

	public final void drawLabels(Graphics g, int leftAmount, int rightAmount) {
		// The panel image is drawn twice, ending 35% in from the left and starting 35% in from the
		// right, with its bottom at footerY.
		int inset = Platform.getWidth() * 35 / 100;
		drawEdges(g, inset, inset);
		Platform.drawString(formatValue(leftAmount), 4, textY, 20);
		Platform.drawString(formatValue(rightAmount), Platform.getWidth() - 4, textY, 24);
	}

	public final void drawEdges(Graphics g, int rightInset, int leftInset) {
		int w = Platform.getWidth();
		g.drawImage(bufferImage, rightInset, footerY, 40);
		g.drawImage(bufferImage, w - leftInset, footerY, 36);
	}

	public static String formatValue(int amount) {
		// Prints tenths with one decimal, so 1234 becomes "123.4".
		return new StringBuffer().append(amount / 10).append(".").append((amount % 10)).toString();
	}
}
