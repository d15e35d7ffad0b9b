/*
 * Keeps the game's high-score table, its name entry and its persistent data, all as static state
 * shared between static methods. initScores sizes the name and score arrays, and loadSettings must
 * run after it to fill them from the "ABSET" record store or from defaults. handleNameInput edits
 * editBuffer and calls insertScore when the name is confirmed, and drawCharPicker and
 * drawScoreTable paint that state. countPages, drawWrappedText and drawTextFromLine share
 * scrollTop, pageCount and linesPerPage to word-wrap and scroll long text. saveGame and loadGame
 * write and read the whole game state as one record in "ABGAME" and must keep the same field
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class HighScores {
	
	/**
	 * Key codes found by detectSoftKeys; they stay 0 until it runs.
	 */
	public static int softKeyLeft;
	public static int starKey;
	public static int softKeyRight;
	public static int poundKey;
	
	/**
	 * Prebuilt text images, one per index passed to renderLabel.
	 */
	static Image[] labelImages;
	
	/**
	 * First wrapped line shown by drawWrappedText; lines above it are still counted but not drawn.
	 */
	static int scrollTop;
	/**
	 * Total wrapped line count from countPages, not a page count; 0 makes the next draw call
	 * recount.
	 */
	static int pageCount;
	/**
	 * Number of lines that fit the height given to countPages.
	 */
	static int linesPerPage;
	
	/**
	 * Records 1 to 3 each store one byte of this array: offset 0 ('T') means true and offset 1
	 * ('F') means false.
	 */
	private static final byte[] flagRecord = new byte[]{'T', 'F'};
	
	/**
	 * Only one store is held at a time; openStore reuses it while it is non-null, so each open is
	 * paired with closeStore.
	 */
	private static RecordStore recordStore;
	public static int charCount;
	public static int rowCount;
	
	/**
	 * Names of all rows back to back, charCount characters per row, so row r starts at r *
	 * charCount.
	 */
	public static char[] nameChars;
	/**
	 * Scores in descending order; the defaults and insertScore both keep that order.
	 */
	public static int[] rowScores;
	/**
	 * Name being typed, padded with spaces to charCount characters.
	 */
	public static char[] editBuffer;
	/**
	 * Picker position from 'A' to '^'; '[' and '\' map to symbolChars 0 and 1, while ']' deletes
	 * and '^' confirms.
	 */
	public static char currentLetter;
	public static char[] symbolChars;
	/**
	 * Characters typed so far, from 0 to charCount.
	 */
	public static int editLength;
	public static boolean pendingFlag;
	public static String title;
	public static int counter;
	
	static {
		softKeyLeft = 0;
		starKey = 0;
		softKeyRight = 0;
		poundKey = 0;
		
		labelImages = new Image[18];
		
		scrollTop = 0;
		pageCount = 0;
		linesPerPage = 0;
		
		recordStore = null;
		charCount = 5;
		rowCount = 0;
		currentLetter = 'A';
		symbolChars = new char[]{'.', '&', '<', '=', ' '};
		editLength = 0;
		pendingFlag = false;
		title = "";
		counter = 0;
	}
	
	public static void detectSoftKeys(Canvas canvas) {
		// key codes of '*' and '#'
		starKey = 42;
		poundKey = 35;
		
		try {
			// Siemens phones use fixed soft key codes
			Class.forName("com.siemens.mp.lcdui.Image");
			softKeyLeft = -1;
			softKeyRight = -4;
		} catch(ClassNotFoundException e) {
			// Without that class, every code from -127 to 126 is probed; getKeyName can throw for
			// unknown codes, so each failure is skipped, and a later match overwrites an earlier
			// one.
			for(int i = -127; i < 127; i++)
				try {
					if(canvas.getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
						if(canvas.getKeyName(i).indexOf("1") >= 0)
							softKeyLeft = i;
						if(canvas.getKeyName(i).indexOf("2") >= 0)
							softKeyRight = i;
					}
				} catch(Exception exception) { }
			
			// The fixed codes are used only when neither soft key was found; if just one was
			// found, the other stays 0.
			if(softKeyLeft == 0 && softKeyRight == 0) {
				softKeyLeft = -6;
				softKeyRight = -7;
			}
		}
	}
	
	/**
	 * The image is exactly as wide as the text and two pixels taller than the font, filled with
	 * the panel colour, with the text outlined in black and filled in white.
	 */
	public static void renderLabel(int index, Font font, StringBuffer text) {
		int width = font.stringWidth(text.toString());
		int height = font.getHeight() + 2;
		labelImages[index] = Image.createImage(width, height);
		Graphics graphics = labelImages[index].getGraphics();
		graphics.setFont(font);
		graphics.setClip(0, 0, width, height);
		graphics.setColor(0x303060);
		graphics.fillRect(0, 0, width, height);
		drawOutlinedText(graphics, text, 1, 1, Graphics.LEFT | Graphics.TOP, 0, 0xffffff);
	}
	
	public static void drawTextPanel(Graphics graphics, Font font, int lineHeight, StringBuffer text, int x, int y, int panelWidth, int panelHeight) {
		// The visible lines are centred vertically inside a 4-pixel inset. Example: panelHeight
		// 100, lineHeight 12 and pageCount 3 below linesPerPage give textTop = y + 4 + ((100 - 8 -
		// 36) >> 1) = y + 32. Both counts come from the last countPages run.
		int textTop = pageCount < linesPerPage ? y + 4 + ((panelHeight - 8 - lineHeight * pageCount) >> 1) : y + 4 + ((panelHeight - 8 - lineHeight * linesPerPage) >> 1);
		int textHeight = pageCount < linesPerPage ? lineHeight * pageCount : lineHeight * linesPerPage;
		graphics.setClip(x, y, panelWidth, panelHeight);
		graphics.setColor(0xe0e0e0);
		graphics.fillRoundRect(x, y, panelWidth, panelHeight, 8, 8);
		graphics.setColor(0);
		
		// arrow down: more lines below
		if(linesPerPage + scrollTop < pageCount) {
			graphics.drawLine(x + (panelWidth >> 1) - 2, y + panelHeight - 4, x + (panelWidth >> 1) + 2, y + panelHeight - 4);
			graphics.drawLine(x + (panelWidth >> 1) - 2, y + panelHeight - 4, x + (panelWidth >> 1), y + panelHeight - 1);
			graphics.drawLine(x + (panelWidth >> 1) + 2, y + panelHeight - 4, x + (panelWidth >> 1), y + panelHeight - 1);
		}
		
		// arrow up: scrolled down
		if(scrollTop != 0) {
			graphics.drawLine(x + (panelWidth >> 1) - 2, y + 4, x + (panelWidth >> 1) + 2, y + 4);
			graphics.drawLine(x + (panelWidth >> 1) - 2, y + 4, x + (panelWidth >> 1), y + 1);
			graphics.drawLine(x + (panelWidth >> 1) + 2, y + 4, x + (panelWidth >> 1), y + 1);
		}
		
		// drawWrappedText takes its wrap width, centre and height from this clip, so the clip must
		// be set first.
		graphics.setClip(x + 4, textTop, panelWidth - 8, textHeight);
		drawWrappedText(graphics, font, lineHeight, text);
	}
	
	// Word-wraps the text into the clip area; '|' forces a line break
	public static void drawWrappedText(Graphics graphics, Font font, int lineHeight, StringBuffer text) {
		// Counts are computed only once; new text needs pageCount set back to 0, or the old counts
		// stay.
		if(pageCount == 0)
			countPages(font, lineHeight, text, graphics.getClipWidth(), graphics.getClipHeight());
		
		int lineStart = 0;
		int lastSpace = 0;
		int width = graphics.getClipWidth();
		int centerX = graphics.getClipX() + (width >> 1);
		int y = graphics.getClipY();
		// bottom is the last y at which a whole line still fits, and drawing stops once y passes
		// it.
		int bottom = (y + graphics.getClipHeight()) - lineHeight;
		// line counts every wrapped line, including skipped ones, so it can be compared with
		// scrollTop.
		int line = 0;
		for(int pos = 0; pos < text.length(); pos++) {
			if(text.charAt(pos) != ' ' && text.charAt(pos) != '|') {
				// The last character flushes the rest of the text; the width check leaves that
				// character out, and an overlong remainder is first cut at lastSpace. Example:
				// "one two|three" draws "one two" at the '|', then "three" here.
				if(pos + 1 >= text.length()) {
					if(font.stringWidth(text.toString().substring(lineStart, pos)) > width) {
						if(scrollTop <= line) {
							graphics.drawString(text.toString().substring(lineStart, lastSpace), centerX, y, Graphics.HCENTER | Graphics.TOP);
							y += lineHeight;
							if(y > bottom)
								break;
						}
						lineStart = lastSpace + 1;
						line++;
					}
					// The final piece is drawn at the current y without the scrollTop and bottom
					// checks used elsewhere.
					graphics.drawString(text.toString().substring(lineStart, pos + 1), centerX, y, Graphics.HCENTER | Graphics.TOP);
				}
				continue;
			}
			// On a space or '|', if the text since lineStart no longer fits, the line is cut at
			// the previous space and the next line starts after it; a '|' then also breaks it.
			if(font.stringWidth(text.toString().substring(lineStart, pos)) > width) {
				if(scrollTop <= line) {
					graphics.drawString(text.toString().substring(lineStart, lastSpace), centerX, y, Graphics.HCENTER | Graphics.TOP);
					y += lineHeight;
					if(y > bottom)
						break;
				}
				lineStart = lastSpace + 1;
				line++;
				if(text.charAt(pos) == ' ')
					continue;
			}
			// A forced break is drawn only when the line is at or below scrollTop; lineStart moves
			// past the '|' either way.
			if(text.charAt(pos) == '|') {
				if(scrollTop <= line) {
					graphics.drawString(text.toString().substring(lineStart, pos), centerX, y, Graphics.HCENTER | Graphics.TOP);
					y += lineHeight;
					if(y > bottom)
						break;
				}
				lineStart = pos + 1;
				line++;
			} else {
				// Each space that does not overflow becomes the next candidate break point.
				lastSpace = pos;
			}
		}
	}
	
	/**
	 * Scrolls by pixels instead of by lines: y is where the first line goes and may lie above top.
	 * A line is drawn only when y + lineHeight > top. Example: top 20, lineHeight 10 and y 5 skip
	 * the first line (15 is not above 20) and draw the second at y 15. Once y passes top plus the
	 * clip height, the rest of the text is skipped.
	 */
	public static void drawTextFromLine(Graphics graphics, Font font, int lineHeight, StringBuffer text, int y, int top) {
		if(pageCount == 0)
			countPages(font, lineHeight, text, graphics.getClipWidth(), graphics.getClipHeight());
		
		int lineStart = 0;
		int lastSpace = 0;
		int width = graphics.getClipWidth();
		int centerX = graphics.getClipX() + (width >> 1);
		int bottom = top + graphics.getClipHeight();
		for(int pos = 0; pos < text.length(); pos++) {
			if(y <= bottom)
				if(text.charAt(pos) != ' ' && text.charAt(pos) != '|') {
					if(pos + 1 >= text.length()) {
						if(font.stringWidth(text.toString().substring(lineStart, pos)) > width) {
							if(y + lineHeight > top)
								graphics.drawString(text.toString().substring(lineStart, lastSpace), centerX, y, Graphics.HCENTER | Graphics.TOP);
							y += lineHeight;
							lineStart = lastSpace + 1;
						}
						// The last piece is drawn without the top check.
						graphics.drawString(text.toString().substring(lineStart, pos + 1), centerX, y, Graphics.HCENTER | Graphics.TOP);
					}
				} else if(font.stringWidth(text.toString().substring(lineStart, pos)) > width || text.charAt(pos) == '|') {
					if(font.stringWidth(text.toString().substring(lineStart, pos)) > width) {
						if(y + lineHeight > top)
							graphics.drawString(text.toString().substring(lineStart, lastSpace), centerX, y, Graphics.HCENTER | Graphics.TOP);
						y += lineHeight;
						lineStart = lastSpace + 1;
					}
					if(text.charAt(pos) == '|') {
						if(y + lineHeight > top)
							graphics.drawString(text.toString().substring(lineStart, pos), centerX, y, Graphics.HCENTER | Graphics.TOP);
						y += lineHeight;
						lineStart = pos + 1;
					}
				} else {
					// A space that still fits is remembered as the next break point.
					lastSpace = pos;
				}
		}
	}
	
	// Counts the wrapped lines of the text and how many fit into the given height
	public static void countPages(Font font, int lineHeight, StringBuffer text, int width, int height) {
		int lineStart = 0;
		int lastSpace = 0;
		int lines = 0;
		// Empty text leaves lines at 0.
		for(int pos = 0; pos < text.length(); pos++)
			if(text.charAt(pos) != ' ' && text.charAt(pos) != '|') {
				// The remaining text at the end counts as one line, plus one more if it has to be
				// cut first.
				if(pos + 1 >= text.length()) {
					if(font.stringWidth(text.toString().substring(lineStart, pos)) > width) {
						lineStart = lastSpace + 1;
						lines++;
					}
					lines++;
				}
			} else if(font.stringWidth(text.toString().substring(lineStart, pos)) > width || text.charAt(pos) == '|') {
				// a '|' where the line no longer fits ends the line cut at the previous space too
				if(text.charAt(pos) == '|' && font.stringWidth(text.toString().substring(lineStart, pos)) > width)
					lines++;
				// After a '|' the next line starts past it; after an overflowing space it starts
				// past the previous space.
				if(text.charAt(pos) == '|') {
					lineStart = pos + 1;
					lines++;
				} else {
					lineStart = lastSpace + 1;
					lines++;
				}
			} else {
				lastSpace = pos;
			}
		
		pageCount = lines;
		// Integer division, for example 100 / 12 = 8 lines; lineHeight must not be 0.
		linesPerPage = height / lineHeight;
	}
	
	/**
	 * The text is drawn at the eight one-pixel offsets around (x, y) in outlineColor, then once on
	 * top in textColor, which stays set on graphics afterwards.
	 */
	public static void drawOutlinedText(Graphics graphics, StringBuffer text, int x, int y, int anchor, int outlineColor, int textColor) {
		graphics.setColor(outlineColor);
		for(int dy = -1; dy < 2; dy++) {
			for(int dx = -1; dx < 2; dx++)
				if(dy != 0 || dx != 0)
					graphics.drawString(text.toString(), x + dx, y + dy, anchor);
			
		}
		
		graphics.setColor(textColor);
		graphics.drawString(text.toString(), x, y, anchor);
	}
	
	/**
	 * A failed open is ignored and leaves recordStore null, so the caller's next store call throws
	 * inside the caller's own try.
	 */
	private static void openStore(String storeName) throws RecordStoreException {
		try {
			if(recordStore == null)
				recordStore = RecordStore.openRecordStore(storeName, true);
		} catch(RecordStoreException e) { }
	}
	
	/**
	 * The field is cleared only after a successful close.
	 */
	private static void closeStore() {
		try {
			if(recordStore != null) {
				recordStore.closeRecordStore();
				recordStore = null;
			}
		} catch(RecordStoreException e) { }
	}
	
	// Record layout: 1 and 2 hold flags, 3 is reserved, 4 holds best level, names and scores
	public static void loadSettings(GameScreen game) {
		String storeName = "ABSET";
		try {
			openStore(storeName);
			// A new store gets its records added in order, so they take the MIDP IDs 1 to 4 that
			// the else branch and saveSettings use.
			if(recordStore.getNumRecords() == 0) {
				// Record 1 starts as 'F', matching unlocked[0] = false; records 2 and 3 start as
				// 'T'.
				recordStore.addRecord(flagRecord, 1, 1);
				GameScreen.unlocked[0] = false;
				recordStore.addRecord(flagRecord, 0, 1);
				recordStore.addRecord(flagRecord, 0, 1);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				byte[] data = null;
				// Record 4 has the layout saveSettings writes: best level, names, then scores.
				out.writeInt(GameScreen.bestLevel);
				// nameChars and rowScores must already exist from initScores.
				for(int i = 0; i < nameChars.length; i++) {
					nameChars[i] = '.';
					out.writeChar(nameChars[i]);
				}
				
				for(int i = 0; i < rowCount; i++) {
					// Example with rowCount 5: the scores are 5000, 4000, 3000, 2000, 1000,
					// already in descending order.
					rowScores[i] = rowCount * 1000 - i * 1000;
					out.writeInt(rowScores[i]);
				}
				
				data = bytes.toByteArray();
				recordStore.addRecord(data, 0, data.length);
			} else {
				byte[] record = recordStore.getRecord(1);
				// Only a one-byte record is used; any other length leaves the flag unchanged.
				if(record != null && record.length == 1)
					GameScreen.unlocked[0] = record[0] == flagRecord[0];
				byte[] settingsRecord = recordStore.getRecord(2);
				if(settingsRecord != null && settingsRecord.length == 1)
					Settings.soundOn = settingsRecord[0] == flagRecord[0];
				recordStore.getRecord(3);
				record = recordStore.getRecord(4);
				if(rowCount != 0) {
					DataInputStream in = null;
					ByteArrayInputStream bytes = null;
					openStore(storeName);
					record = recordStore.getRecord(4);
					bytes = new ByteArrayInputStream(record);
					in = new DataInputStream(bytes);
					// A record shorter than the current rowCount needs ends in an EOFException,
					// which the catch turns into the defaults.
					GameScreen.bestLevel = in.readInt();
					for(int i = 0; i < nameChars.length; i++)
						nameChars[i] = in.readChar();
					
					for(int i = 0; i < rowCount; i++)
						rowScores[i] = in.readInt();
					
				}
			}
			closeStore();
		} catch(Exception exception) {
			// Any failure resets the best level, names and scores to the same defaults as a new
			// store.
			GameScreen.bestLevel = 1;
			for(int i = 0; i < nameChars.length; i++)
				nameChars[i] = '.';
			
			for(int i = 0; i < rowCount; i++)
				rowScores[i] = rowCount * 1000 - i * 1000;
			
			// The store is closed here too, or the next openStore would reuse it whatever its name.
			closeStore();
		}
	}
	
	/**
	 * setRecord needs records 1 to 4 to exist, which loadSettings creates on first use; any
	 * failure is ignored.
	 */
	public static void saveSettings(GameScreen game) {
		String storeName = "ABSET";
		try {
			openStore(storeName);
			if(GameScreen.unlocked[0])
				recordStore.setRecord(1, flagRecord, 0, 1);
			else
				recordStore.setRecord(1, flagRecord, 1, 1);
			if(Settings.soundOn)
				recordStore.setRecord(2, flagRecord, 0, 1);
			else
				recordStore.setRecord(2, flagRecord, 1, 1);
			// Record 3 is always written as 'F'.
			recordStore.setRecord(3, flagRecord, 1, 1);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			byte[] data = null;
			// Same layout as record 4 in loadSettings, so rowCount must match when the record is
			// read back.
			out.writeInt(GameScreen.bestLevel);
			for(int i = 0; i < nameChars.length; i++)
				out.writeChar(nameChars[i]);
			
			for(int i = 0; i < rowCount; i++)
				out.writeInt(rowScores[i]);
			
			data = bytes.toByteArray();
			recordStore.setRecord(4, data, 0, data.length);
			closeStore();
		} catch(Exception e) { }
	}
	
	public static void saveGame(GameScreen game) {
		String storeName = "ABGAME";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[] data = null;
		try {
			out.writeInt(GameScreen.stateTimer);
			// writeByte keeps only the low 8 bits, so state, level and targetUnit must fit in a
			// byte.
			out.writeByte(GameScreen.state);
			out.writeInt(GameScreen.timeLeft);
			out.writeByte(GameScreen.level);
			out.writeByte(GameScreen.targetUnit);
			out.writeBoolean(GameScreen.mustClearA);
			out.writeBoolean(GameScreen.mustClearB);
			out.writeBoolean(GameScreen.mustClearC);
			out.writeBoolean(GameScreen.mustClearD);
			out.writeBoolean(GameScreen.fastMode);
			out.writeInt(GameScreen.enemyDelay);
			out.writeInt(GameScreen.timerDivider);
			out.writeInt(GameScreen.pendingTileX);
			out.writeInt(GameScreen.pendingTileY);
			out.writeInt(GameScreen.scrollBuffer.offsetX);
			out.writeInt(GameScreen.scrollBuffer.offsetY);
			// The tile count is not stored, so loadGame relies on tileData having the same length.
			for(int i = 0; i < GameScreen.tileData.length; i++)
				out.writeByte(GameScreen.tileData[i]);
			
			// Counts are fixed at 2 units, 40 enemies, 5 projectiles and 4 shots. The arrays
			// must be at least this long, and changing a count breaks existing saves.
			for(int i = 0; i < 2; i++) {
				out.writeByte(GameScreen.units[i].status);
				out.writeInt(GameScreen.units[i].stretchState);
				out.writeInt(GameScreen.units[i].frame);
				out.writeInt(GameScreen.units[i].stretchX);
				out.writeInt(GameScreen.units[i].y);
				out.writeInt(GameScreen.units[i].stretchScreenX);
				out.writeInt(GameScreen.units[i].velX);
				out.writeInt(GameScreen.units[i].x);
				out.writeInt(GameScreen.units[i].velY);
				out.writeInt(GameScreen.units[i].drift);
				out.writeInt(GameScreen.units[i].pose);
				out.writeInt(GameScreen.units[i].fireCooldown);
				out.writeInt(GameScreen.units[i].walkFrame);
				out.writeBoolean(GameScreen.units[i].extending);
				out.writeBoolean(GameScreen.units[i].anchored);
				out.writeBoolean(GameScreen.units[i].upright);
				out.writeInt(GameScreen.units[i].score);
				out.writeInt(GameScreen.units[i].lives);
				out.writeInt(GameScreen.units[i].colour);
				out.writeInt(GameScreen.units[i].recoilFrame);
				out.writeInt(GameScreen.units[i].shieldTimer);
				out.writeInt(GameScreen.units[i].screenX);
				out.writeInt(GameScreen.units[i].frameBase);
				out.writeInt(GameScreen.units[i].stretch);
				out.writeInt(GameScreen.units[i].screenY);
			}
			
			for(int i = 0; i < 40; i++) {
				out.writeInt(GameScreen.enemies[i].status);
				out.writeInt(GameScreen.enemies[i].type);
				out.writeInt(GameScreen.enemies[i].phase);
				out.writeInt(GameScreen.enemies[i].x);
				out.writeInt(GameScreen.enemies[i].y);
				out.writeInt(GameScreen.enemies[i].velX);
				out.writeInt(GameScreen.enemies[i].velY);
				out.writeInt(GameScreen.enemies[i].colour);
				out.writeInt(GameScreen.enemies[i].screenX);
				out.writeInt(GameScreen.enemies[i].bonus);
				out.writeInt(GameScreen.enemies[i].screenY);
			}
			
			out.writeInt(Enemy.remainingA);
			out.writeInt(Enemy.remainingB);
			out.writeInt(Enemy.remainingC);
			out.writeInt(Enemy.remainingD);
			for(int i = 0; i < 5; i++) {
				out.writeInt(GameScreen.projectiles[i].state);
				out.writeInt(GameScreen.projectiles[i].x);
				out.writeInt(GameScreen.projectiles[i].y);
				out.writeInt(GameScreen.projectiles[i].velX);
				out.writeInt(GameScreen.projectiles[i].velY);
				out.writeInt(GameScreen.projectiles[i].kind);
				out.writeInt(GameScreen.projectiles[i].age);
			}
			
			for(int i = 0; i < 4; i++) {
				out.writeInt(GameScreen.shots[i].state);
				out.writeInt(GameScreen.shots[i].worldX);
				out.writeInt(GameScreen.shots[i].worldY);
				out.writeInt(GameScreen.shots[i].velocity);
				out.writeInt(GameScreen.shots[i].stepSize);
			}
			
			// The data is built before the store is opened; after the first save, record 1 is
			// overwritten.
			data = bytes.toByteArray();
			openStore(storeName);
			if(recordStore.getNumRecords() == 0)
				recordStore.addRecord(data, 0, data.length);
			else
				recordStore.setRecord(1, data, 0, data.length);
			// The game store must be closed before saveSettings, because openStore would otherwise
			// reuse it instead of opening "ABSET".
			closeStore();
			out.close();
			bytes.close();
			saveSettings(game);
		} catch(Exception e) { }
	}
	
	public static void loadGame(GameScreen game) {
		String storeName = "ABGAME";
		byte[] data = null;
		DataInputStream in = null;
		ByteArrayInputStream bytes = null;
		// Reads back in exactly saveGame's order. readByte is signed: a tile value of 200 saved as
		// a byte returns as -56. With no saved game, getRecord throws and nothing is read; fields
		// read before any later failure keep their new values. Either way the store is closed.
		try {
			openStore(storeName);
			data = recordStore.getRecord(1);
			bytes = new ByteArrayInputStream(data);
			in = new DataInputStream(bytes);
			GameScreen.stateTimer = in.readInt();
			GameScreen.state = in.readByte();
			GameScreen.timeLeft = in.readInt();
			GameScreen.level = in.readByte();
			GameScreen.targetUnit = in.readByte();
			GameScreen.mustClearA = in.readBoolean();
			GameScreen.mustClearB = in.readBoolean();
			GameScreen.mustClearC = in.readBoolean();
			GameScreen.mustClearD = in.readBoolean();
			GameScreen.fastMode = in.readBoolean();
			GameScreen.enemyDelay = in.readInt();
			GameScreen.timerDivider = in.readInt();
			GameScreen.pendingTileX = in.readInt();
			GameScreen.pendingTileY = in.readInt();
			GameScreen.scrollBuffer.offsetX = in.readInt();
			GameScreen.scrollBuffer.offsetY = in.readInt();
			// Both fields are reset here instead of being restored from the record.
			game.autoPlay = false;
			game.messageIndex = 0;
			for(int i = 0; i < GameScreen.tileData.length; i++)
				GameScreen.tileData[i] = in.readByte();
			
			for(int i = 0; i < 2; i++) {
				GameScreen.units[i].status = in.readByte();
				GameScreen.units[i].stretchState = in.readInt();
				GameScreen.units[i].frame = in.readInt();
				GameScreen.units[i].stretchX = in.readInt();
				GameScreen.units[i].y = in.readInt();
				GameScreen.units[i].stretchScreenX = in.readInt();
				GameScreen.units[i].velX = in.readInt();
				GameScreen.units[i].x = in.readInt();
				GameScreen.units[i].velY = in.readInt();
				GameScreen.units[i].drift = in.readInt();
				GameScreen.units[i].pose = in.readInt();
				GameScreen.units[i].fireCooldown = in.readInt();
				GameScreen.units[i].walkFrame = in.readInt();
				GameScreen.units[i].extending = in.readBoolean();
				GameScreen.units[i].anchored = in.readBoolean();
				GameScreen.units[i].upright = in.readBoolean();
				GameScreen.units[i].score = in.readInt();
				GameScreen.units[i].lives = in.readInt();
				GameScreen.units[i].colour = in.readInt();
				GameScreen.units[i].recoilFrame = in.readInt();
				GameScreen.units[i].shieldTimer = in.readInt();
				GameScreen.units[i].screenX = in.readInt();
				GameScreen.units[i].frameBase = in.readInt();
				GameScreen.units[i].stretch = in.readInt();
				GameScreen.units[i].screenY = in.readInt();
			}
			
			for(int i = 0; i < 40; i++) {
				// setState runs before the other fields are read, so any of them it sets end up
				// with the saved values.
				GameScreen.enemies[i].setState(in.readInt());
				GameScreen.enemies[i].type = in.readInt();
				GameScreen.enemies[i].phase = in.readInt();
				GameScreen.enemies[i].x = in.readInt();
				GameScreen.enemies[i].y = in.readInt();
				GameScreen.enemies[i].velX = in.readInt();
				GameScreen.enemies[i].velY = in.readInt();
				GameScreen.enemies[i].colour = in.readInt();
				GameScreen.enemies[i].screenX = in.readInt();
				GameScreen.enemies[i].bonus = in.readInt();
				GameScreen.enemies[i].screenY = in.readInt();
			}
			
			Enemy.remainingA = in.readInt();
			Enemy.remainingB = in.readInt();
			Enemy.remainingC = in.readInt();
			Enemy.remainingD = in.readInt();
			for(int i = 0; i < 5; i++) {
				// As with enemies, the saved state is applied through setState before the other
				// fields are read.
				GameScreen.projectiles[i].setState(in.readInt());
				GameScreen.projectiles[i].x = in.readInt();
				GameScreen.projectiles[i].y = in.readInt();
				GameScreen.projectiles[i].velX = in.readInt();
				GameScreen.projectiles[i].velY = in.readInt();
				GameScreen.projectiles[i].kind = in.readInt();
				GameScreen.projectiles[i].age = in.readInt();
			}
			
			for(int i = 0; i < 4; i++) {
				// setActive receives the saved state before the position and speed fields are
				// read.
				GameScreen.shots[i].setActive(in.readInt());
				GameScreen.shots[i].worldX = in.readInt();
				GameScreen.shots[i].worldY = in.readInt();
				GameScreen.shots[i].velocity = in.readInt();
				GameScreen.shots[i].stepSize = in.readInt();
			}
			
			closeStore();
			in.close();
			bytes.close();
		} catch(Exception e) {
			closeStore();
		}
	}
	
	public static void initScores(int top, int bottom, int rowHeight) {
		// Rows that fit are snapped down: 10 or more become 10, 5 to 9 become 5, and fewer are
		// kept. Example: top 40, bottom 150 and rowHeight 12 give 110 / 12 = 9, so 5 rows.
		rowCount = (bottom - top) / rowHeight;
		if(rowCount >= 10) {
			rowCount = 10;
		} else if(rowCount >= 5) {
			rowCount = 5;
		}
		// Fresh arrays clear any loaded names and scores, so loadSettings must run after this.
		nameChars = new char[charCount * rowCount];
		rowScores = new int[rowCount];
		editBuffer = new char[charCount];
		for(int i = 0; i < charCount; i++)
			editBuffer[i] = ' ';
		
	}
	
	public static void drawScoreTable(Graphics graphics, int y, int rowHeight) {
		// The minus binds before the shift, so the 96-pixel table is centred: width 176 gives left
		// 40.
		int left = GameScreen.screenWidth - 96 >> 1;
		int numberX = left + 1;
		int nameX = left + 18;
		// The number, name and score cells are 16, 40 and 36 pixels wide, with one-pixel gaps that
		// show the background.
		int scoreX = left + 59;
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		graphics.setColor(0x303060);
		graphics.fillRect(left, y, 96, (rowHeight + 1) * rowCount + 1);
		for(int row = 0; row < rowCount; row++) {
			// Odd rows get lighter cells; rows sit rowHeight + 1 pixels apart.
			if((row & 1) != 0) {
				graphics.setColor(0x5050a0);
				graphics.fillRect(numberX, y + 1 + row * (rowHeight + 1), 16, rowHeight);
				graphics.fillRect(nameX, y + 1 + row * (rowHeight + 1), 40, rowHeight);
				graphics.fillRect(scoreX, y + 1 + row * (rowHeight + 1), 36, rowHeight);
			}
			graphics.setColor(0xe0e000);
			graphics.drawString(Integer.toString(row + 1), numberX + 8, y + 1 + row * (rowHeight + 1), Graphics.HCENTER | Graphics.TOP);
			StringBuffer text = new StringBuffer("");
			for(int c = 0; c < charCount; c++)
				text.append(nameChars[row * charCount + c]);
			
			graphics.drawString(text.toString(), numberX + 19, y + 1 + row * (rowHeight + 1), Graphics.LEFT | Graphics.TOP);
			graphics.drawString(Integer.toString(rowScores[row]), numberX + 78, y + 1 + row * (rowHeight + 1), Graphics.HCENTER | Graphics.TOP);
		}
		
	}
	
	// Draws seven letters on an arc around the selected one, then the name typed so far
	public static void drawCharPicker(Graphics graphics, int x, int size) {
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		
		int centerX = GameScreen.screenWidth >> 1;
		int wheelRadius = 48;
		int angleIndex = 6;
		int halfSize = (size >> 1) + 2;
		// Starting three letters back puts the selected letter in slot 3 of the seven, wrapping
		// over the 30 codes 'A' to '^'. Example: 'B' gives ']', '^', 'A', 'B', 'C', 'D', 'E'.
		int letter = currentLetter - 3;
		if(letter < 'A')
			letter += 30;
		for(int slot = 0; slot < 7; slot++) {
			if(letter > '^')
				letter -= 30;
			int glyph;
			if(letter > 'Z')
				glyph = symbolChars[letter - 'Z' - 1];
			else
				glyph = letter;
			// Each slot takes the next table entry, indices 6 to 12; the products are shifted
			// right by 14, and y uses 16384 minus the sine entry.
			int glyphX = centerX - (wheelRadius * GameScreen.cosTable[angleIndex] >> 14);
			int glyphY = (GameScreen.screenHeight >> 1) - 12 + (wheelRadius * (16384 - GameScreen.sinTable[angleIndex++]) >> 14);
			
			if(slot == 3)
				graphics.setColor(0x30c0c0);
			else
				graphics.setColor(0x303060);
			
			// The unselected icon glyphs get no background square.
			if(slot == 3 || (glyph != '<' && glyph != '=')) {
				graphics.fillRoundRect(glyphX - halfSize, glyphY - halfSize, halfSize + halfSize, halfSize + halfSize, 8, 8);
			}
			
			graphics.setColor(0xe0e0e0);
			
			if(glyph != '=' && glyph != '<') {
				graphics.drawChar((char) glyph, glyphX, glyphY - (halfSize - 1), Graphics.HCENTER | Graphics.TOP);
			} else {
				// '<' and '=' are shown as icons from the icon sheet
				graphics.setClip(glyphX - 6, glyphY - 6, 12, 12);
				if(glyph == '<')
					graphics.drawImage(GameScreen.iconSheet, glyphX - 88, glyphY - 8, Graphics.LEFT | Graphics.TOP);
				else
					graphics.drawImage(GameScreen.iconSheet, glyphX - 200, glyphY - 8, Graphics.LEFT | Graphics.TOP);
				graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			}
			letter++;
		}
		graphics.drawChars(editBuffer, 0, charCount, centerX, (GameScreen.screenHeight >> 1) + 12, Graphics.HCENTER | Graphics.TOP);
	}
	
	// Letters past 'Z' map to symbolChars; ']' deletes, '^' confirms the name
	public static boolean handleNameInput(boolean moveLeft, boolean moveRight, boolean confirm, int score) {
		// Returns true only when '^' is confirmed, after the score has been inserted. Confirm is
		// handled before moving, so it acts on the letter shown before the move.
		if(confirm) {
			if(currentLetter == '^') {
				insertScore(score);
				return true;
			}
			if(currentLetter == ']') {
				// Example: ']' with editLength 3 sets it to 2 and blanks editBuffer[2]. Letters
				// added once the buffer is full are ignored.
				if(editLength > 0) {
					editLength--;
					editBuffer[editLength] = ' ';
				}
			} else if(editLength < charCount) {
				if(currentLetter >= 'A' && currentLetter <= 'Z')
					editBuffer[editLength++] = currentLetter;
				else
					editBuffer[editLength++] = symbolChars[currentLetter - 'Z' - 1];
			}
		}
		if(moveLeft) {
			currentLetter--;
			// Moving left from 'A' wraps to '^', and moving right from '^' wraps to 'A'.
			if(currentLetter < 'A')
				currentLetter = '^';
		}
		if(moveRight) {
			currentLetter++;
			if(currentLetter > '^')
				currentLetter = 'A';
		}
		return false;
	}
	
	/**
	 * Walks up from the bottom row while the score is higher, moving each passed row down one, so
	 * the bottom row drops out. Example: 5000, 4000, 3000, 2000, 1000 with 3500 gives 5000, 4000,
	 * 3500, 3000, 2000. An equal score goes below the existing one. This must run only when
	 * qualifies(score) is true, because otherwise row + 1 equals rowCount and the write throws.
	 */
	public static void insertScore(int score) {
		int row = rowCount - 1;
		for(; row >= 0 && score > rowScores[row]; row--) {
			if(row < rowCount - 1) {
				rowScores[row + 1] = rowScores[row];
				for(int i = 0; i < charCount; i++)
					nameChars[(row + 1) * charCount + i] = nameChars[row * charCount + i];
				
			}
		}
		
		rowScores[row + 1] = score;
		for(int i = 0; i < charCount; i++)
			nameChars[(row + 1) * charCount + i] = editBuffer[i];
		
	}
	
	public static boolean qualifies(int score) {
		// The score must be strictly higher than the last row's; a tie does not qualify, and
		// rowCount must be at least 1.
		return score > rowScores[rowCount - 1];
	}
}
