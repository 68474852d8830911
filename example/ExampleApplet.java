/*
 * A short product applet built on RiadaJfc3: it draws a text of its own,
 * centred, over the init message, and leaves the rest to the page's script.
 */

import java.awt.Color;

/**
 * Gives RiadaJfc3 the product code EX and name Example. On each parameter read it draws the
 * expanded Text parameter onto offGraphics in TextColor, yellow by default, and then repaints.
 */
public class ExampleApplet extends RiadaJfc3
{
    public ExampleApplet()
    {
        productCode = "EX";
        productName = "Example";
    }



    protected boolean ReadParams(boolean init)
    {
        // Text is expanded, so it may hold escapes and ${...}.
        String text = this.ParamGet("Text", "", true);

        offGraphics.setColor(this.ParamGet("TextColor", Color.yellow));
        offGraphics.drawString(text,
                this.Align(projectSize.width, offGraphics.getFontMetrics().stringWidth(text), 0, 1, 0),
                this.Align(projectSize.height, 0, 0, 1, 0));
        this.repaint();
        // True lets the read go on; a ReadParams that returns false stops it.
        return true;
    }
}
