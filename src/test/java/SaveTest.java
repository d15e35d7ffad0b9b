/*
 * Checks what the game keeps in its record stores across restarts: a game in play resumed exactly,
 * the high score table, the best level, the sound setting, and the cases of a short or deleted
 * record. Each test starts the MIDlet with stores kept as files, steps its frames itself, closes
 * it through the host and starts it again. The game's statics live on in the JVM between starts,
 * so tests overwrite some of them after a close; a match afterwards then proves the values came
 * back from the store.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;

/**
 * Two starts of the MIDlet over one record store kept in files, the host ending the first one as
 * File > Close MIDlet does.
 */
public class SaveTest {

    @BeforeClass
    public static void storeOfItsOwn() throws Exception {
        // Gives the run a fresh home directory, set before any emulator start reads it.
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
    }

    // Each test begins as a new phone would: no record stores, level 1 the best
    @Before
    public void emptyStore() {
        // Removes the emulator's config directory and everything below it. bestLevel is reset by
        // hand because the static still holds the value from the previous test's game.
        delete(Config.getConfigPath());
        if (Phone.game != null) {
            GameScreen.bestLevel = 1;
        }
    }

    static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Children are deleted first because a directory must be empty before it can be deleted.
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }


    static void closeByHost() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
    }

    // Everything a level in play is made of
    static String snapshot() {
        StringBuffer s = new StringBuffer();
        // Joins every value into one string, so a single assertEquals catches any field a resume
        // failed to bring back. Enemies with status 0 are left out, and a tile value of 1 is
        // written as a dot.
        s.append(GameScreen.state).append(' ').append(GameScreen.level).append(' ').append(GameScreen.timeLeft);
        s.append(GameScreen.mustClearA).append(GameScreen.mustClearB).append(GameScreen.mustClearC).append(GameScreen.mustClearD);
        s.append(GameScreen.fastMode).append(GameScreen.enemyDelay).append(' ').append(GameScreen.timerDivider);
        s.append(" rem ").append(Enemy.remainingA).append(Enemy.remainingB).append(Enemy.remainingC).append(Enemy.remainingD);
        Unit u = GameScreen.units[0];
        s.append(" unit ").append(u.x).append(',').append(u.y).append(u.upright).append(u.score).append(' ').append(u.lives)
                .append(' ').append(u.shieldTimer).append(' ').append(u.fireCooldown);
        for (int i = 0; i < 40; i++) {
            Enemy e = GameScreen.enemies[i];
            if (e.status != 0) {
                s.append(" e").append(e.type).append(e.colour).append(' ').append(e.x).append(',').append(e.y)
                        .append(' ').append(e.velX).append(',').append(e.velY).append(' ').append(e.bonus).append(e.phase);
            }
        }
        for (int i = 0; i < GameScreen.tileData.length; i++) {
            s.append(GameScreen.tileData[i] == 1 ? "." : Integer.toString(GameScreen.tileData[i]));
        }
        return s.toString();
    }

    @Test
    public void aClosedGameResumesAndEndsAsItWould() throws Exception {
        Phone.startStepped("file");
        // Level 3 asks for colours 0 and 2; a shield is in force and the clock is held
        Phone.newGame(3);
        Phone.hold(Canvas.RIGHT, 30);
        GameScreen.units[0].shieldTimer = 200;
        GameScreen.timerDivider = 100;
        Phone.step(7);
        String saved = snapshot();
        closeByHost();
        // Overwritten after the close, so a match with the snapshot later shows these values came
        // from the store and not from statics left by the first start.
        GameScreen.mustClearC = false;
        GameScreen.timerDivider = 0;

        Phone.startStepped("file");
        Phone.hold(Canvas.LEFT, 1);
        // With a saved game present, LEFT from entry 1 lands on Continue, entry 0.
        assertEquals(0, GameScreen.menuCursor);
        Phone.hold(Canvas.FIRE, 1);
        assertTrue("the resume text shows", Phone.game.overlayOpen);
        assertEquals(saved, snapshot());
        Phone.step(5);
        assertEquals("held until FIRE", saved, snapshot());
        Phone.hold(Canvas.FIRE, 1);
        assertFalse(Phone.game.overlayOpen);
        Phone.step(1);
        assertEquals(3, GameScreen.state);
        // Colour 0 gone, colour 2 still to clear: the level goes on
        for (int i = 0; i < 40; i++) {
            if (GameScreen.enemies[i].colour == 0) {
                GameScreen.enemies[i].setState(0);
            }
        }
        Phone.step(2);
        assertEquals(3, GameScreen.state);
        for (int i = 0; i < 40; i++) {
            // Clearing all 40 slots leaves no colour still to clear, and two frames later the
            // state has moved on to 4.
            GameScreen.enemies[i].setState(0);
        }
        Phone.step(2);
        assertEquals(4, GameScreen.state);
    }

    // The first start writes the table as it is read back: best level, names, scores. A table
    // record that reads short, as one saved at another size does, leaves no store open for the
    // game saved after it.
    @Test
    public void aTableThatReadsShortLosesNoGameSavedAfterIt() throws Exception {
        Phone.startStepped("file");
        RecordStore store = RecordStore.openRecordStore("ABSET", false);
        DataInputStream table = new DataInputStream(new ByteArrayInputStream(store.getRecord(4)));
        // The record starts with the best level, 1 on a new store. Then come two bytes per name
        // character and four per row score: 10 rows of 5 characters make 100 plus 40, so 140
        // bytes.
        assertEquals(1, table.readInt());
        assertEquals(HighScores.nameChars.length * 2 + HighScores.rowCount * 4, table.available());
        // A two byte record is too short even for the leading int, like a table saved at another
        // size.
        store.setRecord(4, new byte[2], 0, 2);
        store.closeRecordStore();

        Phone.startStepped("file");
        Phone.newGame(3);
        Phone.step(7);
        String saved = snapshot();
        closeByHost();

        Phone.startStepped("file");
        Phone.hold(Canvas.LEFT, 1);
        Phone.hold(Canvas.FIRE, 1);
        assertEquals(saved, snapshot());
    }

    @Test
    public void aContinueWithTheSavedGameGoneLeavesTheSettingsToBeSaved() throws Exception {
        Phone.startStepped("file");
        Phone.newGame(1);
        closeByHost();
        // The settings store stays but the saved game is deleted, so the Continue chosen below
        // finds no game to load.
        RecordStore.deleteRecordStore("ABGAME");

        Phone.startStepped("file");
        Phone.hold(Canvas.LEFT, 1);
        Phone.hold(Canvas.FIRE, 1);
        Phone.hold(Canvas.FIRE, 1);
        Phone.choose(3);
        Phone.hold(Canvas.FIRE, 1);
        assertFalse(Settings.soundOn);
        closeByHost();

        Phone.startStepped("file");
        // The sound setting must still be written at close, even though the continue found no
        // game.
        assertFalse(Settings.soundOn);
    }

    @Test
    public void tableBestLevelAndSoundStayAfterARestart() throws Exception {
        Phone.startStepped("file");
        Phone.hold(Canvas.RIGHT, 1);
        Phone.hold(Canvas.FIRE, 1);
        Phone.hold(Canvas.FIRE, 1);
        assertFalse(Settings.soundOn);
        Phone.game.keyPressed(Phone.SOFT_RIGHT);
        Phone.step(1);
        Phone.newGame(2);
        // With no lives and one unit of time left, the level ends and the state reaches 11; the
        // FIRE, LEFT, FIRE that follow leave the name A in the table.
        GameScreen.units[0].lives = 0;
        GameScreen.units[0].score = 4321;
        GameScreen.timeLeft = 1;
        Phone.stepUntilState(11);
        Phone.hold(Canvas.FIRE, 1);
        Phone.hold(Canvas.LEFT, 1);
        Phone.hold(Canvas.FIRE, 1);
        assertTrue(GameScreen.state == 9 || GameScreen.state == 10);
        closeByHost();
        // Overwritten after the close, so the next start must read these values back from the
        // store.
        GameScreen.bestLevel = 1;
        HighScores.rowScores[9] = 0;

        Phone.startStepped("file");
        assertFalse(Settings.soundOn);
        assertEquals(2, GameScreen.bestLevel);
        // 4321 falls between the default 5000 in row 5 and 4000, so it takes row 6 and pushes the
        // rest down. The old last score, 1000, drops out, and row 9 now holds 2000.
        assertEquals(4321, HighScores.rowScores[6]);
        assertEquals("A    ", new String(HighScores.nameChars, 6 * HighScores.charCount, HighScores.charCount));
        assertEquals(1000 * 2, HighScores.rowScores[9]);
        // Continue is shown and goes to level 2
        Phone.hold(Canvas.LEFT, 1);
        assertEquals(0, GameScreen.menuCursor);
        Phone.hold(Canvas.FIRE, 1);
        Phone.stepUntil(Phone.inPlay);
        assertEquals(2, GameScreen.level);
    }

    @Test
    public void aGameQuitToTheTitleIsNotResumed() throws Exception {
        Phone.startStepped("file");
        Phone.newGame(1);
        // The star key, then RIGHT and FIRE, quit the game back to the title, state 10.
        Phone.game.keyPressed('*');
        Phone.step(1);
        Phone.hold(Canvas.RIGHT, 1);
        Phone.hold(Canvas.FIRE, 1);
        Phone.stepUntilState(10);
        closeByHost();

        Phone.startStepped("file");
        assertFalse(GameScreen.unlocked[0]);
        // With level 1 the best, entry 0 is not even shown
        Phone.hold(Canvas.LEFT, 1);
        assertEquals(5, GameScreen.menuCursor);
    }
}
