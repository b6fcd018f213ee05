/*
 * Drives the one game canvas that Phone starts, key by key and frame by frame, with the loop
 * thread paused, through the menu, rounds, panels, options, music, pause and quit. Game states are
 * checked by their numbers: 0 is the menu, 2 and 4 are a round, 5 is between rounds, 6 is game
 * over, 7 is a text screen, 12 is options, and 14 and 15 are the win panels. The tests share the
 * canvas, so settings changed by one test carry over to the tests that run after it.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// names keep the order: quitting, which ends the loop, comes after pausing
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
    /**
     * Shared by all tests in name order; several tests put difficulty, level or musicMode back at
     * their end because later tests read them.
     */
    static DancerCanvas canvas;

    @BeforeClass
    public static void phone() throws Exception
    {
        canvas = Phone.start();
    }

    @Test
    public void mainMenuStopsAtItsEndsAndOpensTheEntry()
    {
        menu();
        press(UP);
        assertEquals(0, canvas.menuSelection);
        for(int i = 0; i < 5; i++)
            press(DOWN);
        assertEquals(4, canvas.menuSelection);
        press(UP);
        press(UP);
        // Soft key -6 opens the selection as fire does: from entry 2 it reaches state 12, the same
        // state open(2) reaches in the options test.
        pressSoft(-6);
        assertEquals(12, canvas.state);
    }

    @Test
    public void playPlacesOnTheRowsArrowAndCostsALifeOtherwise() throws Exception
    {
        startRound();
        assertEquals(2, canvas.state);
        assertEquals(2, canvas.lives);
        untilLine();
        // In state 4 the arrow that matches the front dancer's row places that dancer and leaves
        // the lives unchanged.
        press(arrow(false));
        assertEquals(1, DancerCanvas.placedDancers.size());
        assertEquals(2, canvas.lives);
        // the placed dancer falls away while the next one approaches
        frames(100);
        assertEquals(2, canvas.state);
        assertEquals(0, DancerCanvas.placedDancers.size());
        untilLine();
        press(arrow(true));
        assertEquals(1, canvas.lives);
        untilLine();
        // With no key pressed, frames run at the loop's pace until the dancer passes unjudged and
        // lives drop from 1 to 0; a change of state ends the wait as well.
        while(canvas.state == 4 && canvas.lives == 1)
        {
            Thread.sleep(10);
            frame();
        }
        assertEquals("unjudged past the line", 0, canvas.lives);
        // Soft key -7 leaves the round for the menu, as it leaves the text screens.
        pressSoft(-7);
        assertEquals(0, canvas.state);
    }

    // every dancer judged: the queue empty and no front dancer
    static void clearRound() throws Exception
    {
        DancerCanvas.dancers.removeAllElements();
        // getField reaches only a public field, and null as the target works only because
        // currentDancer is static.
        DancerCanvas.class.getField("currentDancer").set(null, null);
        // One frame lets the canvas see the emptied round.
        frame();
    }

    @Test
    public void betweenRoundsGivesALifeBackAndWaits25Frames() throws Exception
    {
        startRound();
        canvas.lives = 4;
        clearRound();
        assertEquals(5, canvas.state);
        assertEquals(4, canvas.lives);
        frames(24);
        // This press's frame is the 25th since the state began, counting the frame in clearRound,
        // so fire is still ignored here; on the next frame it opens state 10 with round 2.
        press(FIRE);
        assertEquals(5, canvas.state);
        press(FIRE);
        assertEquals(10, canvas.state);
        assertEquals(2, canvas.round);
        canvas.round = 3;
        canvas.setState((byte)5);
        frames(26);
        // After round 3, fire moves to the next level at round 1 and loads image 14.
        press(FIRE);
        assertEquals(2, canvas.level);
        assertEquals(1, canvas.round);
        assertNotNull(canvas.images[14]);
    }

    @Test
    public void stepDelayAndDancersFollowDifficultyAndLevel()
    {
        // 13 + round x (2 + difficulty) + level x (4 + difficulty) dancers
        canvas.round = 1;
        canvas.level = 2;
        canvas.difficulty = 1;
        canvas.setState((byte)11);
        assertEquals(14000L, canvas.stepDelay);
        // 13 + 1 x (2 + 1) + 2 x (4 + 1) = 26.
        assertEquals(26, canvas.stepsTotal);
        canvas.level = 3;
        canvas.difficulty = 2;
        canvas.setState((byte)11);
        assertEquals(6500L, canvas.stepDelay);
        // 13 + 1 x (2 + 2) + 3 x (4 + 2) = 35.
        assertEquals(35, canvas.stepsTotal);
        canvas.level = 1;
        canvas.difficulty = 1;
    }

    @Test
    public void gameOverWaits25FramesThenReturnsToTheMenu()
    {
        startRound();
        canvas.lives = -1;
        // Negative lives end the round on the next frame.
        frame();
        assertEquals(6, canvas.state);
        assertNotNull(canvas.images[7]);
        frames(24);
        press(FIRE);
        assertEquals(6, canvas.state);
        press(FIRE);
        assertEquals(0, canvas.state);
    }

    @Test
    public void winningShowsTwoPanelsThenTheMenu() throws Exception
    {
        startRound();
        canvas.level = 3;
        canvas.round = 3;
        clearRound();
        // Clearing round 3 of level 3 opens state 14 instead of 5, and fire passes each panel at
        // once, with no frame wait.
        assertEquals(14, canvas.state);
        press(FIRE);
        assertEquals(15, canvas.state);
        press(FIRE);
        assertEquals(0, canvas.state);
        canvas.level = 1;
    }

    static void assertFits(byte[][] lines)
    {
        for(int i = 0; i < lines.length; i++)
        {
            int width = 0;
            for(int j = 0; j < lines[i].length; j++)
                width += lines[i][j] == ' ' ? 4 : 6;
            assertTrue(new String(lines[i]), width <= 156);
        }
    }

    @Test
    public void rulesScrollWithinTheirBounds()
    {
        open(1);
        assertEquals(7, canvas.state);
        assertEquals("HOW TO PLAY", new String(canvas.textLines[0]));
        assertFits(canvas.textLines);
        press(UP);
        assertEquals(0, canvas.scrollPos);
        press(DOWN);
        // Each DOWN scrolls one 10 px line.
        assertEquals(-10, canvas.scrollPos);
        for(int i = 0; i < 100; i++)
            press(DOWN);
        // The scroll stops when the last line ends 140 px below the text's top, so 30 lines stop
        // at 140 - 300 = -160.
        assertEquals(140 - 10 * canvas.textLines.length, canvas.scrollPos);
        pressSoft(-7);
        assertEquals(0, canvas.state);
    }

    @Test
    public void aboutShowsItsText()
    {
        open(3);
        assertEquals(7, canvas.state);
        assertEquals("ABOUT", new String(canvas.textLines[0]));
        assertFits(canvas.textLines);
        pressSoft(-7);
        assertEquals(0, canvas.state);
    }

    @Test
    public void optionsStopAtTheirEnds()
    {
        open(2);
        assertEquals(12, canvas.state);
        press(RIGHT);
        press(RIGHT);
        // The top row is musicMode, which runs from 0 to 2.
        assertEquals(2, canvas.musicMode);
        for(int i = 0; i < 3; i++)
            press(LEFT);
        assertEquals(0, canvas.musicMode);
        press(DOWN);
        // The difficulty row lies two rows below the music row.
        press(DOWN);
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, canvas.difficulty);
        for(int i = 0; i < 3; i++)
            press(LEFT);
        assertEquals(0, canvas.difficulty);
        press(UP);
        press(UP);
        press(RIGHT);
        assertEquals(1, canvas.musicMode);
        press(FIRE);
        assertEquals(0, canvas.state);
        canvas.difficulty = 1;
    }

    static int musicState()
    {
        // The asserted results show that players[7] is the music of a round.
        return canvas.players[7].getState();
    }

    @Test
    public void musicLoopsInARoundAndStopsOnLeaving()
    {
        canvas.musicMode = 1;
        startRound();
        assertEquals(Player.STARTED, musicState());
        pressSoft(-7);
        assertTrue(musicState() != Player.STARTED);
        canvas.musicMode = 2;
        startRound();
        // musicMode 2 keeps the round silent.
        assertTrue(musicState() != Player.STARTED);
        canvas.musicMode = 1;
        menu();
    }

    @Test
    public void pauseFreezesTheLoopAndStartResumesIt() throws Exception
    {
        menu();
        long frame = canvas.nextFrameTime;
        Thread.sleep(200);
        // The loop has been paused since Phone.start, so it sets no new frame time.
        assertEquals(frame, canvas.nextFrameTime);
        midlet.startApp();
        Thread.sleep(200);
        assertTrue(canvas.nextFrameTime > frame);
        // The loop is paused again so that later tests can drive the frames alone, and the sleep
        // gives the thread time to stop.
        midlet.pauseApp();
        Thread.sleep(200);
    }

    static byte[] record() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("DirtyDancer", false);
        byte[] settings = store.getRecord(1);
        store.closeRecordStore();
        return settings;
    }

    @Test
    public void quitSavesTheSoundModeWhichTheNextStartReads() throws Exception
    {
        canvas.musicMode = 0;
        open(4);
        // Entry 4 quits, which stops the loop and saves the settings to record 1; musicMode 0 is
        // the record's second byte.
        assertTrue(canvas.stopped);
        assertArrayEquals(new byte[] {1, 0}, record());
        DancerCanvas next = new DancerCanvas();
        next.loadSettings();
        assertEquals(0, next.musicMode);
        RecordStore store = RecordStore.openRecordStore("DirtyDancer", false);
        store.setRecord(1, new byte[] {0, 2}, 0, 2);
        store.closeRecordStore();
        next.loadSettings();
        // loadSettings does not keep the record {0, 2} as it stands: afterwards record 1 holds {1,
        // 1}.
        assertArrayEquals(new byte[] {1, 1}, record());
    }
}
