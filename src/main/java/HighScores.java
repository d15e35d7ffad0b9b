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
	
	public static int softKeyLeft;
	public static int starKey;
	public static int softKeyRight;
	public static int poundKey;
	
	static Image[] labelImages;
	
	static int scrollTop;
	static int pageCount;
	static int linesPerPage;
	
	/**
	 * Offset 0 is stored for true and offset 1 for false, always as a single byte; loading
	 * compares against flagRecord[0].
	 */
	private static final byte[] flagRecord = new byte[]{84, 70};
	
	private static RecordStore recordStore;
	public static int charCount;
	public static int rowCount;
	
	public static char[] nameChars;
	public static int[] rowScores;
	public static char[] editBuffer;
	public static char currentLetter;
	public static char[] symbolChars;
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
		// Characters per high-score name.
		charCount = 5;
		rowCount = 0;
		currentLetter = 65;
		symbolChars = new char[]{46, 38, 60, 61, 32};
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
			// getKeyName can throw for codes the device does not know, so each probe is wrapped
			// and failures are skipped. A name containing "SOFT" and "1" marks the left soft key;
			// "SOFT" and "2" marks the right one.
			for(int i = -127; i < 127; i++)
				try {
					if(canvas.getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
						if(canvas.getKeyName(i).indexOf("1") >= 0)
							softKeyLeft = i;
						if(canvas.getKeyName(i).indexOf("2") >= 0)
							softKeyRight = i;
					}
				} catch(Exception exception) { }
			
			// The fallback codes apply only when neither key was found; if only one was found, the
			// other stays 0.
			if(softKeyLeft == 0 && softKeyRight == 0) {
				softKeyLeft = -6;
				softKeyRight = -7;
			}
		}
	}
	
	public static void renderLabel(int index, Font font, StringBuffer stringbuffer) {
		int width = font.stringWidth(stringbuffer.toString());
		// The extra height leaves a pixel above and below for the outline. index must be 0 to 17.
		int height = font.getHeight() + 2;
		labelImages[index] = Image.createImage(width, height);
		Graphics graphics = labelImages[index].getGraphics();
		graphics.setFont(font);
		graphics.setClip(0, 0, width, height);
		graphics.setColor(0x303060);
		graphics.fillRect(0, 0, width, height);
		drawOutlinedText(graphics, stringbuffer, 1, 1, Graphics.LEFT | Graphics.TOP, 0, 0xffffff);
	}
	
	public static void drawTextPanel(Graphics graphics, Font font, int lineHeight, StringBuffer stringbuffer, int x, int y, int panelWidth, int panelHeight) {
		// Centers the visible lines, min(pageCount, linesPerPage), inside a 4-pixel margin.
		// Example: panelHeight 100, lineHeight 12 and 5 lines give (100 - 8 - 60) >> 1 = 16, so
		// text starts at y + 20. Both fields must already be set by countPages for this text.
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
		
		graphics.setClip(x + 4, textTop, panelWidth - 8, textHeight);
		drawWrappedText(graphics, font, lineHeight, stringbuffer);
	}
	
	// Word-wraps the text into the clip area; '|' forces a line break
	public static void drawWrappedText(Graphics graphics, Font font, int lineHeight, StringBuffer stringbuffer) {
		// pageCount doubles as a cache mark. It is recounted only while 0, so it must be reset to
		// 0 whenever the text or the clip size changes.
		if(pageCount == 0)
			countPages(font, lineHeight, stringbuffer, graphics.getClipWidth(), graphics.getClipHeight());
		
		int lineStart = 0;
		int lastSpace = 0;
		int width = graphics.getClipWidth();
		int centerX = graphics.getClipX() + (width >> 1);
		int y = graphics.getClipY();
		int bottom = (y + graphics.getClipHeight()) - lineHeight;
		int line = 0;
		for(int pos = 0; pos < stringbuffer.length(); pos++) {
			if(stringbuffer.charAt(pos) != ' ' && stringbuffer.charAt(pos) != '|') {
				if(pos + 1 >= stringbuffer.length()) {
					if(font.stringWidth(stringbuffer.toString().substring(lineStart, pos)) > width) {
						// Lines above scrollTop are counted but not drawn.
						if(scrollTop <= line) {
							graphics.drawString(stringbuffer.toString().substring(lineStart, lastSpace), centerX, y, Graphics.HCENTER | Graphics.TOP);
							y += lineHeight;
							if(y > bottom)
								break;
						}
						lineStart = lastSpace + 1;
						line++;
					}
					graphics.drawString(stringbuffer.toString().substring(lineStart, pos + 1), centerX, y, Graphics.HCENTER | Graphics.TOP);
				}
				continue;
			}
			// On a space or '|', if the text since lineStart no longer fits, the line is cut at
			// the previous space and the next line starts after it; a '|' then also breaks it.
			if(font.stringWidth(stringbuffer.toString().substring(lineStart, pos)) > width) {
				if(scrollTop <= line) {
					graphics.drawString(stringbuffer.toString().substring(lineStart, lastSpace), centerX, y, Graphics.HCENTER | Graphics.TOP);
					y += lineHeight;
					if(y > bottom)
						break;
				}
				lineStart = lastSpace + 1;
				line++;
				if(stringbuffer.charAt(pos) == ' ')
					continue;
			}
			if(stringbuffer.charAt(pos) == '|') {
				if(scrollTop <= line) {
					graphics.drawString(stringbuffer.toString().substring(lineStart, pos), centerX, y, Graphics.HCENTER | Graphics.TOP);
					y += lineHeight;
					if(y > bottom)
						break;
				}
				lineStart = pos + 1;
				line++;
			} else {
				lastSpace = pos;
			}
		}
	}
	
	/**
	 * This is the pixel-scrolled variant: y may begin above top, and a line is drawn only if part
	 * of it lies below top. scrollTop is not used here.
	 */
	public static void drawTextFromLine(Graphics graphics, Font font, int lineHeight, StringBuffer stringbuffer, int y, int top) {
		if(pageCount == 0)
			countPages(font, lineHeight, stringbuffer, graphics.getClipWidth(), graphics.getClipHeight());
		
		int lineStart = 0;
		int lastSpace = 0;
		int width = graphics.getClipWidth();
		int centerX = graphics.getClipX() + (width >> 1);
		int bottom = top + graphics.getClipHeight();
		for(int pos = 0; pos < stringbuffer.length(); pos++) {
			if(y <= bottom)
				if(stringbuffer.charAt(pos) != ' ' && stringbuffer.charAt(pos) != '|') {
					if(pos + 1 >= stringbuffer.length()) {
						if(font.stringWidth(stringbuffer.toString().substring(lineStart, pos)) > width) {
							if(y + lineHeight > top)
								graphics.drawString(stringbuffer.toString().substring(lineStart, lastSpace), centerX, y, Graphics.HCENTER | Graphics.TOP);
							y += lineHeight;
							lineStart = lastSpace + 1;
						}
						graphics.drawString(stringbuffer.toString().substring(lineStart, pos + 1), centerX, y, Graphics.HCENTER | Graphics.TOP);
					}
				} else if(font.stringWidth(stringbuffer.toString().substring(lineStart, pos)) > width || stringbuffer.charAt(pos) == '|') {
					if(font.stringWidth(stringbuffer.toString().substring(lineStart, pos)) > width) {
						if(y + lineHeight > top)
							graphics.drawString(stringbuffer.toString().substring(lineStart, lastSpace), centerX, y, Graphics.HCENTER | Graphics.TOP);
						y += lineHeight;
						lineStart = lastSpace + 1;
					}
					if(stringbuffer.charAt(pos) == '|') {
						if(y + lineHeight > top)
							graphics.drawString(stringbuffer.toString().substring(lineStart, pos), centerX, y, Graphics.HCENTER | Graphics.TOP);
						y += lineHeight;
						lineStart = pos + 1;
					}
				} else {
					lastSpace = pos;
				}
		}
	}
	
	// Counts the wrapped lines of the text and how many fit into the given height
	public static void countPages(Font font, int lineHeight, StringBuffer stringbuffer, int width, int height) {
		int lineStart = 0;
		int lastSpace = 0;
		int lines = 0;
		for(int pos = 0; pos < stringbuffer.length(); pos++)
			if(stringbuffer.charAt(pos) != ' ' && stringbuffer.charAt(pos) != '|') {
				if(pos + 1 >= stringbuffer.length()) {
					if(font.stringWidth(stringbuffer.toString().substring(lineStart, pos)) > width) {
						lineStart = lastSpace + 1;
						lines++;
					}
					lines++;
				}
			} else if(font.stringWidth(stringbuffer.toString().substring(lineStart, pos)) > width || stringbuffer.charAt(pos) == '|') {
				// a '|' where the line no longer fits ends the line cut at the previous space too
				if(stringbuffer.charAt(pos) == '|' && font.stringWidth(stringbuffer.toString().substring(lineStart, pos)) > width)
					lines++;
				if(stringbuffer.charAt(pos) == '|') {
					lineStart = pos + 1;
					lines++;
				} else {
					lineStart = lastSpace + 1;
					lines++;
				}
			} else {
				lastSpace = pos;
			}
		
		// pageCount holds the wrapped line count, not pages. linesPerPage is the number of whole
		// lines that fit; height 100 with lineHeight 12 gives 8. lineHeight must not be 0.
		pageCount = lines;
		linesPerPage = height / lineHeight;
	}
	
	public static void drawOutlinedText(Graphics graphics, StringBuffer stringbuffer, int x, int y, int anchor, int outlineColor, int textColor) {
		// The text is drawn eight times, offset by one pixel, in outlineColor, then once on top in
		// textColor. Reversing the order would hide the text under the outline.
		graphics.setColor(outlineColor);
		for(int dy = -1; dy < 2; dy++) {
			for(int dx = -1; dx < 2; dx++)
				if(dy != 0 || dx != 0)
					graphics.drawString(stringbuffer.toString(), x + dx, y + dy, anchor);
			
		}
		
		graphics.setColor(textColor);
		graphics.drawString(stringbuffer.toString(), x, y, anchor);
	}
	
	/**
	 * Keeps whatever store is already open, whatever its name, so each caller closes before a
	 * store with another name is opened. Open failures are swallowed and leave recordStore null;
	 * the caller's next store call then throws into its own catch.
	 */
	private static void openStore(String storeName) throws RecordStoreException {
		try {
			if(recordStore == null)
				recordStore = RecordStore.openRecordStore(storeName, true);
		} catch(RecordStoreException recordstoreexception) { }
	}
	
	private static void closeStore() {
		try {
			// The reference is cleared only after a successful close.
			if(recordStore != null) {
				recordStore.closeRecordStore();
				recordStore = null;
			}
		} catch(RecordStoreException recordstoreexception) { }
	}
	
	// Record layout: 1 and 2 hold flags, 3 is reserved, 4 holds best level, names and scores
	public static void loadSettings(GameScreen gamescreen) {
		String storeName = "ABSET";
		try {
			openStore(storeName);
			// On a fresh store, addRecord hands out IDs 1, 2, 3 and 4 in call order. Every
			// getRecord and setRecord here relies on that numbering, so these four calls must keep
			// their order.
			if(recordStore.getNumRecords() == 0) {
				// Record 1 starts false and record 2 (sound) starts true.
				recordStore.addRecord(flagRecord, 1, 1);
				GameScreen.unlocked[0] = false;
				recordStore.addRecord(flagRecord, 0, 1);
				recordStore.addRecord(flagRecord, 0, 1);
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
				DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
				byte[] data = null;
				// Record 4 has the layout saveSettings writes: best level, names, then scores.
				dataoutputstream.writeInt(GameScreen.bestLevel);
				for(int j = 0; j < nameChars.length; j++) {
					nameChars[j] = '.';
					dataoutputstream.writeChar(nameChars[j]);
				}
				
				for(int k = 0; k < rowCount; k++) {
					rowScores[k] = rowCount * 1000 - k * 1000;
					dataoutputstream.writeInt(rowScores[k]);
				}
				
				data = bytearrayoutputstream.toByteArray();
				recordStore.addRecord(data, 0, data.length);
			} else {
				byte[] record = recordStore.getRecord(1);
				// A record of any other length leaves the current in-memory value unchanged.
				if(record != null && record.length == 1)
					GameScreen.unlocked[0] = record[0] == flagRecord[0];
				byte[] settingsRecord = recordStore.getRecord(2);
				if(settingsRecord != null && settingsRecord.length == 1)
					Settings.soundOn = settingsRecord[0] == flagRecord[0];
				recordStore.getRecord(3);
				record = recordStore.getRecord(4);
				// With rowCount 0 there is no table to fill, so record 4 is not parsed.
				if(rowCount != 0) {
					DataInputStream datainputstream = null;
					ByteArrayInputStream bytearrayinputstream = null;
					openStore(storeName);
					record = recordStore.getRecord(4);
					bytearrayinputstream = new ByteArrayInputStream(record);
					datainputstream = new DataInputStream(bytearrayinputstream);
					GameScreen.bestLevel = datainputstream.readInt();
					for(int j = 0; j < nameChars.length; j++)
						nameChars[j] = datainputstream.readChar();
					
					for(int k = 0; k < rowCount; k++)
						rowScores[k] = datainputstream.readInt();
					
				}
			}
			closeStore();
		} catch(Exception exception) {
			// Any failure, including a store that could not be opened, falls back to level 1, '.'
			// names, and scores from rowCount*1000 down in steps of 1000, e.g. 5000 to 1000 for
			// five rows. This block also reads nameChars.length, so initScores must have run
			// first.
			GameScreen.bestLevel = 1;
			for(int i = 0; i < nameChars.length; i++)
				nameChars[i] = '.';
			
			for(int l = 0; l < rowCount; l++)
				rowScores[l] = rowCount * 1000 - l * 1000;
			
			// The store is closed here too, or the next openStore would reuse it whatever its name.
			closeStore();
		}
	}
	
	public static void saveSettings(GameScreen gamescreen) {
		String storeName = "ABSET";
		// setRecord on IDs 1 to 4 fails unless loadSettings has created them; all errors are
		// dropped silently.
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
			// Record 3 is always written as the false flag.
			recordStore.setRecord(3, flagRecord, 1, 1);
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			byte[] data = null;
			dataoutputstream.writeInt(GameScreen.bestLevel);
			for(int j = 0; j < nameChars.length; j++)
				dataoutputstream.writeChar(nameChars[j]);
			
			for(int k = 0; k < rowCount; k++)
				dataoutputstream.writeInt(rowScores[k]);
			
			data = bytearrayoutputstream.toByteArray();
			recordStore.setRecord(4, data, 0, data.length);
			closeStore();
		} catch(Exception e) { }
	}
	
	public static void saveGame(GameScreen gamescreen) {
		String storeName = "ABGAME";
		// Field order and widths here form the save format and must match loadGame exactly. state,
		// level, targetUnit and the tileData entries are cut to one signed byte, so only values in
		// -128..127 survive.
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		byte[] data = null;
		try {
			dataoutputstream.writeInt(GameScreen.stateTimer);
			dataoutputstream.writeByte(GameScreen.state);
			dataoutputstream.writeInt(GameScreen.timeLeft);
			dataoutputstream.writeByte(GameScreen.level);
			dataoutputstream.writeByte(GameScreen.targetUnit);
			dataoutputstream.writeBoolean(GameScreen.mustClearA);
			dataoutputstream.writeBoolean(GameScreen.mustClearB);
			dataoutputstream.writeBoolean(GameScreen.mustClearC);
			dataoutputstream.writeBoolean(GameScreen.mustClearD);
			dataoutputstream.writeBoolean(GameScreen.fastMode);
			dataoutputstream.writeInt(GameScreen.enemyDelay);
			dataoutputstream.writeInt(GameScreen.timerDivider);
			dataoutputstream.writeInt(GameScreen.pendingTileX);
			dataoutputstream.writeInt(GameScreen.pendingTileY);
			dataoutputstream.writeInt(GameScreen.scrollBuffer.offsetX);
			dataoutputstream.writeInt(GameScreen.scrollBuffer.offsetY);
			for(int j = 0; j < GameScreen.tileData.length; j++)
				dataoutputstream.writeByte(GameScreen.tileData[j]);
			
			// Counts are fixed at 2 units, 40 enemies, 5 projectiles and 4 shots. The arrays
			// must be at least this long, and changing a count breaks existing saves.
			for(int k = 0; k < 2; k++) {
				dataoutputstream.writeByte(GameScreen.units[k].status);
				dataoutputstream.writeInt(GameScreen.units[k].stretchState);
				dataoutputstream.writeInt(GameScreen.units[k].frame);
				dataoutputstream.writeInt(GameScreen.units[k].stretchX);
				dataoutputstream.writeInt(GameScreen.units[k].y);
				dataoutputstream.writeInt(GameScreen.units[k].stretchScreenX);
				dataoutputstream.writeInt(GameScreen.units[k].velX);
				dataoutputstream.writeInt(GameScreen.units[k].x);
				dataoutputstream.writeInt(GameScreen.units[k].velY);
				dataoutputstream.writeInt(GameScreen.units[k].drift);
				dataoutputstream.writeInt(GameScreen.units[k].pose);
				dataoutputstream.writeInt(GameScreen.units[k].fireCooldown);
				dataoutputstream.writeInt(GameScreen.units[k].walkFrame);
				dataoutputstream.writeBoolean(GameScreen.units[k].extending);
				dataoutputstream.writeBoolean(GameScreen.units[k].anchored);
				dataoutputstream.writeBoolean(GameScreen.units[k].upright);
				dataoutputstream.writeInt(GameScreen.units[k].score);
				dataoutputstream.writeInt(GameScreen.units[k].lives);
				dataoutputstream.writeInt(GameScreen.units[k].colour);
				dataoutputstream.writeInt(GameScreen.units[k].recoilFrame);
				dataoutputstream.writeInt(GameScreen.units[k].shieldTimer);
				dataoutputstream.writeInt(GameScreen.units[k].screenX);
				dataoutputstream.writeInt(GameScreen.units[k].frameBase);
				dataoutputstream.writeInt(GameScreen.units[k].stretch);
				dataoutputstream.writeInt(GameScreen.units[k].screenY);
			}
			
			for(int l = 0; l < 40; l++) {
				dataoutputstream.writeInt(GameScreen.enemies[l].status);
				dataoutputstream.writeInt(GameScreen.enemies[l].type);
				dataoutputstream.writeInt(GameScreen.enemies[l].phase);
				dataoutputstream.writeInt(GameScreen.enemies[l].x);
				dataoutputstream.writeInt(GameScreen.enemies[l].y);
				dataoutputstream.writeInt(GameScreen.enemies[l].velX);
				dataoutputstream.writeInt(GameScreen.enemies[l].velY);
				dataoutputstream.writeInt(GameScreen.enemies[l].colour);
				dataoutputstream.writeInt(GameScreen.enemies[l].screenX);
				dataoutputstream.writeInt(GameScreen.enemies[l].bonus);
				dataoutputstream.writeInt(GameScreen.enemies[l].screenY);
			}
			
			dataoutputstream.writeInt(Enemy.remainingA);
			dataoutputstream.writeInt(Enemy.remainingB);
			dataoutputstream.writeInt(Enemy.remainingC);
			dataoutputstream.writeInt(Enemy.remainingD);
			for(int i1 = 0; i1 < 5; i1++) {
				dataoutputstream.writeInt(GameScreen.projectiles[i1].state);
				dataoutputstream.writeInt(GameScreen.projectiles[i1].x);
				dataoutputstream.writeInt(GameScreen.projectiles[i1].y);
				dataoutputstream.writeInt(GameScreen.projectiles[i1].velX);
				dataoutputstream.writeInt(GameScreen.projectiles[i1].velY);
				dataoutputstream.writeInt(GameScreen.projectiles[i1].kind);
				dataoutputstream.writeInt(GameScreen.projectiles[i1].age);
			}
			
			for(int j1 = 0; j1 < 4; j1++) {
				dataoutputstream.writeInt(GameScreen.shots[j1].state);
				dataoutputstream.writeInt(GameScreen.shots[j1].worldX);
				dataoutputstream.writeInt(GameScreen.shots[j1].worldY);
				dataoutputstream.writeInt(GameScreen.shots[j1].velocity);
				dataoutputstream.writeInt(GameScreen.shots[j1].stepSize);
			}
			
			data = bytearrayoutputstream.toByteArray();
			openStore(storeName);
			// The game store only ever holds this one record, so it is always ID 1.
			if(recordStore.getNumRecords() == 0)
				recordStore.addRecord(data, 0, data.length);
			else
				recordStore.setRecord(1, data, 0, data.length);
			// saveSettings opens another store, so this one must be closed first.
			closeStore();
			dataoutputstream.close();
			bytearrayoutputstream.close();
			saveSettings(gamescreen);
		} catch(Exception e) { }
	}
	
	public static void loadGame(GameScreen gamescreen) {
		String storeName = "ABGAME";
		byte[] data = null;
		DataInputStream datainputstream = null;
		ByteArrayInputStream bytearrayinputstream = null;
		// Reads back in exactly saveGame's order. readByte is signed: a tile value of 200 saved as
		// a byte returns as -56. With no saved game, getRecord throws and nothing is read; fields
		// read before any later failure keep their new values. Either way the store is closed.
		try {
			openStore(storeName);
			data = recordStore.getRecord(1);
			bytearrayinputstream = new ByteArrayInputStream(data);
			datainputstream = new DataInputStream(bytearrayinputstream);
			GameScreen.stateTimer = datainputstream.readInt();
			GameScreen.state = datainputstream.readByte();
			GameScreen.timeLeft = datainputstream.readInt();
			GameScreen.level = datainputstream.readByte();
			GameScreen.targetUnit = datainputstream.readByte();
			GameScreen.mustClearA = datainputstream.readBoolean();
			GameScreen.mustClearB = datainputstream.readBoolean();
			GameScreen.mustClearC = datainputstream.readBoolean();
			GameScreen.mustClearD = datainputstream.readBoolean();
			GameScreen.fastMode = datainputstream.readBoolean();
			GameScreen.enemyDelay = datainputstream.readInt();
			GameScreen.timerDivider = datainputstream.readInt();
			GameScreen.pendingTileX = datainputstream.readInt();
			GameScreen.pendingTileY = datainputstream.readInt();
			GameScreen.scrollBuffer.offsetX = datainputstream.readInt();
			GameScreen.scrollBuffer.offsetY = datainputstream.readInt();
			// These are reset on load and are not part of the saved data.
			gamescreen.autoPlay = false;
			gamescreen.messageIndex = 0;
			for(int j = 0; j < GameScreen.tileData.length; j++)
				GameScreen.tileData[j] = datainputstream.readByte();
			
			for(int k = 0; k < 2; k++) {
				GameScreen.units[k].status = datainputstream.readByte();
				GameScreen.units[k].stretchState = datainputstream.readInt();
				GameScreen.units[k].frame = datainputstream.readInt();
				GameScreen.units[k].stretchX = datainputstream.readInt();
				GameScreen.units[k].y = datainputstream.readInt();
				GameScreen.units[k].stretchScreenX = datainputstream.readInt();
				GameScreen.units[k].velX = datainputstream.readInt();
				GameScreen.units[k].x = datainputstream.readInt();
				GameScreen.units[k].velY = datainputstream.readInt();
				GameScreen.units[k].drift = datainputstream.readInt();
				GameScreen.units[k].pose = datainputstream.readInt();
				GameScreen.units[k].fireCooldown = datainputstream.readInt();
				GameScreen.units[k].walkFrame = datainputstream.readInt();
				GameScreen.units[k].extending = datainputstream.readBoolean();
				GameScreen.units[k].anchored = datainputstream.readBoolean();
				GameScreen.units[k].upright = datainputstream.readBoolean();
				GameScreen.units[k].score = datainputstream.readInt();
				GameScreen.units[k].lives = datainputstream.readInt();
				GameScreen.units[k].colour = datainputstream.readInt();
				GameScreen.units[k].recoilFrame = datainputstream.readInt();
				GameScreen.units[k].shieldTimer = datainputstream.readInt();
				GameScreen.units[k].screenX = datainputstream.readInt();
				GameScreen.units[k].frameBase = datainputstream.readInt();
				GameScreen.units[k].stretch = datainputstream.readInt();
				GameScreen.units[k].screenY = datainputstream.readInt();
			}
			
			for(int l = 0; l < 40; l++) {
				// setType runs before the other fields are read, so any of them it sets end up
				// with the saved values.
				GameScreen.enemies[l].setState(datainputstream.readInt());
				GameScreen.enemies[l].type = datainputstream.readInt();
				GameScreen.enemies[l].phase = datainputstream.readInt();
				GameScreen.enemies[l].x = datainputstream.readInt();
				GameScreen.enemies[l].y = datainputstream.readInt();
				GameScreen.enemies[l].velX = datainputstream.readInt();
				GameScreen.enemies[l].velY = datainputstream.readInt();
				GameScreen.enemies[l].colour = datainputstream.readInt();
				GameScreen.enemies[l].screenX = datainputstream.readInt();
				GameScreen.enemies[l].bonus = datainputstream.readInt();
				GameScreen.enemies[l].screenY = datainputstream.readInt();
			}
			
			Enemy.remainingA = datainputstream.readInt();
			Enemy.remainingB = datainputstream.readInt();
			Enemy.remainingC = datainputstream.readInt();
			Enemy.remainingD = datainputstream.readInt();
			for(int i1 = 0; i1 < 5; i1++) {
				GameScreen.projectiles[i1].setState(datainputstream.readInt());
				GameScreen.projectiles[i1].x = datainputstream.readInt();
				GameScreen.projectiles[i1].y = datainputstream.readInt();
				GameScreen.projectiles[i1].velX = datainputstream.readInt();
				GameScreen.projectiles[i1].velY = datainputstream.readInt();
				GameScreen.projectiles[i1].kind = datainputstream.readInt();
				GameScreen.projectiles[i1].age = datainputstream.readInt();
			}
			
			for(int j1 = 0; j1 < 4; j1++) {
				GameScreen.shots[j1].setActive(datainputstream.readInt());
				GameScreen.shots[j1].worldX = datainputstream.readInt();
				GameScreen.shots[j1].worldY = datainputstream.readInt();
				GameScreen.shots[j1].velocity = datainputstream.readInt();
				GameScreen.shots[j1].stepSize = datainputstream.readInt();
			}
			
			closeStore();
			datainputstream.close();
			bytearrayinputstream.close();
		} catch(Exception e) {
			closeStore();
		}
	}
	
	public static void initScores(int top, int bottom, int rowHeight) {
		// Example: top 40, bottom 200 and rowHeight 12 give 13 rows, clamped to 10. A span of 80
		// gives 6, cut to 5. Fewer than 5 rows are kept as computed, including 0. This must run
		// before loadSettings, the saves and the table code.
		rowCount = (bottom - top) / rowHeight;
		if(rowCount >= 10) {
			rowCount = 10;
		} else if(rowCount >= 5) {
			rowCount = 5;
		}
		// One flat array with charCount characters per row; row r starts at r * charCount.
		nameChars = new char[charCount * rowCount];
		rowScores = new int[rowCount];
		editBuffer = new char[charCount];
		for(int l = 0; l < charCount; l++)
			editBuffer[l] = ' ';
		
	}
	
	public static void drawScoreTable(Graphics graphics, int y, int rowHeight) {
		// Centers a 96-pixel table; the subtraction binds before the shift, so a 176-wide screen
		// gives (176 - 96) >> 1 = 40. Columns of 16, 40 and 36 pixels with 1-pixel gaps fill it.
		int left = GameScreen.screenWidth - 96 >> 1;
		int numberX = left + 1;
		int nameX = left + 18;
		int scoreX = left + 59;
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		graphics.setColor(0x303060);
		// Each row takes rowHeight plus a 1-pixel separator, with one more pixel at the top.
		graphics.fillRect(left, y, 96, (rowHeight + 1) * rowCount + 1);
		for(int row = 0; row < rowCount; row++) {
			// Odd rows get a lighter fill to stripe the table.
			if((row & 1) != 0) {
				graphics.setColor(0x5050a0);
				graphics.fillRect(numberX, y + 1 + row * (rowHeight + 1), 16, rowHeight);
				graphics.fillRect(nameX, y + 1 + row * (rowHeight + 1), 40, rowHeight);
				graphics.fillRect(scoreX, y + 1 + row * (rowHeight + 1), 36, rowHeight);
			}
			graphics.setColor(0xe0e000);
			graphics.drawString(Integer.toString(row + 1), numberX + 8, y + 1 + row * (rowHeight + 1), Graphics.HCENTER | Graphics.TOP);
			StringBuffer stringbuffer = new StringBuffer("");
			for(int c = 0; c < charCount; c++)
				stringbuffer.append(nameChars[row * charCount + c]);
			
			graphics.drawString(stringbuffer.toString(), numberX + 19, y + 1 + row * (rowHeight + 1), Graphics.LEFT | Graphics.TOP);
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
		// Starts three codes before currentLetter so that letter lands in slot 3, the highlighted
		// middle one. Codes run from 65 to 94 in a ring of 30. Starting from 'A', the slots show
		// 92, 93, 94, 65, 66, 67, 68.
		int letter = currentLetter - 3;
		if(letter < 65)
			letter += 30;
		for(int slot = 0; slot < 7; slot++) {
			if(letter > 94)
				letter -= 30;
			int glyph;
			// Codes 91 to 94 take symbolChars[0] to [3]. Code 93 (']', delete) becomes '<' and 94
			// ('^', confirm) becomes '=', which is why those two draw as icons.
			if(letter > 90)
				glyph = symbolChars[(letter - 90) - 1];
			else
				glyph = letter;
			// cosTable and sinTable are scaled by 16384, so the product is shifted right by 14 to
			// get pixels.
			int glyphX = centerX - (wheelRadius * GameScreen.cosTable[angleIndex] >> 14);
			int glyphY = (GameScreen.screenHeight >> 1) - 12 + (wheelRadius * (16384 - GameScreen.sinTable[angleIndex++]) >> 14);
			
			if(slot == 3)
				graphics.setColor(0x30c0c0);
			else
				graphics.setColor(0x303060);
			
			// Icon slots get no box unless they are the selected slot.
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
				// Restores the full-screen clip so later slots are not cut to the icon cell.
				graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			}
			letter++;
		}
		graphics.drawChars(editBuffer, 0, charCount, centerX, (GameScreen.screenHeight >> 1) + 12, Graphics.HCENTER | Graphics.TOP);
	}
	
	// Letters past 'Z' map to symbolChars; ']' deletes, '^' confirms the name
	public static boolean handleNameInput(boolean moveLeft, boolean moveRight, boolean confirm, int score) {
		// Confirm is handled before the move, so it acts on the letter that was shown before this
		// input.
		if(confirm) {
			if(currentLetter == '^') {
				insertScore(score);
				return true;
			}
			if(currentLetter == ']') {
				if(editLength > 0) {
					editLength--;
					editBuffer[editLength] = ' ';
				}
			} else if(editLength < charCount) {
				if(currentLetter >= 'A' && currentLetter <= 'Z')
					editBuffer[editLength++] = currentLetter;
				else
					editBuffer[editLength++] = symbolChars[(currentLetter - 90) - 1];
			}
		}
		if(moveLeft) {
			currentLetter--;
			// 'A' to '^' is a ring of 30 codes, matching drawCharPicker.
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
	 * Walks up from the last row while the new score beats it, moving each beaten row down one
	 * place. The last row is overwritten, not moved. A new score equal to an existing one goes
	 * below it. Example: 5000,4000,3000,2000,1000 with 3500 gives 5000,4000,3500,3000,2000. Call
	 * this only after qualifies returns true; otherwise row+1 equals rowCount and the writes go
	 * out of bounds.
	 */
	public static void insertScore(int score) {
		int row = rowCount - 1;
		for(; row >= 0 && score > rowScores[row]; row--) {
			if(row < rowCount - 1) {
				rowScores[row + 1] = rowScores[row];
				for(int k = 0; k < charCount; k++)
					nameChars[(row + 1) * charCount + k] = nameChars[row * charCount + k];
				
			}
		}
		
		rowScores[row + 1] = score;
		for(int j = 0; j < charCount; j++)
			nameChars[(row + 1) * charCount + j] = editBuffer[j];
		
	}
	
	/**
	 * The score must be strictly greater than the last row's, so tying the lowest score does not
	 * qualify. This needs rowCount of at least 1; with 0 the index is -1.
	 */
	public static boolean qualifies(int score) {
		return score > rowScores[rowCount - 1];
	}
}
