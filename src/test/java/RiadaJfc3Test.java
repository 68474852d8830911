/*
 * Each test first calls Open, which reads a page and runs init and then start on all of its
 * applets, so whatever they do on start has already happened. Capture sends System.out to a buffer
 * that Printed reads back, so printed status lines, shown documents and messages can be asserted.
 * Close stops the applets and restores the console.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Date;
import java.util.NoSuchElementException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of RiadaJfc3, each run on a page of the stand-in browser through
 * the example's applet.
 */
public class RiadaJfc3Test
{
    private PrintStream           console;
    /**
     * Empty at the start of each test, since JUnit builds a new instance of the class for every
     * test method.
     */
    private ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private AppletViewer          viewer;



    @Test
    public void AdvertSendsClicksToTheProductPage() throws Exception
    {
        // wrongreg is unregistered, as LicenceCheckRefusesOnARegDebugPage shows.
        RiadaJfc3 applet = Open("licence.html", "wrongreg");
        Frame     frame = (Frame)applet.getParent();

        applet.Script("7 OnKeyDown {5 1 keyran} 7 OnMouseDown {5 1 downran}", false);
        applet.AdvertiseStart();
        assertEquals(Frame.HAND_CURSOR, frame.getCursorType());
        // While the advert is up, neither this key press nor the click reaches the handlers set
        // above.
        applet.postEvent(new Event(applet, 0, Event.KEY_PRESS, 0, 0, 'k', 0));
        applet.postEvent(Mouse(applet, Event.MOUSE_DOWN, 1, 1, 1));
        applet.postEvent(Mouse(applet, Event.MOUSE_UP, 1, 1, 1));
        applet.AdvertiseStop();
        assertEquals(Frame.DEFAULT_CURSOR, frame.getCursorType());
        assertFalse(Printed().contains("keyran") || Printed().contains("downran"));
        assertTrue(Printed().contains("showDocument: http://www.acmesoft.example/cgi-bin/main.cgi"
                                      + "?prod=EX&serialNumber=EX1&baseURL=(Local) _blank"));
    }



    @Test
    public void AudioPlaysLoopsAndStopsClips() throws Exception
    {
        RiadaJfc3     applet = Open("page.html", "first");
        StringBuilder calls = new StringBuilder();

        // page.html already holds a.wav as the first name and clip pair. Playing b.wav a second
        // time adds no second pair, so the size is 4, with the name b.wav at element 3.
        applet.Script("Audio 0 b.wav Audio 0 b.wav", false);
        assertEquals(4, applet.audio.size());
        assertEquals("b.wav", applet.audio.elementAt(3));
        applet.audio.setElementAt(new Recording("a", calls), 0);
        applet.audio.setElementAt(new Recording("b", calls), 2);
        // Traced against the log: Audio 0 1, Audio 1 1 and Audio 2 1 play, loop and stop clip 1,
        // which is held at element 2. Audio 0 a.wav plays clip 0 by its file name, and stop() then
        // stops both clips.
        applet.Script("Audio 0 1 Audio 1 1 Audio 2 1 Audio 0 a.wav", false);
        applet.stop();
        assertEquals("b.play b.loop b.stop a.play a.stop b.stop ", calls.toString());
    }



    /**
     * Must run before Open, so that what init and start print is caught too.
     */
    @Before
    public void Capture()
    {
        console = System.out;
        System.setOut(new PrintStream(printed, true));
    }



    @After
    public void Close()
    {
        if (viewer != null)
        {
            viewer.Close();
        }
        System.setOut(console);
    }



