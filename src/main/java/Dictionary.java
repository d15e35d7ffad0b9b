/*
 * Loads a table of localized UI strings from a text resource chosen by the platform locale and
 * serves them by index. The static short constants number the slots in declaration order, with
 * slot 0 holding the empty string and dictSize giving the table length. The constructor reads up
 * to 1600 bytes, decodes them as UTF-8 by hand and splits them on newlines. Certain lines get the
 * device's key names from the game canvas as a prefix, and getString returns slots by constant.
 */
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

class Dictionary {
    
    private static short nextIndex = 0;
    
    /**
     * Static initializers run in textual order, so each constant takes the next value of
     * nextIndex: emptyEntry is 0, menuLabels 1, and closingLine3 61. Inserting a constant shifts
     * every later one.
     */
    static final short emptyEntry = nextIndex++;
    
    static final short menuLabels = nextIndex++;
    static final short dictIndex3 = nextIndex++;
    static final short dictIndex4 = nextIndex++;
    static final short dictIndex5 = nextIndex++;
    static final short dictIndex6 = nextIndex++;
    static final short dictIndex7 = nextIndex++;
    static final short dictIndex8 = nextIndex++;
    static final short dictIndex9 = nextIndex++;
    static final short dictIndex10 = nextIndex++;
    static final short dictIndex11 = nextIndex++;
    static final short dictIndex12 = nextIndex++;
    static final short dictIndex13 = nextIndex++;
    static final short dictIndex14 = nextIndex++;
    static final short dictIndex15 = nextIndex++;
    static final short dictIndex16 = nextIndex++;
    static final short dictIndex17 = nextIndex++;
    static final short dictIndex18 = nextIndex++;
    static final short quitLabel = nextIndex++;
    static final short hostWait = nextIndex++;
    static final short joinWait = nextIndex++;
    static final short demoMessages = nextIndex++;
    static final short dictIndex23 = nextIndex++;
    static final short dictIndex24 = nextIndex++;
    static final short dictIndex25 = nextIndex++;
    static final short dictIndex26 = nextIndex++;
    static final short dictIndex27 = nextIndex++;
    static final short dictIndex28 = nextIndex++;
    static final short dictIndex29 = nextIndex++;
    static final short dictIndex30 = nextIndex++;
    static final short dictIndex31 = nextIndex++;
    static final short dictIndex32 = nextIndex++;
    static final short dictIndex33 = nextIndex++;
    static final short dictIndex34 = nextIndex++;
    static final short levelComplete = nextIndex++;
    static final short gameOver = nextIndex++;
    static final short timeUp = nextIndex++;
    static final short introBelow = nextIndex++;
    static final short introAbove = nextIndex++;
    static final short dictIndex40 = nextIndex++;
    static final short resumePrompt = nextIndex++;
    static final short creditLines = nextIndex++;
    static final short dictIndex43 = nextIndex++;
    static final short dictIndex44 = nextIndex++;
    static final short dictIndex45 = nextIndex++;
    static final short dictIndex46 = nextIndex++;
    static final short dictIndex47 = nextIndex++;
    static final short dictIndex48 = nextIndex++;
    static final short dictIndex49 = nextIndex++;
    static final short dictIndex50 = nextIndex++;
    static final short linkErrors = nextIndex++;
    static final short dictIndex52 = nextIndex++;
    static final short dictIndex53 = nextIndex++;
    static final short timeBonus = nextIndex++;
    static final short livesBonus = nextIndex++;
    static final short scoreLine = nextIndex++;
    static final short linkWait = nextIndex++;
    static final short endHeading = nextIndex++;
    static final short endText = nextIndex++;
    static final short closingLine1 = nextIndex++;
    static final short closingLine2 = nextIndex++;
    static final short closingLine3 = nextIndex++;
    
    /**
     * Read after the last increment, so it equals the number of constants, 62.
     */
    static final short dictSize = nextIndex;
    private static Dictionary instance = null;
    /**
     * This is static and overwritten by each new Dictionary, so the last instance constructed
     * decides which file is read.
     */
    static String locale;
    GameCanvas canvas;  // save the gameCanvas for keys
    private String[] strings;
    
    Dictionary(GameCanvas canvas, String platformLocale, String platformEncoding) {
        this.canvas = canvas;
        // A device that reports no locale gets English, as one with an unknown locale does.
        locale = platformLocale != null ? platformLocale : "en";
        // loadStrings reads both canvas and locale, so they must be set before this call.
        strings = loadStrings();
    }
    
