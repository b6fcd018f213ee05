/*
 * Runs a timed direction-matching dance game on a full-screen MIDP canvas. Dancers scroll in from
 * the right, each tagged with one of four rows, and the player must press the matching direction
 * before the dancer passes; a wrong press or a miss costs a life. A thread started by startThread
 * loops in run: it calls update under the object's lock, clears the key flags that keyPressed set,
 * then repaints and waits for paint before sleeping out the frame. The state byte drives three
 * switches: setState loads what a screen needs from the pak files and may chain onward, update
 * advances the state on input, and draw renders it. Level and round set the speed and the dancer
 * count, music plays through MMAPI players indexed by track, the music choice persists in a record
 * store, and a fixed particle pool marks misses.
 */
package unnamed;

import Container.GameMIDlet;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * One instance is both the screen and the Runnable that drives it. keyPressed runs on the event
 * thread and writes the key flags, and update reads them inside the same lock, so input never
 * changes halfway through an update.
 */
public final class DancerCanvas
		extends Canvas
		implements Runnable
{
    /**
     * Slots are fixed by use: 0 and 1 are the menu and its lit copy, 2 the stage background, 3 the
     * dancer sheet of 20 px cells, 4 the life icon. Slots 5 to 9 hold full-screen panels, and 10
     * to 14 hold the level's poses for rows 0 to 3 followed by the idle pose.
     */
    public Image[] images = new Image[15];
    /**
     * Counts the slots 0 to 4 that loadAssets has already decoded, one per update; setState(16)
     * resets it.
     */
    public int imageLoadIndex = 0;
    /**
     * Indexed [level - 1][row]. Row 0 to 3 places pose images[10 + row], and index 4 places the
     * idle pose images[14]. Only three levels have entries, so level must stay within 1 to 3 while
     * poses are drawn.
     */
    public static final int[][] xPositions = {
        {43, 43, 43, 43, 43},
        {43, 43, 43, 43, 43},
        {26, 43, 26, 26, 43}};
    /**
     * Same indexing as xPositions, giving the top edge of each pose image.
     */
    public static final int[][] yPositions = {
        {9, 9, 9, 9, 9},
        {9, 9, 9, 9, 9},
        {9, 9, 9, 9, 9}};
    /**
     * Passed with the pak path to every PakReader load and indexed read.
     */
    public byte pakKey = 123;
    /**
     * Frame length in milliseconds, which run adds to the frame's start time to get nextFrameTime.
     */
    public long delayMS;
    /**
     * One slot per track number; setVolume fills the slot from the matching player.
     */
    public VolumeControl[] volumeControls = new VolumeControl[15];
    /**
     * Indexed by track number: loadMusic fills a slot, and playMusic and stopMusic use it.
     */
    public Player[] players = new Player[15];
    public long nextFrameTime;
    /**
     * While true, run skips update and repaint but keeps sleeping, so the current state freezes on
     * screen.
     */
    public boolean paused;
    /**
     * Ends the run loop, and is checked again after update so that no repaint follows an update
     * that stopped the loop.
     */
    public boolean stopped;
    /**
     * Counts frames 0 to 9 and wraps: at 9 it is set to -1 so the increment brings it back to 0,
     * and cycleStartTime records the start of each ten-frame cycle.
     */
    public int frameCount;
    public long cycleStartTime;
    public Thread thread;
    public GameMIDlet midlet;
    
    /**
     * Level that setVolume gives to every collected VolumeControl; 0 mutes. run sets it to 100
     * before the loop.
     */
    public int volume = 0;
    /**
     * 0 plays one-shot effect tracks, 1 loops background tracks 6 and 7, and 2 plays neither; the
     * game-over track 1 plays in modes 0 and 1. updateOptions clamps it to 0..2, and byte 1 of the
     * settings record stores it.
     */
    public byte musicMode = 1;
    /**
     * Clamped to 0..2 by updateOptions; it raises both the starting speed and the dancer count in
     * setState(11).
     */
    public byte difficulty = 1;
    /**
     * Level and round each run from 1 to 3: after round 3 the round returns to 1 and the level
     * rises, and clearing level 3 round 3 ends the game with the winning panel.
     */
    public int level = 0;
    public int round = 0;
    /**
     * Extra lives: a new game starts with 2, each miss takes one, and each finished round gives
     * one back up to 4. drawPlay shows lives + 1 icons, and a value below zero ends the game.
     */
    public int lives;
    /**
     * Number of dancers spawned for the round; drawPlay measures the progress bar against it.
     */
    public int stepsTotal = 0;
    /**
     * Set by nextDancer when the queue is empty. It stops the current dancer's timed updates and
     * hides the queue in drawPlay, while placed dancers keep falling until the round ends.
     */
    public boolean finished = false;
	
    public TextRenderer textRenderer = new TextRenderer();
    /**
     * Sixteen lines read from techtext.txt. The indices used here are: 0 and 1 for the level and
     * round captions, 2 and 3 for the option headings, 4 to 6 for the stage message, 7 to 9 for
     * difficulty names, 10 to 12 for music mode names, and 13 for the bottom-right caption.
     */
    public String[] texts;
    /**
     * Lines of the rules or about text, split to 156 px wide by setState and drawn by state 7.
     */
    public byte[][] textLines;
    /**
     * Drives the one-pixel bob of the scroll arrows; see updateScrollingText.
     */
    public int bobCounter = 0;
    public int bobOffset = 0;
    /**
     * Total text height in pixels (lines times line height); it bounds how far scrollDown can go.
     */
    public int scrollLimit;
    public int scrollStart;
    /**
     * 0 at the top, and more negative as the text moves up; scrollUp and scrollDown keep it
     * between scrollStart - scrollLimit and 0.
     */
    public int scrollPos;
    
    public int menuSelection = 0;
    /**
     * Row whose pose is drawn behind the dancers. nextDancer sets it from the dancer just
     * replaced, so the pose shows the last move; 4 selects the idle pose.
     */
    public static int currentRow;
    /**
     * -1 until run calls setState(16). update, draw and setState each switch on this value.
     */
    public byte state = -1;
    
    /**
     * Every resource path is basePath plus a language folder; the constructor fixes that folder to
     * en.
     */
    public String basePath = "/SEK700/";
    public String langPath;
    public String resPakPath;
    public String sysPakPath;
    public PakReader pakReader = new PakReader();
    
    public long now;
    /**
     * Time of the previous movement step. The gap between it and now scales how far dancers slide,
     * so speed follows real time rather than frame count.
     */
    public long lastStepTime;
    /**
     * Shrinks by 7 every play update, which raises speed; setState(11) resets it for each round.
     */
    public long stepDelay = 20000L;
    /**
     * When true, the next step measures zero elapsed time. This keeps a pause, such as a state
     * change or an answer, from jumping the dancers forward.
     */
    public boolean firstStep = true;
    
    /**
     * Dancers still to come, ordered by increasing x; the head becomes currentDancer.
     */
    public static final Vector dancers = new Vector();
    /**
     * Dancers matched correctly; they fall out of view and are dropped once they pass the left
     * edge.
     */
    public static final Vector placedDancers = new Vector();
    /**
     * 0 selects the music row and 1 the difficulty row in the options screen.
     */
    public int optionRow = 0;
    
    public static Dancer currentDancer;
    /**
     * Picks the message drawn in state 3: 1 gives TOO SLOW!, and any other value gives WRONG!.
     */
    public static int failReason;
    // rows a dancer may move to from each row
    public static final int[][] routes = {
        {1, 3},
        {0, 2, 3},
        {1, 3},
        {0, 1, 2},
        {0, 1, 2, 3}};
    
    /**
     * Frame counter shared by several screens: loading dots, the intro blink, the option chevrons,
     * the last-life blink and the key delay of the stage and game-over panels. Several places
     * reset it on entry.
     */
    public int tick;
    /**
     * Half-period of the intro blink in frames; drawIntro lowers it after each blink, and state 10
     * ends when it reaches 0.
     */
    public int blinkLimit = 15;
    
    /**
     * Parallel arrays of a 100-entry particle pool. particleIndex is the next slot to write and
     * wraps at 100, so new particles overwrite the oldest when the pool is full.
     */
    public int[] particleX = new int[100];
    public int[] particleY = new int[100];
    public int[] particleVX = new int[100];
    public int[] particleVY = new int[100];
    public boolean[] particleAlive = new boolean[100];
    public int[] particleColor = new int[100];
    public int[] particleLife = new int[100];
    public int[] particleSize = new int[100];
    public int particleIndex = 0;
    /**
     * Each update moves a particle by its velocity times particleSpeed / particleRange, here 20 /
     * 100, so a velocity of 10 moves 2 px.
     */
    public int particleSpeed = 20;
    public int windX = 0;
    /**
     * Added to each particle's vertical velocity every update, so particles curve downward.
     */
    public int gravityY = 2;
    public int particleRange = 100;
    
    /**
     * Flags that keyPressed sets and clearKeys clears after each update. Each press therefore
     * counts for exactly one update.
     */
    public boolean keyLeft = false;
    public boolean keyUp = false;
    public boolean keyDown = false;
    public boolean keyRight = false;
    public boolean keyFire = false;
    public boolean softLeft = false;
    public boolean softRight = false;
    public boolean anyKey = false;
    /**
     * Start time of the current frame; sleepTime is what is left of the frame after update and
     * paint.
     */
    public long lastTime;
    public long sleepTime;
    
    /**
     * Builds the resource paths for the en folder and starts at level 1, round 1. The loop only
     * begins once startThread is called.
     */
    public DancerCanvas()
    {
        setFullScreenMode(true);
        level = 1;
        round = 1;
        musicMode = 1;
        
        // The language folder is the prefix for text files, music and both paks.
        langPath = new StringBuffer().append(basePath).append("en/").toString();
        
        resPakPath = new StringBuffer().append(langPath).append("res.pak").toString();
        sysPakPath = new StringBuffer().append(langPath).append("sys.pak").toString();
    }

    /**
     * Enters the loading state, prepares track 7, then each frame updates, repaints, and sleeps
     * until nextFrameTime.
     */
    public final void run()
    {
        setState((byte)16);
        menuSelection = 0;
        // Track 7 is the only player prepared in this code; setState(11) loops it as the play
        // music in mode 1.
        loadMusic("midi/strip2.mid", 7, "midi");
        volume = 100;
        lastTime = System.currentTimeMillis();
        while (!stopped)
        {
            lastTime = System.currentTimeMillis();
            if (!paused)
            {
                if (frameCount == 0)
                    cycleStartTime = lastTime;
                else if (frameCount == 9)
                    frameCount = -1;
                frameCount++;
                nextFrameTime = lastTime + delayMS;
                // Key flags last one update: keyPressed sets them and they are cleared here.
                // keyReleased does not touch them, so a held key counts once. A key pressed during
                // the update waits for the lock, so the next update sees it.
                synchronized(this)
                {
                    update();
                    clearKeys();
                }
                if (!stopped)
                {
                	repaint();
                	// serviceRepaints blocks until paint has run, so draw never sees a state
                	// changed by a later update.
                	serviceRepaints();
                }
            }
            lastTime = System.currentTimeMillis();
            // If update and paint took longer than delayMS the difference is negative. The 1 ms
            // floor still yields the thread, so the event thread can deliver keys.
            sleepTime = nextFrameTime - lastTime;
            if (sleepTime < 1L)
            	sleepTime = 1L;
            try
            {
                Thread.sleep(sleepTime);
            }
            catch (Exception exception) { }
        }
    }

    /**
     * TextRenderer.prepare receives this Graphics before drawing, so the text calls made inside
     * draw render onto it.
     */
    public final void paint(Graphics g)
    {	
    	TextRenderer.prepare(g);
        draw(g);
    }

    /**
     * Enters a state and loads what it needs synchronously from the pak files. state is assigned
     * first because several cases switch again at the end: 1 goes to 13, 9 and 8 go to 7, and 11
     * goes to 2 through nextDancer. The state after the call can therefore differ from newState.
     */
    public final void setState(byte newState)
    {	
    	state = newState;
        
        switch(state)
        {
        default:
            break;

        case 16: // '\020'
            tick = 0;
            imageLoadIndex = 0;
            break;

        case 13: // '\r'
            // The splash image is read alone into slot 5; updateSplash frees it once a key is
            // pressed.
            pakReader.load(resPakPath, pakKey);
            pakReader.select(5);
            byte[] splashBytes = pakReader.read();
            images[5] = Image.createImage(splashBytes, 0, splashBytes.length);
            pakReader.close();
            break;

        // Entering the menu frees the stage and pose slots and runs the collector before decoding,
        // keeping peak image memory down. After that, two consecutive reads fill slots 0 and 1.
        case 0: // '\0'
        	stopMusic();
            if(musicMode == 1)
                playMusic(6, -1);
            images[2] = null;
            images[10] = null;
            images[11] = null;
            images[12] = null;
            images[13] = null;
            images[14] = null;
            System.gc();
            pakReader.load(resPakPath, pakKey);
            byte[] menuBytes = pakReader.read();
            images[0] = Image.createImage(menuBytes, 0, menuBytes.length);
            byte[] menuLitBytes = pakReader.read();
            images[1] = Image.createImage(menuLitBytes, 0, menuLitBytes.length);
            pakReader.close();
            break;

        // New game: 2 extra lives at level 1, round 1, then the splash screen.
        case 1: // '\001'
            lives = 2;
            level = 1;
            round = 1;
            images[0] = null;
            System.gc();
            setState((byte)13);
            break;

        case 5: // '\005'
            // Only the end of round 3 loads the level-end panel into slot 8; for rounds 1 and 2,
            // drawStage reuses the stage and pose images still loaded.
            if(round == 3)
            {
                pakReader.load(resPakPath, pakKey);
                pakReader.select(8);
                byte[] levelEndBytes = pakReader.read();
                images[8] = Image.createImage(levelEndBytes, 0, levelEndBytes.length);
                pakReader.close();
            }
            break;

        case 6: // '\006'
            try
            {
                System.gc();
                pakReader.load(resPakPath, pakKey);
                pakReader.select(7);
                byte[] gameOverBytes = pakReader.read();
                images[7] = Image.createImage(gameOverBytes, 0, gameOverBytes.length);
                pakReader.close();
            }
            catch(Exception exception) { }
            break;

        // The stage and the five poses load only at round 1, because rounds 2 and 3 of a level
        // reuse them. A new game enters here with round 1, and so does each new level after round
        // 3 wraps.
        case 10: // '\n'
            clearParticles();
            if(round == 1)
            {
                pakReader.load(resPakPath, pakKey);
                pakReader.select(2);
                byte[] stageBytes = pakReader.read();
                images[2] = Image.createImage(stageBytes, 0, stageBytes.length);
                pakReader.close();
                pakReader.load(resPakPath, pakKey);
                // each level has five consecutive background entries
                pakReader.select(10 + 5 * (level - 1));
                // The five entries fill slots 10 to 14 in order: poses for rows 0 to 3, then the
                // idle pose.
                for(int slot = 10; slot <= 14; slot++)
                {
                    byte[] poseBytes = pakReader.read();
                    images[slot] = Image.createImage(poseBytes, 0, poseBytes.length);
                }
                pakReader.close();
            }
            break;

        case 11: // '\013'
            // Example: difficulty 1 at level 2 gives 20000 - 1500 * 2 * 2 = 14000; difficulty 2 at
            // level 3 gives 20000 - 13500 = 6500, so later levels start faster.
            stepDelay = 20000 - 1500 * (difficulty + 1) * level;
            firstStep = true;
            currentRow = 4;
            currentDancer = null;
            blinkLimit = 15;
            finished = false;
            // Example: round 1, level 1, difficulty 1 gives 13 + 3 + 5 = 21 dancers; round 3,
            // level 3, difficulty 2 gives 13 + 12 + 18 = 43.
            stepsTotal = 13 + round * (2 + difficulty) + level * (4 + difficulty);
            spawnDancers(stepsTotal);
            if(musicMode == 1)
                playMusic(7, -1);
            if(musicMode == 0)
                playMusic(0, 1);
            // Takes the first dancer and switches to state 2, so state 11 never reaches a paint.
            // currentDancer was nulled above, so currentRow stays 4 and the idle pose shows.
            nextDancer();
            break;

        case 12: // '\f'
            pakReader.load(resPakPath, pakKey);
            pakReader.select(2);
            byte[] optionsStageBytes = pakReader.read();
            images[2] = Image.createImage(optionsStageBytes, 0, optionsStageBytes.length);
            pakReader.close();
            optionRow = 0;
            break;

        // Reads the whole rules file, splits it into 156 px lines, and sets up scrolling from the
        // top before loading the stage background and entering state 7.
        case 9: // '\t'
        	DataInputStream rulesStream = TextRenderer.open(this.getClass().getResourceAsStream(new StringBuffer().append(langPath).append("rules.txt").toString()));
        	byte[] rulesBytes = TextRenderer.readBytes(rulesStream, 0);    	    	
	        textLines = textRenderer.split(rulesBytes, 156);
	        TextRenderer.close(rulesStream);
	        scrollPos = 0;
	        // Example: if 30 lines have a line height of 10, scrollLimit is 300 and scrollDown
	        // stops at 140 - 300 = -160.
	        scrollLimit = textLines.length * textRenderer.lineHeight();
	        scrollStart = 140;
            pakReader.load(resPakPath, pakKey);
            pakReader.select(2);
            byte[] rulesStageBytes = pakReader.read();
            images[2] = Image.createImage(rulesStageBytes, 0, rulesStageBytes.length);
            pakReader.close();
            setState((byte)7);
            break;

        case 14: // '\016'
            try
            {
                System.gc();
                pakReader.load(resPakPath, pakKey);
                pakReader.select(9);
                byte[] winningPanelBytes = pakReader.read();
                images[9] = Image.createImage(winningPanelBytes, 0, winningPanelBytes.length);
                pakReader.close();
            }
            catch(Exception exception) { }
            break;

        case 15: // '\017'
            try
            {
                System.gc();
                pakReader.load(resPakPath, pakKey);
                pakReader.select(6);
                byte[] lastPanelBytes = pakReader.read();
                images[6] = Image.createImage(lastPanelBytes, 0, lastPanelBytes.length);
                pakReader.close();
            }
            catch(Exception exception) { }
            break;
            
        // Same as the rules case but with about.txt. setState(7) runs before the background loads,
        // which is harmless because state 7 has no setup of its own.
        case 8: // '\b'
        	DataInputStream aboutStream = TextRenderer.open(this.getClass().getResourceAsStream(new StringBuffer().append(langPath).append("about.txt").toString()));
        	byte[] aboutBytes = TextRenderer.readBytes(aboutStream, 0);	    	
	        textLines = textRenderer.split(aboutBytes, 156);
	        TextRenderer.close(aboutStream);
	        scrollPos = 0;
	        scrollLimit = textLines.length * textRenderer.lineHeight();
	        scrollStart = 140;
	        setState((byte)7);
	            
	        pakReader.load(resPakPath, pakKey);
            pakReader.select(2);
            byte[] aboutStageBytes = pakReader.read();
            images[2] = Image.createImage(aboutStageBytes, 0, aboutStageBytes.length);
            pakReader.close();
            break;
        }
    }

    /**
     * Runs once per frame under the lock, using the key flags of that frame. States 1, 8, 9 and 11
     * have no case because setState always moves out of them at once.
     */
    public final void update()
    {
        switch(state)
        {
        default:
            break;

        case 16: // '\020'
            loadAssets();
            break;

        case 2: // '\002'
            updateRound();
            break;

        case 3: // '\003'
            // Any key continues with the next dancer and returns to state 2.
            if(anyKey)
                nextDancer();
            break;
            
        case 4: // '\004'
        	updateTimedRound();
            break;

        case 0: // '\0'
            updateMenu();
            break;

        case 12: // '\f'
            updateOptions();
            break;

        case 13: // '\r'
            updateSplash();
            break;

        case 10: // '\n'
            // Moves on once the blink in drawIntro has shrunk blinkLimit to 0, or when a key skips
            // it.
            if(anyKey || blinkLimit <= 0)
                setState((byte)11);
            break;

        // While the stage screen shows, a dancer is pulled from the queue every 333 ms, and the
        // queue is refilled with 20 when one or none remain. drawStage shows the pose of each
        // one's row, so the dance keeps moving between rounds.
        case 5: // '\005'
        	if(round <= 3)
        	{
                now = System.currentTimeMillis();
                if(dancers.size() <= 1)
                    spawnDancers(20);
                if(now - lastStepTime > 333L)
                {
                    lastStepTime = now;
                    currentDancer = (Dancer)dancers.elementAt(0);
                    dancers.removeElementAt(0);
                }
        	}
            // tick is capped at 100, and a key is only accepted once tick passes 25, so the screen
            // stays for at least 26 updates.
            tick++;
            if(tick > 100)
                tick = 100;
            if(anyKey && tick > 25)
            {
                tick = 0;
                // Frees the level-end panel; setState(10) then loads the next level's images,
                // because round has wrapped to 1.
                images[8] = null;
                round++;
                if(round > 3)
                {
                    round = 1;
                    level++;
                }
                stopMusic();
                setState((byte)10);
            }
            break;

        // Game over uses the same 26-update key delay before returning to the menu and freeing the
        // panel.
        case 6: // '\006'
            tick++;
            if(tick > 100)
                tick = 100;
            if(anyKey && tick > 25)
            {
                tick = 0;
                images[7] = null;
                setState((byte)0);
            }
            break;

        // Last panel of the winning chain: a key frees slot 6 and returns to the menu.
        case 15: // '\017'
            if(anyKey)
            {
                images[6] = null;
                setState((byte)0);
            }
            break;

        // Winning panel: a key frees slot 9 and shows the last panel.
        case 14: // '\016'
            if(anyKey)
            {
                images[9] = null;
                setState((byte)15);
            }
            break;

        case 7: // '\007'
            updateScrollingText();
            break;
        }
    }

    /**
     * Draws the state that update left. State 11 draws nothing, but it is always replaced before a
     * paint.
     */
    public final void draw(Graphics g)
    {
        switch(state)
        {
        default:
        	break;

        case 0: // '\0'
            drawMenu(g);
            break;

        case 2: // '\002'
            drawPlay(g);
            break;

        case 3: // '\003'
            drawPlay(g);
            String s = null;
            switch(failReason)
            {
            default:
                s = "WRONG!";
                break;

            case 1: // '\001'
                s = "TOO SLOW!";
                break;
            }
            // x 88 is the centre of the 176 px wide screen that every clip here assumes.
            textRenderer.drawString(s, 88, 30, Graphics.TOP|Graphics.HCENTER);
            break;

        case 4: // '\004'
            drawPlay(g);
            break;

        case 5: // '\005'
            drawStage(g);
            break;

        case 10: // '\n'
            drawIntro(g);
            break;

        case 1: // '\001'
            drawPlay(g);
            break;

        case 12: // '\f'
            drawOptions(g);
            break;

        case 13: // '\r'
            drawSplash(g);
            break;

        case 16: // '\020'
            drawLoading(g);
            break;

        case 6: // '\006'
            drawGameOver(g);
            break;

        case 15: // '\017'
            drawLastPanel(g);
            break;

        case 14: // '\016'
            drawWinningPanel(g);
            break;

        case 11: // '\013'
        	break;

        case 7: // '\007'	
            drawScrollingText(g);
            break;
        }
    }

    /**
     * Draws texts[text] on the bottom line at y 210: align 0 right-aligned at x 174, 1 centred, 2
     * left-aligned at x 2; any other value draws nothing.
     */
    public final void drawText(Graphics g, byte text, byte align)
    {
        switch(align)
        {
        default:
            break;

        case 0: // '\0'
            textRenderer.drawString(texts[text], 174, 210, Graphics.TOP|Graphics.RIGHT);
            break;

        case 1: // '\001'
            textRenderer.drawString(texts[text], 88, 210, Graphics.TOP|Graphics.HCENTER);
            break;

        case 2: // '\002'
            textRenderer.drawString(texts[text], 2, 210, Graphics.TOP|Graphics.LEFT);
            break;
        }
    }

    /**
     * Refills the queue with count dancers spaced 68 px apart, the first at 68 px right of the
     * draw origin, and also empties the placed list. No routes entry lists its own row and none
     * lists 4, so consecutive dancers always differ in row and never use row 4.
     */
    public final void spawnDancers(int count)
    {
        dancers.removeAllElements();
        placedDancers.removeAllElements();
        int nextRow = 4;
        int startX = 68;
        for(int i = 0; i < count; i++)
        {
            // Example: from 4, any of rows 0 to 3 can follow; if 1 is picked, the next dancer
            // comes from 0, 2 or 3.
            nextRow = routes[nextRow][randomInt(routes[nextRow].length)];
            // Dancer multiplies x by 100, so the stored positions are 6800, 13600 and so on, in
            // hundredths of a pixel.
            dancers.addElement(new Dancer(nextRow, startX));
            startX += 68;
        }

    }

    /**
     * Advances to the next dancer and returns to state 2; an empty queue instead sets finished and
     * leaves the state alone, so the round can wind down.
     */
    public final void nextDancer()
    {
        if(dancers.size() < 1)
        {
            finished = true;
            currentDancer = null;
            return;
        }
        // Keeps the row of the dancer being replaced, so the background pose shows the move just
        // made; with no previous dancer, currentRow keeps its value.
        if(currentDancer != null)
            currentRow = currentDancer.row;
        currentDancer = (Dancer)dancers.elementAt(0);
        dancers.removeElementAt(0);
        setState((byte)2);
    }

    /**
     * Called once the queue, the placed list and the current dancer are all empty, or once lives
     * fell below 0. tick is reset for the key delay of the next screen.
     */
    public final void endRound()
    {
        tick = 0;
        if(lives < 0)
        {
            stopMusic();
            if(musicMode != 2)
                playMusic(1, 1);
            setState((byte)6);
        } else
        {
            // Each finished round returns one life, up to 4 extra.
            if(lives < 4)
                lives++;
            // Clearing round 3 of level 3 leads to the winning panel; every other finished round
            // shows the stage screen.
            if(level == 3 && round == 3)
                setState((byte)14);
            else
                setState((byte)5);
        }
    }

    /**
     * Spread over several updates so the loading screen repaints in between. Slots 0 to 4 take one
     * update each; the sixth call loads the font image and data from sys.pak, the saved settings
     * and the text lines, then opens the menu.
     */
    public final void loadAssets()
    {	
    	tick++;
    	    		
    	byte[] bytes;
    	// one image per frame, then the font and texts
    	if(imageLoadIndex < 5)
        {    		    		
    		bytes = pakReader.read(imageLoadIndex, resPakPath, pakKey);
    		    		
            images[imageLoadIndex] = Image.createImage(bytes, 0, bytes.length);    
            imageLoadIndex++;    
            return;        	        
        }
        pakReader.load(sysPakPath, pakKey);
        byte[] imageBytes = pakReader.read();
        Image textImage = Image.createImage(imageBytes, 0, imageBytes.length);
        bytes = pakReader.read();
        pakReader.close();        
        textRenderer.init(bytes, textImage);        
        // Settings are read before setState(0), which decides from musicMode whether to start the
        // menu loop.
        loadSettings();
        texts = new String[16];
	    	    
	    DataInputStream stream = TextRenderer.open(this.getClass().getResourceAsStream(new StringBuffer().append(langPath).append("techtext.txt").toString()));
	    for(int i = 0; i < 16; i++)
	    	texts[i] = textRenderer.readLine(stream);
	    TextRenderer.close(stream);
	    setState((byte)0);
    }

    /**
     * State 2: the current dancer and the queue slide left and no direction is read. Once the
     * current dancer is more than 10 px left of the origin, it switches to animation state 2 and
     * state 4 starts taking keys.
     */
    public final void updateRound()
    {
        if(softRight)
        {
            setState((byte)0);
            return;
        }
        if(lives < 0 || dancers.size() < 1 && placedDancers.size() < 1 && currentDancer == null)
        {
            endRound();
            return;
        }
        // stepDelay drops by 7 every update and can reach 0 or below; without the floor the speed
        // division would fail.
        if(stepDelay <= 0L)
            stepDelay = 1L;
        // dancers speed up as the step delay shrinks
        int speed = (int)(176000L / (2L * stepDelay));
        stepDelay -= 7L;
        now = System.currentTimeMillis();
        if(firstStep)
        {
            firstStep = false;
            lastStepTime = now;
        }
        // lastStepTime moves to now every update, so each step covers just the time since the
        // previous one.
        int elapsed = (int)(now - lastStepTime);
        lastStepTime = now;
        // Example: stepDelay 14000 gives 176000 / 28000 = 6 by integer division, so a 50 ms frame
        // moves every dancer 300 hundredths, or 3 px.
        int movement = speed * elapsed;
        currentDancer.slide(movement);
        if(currentDancer.x < -1000 )
        {
            currentDancer.state = 2;
            setState((byte)4);
        }
        for(int i = 0; i < dancers.size(); i++)
        {
            Dancer dancer = (Dancer)dancers.elementAt(i);
            dancer.slide(movement);
        }

        // Iterates backwards so that removing an element does not skip the one after it.
        for(int i = placedDancers.size() - 1; i >= 0; i--)
        {
            Dancer dancer = (Dancer)placedDancers.elementAt(i);
            dancer.fall(100);
            // Below -10600 the dancer draws at 86 - 106 = -20 px, fully past the left edge for a
            // 20 px sprite.
            if(dancer.x < -10600)
                placedDancers.removeElementAt(i);
        }
    }

    /**
     * State 4: the pressed direction must equal the current dancer's row: right 0, down 1, left 2,
     * up 3. A match moves the dancer to the placed list; a mismatch or a dancer passing costs a
     * life. After the queue runs dry, state 4 stays on with finished set until the falling dancers
     * are gone and endRound runs.
     */
    public final void updateTimedRound()
    { 
        if(softRight)
        {
            stopMusic();
            setState((byte)0);
            return;
        }
        int dir = -1;
        // Only one direction counts per update, with left taking priority over right, down and up.
        if(keyLeft)
            dir = 2;
        else
        if(keyRight)
            dir = 0;
        else
        if(keyDown)
            dir = 1;
        else
        if(keyUp)
            dir = 3;
        // Checked before the finished test, so a finished round ends as soon as the last placed
        // dancer has fallen away.
        if(lives < 0 || dancers.size() < 1 && placedDancers.size() < 1 && currentDancer == null)
        {
            endRound();
            return;
        }
        if(stepDelay <= 0L)
            stepDelay = 1L;
        int speed = (int)(176000L / (2L * stepDelay));
        stepDelay -= 7L;
        now = System.currentTimeMillis();
        if(firstStep)
        {
            firstStep = false;
            lastStepTime = now;
        }
        int elapsed = (int)(now - lastStepTime);
        lastStepTime = now;
        int movement = speed * elapsed;
        for(int i = placedDancers.size() - 1; i >= 0; i--)
        {
            Dancer dancer = (Dancer)placedDancers.elementAt(i);
            dancer.fall(100);
            if(dancer.x < -10600)
                placedDancers.removeElementAt(i);
        }

        // Once the queue has run dry, only the placed dancers above keep moving.
        if(finished)
            return;
        currentDancer.slide(movement);
        // Below -9600 the dancer draws at 86 - 96 = -10 px, half off the left edge, and counts as
        // missed.
        if(currentDancer.x < -9600)
        {
            lives--;
            // 96 + x / 100 is the dancer's screen x plus 10, the centre of the 20 px sprite; type
            // 2 particles stream left in colour 1, red.
            spawnParticles(96 + currentDancer.x / 100, 190, 2, 1, 3, 50);
            nextDancer();
            return;
        }
        for(int i = 0; i < dancers.size(); i++)
        {
            Dancer dancer = (Dancer)dancers.elementAt(i);
            dancer.slide(movement);
        }

        // Without a direction press this update, the dancer simply keeps sliding.
        if(dir >= 0 && currentDancer != null)
            if(dir == currentDancer.row)
            {
                if(musicMode == 0)
                    playMusic(2, 1);
                placedDancers.addElement(currentDancer);
                nextDancer();
                // Restarts step timing so the next dancer does not jump by the time spent on this
                // answer.
                firstStep = true;
            } else
            {
                if(musicMode == 0)
                    playMusic(3, 1);
                lives--;
                firstStep = true;
                spawnParticles(96 + currentDancer.x / 100, 190, 1, 1, 3, 50);
                nextDancer();
            }
    }

    /**
     * Moves a cursor over five entries. In mode 0, effect track 4 plays on a real move and track 5
     * on selection. Selecting opens a new game, the rules, the options or the about text, or saves
     * settings and quits.
     */
    public final void updateMenu()
    {
    	boolean moving = false;
    	boolean select = false;
        if(keyUp)
        {
            menuSelection--;
            moving = true;
        } else
        if(keyDown)
        {
            menuSelection++;
            moving = true;
        }
        // A press against either end is clamped and counts as no move, so no click sound plays.
        if(menuSelection < 0)
        {
            menuSelection = 0;
            moving = false;
        }
        if(menuSelection >= 5)
        {
            menuSelection = 4;
            moving = false;
        }
        if(moving && musicMode == 0)
            playMusic(4, 1);
        if(softLeft || keyFire)
        {
            select = true;
        }
        if(select)
        {
            if(musicMode == 0)
                playMusic(5, 1);
            switch(menuSelection)
            {
                case 0: // '\0'
            		// Menu music stops before the new game; nothing plays until setState(11)
            		// starts the round.
            		stopMusic();
                	setState((byte)1);
            		break;
            		
                case 1: // '\001'
                	setState((byte)9);
                    break;
                    
                case 2: // '\002'
                    setState((byte)12);
                    break;
                    
                case 3: // '\003'
                	setState((byte)8);                	
                    break;
                    
                case 4: // '\004'
                    saveSettings();
                    // midlet must be assigned before this entry is chosen.
                    midlet.quit();
                    break;
                    
                default:
                    break;
            }
        }
    }
    
    /**
     * Row 0 changes musicMode and row 1 changes difficulty, both clamped to 0..2. Fire or the
     * right soft key returns to the menu, whose setState restarts music for mode 1.
     */
    public final void updateOptions()
    {
        boolean changed = false;
        if(keyUp)
            optionRow--;
        if(keyDown)
            optionRow++;
        if(optionRow < 0)
            optionRow = 0;
        else
        if(optionRow > 1)
            optionRow = 1;
        switch(optionRow)
        {
        default:
            break;

        case 1: // '\001'
            if(keyRight)
                difficulty++;
            if(keyLeft)
                difficulty--;
            if(difficulty > 2)
                difficulty = 2;
            else
            if(difficulty < 0)
                difficulty = 0;
            break;
            
        case 0: // '\0'
            if(keyRight)
            {
                changed = true;
                musicMode++;
            }
            if(keyLeft)
            {
                changed = true;
                musicMode--;
            }
            // A change that ran past either end is cleared, so pressing against the limit does not
            // restart the music.
            if(musicMode > 2)
            {
                changed = false;
                musicMode = 2;
            } else
            if(musicMode < 0)
            {
                changed = false;
                musicMode = 0;
            }
            // Switching to mode 1 starts the menu loop at once and mode 2 stops every player.
            // Switching to 0 leaves any running track to the stopMusic in the menu entry.
            if(changed)
                if(musicMode == 2)
                    stopMusic();
                else
                if(musicMode == 1)
                    playMusic(6, -1);
            break;
        }
        if(softRight || keyFire)
            setState((byte)0);
    }

    /**
     * A key leaves the splash for the round intro; the splash slot is freed afterwards, because
     * drawSplash is no longer called.
     */
    public final void updateSplash()
    {
        if(anyKey)
        {
            setState((byte)10);
            images[5] = null;
        }
    }

    /**
     * bobCounter rises by 2 and wraps after passing 100, giving a 51-frame cycle. bobOffset is 1
     * for the 26 frames above 50, so the arrows shift by a pixel.
     */
    public final void updateScrollingText()
    {
        bobCounter += 2;
        if(bobCounter > 50)
            bobOffset = 1;
        else
            bobOffset = 0;
        if(bobCounter > 100)
            bobCounter = 0;
        if(keyUp)
            scrollUp();
        if(keyDown)
            scrollDown();
        if(softRight)
            setState((byte)0);
    }

    /**
     * Uses Graphics.drawString because the font that TextRenderer needs is not loaded yet.
     */
    public final void drawLoading(Graphics g)
    {
        String loading = "loading";
        g.setClip(0, 0, 176, 220);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 220);
        // tick rises once per loadAssets call; values above 3 restart at 1, so 1 to 3 dots show.
        if(tick > 3)
            tick = 1;
        for(int i = 0; i < tick; i++)
            loading = new StringBuffer().append(loading).append(".").toString();

        g.setColor(255, 255, 255);
        g.drawString(loading, 63, 110, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Draws the background, then the pose for currentRow clipped to 166 px wide, then the placed
     * and moving dancers, the life icons, a progress bar, the caption and the particles.
     */
    public final void drawPlay(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
        g.drawImage(images[2], 0, 0, Graphics.TOP|Graphics.LEFT);
        g.setClip(0, 0, 166, 220);
        if(currentRow < 4)
            g.drawImage(images[10 + currentRow], xPositions[level - 1][currentRow], yPositions[level - 1][currentRow], Graphics.TOP|Graphics.LEFT);
        else
            g.drawImage(images[14], xPositions[level - 1][4], yPositions[level - 1][4], Graphics.TOP|Graphics.LEFT);
        g.setClip(0, 0, 176, 220);
        for(int i = 0; i < placedDancers.size(); i++)
        {
            Dancer dancer = (Dancer)placedDancers.elementAt(i);
            dancer.draw(g, 86, 188);
        }

        if(finished)
            return;
        if(currentDancer != null)
        {
            currentDancer.draw(g, 86, 188);
            currentDancer.animate();
        }
        // The loop below relies on dancers being ordered by increasing x, which spawnDancers
        // guarantees by adding 68 px per dancer.
        // stop at the first dancer that is still off screen
        for(int i = 0; i < dancers.size() && ((Dancer)dancers.elementAt(i)).draw(g, 86, 188); i++);
        g.setClip(0, 0, 176, 220);
        // lives + 1 icons sit 14 px apart. At lives 0 the single icon advances tick once per frame
        // through -15..15 and shows only while tick is non-negative, so the last life blinks.
        for(int i = 0; i < lives + 1; i++)
        {
            if(lives == 0)
            {
                tick++;
                if(tick > 15)
                    tick = -15;
            } else
            {
                tick = 1;
            }
            if(tick >= 0)
                g.drawImage(images[4], 13 + 14 * i, 15, Graphics.TOP|Graphics.LEFT);
        }

        g.setColor(0, 255, 0);
        // Bar width is the share of dancers already taken from the queue, scaled to 50 px.
        // Example: 21 in total with 7 left gives 14 * 50 / 21 = 33 px.
        g.fillRect(110, 15, (stepsTotal - dancers.size()) * 50 / stepsTotal, 10);
        g.setColor(255, 255, 255);
        g.drawRect(110, 15, 50, 10);
        drawText(g, (byte)13, (byte)0);
        drawParticles(g);
    }

    /**
     * The lit copy is drawn over the plain menu but clipped to a 51 by 12 band at y 39 + 12 *
     * menuSelection, so only the chosen entry appears lit. Example: selection 2 shows rows 63 to
     * 74.
     */
    public final void drawMenu(Graphics g)
    {
        g.drawImage(images[0], 0, 0, Graphics.TOP|Graphics.LEFT);
        g.setClip(110, 39 + menuSelection * 12, 51, 12);
        g.drawImage(images[1], 110, 39, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * For rounds 1 and 2, shows the stage with the pose of the dancer cycled by update state 5,
     * plus three text lines. Round 3 shows the level-end panel instead.
     */
    public final void drawStage(Graphics g)
    {
        if(round != 3)
        {
            g.setClip(0, 0, 176, 220);
            g.drawImage(images[2], 0, 0, Graphics.TOP|Graphics.LEFT);
            g.setClip(0, 2, 176, 220);
            if(currentDancer != null)
                currentRow = currentDancer.row;
            if(currentRow < 4)
                g.drawImage(images[10 + currentRow], xPositions[level - 1][currentRow], yPositions[level - 1][currentRow], Graphics.TOP|Graphics.LEFT);
            textRenderer.drawString(texts[4], 88, 183, Graphics.TOP|Graphics.HCENTER);
            textRenderer.drawString(texts[5], 88, 193, Graphics.TOP|Graphics.HCENTER);
            textRenderer.drawString(texts[6], 88, 203, Graphics.TOP|Graphics.HCENTER);
        } else
        {
            g.setClip(0, 0, 176, 220);
            g.drawImage(images[8], 0, 0, Graphics.TOP|Graphics.LEFT);
        }
    }

    public final void drawGameOver(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
        g.drawImage(images[7], 0, 0, Graphics.TOP|Graphics.LEFT);
    }

    public final void drawLastPanel(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
        g.drawImage(images[6], 0, 0, Graphics.TOP|Graphics.LEFT);
    }

    public final void drawWinningPanel(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
        g.drawImage(images[9], 0, 0, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Example: with blinkLimit 15 the captions show while tick climbs to 15, then tick jumps to
     * -15 and they hide until it reaches 0 again. Each cycle is shorter than the last, and update
     * moves on when the limit reaches 0.
     */
    public final void drawIntro(Graphics g)
    {
        g.drawImage(images[2], 0, 0, Graphics.TOP|Graphics.LEFT);
        g.drawImage(images[14], xPositions[level - 1][4], yPositions[level - 1][4], Graphics.TOP|Graphics.LEFT);
        tick++;
        if(tick > blinkLimit)
        {
            tick = -blinkLimit;
            blinkLimit--;
        }
        if(tick >= 0)
        {
            textRenderer.drawString(new StringBuffer().append(texts[0]).append(level).toString(), 88, 60, Graphics.TOP|Graphics.HCENTER);
            textRenderer.drawString(new StringBuffer().append(texts[1]).append(round).toString(), 88, 85, Graphics.TOP|Graphics.HCENTER);
        }
    }

    /**
     * Draws both option boxes, with the difficulty box tinted by level, and animated chevrons
     * beside the selected row.
     */
    public final void drawOptions(Graphics g)
    {
        g.drawImage(images[2], 0, 0, Graphics.TOP|Graphics.LEFT);
        int y = 0;
        int leftChevrons = 0;
        int rightChevrons = 0;
        g.setClip(0, 0, 176, 220);
        textRenderer.drawString(texts[2], 88, 70, Graphics.TOP|Graphics.HCENTER);
        textRenderer.drawString(texts[3], 88, 103, Graphics.TOP|Graphics.HCENTER);
        g.setColor(225, 152, 4);
        g.fillRect(38, 83, 100, 15);
        textRenderer.drawString(texts[10 + musicMode], 88, 86, Graphics.TOP|Graphics.HCENTER);
        if(difficulty == 0)
            g.setColor(90, 250, 80);
        else
        if(difficulty == 1)
            g.setColor(250, 240, 30);
        else
        if(difficulty == 2)
            g.setColor(255, 0, 0);
        g.fillRect(38, 116, 100, 15);
        textRenderer.drawString(texts[7 + difficulty], 88, 119, Graphics.TOP|Graphics.HCENTER);
        g.setColor(255, 255, 255);
        g.drawRect(38, 83, 100, 15);
        g.drawRect(38, 116, 100, 15);
        tick++;
        if(tick >= 60)
            tick = 0;
        // tick runs 0..59, so tick / 20 adds 0 to 2 extra chevrons, 2 px apart. A side that cannot
        // move further keeps a single chevron.
        leftChevrons = rightChevrons = tick / 20;
        switch(optionRow)
        {
        default:
            break;

        case 0: // '\0'
            y = 86;
            if(musicMode == 2)
            	rightChevrons = 0;
            if(musicMode == 0)
            	leftChevrons = 0;
            break;

        case 1: // '\001'
            y = 119;
            if(difficulty == 2)
            	rightChevrons = 0;
            if(difficulty == 0)
            	leftChevrons = 0;
            break;
        }
        g.setColor(238, 227, 182);
        for(int i = 0; i < rightChevrons + 1; i++)
        {
            g.drawLine(143 + i * 2, y, 143 + i * 2 + 5, y + 5);
            g.drawLine(143 + i * 2, y + 10, 143 + i * 2 + 5, y + 5);
        }

        for(int i = 0; i < leftChevrons + 1; i++)
        {
            g.drawLine(33 - i * 2, y, 33 - i * 2 - 5, y + 5);
            g.drawLine(33 - i * 2, y + 10, 33 - i * 2 - 5, y + 5);
        }

        drawText(g, (byte)13, (byte)0);
    }

    public final void drawSplash(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
        g.drawImage(images[5], 0, 0, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * The up arrow shows once the text has scrolled, and the down arrow while further scrolling
     * down is possible; both bob with bobOffset.
     */
    public final void drawScrollingText(Graphics g)
    {
        g.drawImage(images[2], 0, 0, Graphics.TOP|Graphics.LEFT);
        textRenderer.drawScrolled(textLines, 88, 20, scrollStart, scrollPos, Graphics.TOP|Graphics.HCENTER, true);        
        g.setColor(200, 200, 0);
        g.setClip(0, 0, 176, 220);
        if(scrollPos != 0)
        {
            g.drawLine(88 - 7, 195 - bobOffset, 88 - 2, 190 - bobOffset);
            g.drawLine(88 + 3, 195 - bobOffset, 88 - 2, 190 - bobOffset);
        }
        // This mirrors the limit in scrollDown: when scrollPos reaches scrollStart - scrollLimit,
        // the difference equals scrollLimit and the arrow hides.
        if(Math.abs(scrollPos - scrollStart) < scrollLimit)
        {
            g.drawLine(88 - 7, 202 + bobOffset, 88 - 2, 207 + bobOffset);
            g.drawLine(88 + 3, 202 + bobOffset, 88 - 2, 207 + bobOffset);
        }
        
        drawText(g, (byte)13, (byte)0);
    }

    /**
     * Moves 10 px toward the top and stops at 0.
     */
    public final void scrollUp()
    {
        scrollPos += 10;
        if(scrollPos > 0)
            scrollPos = 0;
    }

    /**
     * Moves 10 px down. Example: with scrollStart 140 and scrollLimit 300, scrollPos stops at
     * -160.
     */
    public final void scrollDown()
    {
        scrollPos -= 10;
        if(scrollPos - scrollStart < -scrollLimit)
            scrollPos = -scrollLimit + scrollStart;
    }

    /**
     * Record 1 holds a marker byte of 1 and then musicMode. A missing store makes openRecordStore
     * with false throw, and a wrong marker is treated the same way. Both rewrite the defaults and
     * leave musicMode at its current value.
     */
    public final void loadSettings()
    {
        byte[] settings;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("DirtyDancer", false);
            settings = recordstore.getRecord(1);
            recordstore.closeRecordStore();
            if(settings[0] != 1)
                resetSettings();
            else
                musicMode = settings[1];
        }
        catch(Exception exception)
        {
            resetSettings();
        }
    }

    /**
     * Opens the store without creating it, so it depends on loadSettings having created the store
     * at start; any failure is ignored.
     */
    public final void saveSettings()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("DirtyDancer", false);
            byte[] settings = new byte[2];
            settings[0] = 1;
            settings[1] = musicMode;
            recordstore.setRecord(1, settings, 0, settings.length);
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {	
        }        
    }

    /**
     * Deletes the store if it exists, then recreates it with the marker and music mode 1.
     */
    public final void resetSettings()
    {
        try
        {
            RecordStore.deleteRecordStore("DirtyDancer");
        }
        catch(Exception exception) { }
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("DirtyDancer", true);
            // An empty addRecord creates record 1 in the new store, so setRecord(1) has a target.
            recordstore.addRecord(null, 0, 0);
            byte[] settings = new byte[2];
            settings[0] = 1;
            settings[1] = 1;
            recordstore.setRecord(1, settings, 0, settings.length);
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Codes -6 and -7 are taken as the left and right soft keys and handled before getGameAction.
     * Every key, mapped or not, sets anyKey.
     */
    public final synchronized void keyPressed(int key)
    {
        anyKey = true;
        if(key == -6)
        {
            softLeft = true;
            return;
        }
        if(key == -7)
        {
            softRight = true;
            return;
        }
        
        int action = getGameAction(key);
        switch(action)
        {
        default:
            break;

        case LEFT:
            keyLeft = true;
            break;
        case UP:
            keyUp = true;
            break;
        case DOWN:
            keyDown = true;            
            break;
        case RIGHT:
            keyRight = true;
            break;
        case FIRE:
            keyFire = true;
            break;
        }
    }
    
    public final void keyReleased(int key)
    {
        if(key == -6)
            return;
        if(key == -7)
            return;
        getGameAction(key);
    }

    public final void clearKeys()
    {
        keyLeft = false;
        keyUp = false;
        keyDown = false;
        keyRight = false;
        keyFire = false;
        softLeft = false;
        softRight = false;
        anyKey = false;
    }

    /**
     * stopped is cleared before start, so a loop stopped earlier can run again on a new thread.
     */
    public final void startThread()
    {
        thread = new Thread(this);
        stopped = false;
        thread.start();
    }

    public static final Random random = new Random();

    /**
     * max must not be 0, or the remainder throws ArithmeticException.
     */
    public static final int randomInt(int max)
    {
        return Math.abs(random.nextInt()) % max;
    }

    /**
     * loop goes to setLoopCount: -1 repeats until stopped and 1 plays once. Any exception, such as
     * the NullPointerException of a slot never loaded, is printed and ignored. Volume is applied
     * after start.
     */
    public final void playMusic(int track, int loop)
    {
        try
        {
            players[track].setLoopCount(loop);
            players[track].start();
            setVolume(volume, track);
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer().append("MIDI: ").append(exception).toString());
        }
    }

    /**
     * Each slot has its own try, so the exception from an empty slot does not stop the remaining
     * players from being checked.
     */
    public final void stopMusic()
    {
        for(int i = 0; i < players.length; i++)
            try
            {
                if(players[i].getState() == Player.STARTED)
                	players[i].stop();
            }
            catch(Exception exception) { }
    }

    /**
     * The path is relative to the language folder, and the content type is audio/ plus type.
     * realize and prefetch run here so that playMusic only has to start the player.
     */
    public final void loadMusic(String path, int track, String type)
    {
        try
        {
            players[track] = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer().append(langPath).append(path).toString()), new StringBuffer().append("audio/").append(type).toString());
            players[track].realize();
            players[track].prefetch();
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer().append("Load ").append(type).append(" : ").append(exception).toString());
        }
    }

    /**
     * Fetches the given track's control, then applies lvl to every control collected so far. 0
     * mutes; any other level unmutes first. VolumeControl levels run 0 to 100.
     */
    public final void setVolume(int lvl, int track)
    {
        volumeControls[track] = (VolumeControl)players[track].getControl("javax.microedition.media.control.VolumeControl");
        for(int i = 0; i < volumeControls.length; i++)
            if(volumeControls[i] != null)
            {
                if(lvl == 0)
                    volumeControls[i].setMute(true);
                else
                if(volumeControls[i].isMuted())
                    volumeControls[i].setMute(false);
                volumeControls[i].setLevel(lvl);
            }

    }

    /**
     * Example: a particle with velocity 10 and -5 moves 10 * 20 / 100 = 2 px right and -5 * 20 /
     * 100 = -1 px, then its vertical velocity becomes -3.
     */
    public final void updateParticles()
    {
        for(int i = 0; i < 100; i++)
        {
            if(particleAlive[i])
            {
                particleX[i] += particleVX[i] * particleSpeed / particleRange;
                particleY[i] += particleVY[i] * particleSpeed / particleRange;
                particleX[i] += windX;
                particleVY[i] += gravityY;
                particleLife[i]--;
                if(particleLife[i] <= 0)
                    particleAlive[i] = false;
            }
        }
    }

    /**
     * Particles advance here, once per paint rather than once per update. A colour code outside
     * 0..5 keeps whatever colour was set before.
     */
    public final void drawParticles(Graphics g)
    {
        updateParticles();
        for(int i = 0; i < 100; i++)
            if(particleAlive[i])
            {
                int x = particleX[i];
                int y = particleY[i];
                switch(particleColor[i])
                {
                default:
                    break;

                case 0: // '\0'
                    g.setColor(255, 255, 255);
                    break;

                case 1: // '\001'
                    g.setColor(255, 0, 0);
                    break;

                case 2: // '\002'
                    g.setColor(158, 224, 15);
                    break;

                case 3: // '\003'
                    g.setColor(242, 201, 115);
                    break;

                case 4: // '\004'
                    g.setColor(96, 152, 224);
                    break;

                case 5: // '\005'
                    g.setColor(50, 50, 50);
                    break;
                }
                try
                {
                    g.fillRect(x, y, particleSize[i], particleSize[i]);
                }
                catch(Exception exception) { }
            }
    }

    /**
     * Type 1 spreads 20 px either way, with velocity -10..9 and life 5..14. Type 2 has the same
     * spread but horizontal velocity -35..4, so it streams left, with life 5..19. Any other type
     * gives a tighter 10 px burst with velocity -15..14 and life 3..9. Size is 1 to maxSize.
     */
    public final void spawnParticles(int x, int y, int type, int color, int maxSize, int count)
    {
        if(type == 1)
        {
            for(int i = 0; i < count; i++)
            {
                particleX[particleIndex] = x + randomInt(40) - 20;
                particleY[particleIndex] = y + randomInt(40) - 20;
                particleSize[particleIndex] = randomInt(maxSize) + 1;
                particleVX[particleIndex] = randomInt(20) - 10;
                particleVY[particleIndex] = randomInt(20) - 10;
                particleLife[particleIndex] = randomInt(10) + 5;
                particleAlive[particleIndex] = true;
                particleColor[particleIndex] = color;
                particleIndex++;
                if(particleIndex >= 100)
                    particleIndex = 0;
            }

        } else 
        if(type == 2)
        {
            for(int j = 0; j < count; j++)
            {
                particleX[particleIndex] = x + randomInt(40) - 20;
                particleY[particleIndex] = y + randomInt(40) - 20;
                particleSize[particleIndex] = randomInt(maxSize) + 1;
                particleVX[particleIndex] = randomInt(40) - 35;
                particleVY[particleIndex] = randomInt(20) - 10;
                particleLife[particleIndex] = randomInt(15) + 5;
                particleAlive[particleIndex] = true;
                particleColor[particleIndex] = color;
                particleIndex++;
                if(particleIndex >= 100)
                    particleIndex = 0;
            }

        } else
        {
            for(int k = 0; k < count; k++)
            {
                particleX[particleIndex] = x + randomInt(20) - 10;
                particleY[particleIndex] = y + randomInt(20) - 10;
                particleSize[particleIndex] = randomInt(maxSize) + 1;
                particleVX[particleIndex] = randomInt(30) - 15;
                particleVY[particleIndex] = randomInt(30) - 15;
                particleLife[particleIndex] = randomInt(7) + 3;
                particleAlive[particleIndex] = true;
                particleColor[particleIndex] = color;
                particleIndex++;
                if(particleIndex >= 100)
                    particleIndex = 0;
            }
        }
    }

    /**
     * Marks every slot dead; particleIndex keeps its place.
     */
    public final void clearParticles()
    {
        for(int i = 0; i < 100; i++)
            particleAlive[i] = false;
    }
    
    /**
     * Positions are kept in hundredths of a pixel. x is measured from the origin passed to draw,
     * and y stays 0 until fall lifts the dancer.
     */
    private final class Dancer
    {
        public int x;
        public int y;
        public int accel;
        public int velY;
        public int frame;
        public int row;
        public int stepCounter;
        public int state;

        /**
         * velY is set up front for fall; the dancer does not move vertically until fall is first
         * called.
         */
        public Dancer(int row, int startX)
        {	
            y = 0;
            accel = 100;
            velY = -1000;
            this.row = row;
            frame = 0;
            x = startX * 100;
        }

        public final void slide(int distance)
        {
            x -= distance;
        }

        /**
         * With drift 100 each call moves 1 px left. velY starts at -1000 and gains 100 per call,
         * so the dancer climbs for 10 calls and then falls ever faster, while row cycles through 0
         * to 3 every third call.
         */
        public final void fall(int drift)
        {	
            stepCounter--;
            if(stepCounter < 0)
            {
                stepCounter = 2;
                row = (row + 1) % 4;
            }
            y += velY;
            velY += accel;
            x -= drift;
        }

        /**
         * Animation state 0 shows frame 0, state 1 shows frame 3, and state 2 alternates frames 0
         * and 1 every 9 calls; updateRound sets state 2 when the dancer nears the origin.
         */
        public final void animate()
        {
            switch(state)
            {
            default:
                break;

            case 0: // '\0'
                frame = 0;
                break;

            case 2: // '\002'
                stepCounter--;
                if(stepCounter < 0)
                {
                    stepCounter = 8;
                    frame = (frame + 1) % 2;
                }
                break;

            case 1: // '\001'
                frame = 3;
                break;
            }
        }

        // returns false once the dancer is past the right edge of the screen
        public final boolean draw(Graphics g, int xOff, int yOff)
        {	
            // Frame selects the 20 px column and row selects the 20 px line of the sheet: the
            // image is shifted left and up under a 20 by 20 clip.
            int clipX = 0;
            int clipRight = 0;
            int posX = x / 100 + xOff;
            int posY = y / 100 + yOff;
            // Dancers on the ground are clipped at x 10 and airborne ones at 0; all are cut off at
            // 167.
            if(y != 0)
                clipX = Math.max(posX, 0);
            else
                clipX = Math.max(posX, 10);
            clipRight = Math.min(posX + 20, 167);
            if(clipX < clipRight)
            {
                g.setClip(clipX, posY, clipRight - clipX, 20);
                g.drawImage(images[3], posX - 20 * frame, posY - 20 * row, Graphics.TOP|Graphics.LEFT);
            }
            if(posX + 20 > 176)
                return false;
            else
                return true;
        }
    }
}