    @Test
    public void ExpandsEscapesAndVariables() throws Exception
    {
        RiadaJfc3 applet = Open("page.html", "first");

        applet.VariableSet("x", "1");
        assertEquals("\b\t\n\f\r\"'\\{}", applet.Expand("\\b\\t\\n\\f\\r\\\"\\'\\\\\\{\\}"));
        // \x41 gives A. \xZZ has no hex digits, so only the backslash goes. The unknown \q stays
        // whole, and the unset ${nope} gives ???. A backslash before a space and a lone $ stay as
        // written.
        assertEquals("A xZZ \\q 1 ??? a\\ $", applet.Expand("\\x41 \\xZZ \\q ${x} ${nope} a\\ $"));
        assertEquals(Integer.toString(new Date().getYear() + 1900), applet.Expand("${date.%Y}"));
    }



    @Test
    public void FormatsDates() throws Exception
    {
        RiadaJfc3 applet = Open("page.html", "first");
        // Deprecated fields: year 105 is 2005 and month 0 is January, so this is Monday 3 January
        // 2005 at 00:05:07.
        Date      monday = new Date(105, 0, 3, 0, 5, 7);

        applet.VariableSet("when", monday);
        applet.VariableSet("AM", "am");
        // Traced: %A gives the page's Day1, Lundi, and %p gives the AM variable. Hour 0 is 00
        // under %H but 12 under %I. The # flag drops the leading zero, and a bare % at the end
        // stays.
        assertEquals("Lundi January 03/01/2005 05 00:05:07 12 am 02 3 0 %",
                     applet.VariableFormat("when.%A %B %d/%m/%Y %y %H:%M:%S %I %p %w %#d %#H %"));
        assertEquals(monday.toLocaleString() + monday.toGMTString(), applet.VariableFormat("when.%c%g"));
        // The variable holds this same Date, so the new hour shows in the next format.
        monday.setHours(13);
        assertEquals("01 PM", applet.VariableFormat("when.%I %p"));
        // A Date of 0 ms formats as ???.
        applet.VariableSet("when", new Date(0));
        assertEquals("???", applet.VariableFormat("when.%Y"));
        applet.VariableSet("when", monday);
        // With no format after the name, the date comes out as yy/mm/dd.
        assertEquals("05/01/03", applet.VariableFormat("when"));
    }



    @Test
    public void HelpersReadParametersAndVariables() throws Exception
    {
        RiadaJfc3 applet = Open("page.html", "first");

        applet.VariableSet("x", "1");
        assertEquals(" 1 ", applet.ParamGet("Wrapped", "", true));
        assertEquals(31, applet.ParamGet("Hex", 0, 16));
        // Wrapped does not read as a base-10 integer, so the default 7 comes back.
        assertEquals(7, applet.ParamGet("Wrapped", 7, 10));
        assertEquals(Color.green, applet.ParamGet("Color", Color.black));
        assertEquals(Color.red, applet.ParamGet("Missing", Color.red));
        assertTrue(applet.ParamCheck("Hex") && !applet.ParamCheck("Missing"));
        // Only the sum is asserted. Its parts 5, 75 and 145 match placing 50 within 200 at margin
        // 5, centred, and against the far margin.
        assertEquals(5 + 75 + 145, applet.Align(200, 50, 0, 0, 5) + applet.Align(200, 50, 0, 1, 5)
                                   + applet.Align(200, 50, 0, 2, 5));
        assertTrue(applet.Message("note").startsWith("Example: note: "));
        // x was set in lower case and is found as X.
        assertEquals(1, applet.VariableGetI("X"));
    }



    @Test
    public void InitRefusesANewerRequiredLibrary() throws Exception
    {
        try
        {
            // Newer's required version 9.99 makes init throw and also print the message.
            Open("newer.html", "newer");
            fail();
        }
        catch (RuntimeException e)
        {
            assertTrue(e.getMessage().contains("Requires RiadaJfc3, version 9.99 or greater!"));
            assertTrue(Printed().contains("Requires RiadaJfc3, version 9.99 or greater!"));
        }
    }



    @Test
    public void InitShowsTheMessageInItsColours() throws Exception
    {
        RiadaJfc3     applet = Open("page.html", "first");
        BufferedImage shot = new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB);
        // Both start beyond any possible red pixel, so finding none fails the range check.
        int           left = 100;
        int           bottom = 0;