    private String[] loadStrings() {
        String[] dict = new String[dictSize];
        DataInputStream in = null;
        // Only the first 1600 bytes are read, and any later text in a longer resource never
        // reaches the table.
        final int fileSize = 1600;
        String text = null;
        byte[] raw = new byte[fileSize];
        
        try {
            // A missing resource throws inside this block. The generic handler then returns a
            // table of nulls.
            if (locale.startsWith("de")) {
                in = new DataInputStream(getClass().getResourceAsStream("/de.txt"));
            } else if (locale.startsWith("fr")) {
                in = new DataInputStream(getClass().getResourceAsStream("/fr.txt"));
            } else if (locale.startsWith("it")) {
                in = new DataInputStream(getClass().getResourceAsStream("/it.txt"));
            } else if (locale.startsWith("es")) {
                in = new DataInputStream(getClass().getResourceAsStream("/sp.txt"));
            } else {
                in = new DataInputStream(getClass().getResourceAsStream("/en.txt"));
            }
            // readFully either fills all 1600 bytes or throws EOFException, and in that case the
            // bytes it did read stay in raw.
            in.readFully(raw);
            
        } catch (EOFException e) {
            // file shorter than the buffer: parse what was read
            System.out.println("EOFException");
            
        } catch (Exception e) {
            System.out.println("Exception");
            // Returning here skips parsing, but the finally block still closes the stream first.
            return dict;
            
        } finally {
            try {
                if (in != null) in.close();
                System.out.println("Dict Closed ok");
            } catch (Exception e2) {
                System.out.println("Dict Exception2 " + e2.getMessage());
            }
        }
        // The whole buffer is decoded, zero padding included. Those zero characters fall after the
        // last newline and are dropped with that unfinished line.
        text = decodeUtf8(raw);
        if (text != null) {
            dict[emptyEntry] = "";
            // entry is the next slot to fill. Slot 0 is already the empty string, so the first
            // file line goes to slot 1.
            int entry = 1;
            StringBuffer line = null;
            for (int i = 0; i < text.length(); i++) {
                if (line == null)
                    line = new StringBuffer("");
                // Only a newline completes an entry. Carriage returns are skipped below, so CRLF
                // and LF files give the same strings, and text after the last newline is
                // discarded.
                if (text.charAt(i) == '\n') {
                    switch (entry)
                     {
                       case 27: 
                        dict[entry++] = "|"+canvas.getKeyName(canvas.getKeyCode(Canvas.LEFT))+" "+ line.toString();
                        break;
                       case 28: 
                        dict[entry++] = "|"+canvas.getKeyName(canvas.getKeyCode(Canvas.RIGHT))+" "+ line.toString();
                        break;
                       case 29: 
                        dict[entry++] = "|"+canvas.getKeyName(canvas.getKeyCode(Canvas.UP))+" "+ line.toString();
                        break;
                       case 30: 
                        dict[entry++] = "|"+canvas.getKeyName(canvas.getKeyCode(Canvas.DOWN))+" "+ line.toString();
                        break;
                        case 31:
                        dict[entry++] = "|"+canvas.getKeyName(canvas.getKeyCode(Canvas.FIRE))+" "+ line.toString();
                        break;
                       case 32:
                        // combined entry, then the line itself goes to the next index
                        dict[entry++] = dict[26] + dict[27] + dict[28] + dict[29] + dict[30] + dict[31] ;
                       default:
                        dict[entry++] = line.toString();
                     }
                    
                    line = null;
                    // Stops once the table is full, so extra lines in the file are ignored.
                    if (entry >= dictSize) break;
                } else if (text.charAt(i) != '\r') {
                    line.append(text.charAt(i));
                }
            }
        } else {
            System.out.println("Dict Exception3 Shoite ");
        }
        return dict;
    }
    
    /**
     * Out-of-range indexes throw instead of returning null. An in-range slot can still be null if
     * loading failed or the file had too few lines.
     */
    String getString(int index) {
        if (index >= 0 && index < strings.length) {
            return strings[index];
        } else {
            throw new IllegalArgumentException("Errore" + index + " " + strings.length);
        }
    }
    
    /**
     * Decodes by lead byte: a byte below 128 maps directly, one below 224 starts a two-byte
     * sequence, and any other starts a three-byte sequence. For example, C3 A9 gives ((0xC3 & 31)
     * << 6) | (0xA9 & 63) = 192 | 41 = 233.
     */
    static String decodeUtf8(byte[] utf8) {
        int len = utf8.length;
        // Each input byte yields at most one char, so len chars always suffice, and ix counts how
        // many were written.
        char[] unicode = new char[len];
        
        int ix = 0;
        for (int i=0; i < len; i++) {
            int b = utf8[i] & 0xFF;
            
            if (b < 128) {
                unicode[ix++] = (char)b;
                continue;
            }
            
            if (b < 224) {
                b = (b & 31) << 6;
                i++;
                b |= (utf8[i] & 63);
            } else {
                b = (b & 15) << 12;
                i++;
                b |= (utf8[i] & 63) << 6;
                i++;
                b |= (utf8[i] & 63);
                
                // U+FEFF at the start of the file would otherwise become part of the first entry's
                // text.
                if (b == 65279) {
                    // skip the byte order mark
                    continue;
                }
            }
            
            unicode[ix++] = (char)b;
        }
        return new String(unicode, 0, ix);
    }
}
