/*
 * Checks that Phone.start leaves the game at the menu with its images, its 10 px font, its 16
 * texts and its 50 ms frame delay in place.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startLoadsTheAssetsAndOpensTheMenu() throws Exception
    {
        DancerCanvas canvas = Phone.start();
        assertEquals(0, canvas.state);
        assertNotNull(canvas.images[0]);
        assertEquals(176, canvas.images[0].getWidth());
        assertEquals(51, canvas.images[1].getWidth());
        assertEquals(10, canvas.textRenderer.lineHeight());
        assertEquals(16, canvas.texts.length);
        assertEquals("Back", canvas.texts[13]);
        assertEquals(50L, canvas.delayMS);
    }
}