        applet.paint(shot.getGraphics());
        assertEquals(0x0000FF, shot.getRGB(99, 59) & 0xFFFFFF);
        for (int x = 0; x < 100; x++)
        {
            for (int y = 0; y < 60; y++)
            {
                if ((shot.getRGB(x, y) & 0xFFFFFF) == 0xFF0000)
                {
                    left = Math.min(left, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // The red message text must begin 2 to 5 pixels from the left, with its lowest row between
        // 11 and 20.
        assertTrue(left >= 2 && left < 6 && bottom > 10 && bottom <= 20);
    }



    @Test
    public void JumpUrlShowsADocumentRelativeToThePage() throws Exception
    {
        RiadaJfc3 applet = Open("page.html", "first");

        applet.Script("JumpUrl other.html _top", false);
        assertTrue(Printed().contains("showDocument: " + new URL(applet.getDocumentBase(), "other.html")
                                      + " _top"));
    }



    @Test
    public void KeysRunOnKeyDown() throws Exception
    {
        RiadaJfc3 applet = Open("page.html", "first");

        // The handler copies keyDown into got; 'k' is character 107.
        applet.Script("Assign OnKeyDown {Assign got keyDown}", false);
        applet.postEvent(new Event(applet, 0, Event.KEY_PRESS, 0, 0, 'k', 0));
        assertEquals("107", applet.VariableGet("got"));
    }



    @Test
    public void LicenceCheckRefusesOnARegDebugPage() throws Exception
    {
        Open("licence.html", "noreg");
        for (String name : new String[] {"noreg", "badserial", "wrongreg"})
        {
            assertFalse(((RiadaJfc3)viewer.getApplet(name)).registered);
        }
        // A split gives one piece more than the number of occurrences, as long as output goes on
        // after the last one, so each of these lines counts a phrase.
        assertEquals(3, Printed().split("Example: Unregistered version").length - 1);
        assertEquals(3, Printed().split("Example: \\(c\\) Tester").length - 1);
        assertEquals(1, Printed().split("Invalid serial number").length - 1);
    }



    /**
     * The click count of an AWT 1.0 event is a field, so setting it to 2 marks a double click.
     */
    private Event Mouse(RiadaJfc3 applet, int id, int x, int y, int clickCount)
    {
        Event e = new Event(applet, 0, id, x, y, 0, 0);

        e.clickCount = clickCount;
        return e;
    }



    @Test
    public void MouseRunsItsScripts() throws Exception
    {
        RiadaJfc3 applet = Open("page.html", "first");

        applet.Script("Assign OnMouseDown {Message 1 'down ${mouseX} ${mouseY}'}"
                      + " Assign OnMouseUp {Message 1 'up ${mouseX} ${mouseY}'}"
                      + " Assign OnMouseDblClick {Message 1 double}", false);
        applet.postEvent(Mouse(applet, Event.MOUSE_DOWN, 5, 6, 1));
        applet.postEvent(Mouse(applet, Event.MOUSE_UP, 7, 8, 1));
        // With clickCount 2, OnMouseDown runs first and OnMouseDblClick after it.
        applet.postEvent(Mouse(applet, Event.MOUSE_DOWN, 1, 2, 2));
        // Carriage returns are dropped so the check holds where lines end in \r\n.
        assertTrue(Printed().replace("\r", "").endsWith("down 5 6\nup 7 8\ndown 1 2\ndouble\n"));
    }



    /**
     * A subclass that needs a newer library than this one.
     */
    public static class Newer extends ExampleApplet
    {
        public Newer()
        {
            requiredLibrary = "9.99";
        }
    }



    private RiadaJfc3 Open(String page, String name) throws Exception
    {
        viewer = new AppletViewer(getClass().getResource(page));
        viewer.Start();
        return (RiadaJfc3)viewer.getApplet(name);
    }



    private String Printed()
    {
        return printed.toString();
    }



    @Test
    public void ReadLoadsAPropertiesFileInPlaceOfTheParameters() throws Exception
    {
        RiadaJfc3 applet = Open("page.html", "first");

        // Read with 0 keeps the page parameters and adds the file's. fromFile appears, c.wav fills
        // element 3, and Day1 and Hex stay.
        applet.Script("Read more.properties 0", false);
        assertEquals("3", applet.VariableGet("fromFile"));
        assertEquals("c.wav", applet.audio.elementAt(3));
        assertEquals("Lundi", applet.VariableGet("Day1"));
        assertTrue(applet.ParamCheck("Hex"));
        // With 1, Day1 becomes Montag and only one audio pair is left.
        applet.Script("Read more.properties 1", false);
        assertEquals("Montag", applet.VariableGet("Day1"));
        assertEquals(2, applet.audio.size());
        // A missing or unparsable file only prints a problem; Hex stays readable afterwards.
        applet.Script("Read missing.properties 0", false);
        assertTrue(Printed().contains("Example: Problem reading parameters"));
        assertTrue(applet.ParamCheck("Hex"));
        applet.Script("Read broken.properties 0", false);
        assertTrue(applet.ParamCheck("Hex"));
        // Refusing's ReadParams returns false, and its page script never printed refused-ran at
        // start.
        applet = (RiadaJfc3)viewer.getApplet("refusing");
        applet.Script("9 more.properties 0", false);
        assertEquals("Message 1 refused-ran", applet.ParamGet("Script"));
    }



    @Test
    public void ReadTokensStopsAtAnOddCount() throws Exception
    {
        RiadaJfc3 applet = Open("page.html", "first");

        try
        {
            // odd gets 1 first. Then last has no value, and NoSuchElementException escapes.
            applet.ReadTokens("odd,1,last");
            fail();
        }
        catch (NoSuchElementException e)
        {
            assertEquals("1", applet.VariableGet("odd"));
        }
    }



    /**
     * An audio clip that notes what is done with it.
     */
    private static class Recording implements AudioClip
    {
        /**
         * Both clips in a test share one builder, so it logs their calls in order.
         */
        private StringBuilder calls;
        private String        name;



        public void loop()
        {
            calls.append(name + ".loop ");
        }



        public void play()
        {
            calls.append(name + ".play ");
        }



        private Recording(String name, StringBuilder calls)
        {
            this.name = name;
            this.calls = calls;
        }



        public void stop()
        {
            calls.append(name + ".stop ");
        }
    }



    /**
     * A subclass whose ReadParams stops the read.
     */
    public static class Refusing extends ExampleApplet
    {
        protected boolean ReadParams(boolean init)
        {
            return false;
        }
    }



    @Test
    public void RunsAScriptInAnotherAppletByName() throws Exception
    {
        RiadaJfc3 applet = Open("page.html", "first");

        // The braced script runs in the applet named second, so from is set there only.
        applet.Script("8 0 second {7 from first}", false);
        assertEquals("first", ((RiadaJfc3)viewer.getApplet("second")).VariableGet("from"));
        assertNull(applet.VariableGet("from"));
    }



    @Test
    public void ScriptCommandsRun() throws Exception
    {
        RiadaJfc3 applet = Open("page.html", "first");

        // Traced: (- 10 0x3) is 7, so x is 9. Script 's' runs the braced s, which sets ran to 9.
        // The last expression, - x 1, gives the 8 that is returned.
        assertEquals("8", applet.Script("Assign x (+ 2 (- 10 0x3)) ; Assign lit '${x}'"
                                        + " Assign s {Assign ran (Format 'x')} Script 's' Pause 1"
                                        + " Message 0 x Message 0x1 'x is ${x}' - x 1", false));
        // The single quotes kept ${x} unexpanded.
        assertEquals("${x}", applet.VariableGet("lit"));
        assertEquals("9", applet.VariableGet("ran"));
        // Message 0 goes to showStatus; Message 0x1 prints, expanding ${x}.
        assertTrue(Printed().contains("status: 9") && Printed().contains("x is 9"));
        // Bogus stops the script with an error quoting the rest of it; the earlier Assign has
        // already run.
        applet.ScriptNR("Assign y 1 Bogus 2", false);
        assertEquals("1", applet.VariableGet("y"));
        assertTrue(Printed().contains("Example: Script Error ' Bogus 2'"));
    }



    @Test
    public void SetCursorSetsTheFramesCursor() throws Exception
    {
        RiadaJfc3 applet = Open("page.html", "first");

        // 12 is the value of Frame.HAND_CURSOR.
        applet.Script("SetCursor 12", false);
        assertEquals(Frame.HAND_CURSOR, ((Frame)applet.getParent()).getCursorType());
    }



    @Test
    public void StartRunsThePagesScript() throws Exception
    {
        RiadaJfc3 applet = Open("page.html", "first");

        assertTrue(applet.registered);
        assertEquals("Lundi", applet.VariableGet("Day1"));
        assertEquals("Tuesday", applet.VariableGet("Day2"));
        assertEquals("a.wav", applet.audio.elementAt(1));
        assertEquals("yes", applet.VariableGet("joined"));
        assertTrue(Printed().contains("started"));
        assertFalse(Printed().contains("Script Error") || Printed().contains("refused-ran"));
    }



    @Test
    public void StopEndsExecutionAndTimers() throws Exception
    {
        RiadaJfc3 applet = Open("page.html", "first");

        // Interval n ms arms timer n, whose handler is OnTimern.
        applet.Script("Assign OnTimer3 {Assign fired yes} Interval 3 20"
                      + " Assign OnTimer4 {Message 1 lateran} Interval 4 300"
                      + " Assign OnKeyDown {Message 1 keyran}", false);
        for (int i = 0; i < 100 && applet.VariableGet("fired") == null; i++)
        {
            Thread.sleep(20);
        }
        assertEquals("yes", applet.VariableGet("fired"));
        applet.stop();
        applet.postEvent(new Event(applet, 0, Event.KEY_PRESS, 0, 0, 'k', 0));
        // 500 ms outlasts timer 4's 300, so lateran would show if stop had left that timer armed.
        Thread.sleep(500);
        assertFalse(Printed().contains("lateran") || Printed().contains("keyran"));
    }



    @Test
    public void TokensNestLiteralsAndHex() throws Exception
    {
        RiadaJfc3 applet = Open("page.html", "first");
        char[]    chars = "{a {b} \\} c} 'it\\'s' (+ 1 (+ 2 3)) ; 0x1F 0xZZ".toCharArray();
        // pos holds the read position in a one-element array, so each call moves it on for the
        // next. out gets the text of the last integer token.
        int[]     pos = {0};
        String[]  out = {""};

        // The outer braces go; the inner {b} and the escaped \} stay as written.
        assertEquals("a {b} \\} c", applet.TokenGetS(chars, pos, "", true));
        assertEquals("it\\'s", applet.TokenGetS(chars, pos, "", true));
        // Nested expressions are evaluated: 1 + (2 + 3) is 6.
        assertEquals("6", applet.TokenGetS(chars, pos, "", true));
        // The semicolon gives -2, and the end of the input, below, gives -1.
        assertEquals("-2", applet.TokenGetS(chars, pos, "", true));
        assertEquals(31, applet.TokenGetI(chars, pos, 0, true, out));
        assertEquals("31", out[0]);
        // 0xZZ is no number, so the default 7 comes back and out keeps the raw token.
        assertEquals(7, applet.TokenGetI(chars, pos, 7, true, out));
        assertEquals("0xZZ", out[0]);
        assertEquals("-1", applet.TokenGetS(chars, pos, "", true));
    }
}
