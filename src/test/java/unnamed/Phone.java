package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import Container.GameMIDlet;

/**
 * Starts GameMIDlet once in MicroEmulator's headless host, as the phone would, and lets the tests
 * drive the canvas frame by frame once the loop has reached the menu and is paused.
 */
final class Phone
{
    static GameMIDlet midlet;
    static DancerCanvas canvas;

    static synchronized DancerCanvas start() throws InterruptedException
    {
        if(canvas != null)
            return canvas;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Container.GameMIDlet"});
        midlet = (GameMIDlet)MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        for(int i = 0; i < 200 && canvas.state != 0; i++)
            Thread.sleep(50);
        midlet.pauseApp();
        Thread.sleep(200);
        return canvas;
    }

    // a key pressed as MicroEmulator sends it, then one frame as the loop runs it
    static void press(int gameAction)
    {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
        frame();
    }

    static void pressSoft(int key)
    {
        canvas.keyPressed(key);
        frame();
    }

    static void frame()
    {
        canvas.update();
        canvas.clearKeys();
    }

    static void frames(int count)
    {
        for(int i = 0; i < count; i++)
            frame();
    }

    static void menu()
    {
        canvas.setState((byte)0);
        canvas.menuSelection = 0;
    }

    // the menu's entry opened with fire
    static void open(int entry)
    {
        menu();
        canvas.menuSelection = entry;
        press(FIRE);
    }

    // from the menu through the splash and the intro into a round, slowed to a known pace
    static void startRound()
    {
        menu();
        press(FIRE);
        press(FIRE);
        press(FIRE);
        canvas.stepDelay = 4000L;
    }

    // frames at the loop's pace until the front dancer crosses the line
    static void untilLine() throws InterruptedException
    {
        for(int i = 0; i < 200 && canvas.state != 4; i++)
        {
            Thread.sleep(10);
            frame();
        }
    }

    // the arrow of the front dancer's row, or with wrong set another one
    static int arrow(boolean wrong) throws Exception
    {
        Object dancer = DancerCanvas.class.getField("currentDancer").get(null);
        Field row = dancer.getClass().getField("row");
        row.setAccessible(true);
        return ARROWS[(row.getInt(dancer) + (wrong ? 1 : 0)) % 4];
    }

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
    static final int[] ARROWS = {RIGHT, DOWN, LEFT, UP};
}
