package Container;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DancerCanvas;

public final class GameMIDlet
		extends MIDlet
{
    public DancerCanvas canvas;

    public final void startApp()
    {
        // A later startApp is a resume: the loop goes on where pauseApp froze it.
        if(canvas != null)
        {
            canvas.paused = false;
            return;
        }
        canvas = new DancerCanvas();
        canvas.midlet = this;
        // 50 ms frames: the per-frame rules (step delay, key guard, blinking) count in them.
        canvas.delayMS = 50L;
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    public final void pauseApp()
    {
        canvas.paused = true;
    }

    public final void destroyApp(boolean unconditional)
    {
        canvas.stopped = true;
    }

    public final void quit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
