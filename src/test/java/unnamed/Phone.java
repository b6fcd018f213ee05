package unnamed;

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

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
}
