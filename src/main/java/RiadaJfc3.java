/*
 * Runs a small interpreted script language inside an applet, with scripts, token tables and audio
 * lists read from applet parameters or from a properties file fetched relative to the document
 * base. start checks registration, and Read then loads parameters through the subclass's
 * ReadParams, tokens and audio, and hands the Script text to Script, which calls ActionExecute
 * repeatedly, and ActionExecute reads its arguments with TokenGetS and TokenGetI. All script state
 * is kept in one case-insensitive variable table that tokens, Expand's ${...} substitution and
 * VariableFormat share. Mouse, key and timer events store values in variables and run named
 * scripts such as OnMouseDown or OnTimer3. When Register fails, a background thread paints an
 * overlay now and then, and while it shows, clicks open a web page and input runs no scripts. init
 * must run before start because it creates the variable table and the off-screen images.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base applet that runs a small script language. Scripts, tokens and audio
 * clips are read from the applet parameters or from a properties file
 * relative to the document base. Subclasses read their own parameters in
 * {@link #ReadParams(boolean)}.
 */

public abstract class RiadaJfc3 extends Applet implements Runnable
{
    /**
     * Both values are milliseconds used by run: how long the overlay stays up, and how long it
     * waits before each showing.
     */
    private static final int ADVERTISE_TIME  = 20000;
    private static final int ADVERTISE_DELAY = 120000;
    /**
     * run loops only while the current thread is this one, so stop, by setting it to null, ends
     * the loop once the cycle in progress finishes its pauses.
     */
    private              Thread advertThread;
    /**
     * True while the overlay is up; keyDown and MouseEvent check it to skip scripts.
     */
    protected            boolean  advertising;
    /**
     * Second off-screen buffer, created in init at the applet's size.
     */
    protected            Graphics appletGraphics;
    protected            Image    appletImage;
    /**
     * Flat list of pairs: clip number n keeps its AudioClip at index 2n and the name it was loaded
     * from at 2n + 1.
     */
    protected            Vector   audio;
    private              String   copyright;
    /**
     * Characters that end a bare token in TokenGetS and split Tokens and Audio lists, so "a=1,b"
     * splits into a, 1 and b.
     */
    private              String   separators    = " \t\n\f\r=,|";
    protected            String   docBase;
    /**
     * Set by start and cleared by stop; Interval, TimerHandle and keyDown check it before starting
     * timers or running scripts.
     */
    protected            boolean  executing;
    static        final  String   VERSION        = "1.03";
    protected            int      majorVersion   = 1;
    protected            Graphics offGraphics;
    /**
     * Image that paint copies to the screen; init draws the loading message into it and run draws
     * the overlay into it.
     */
    protected            Image    offImage;
    /**
     * When true, start calls ScriptStart, and Read with init reloads defaultTokens before the
     * Tokens parameter.
     */
    protected            boolean  oldScriptStart;
    /**
     * While non-null, ParamGet and ParamCheck read from it instead of the applet parameters; Read
     * sets it only while a file is open.
     */
    protected            Properties paramProperties;
    private              int      savedCursor;
    protected            String   productCode;
    protected            String   productName;
    protected            Dimension projectSize;
    protected            boolean  registered;
    protected            String   requiredLibrary = "1.00";
    protected            String   script;
    protected            String   serialNumber = "";
    /**
     * Number of timer slots; timers[i] and timerDelays[i] belong to slot i.
     */
    private     static final byte TIMER_COUNT    = 10;
    private              int[]    timerDelays;
    private              Thread[] timers;
    /**
     * Name and value pairs that ScriptInit loads; Day0 to Day6, Month0 to Month11, AM and PM
     * supply the text for VariableFormat's %A, %B and %p.
     */
    private              String   defaultTokens
                             = "Day0,Sunday,Day1,Monday,Day2,Tuesday,Day3,Wednesday,"
                             + "Day4,Thursday,Day5,Friday,Day6,Saturday,Month0,January,"
                             + "Month1,February,Month2,March,Month3,April,Month4,May,"
                             + "Month5,June,Month6,July,Month7,August,Month8,September,"
                             + "Month9,October,Month10,November,Month11,December,AM,AM,PM,"
                             + "PM,timeOffset,0";
    /**
     * VariableSet and VariableGet lower-case every key, so names are case-insensitive; values are
     * Strings, except "date", which VariableFormat sets to a Date.
     */
    protected            Hashtable variables;



    /**
     * Reads one command and its arguments from chars at pos[0], runs it and leaves pos after them;
     * out[0] gets the result of Script, cross-applet, +, - and Format commands and is left alone
     * by the others. tokenOut receives each argument's text from TokenGetI.
     */
    protected boolean ActionExecute(char[] chars, int[] pos, String[] out)
    {
        int     start = pos[0];
        boolean result = true;
        String[] tokenOut = {
            ""};



        // The command is a number, and a word works only if a token variable maps it to one. -1
        // (end of script) leaves pos at the end, which ends Script's loop. An unmapped word reads
        // as 0, and it and unknown codes fall to default, which rewinds pos so that Script reports
        // them.
        switch (this.TokenGetI(chars, pos, 0, true, tokenOut))
        {
        case -2:          // no-op
        case -1:          // end of script
            break;



        case  1:          // JumpUrl
            JumpUrl(true, this.TokenGetS(chars, pos, "", true),
                    this.TokenGetS(chars, pos, "_self", true));
            break;



        case  2:          // Interval
        {
            int slot;

            // Two numbers follow: the slot, then the delay in milliseconds.
            slot = this.TokenGetI(chars, pos, 0, true, tokenOut);
            // slot picks a timer and must be 0 to TIMER_COUNT - 1. Anything else throws, and
            // Script's catch ends the script. The new thread runs run(), which hands off to
            // TimerHandle.
            timerDelays[slot]
                = this.TokenGetI(chars, pos, 0, true, tokenOut);
            // The timers array exists only after a Read with init, so before that, or after stop,
            // the delay is only stored.
            if (executing && timers != null)
            {
                (timers[slot] = new Thread(this)).start();
            }
            break;
        }



        case  3:          // Script
            out[0] = Script(this.TokenGetS(chars, pos, "", true), true);
            break;



        case  4:          // Audio
        {
            int action;
            int clip;

            // action 0 plays, 1 loops and 2 stops the clip; other values load the clip but do
            // nothing with it.
            action = this.TokenGetI(chars, pos, 0, true, tokenOut);
            // A numeric second argument is a clip number; otherwise TokenGetI returns -1 and its
            // text, kept in tokenOut, is loaded or found by name, so "4 1 boom.au" loops boom.au.
            if ((clip = this.TokenGetI(chars, pos, -1, true, tokenOut))
                    == -1)
            {
                clip = this.AudioLoad(tokenOut[0]);
            }
            switch (action)
            {
            case 0: 
                ((AudioClip)audio.elementAt(clip * 2)).play();
                break;
                
                
                
            case 1: 
                ((AudioClip)audio.elementAt(clip * 2)).loop();
                break;
                
                
                
            case 2: 
                ((AudioClip)audio.elementAt(clip * 2)).stop();
                break;
            }
            break;
        }



        case  5:          // Message
            // A first argument of 0 writes the text to the status bar and any other value prints
            // it to standard output.
            if (this.TokenGetI(chars, pos, 0, true, tokenOut)
                    == 0)
            {
                showStatus(Expand(this.TokenGetS(chars, pos, "",
                        true)));
            }
            else
            {
                System.out.println(Expand(this.TokenGetS(chars, pos,
                        "", true)));
            }
            break;



        case  6:          // SetCursor
            this.CursorSet(this.TokenGetI(chars, pos, 0, true, tokenOut));
            break;



        case  7:          // Assign
        {
            // The name is read without expansion, so it is taken literally.
            String name = this.TokenGetS(chars, pos, "error", false);

            // The value goes through TokenGetI only for tokenOut, so numeric text is stored in
            // decimal, as "0x10" becomes "16", and other text is stored as expanded.
            this.TokenGetI(chars, pos, 0, true, tokenOut);
            VariableSet(name, tokenOut[0]);
            break;
        }



        case  8:          // Run a script in another applet on the page
        {
            String name;

            // Only a first argument of 0 does anything; the first applet on the page that is a
            // RiadaJfc3 with a matching "name" parameter runs the following script text.
            if (this.TokenGetI(chars, pos, 0, true, tokenOut)
                    == 0)
            {
                name = this.TokenGetS(chars, pos, "", true);
                for (Enumeration e = getAppletContext().getApplets();
                        e.hasMoreElements();)
                {
                    Applet a = (Applet)e.nextElement();

                    if (a != null && (a instanceof RiadaJfc3)
                            && name.equals(a.getParameter("name")))
                    {
                        out[0] = ((RiadaJfc3)a).Script(this.TokenGetS(chars, pos,
                                "", true), false);
                        break;
                    }
                }
            }
            break;
        }



        case  9:          // Read
        {
            // The arguments are a file name and an init flag, and the loaded Script parameter then
            // runs.
            Read(this.TokenGetS(chars, pos, "error", true),
                    this.TokenGetI(chars, pos, 0, true, tokenOut) != 0, true);
            break;
        }



        case 10:          // Pause
            // Blocks the thread running the script, which may be the event thread.
            Pause(this.TokenGetI(chars, pos, 0, true, tokenOut));
            break;



        case 11:          // +
            // Arguments that are not numbers count as 0, so "11 2 3" gives "5" and "11 2 x" gives
            // "2".
            out[0] = Integer.toString(this.TokenGetI(chars, pos, 0, true, tokenOut)
                             + this.TokenGetI(chars, pos, 0, true, tokenOut));
            break;



        case 12:          // -
            out[0] = Integer.toString(this.TokenGetI(chars, pos, 0, true, tokenOut)
                                      -
                                      this.TokenGetI(chars, pos, 0, true, tokenOut));
            break;



        case 13:          // Format
            // The argument is a variable name with an optional format, as VariableFormat takes it.
            out[0] = VariableFormat(this.TokenGetS(chars, pos, "",
                    true));
            break;



        default: 
            pos[0] = start;
            result = false;
            break;
        }

        return result;
    }



    /**
     * The cursor saved here is the one AdvertiseStop restores, so the two calls must come in
     * pairs.
     */
    protected void AdvertiseStart()
    {
        advertising = true;
        savedCursor = this.CursorSet(Frame.HAND_CURSOR);
    }



    protected void AdvertiseStop()
    {
        this.CursorSet(savedCursor);
        advertising = false;
    }



    protected int Align(int psize, int csize, int start, int alignment, int offset)
    {
        // alignment 0 aligns to the start, 1 centres and 2 aligns to the end. With psize 200, csize
        // 50, start 0 and offset 5 these give 5, 75 and 145.
        return alignment == 1 ? start + psize / 2 - csize / 2
                              : alignment == 2 ? start + psize - offset - csize : start
                                                 + offset;
    }



    /**
     * Searches the names at odd indexes, so a repeated name reuses its clip; with two clips
     * loaded, a new name becomes clip 2.
     */
    protected int AudioLoad(String url)
    {
        int i;

        for (i = 0; i < audio.size(); i += 2)
        {
            if (((String)audio.elementAt(i + 1)).equals(url))
            {
                return i / 2;
            }
        }
        audio.addElement(getAudioClip(getDocumentBase(), url));
        audio.addElement(url);
        return audio.size() / 2 - 1;
    }



    /**
     * The cursor changes only when the direct parent is a Frame; otherwise nothing changes and
     * DEFAULT_CURSOR is returned.
     */
    protected int CursorSet(int type)
    {
        int     oldType = Frame.DEFAULT_CURSOR;
        Container parent = getParent();

        if (parent instanceof Frame)
        {
            oldType = ((Frame)parent).getCursorType();
            ((Frame)parent).setCursor(type);
        }
        return oldType;
    }



    /**
     * Handles three forms: \x with two hex digits, a backslash escape from codes, and
     * ${name.format}, which VariableFormat replaces. A null input gives null.
     */
    protected String Expand(String input)
    {
        if (input == null)
        {
            return null;
        }
        StringBuffer output = new StringBuffer();
        // The first ten characters are escape letters and the last ten are their results at the
        // same offset, so codeIndex + length / 2 maps 'n' to a newline; the quote, backslash and
        // brace letters are found in the first half and map to themselves.
        String       codes  = "btnfr\"'\\{}" + "\b\t\n\f\r\"'\\{}";

        for (int i = 0; i < input.length(); i++)
        {
            char c;
            int  codeIndex;

            c = input.charAt(i);
            // Each escape needs a following character, so a trailing backslash or '$' is copied as
            // is.
            if (i + 1 < input.length())
            {
                if (c == '\\' && input.charAt(i + 1) == 'x'
                        && i + 4 <= input.length())
                {
                    try
                    {
                        c = (char)Integer.parseInt(input.substring(i + 2,
                                i + 4), 16);
                        // Adding 3 here and 1 in the loop steps past all four characters of the
                        // escape.
                        i += 3;
                    }
                    catch (NumberFormatException e) 
                    {
                        // With bad hex digits the backslash is dropped, and the 'x' and what
                        // follows are read again as plain text.
                        continue;
                    }
                }
                else if (c == '\\'
                         && (codeIndex = codes.indexOf(input.charAt(i + 1)))
                            != -1)
                {
                    c = codes.charAt(codeIndex + codes.length() / 2);
                    i++;
                }
                else
                {
                    int varEnd;

                    // Without a closing brace the '$' is copied literally; with one, everything up
                    // to the brace is replaced and the loop resumes after it.
                    if (c == '$'
                            && input.charAt(i + 1) == '{'
                            && ((varEnd = input.indexOf('}', i + 1)) != -1)
                            && varEnd != i)
                    {
                        output.append(VariableFormat(input.substring(i + 2,
                                                    varEnd)));
                        i = varEnd;
                        continue;
                    }
                }
            }
            output.append(c);
        }
        return output.toString();
    }



    public void init()
    {
        // The loading message is drawn and shown before anything else, so it stays visible while
        // the rest of init runs.
        projectSize = this.size();
        offImage = this.createImage(projectSize.width, projectSize.height);
        setBackground(this.ParamGet("InitBackColor", Color.black));
        offGraphics = offImage.getGraphics();
        this.show();
        offGraphics.clearRect(0, 0, projectSize.width, projectSize.height);
        offGraphics.setColor(this.ParamGet("InitTextColor", Color.white));
        offGraphics.drawString(this.ParamGet("InitMessage", "Loading...",
                false), this.ParamGet("InitX", 10, 10),
                this.ParamGet("InitY", 20, 10));
        this.repaint();
        appletImage = this.createImage(projectSize.width, projectSize.height);
        appletGraphics = appletImage.getGraphics();
        serialNumber = getParameter("SerialNumber");
        docBase = getDocumentBase().getHost();
        copyright = getParameter("Copyright");
        // The variable table must exist before ScriptInit loads tokens into it.
        variables = new Hashtable();
        // Compares the strings lexicographically, which orders versions such as "1.00" and "1.03"
        // correctly only while they have the same shape.
        if (requiredLibrary.compareTo(VERSION) > 0)
        {
            throw new RuntimeException(Message("Requires RiadaJfc3, version "
                    + requiredLibrary + " or greater!"));
        }
        ScriptInit();
    }



    /**
     * With isInDocBase the file name resolves against the document base, and otherwise it must be
     * an absolute URL; any failure is ignored.
     */
    protected void JumpUrl(boolean isInDocBase, String filename, String frame)
    {
        try
        {
            getAppletContext().showDocument(new URL(isInDocBase
                                                    ? getDocumentBase() : null,
                                        filename), frame);
        }
        catch (Exception e) 
        {
        }
    }



    public boolean keyDown(Event e, int key)
    {
        if (executing && !advertising)
        {
            // The key code is stored before OnKeyDown runs so that the script can read it; the
            // event counts as handled either way.
            VariableSet("keyDown", String.valueOf(key));
            Script("OnKeyDown", true);
        }
        return true;
    }



    protected String Message(String text)
    {
        String line;

        // Prints and returns the line, so init can pass the same text to the exception it throws.
        line = productName + ": " + text + ": " + new Date().toString();
        System.out.println(line);
        return line;
    }



    public boolean mouseDown(Event e, int x, int y)
    {
        return MouseEvent(e, x, y, e.clickCount, "OnMouseDown");
    }



    protected boolean MouseEvent(Event e, int x, int y, int clickCount,
                                 String eventName)
    {
        // During the overlay only a mouse-up acts: it opens a fixed page in a new window with the
        // product code, serial number and host in the query, and false is returned.
        if (advertising)
        {
            if (e.id == Event.MOUSE_UP)
            {
                String tBase = docBase;

                // A null or empty host is replaced by "(Local)" in the query.
                if (tBase == null || tBase.length() <= 0)
                {
                    tBase = "(Local)";
                }
                JumpUrl(true,
                        "http://www.acmesoft.example/cgi-bin/main.cgi?prod="
                        + productCode + "&serialNumber=" + serialNumber
                        + "&baseURL=" + tBase, "_blank");
            }
            return false;
        }
        else
        {
            // Coordinates are stored before the script runs; the second press of a double click
            // also runs OnMouseDblClick after the named script.
            VariableSet("mouseX", Integer.toString(x));
            VariableSet("mouseY", Integer.toString(y));
            Script(eventName, true);
            if (e.id == Event.MOUSE_DOWN && e.clickCount == 2)
            {
                Script("OnMouseDblClick", true);
            }
        }
        return true;
    }



    public boolean mouseUp(Event e, int x, int y)
    {
        return MouseEvent(e, x, y, e.clickCount, "OnMouseUp");
    }



    public void paint(Graphics g)
    {
        g.drawImage(offImage, 0, 0, this);
    }



    protected boolean ParamCheck(String name)
    {
        // A parameter counts as present if it exists in the file being read, or, with no file,
        // among the applet parameters.
        return (paramProperties != null ? paramProperties.getProperty(name)
                                        : this.getParameter(name)) != null;
    }



    protected Color ParamGet(String name, Color defaultColor)
    {
        // The value is read as hex and new Color keeps its low 24 bits, so "FF0000" is red; the
        // default's getRGB includes alpha and is negative, yet it converts to hex and back to the
        // same int, so the default colour survives.
        return new Color(this.ParamGet(name, defaultColor.getRGB(), 16));
    }



    protected String ParamGet(String base)
    {
        // Joins base0, base1 and so on up to the first missing index, so with Script0 and Script1
        // present and Script2 missing both are joined, and a gap ends the list.
        String output  = "";
        int    counter = 0;

        while (this.ParamCheck(base + counter))
        {
            output += this.ParamGet(base + counter, "", false);
            counter++;
        }
        return output;
    }



    protected int ParamGet(String name, int defaultInt, int radix)
    {
        try
        {
            // A missing parameter turns the default into text and parses it back, and any parse
            // error also returns the default; trim allows surrounding spaces.
            return Integer.parseInt(this.ParamGet(name,
                    Integer.toString(defaultInt, radix), false).trim(), radix);
        }
        catch (Exception e) 
        {
            return defaultInt;
        }
    }



    protected String ParamGet(String param, String defaultStr, boolean expand)
    {
        String value = (paramProperties != null ? paramProperties.getProperty(param)
                                                : this.getParameter(param));

        if (value != null)
        {
            defaultStr = value;
            if (expand)
            {
                defaultStr = Expand(defaultStr);
            }
        }
        // A value wrapped in '+' signs, default or read, loses one from each end, so "+ a +" gives
        // " a ".
        if (defaultStr.length() > 0 && defaultStr.charAt(0) == '+'
                && defaultStr.charAt(defaultStr.length() - 1) == '+')
        {
            defaultStr = defaultStr.substring(1, defaultStr.length() - 1);
        }
        return defaultStr;
    }



    protected void Pause(long mSeconds)
    {
        try
        {
            // stop interrupts timer threads here, which ends their pause early and without notice.
            Thread.sleep(mSeconds);
        }
        catch (InterruptedException e) 
        {
        }
    }



    /**
     * Synchronized because paramProperties is shared and is changed for the whole load. A null
     * name reads the applet's own parameters. With runScript the Script parameter runs after the
     * file is closed; otherwise it is returned.
     */
    protected synchronized String Read(String name, boolean init,
                                       boolean runScript)
    {
        InputStream is = null;
        String      output;

        try
        {
            String fileName;

            if ((fileName = Expand(name)) != null)
            {
                URLConnection connect
                    = new URL(getDocumentBase(), fileName).openConnection();

                connect.setUseCaches(false);
                is = connect.getInputStream();
                paramProperties = new Properties();
                paramProperties.load(is);
            }
            // false from the subclass aborts the load with an empty script, before tokens, timers
            // or audio are touched.
            if (!ReadParams(init))
            {
                return "";
            }
            // init resets the timer slots and clip list and reloads tokens; without init, the
            // Audio list adds to the existing clips.
            if (init)
            {
                if (oldScriptStart)
                {
                    ReadTokens(defaultTokens);
                }
                ReadTokens(this.ParamGet("Tokens"));
                timers = new Thread[TIMER_COUNT];
                timerDelays = new int[TIMER_COUNT];
                audio = new Vector();
            }
            for (StringTokenizer st
                    =
                         new StringTokenizer(Expand(this.ParamGet("Audio")),
                                             separators); st.hasMoreTokens();
                    )
            {
                AudioLoad(st.nextToken());
            }
            output = this.ParamGet("Script");
            if (is != null)
            {
                // The status bar is cleared only after a file was read.
                showStatus("");
            }
            if (!runScript)
            {
                return output;
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a missing file or an odd Tokens list, is logged and yields an
            // empty script.
            Message("Problem reading parameters");
            return "";
        }
        finally
        {
            // Every way out closes the file and goes back to the applet's own parameters.
            if (is != null)
            {
                paramProperties = null;
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return this.Script(output, false);
    }



    /**
     * Reads the subclass's own parameters through ParamGet while Read has the source set;
     * returning false stops the load.
     */
    protected abstract boolean ReadParams(boolean init);



    protected void ReadTokens(String newTokens)
    {
        // Tokens must come in pairs; with an odd count the last name throws
        // NoSuchElementException, after the pairs before it are already set.
        StringTokenizer st = new StringTokenizer(newTokens, separators);

        while (st.hasMoreTokens())
        {
            VariableSet(st.nextToken(), st.nextToken());
        }
    }



    protected boolean Register()
    {
        String registered;
        String debug;

        registered = this.getParameter("Reg");
        debug = this.getParameter("RegDebug");
        // Checks run only when RegDebug is "1" or the page host is non-empty and does not contain
        // a fixed string; otherwise the result is true.
        if (debug != null && debug.equals("1")
                || docBase != null && docBase.length() > 0
                   && docBase.indexOf("acmesoft") == -1)
        {
            if (copyright == null || serialNumber == null || registered == null)
            {
                return false;
            }
            if (!serialNumber.startsWith(productCode))
            {
                Message("Invalid serial number");
                return false;
            }
            // Checksum over product code, major version, serial number and
            // copyright must equal the "Reg" parameter.
            char[] buffer = (productCode + (char)(majorVersion + '0')
                             + serialNumber + copyright).toUpperCase()
                                 .toCharArray();
            int    reg = 230567;

            for (int i = 0; i < buffer.length; i++)
            {
                // Each character, shifted left by its index modulo 8, is XORed into the seed, and
                // the decimal text of the result is compared.
                reg ^= buffer[i] << (i % 8);
            }
            if (!Integer.toString(reg).equals(registered))
            {
                return false;
            }
        }
        return true;
    }



    public RiadaJfc3()
    {
        copyright = "";
        docBase = "";
        script = "";
        // registered is still false here, so advertising and executing both start false.
        advertising = registered;
        executing = registered;
        oldScriptStart = true;
    }



    public void run()
    {
        // Serves two kinds of threads: the advertising thread runs the overlay loop, while every
        // thread Interval starts skips it and goes to TimerHandle.
        Thread me = Thread.currentThread();

        while (me == advertThread)
        {
            FontMetrics fm;
            int         y;
            int         x;

            this.Pause(ADVERTISE_DELAY);
            this.AdvertiseStart();
            offGraphics.setFont(new Font("Arial", Font.BOLD, 11));
            offGraphics.setColor(Color.black);
            offGraphics.fillRect(0, 0, projectSize.width, projectSize.height);
            offGraphics.setColor(Color.white);
            fm = offGraphics.getFontMetrics();
            x = 0;
            y = fm.getAscent();
            // Repeats the line down the area, each copy 10 pixels further right, until a baseline
            // would pass the bottom edge.
            do
            {
                offGraphics.drawString("Courtesy of Acmesoft - click here", x, y);
                x += 10;
                y += fm.getHeight();
            }
            while (y <= projectSize.height);
            this.repaint();
            this.Pause(ADVERTISE_TIME);
            this.AdvertiseStop();
        }
        this.TimerHandle();
    }



    public String Script(String script, boolean isName)
    {
        String[] out = {""};
        int[]    pos = {0};

        // With isName the text comes from the variable of that name, and a missing or non-String
        // value gives "".
        if (isName)
        {
            Object value;

            if ((value = VariableGet(script)) == null || !(value instanceof String))
            {
                return "";
            }
            script = (String)value;
        }
        char[] chars = script.toCharArray();

        try
        {
            // Stops at the end of the text or at the first unknown command, which is then logged
            // with the rest of the script.
            while (pos[0] < chars.length && this.ActionExecute(chars, pos, out))
            {
                ;
            }
            // Any exception, such as a timer slot out of range or an unknown clip number, ends the
            // script without a message, and out keeps the last result set before it.
            if (pos[0] < chars.length)
            {
                Message("Script Error '" + script.substring(pos[0]) + "'");
            }
        }
        catch (Exception e) 
        {
        }
        return out[0];
    }



    protected void ScriptInit()
    {
        // Runs from init right after the variable table is created.
        ReadTokens(defaultTokens);
    }



    public void ScriptNR(String script, boolean isName)
    {
        // Runs a script and drops its result.
        Script(script, isName);
    }



    protected void ScriptStart()
    {
        // Reads the applet's own parameters with init set and runs the Script parameter.
        script = this.Read(null, true, false);
        Script(script, false);
    }



    public void start()
    {
        // Registration is checked on every start; an advertising thread is made only when none is
        // set, and stop clears it, so the next start makes a new one.
        if (!(registered = Register()))
        {
            Message("Unregistered version");
            if (copyright != null)
            {
                Message(copyright);
            }
            if (advertThread == null)
            {
                advertThread = new Thread(this);
                advertThread.start();
            }
        }
        executing = true;
        if (oldScriptStart)
        {
            this.ScriptStart();
        }
    }



    public void stop()
    {
        // Cleared first, so interrupted timer threads wake in TimerHandle and skip their OnTimer
        // scripts.
        executing = false;
        if (timers != null)
        {
            for (int i = 0; i < TIMER_COUNT; i++)
            {
                if (timers[i] != null)
                {
                    timers[i].interrupt();
                }
            }
        }
        advertThread = null;
        if (audio != null)
        {
            for (int i = 0; i < audio.size() / 2; i++)
            {
                ((AudioClip)audio.elementAt(i * 2)).stop();
            }
        }
    }



    protected void TimerHandle()
    {
        Thread me = Thread.currentThread();

        // Finds the slot whose thread is the current one, waits its delay, clears the slot before
        // running the script, so the script can arm the same slot again, and slot 3 runs OnTimer3.
        if (timers != null)
        {
            for (int i = 0; i < TIMER_COUNT; i++)
            {
                if (timers[i] == me)
                {
                    this.Pause(timerDelays[i]);
                    timers[i] = null;
                    if (executing)
                    {
                        Script("OnTimer" + i, true);
                    }
                }
            }
        }
    }



    /**
     * Reads one token with TokenGetS and parses it; TokenGetS's "-1" and "-2" parse as numbers,
     * which is how ActionExecute sees the end of the script and ';'.
     */
    protected int TokenGetI(char[] chars, int[] pos, int defaultInt,
                            boolean expand, String[] tokenOut)
    {
        tokenOut[0] = this.TokenGetS(chars, pos, "", expand);
        if (tokenOut[0] != null && tokenOut[0] != "")
        {
            try
            {
                // A "0x" prefix reads hex. On success tokenOut[0] is rewritten in decimal, so
                // "0x1F" becomes "31". On failure tokenOut[0] keeps the raw text and the default
                // is returned.
                int value = tokenOut[0].indexOf("0x") == 0
                            ? Integer.parseInt(tokenOut[0].substring(2), 16)
                            : Integer.parseInt(tokenOut[0]);

                tokenOut[0] = Integer.toString(value);
                return value;
            }
            catch (NumberFormatException e) 
            {
            }
        }
        return defaultInt;
    }



    // Returns "-1" at the end of the script and "-2" on a ';'.
    protected String TokenGetS(char[] chars, int[] pos, String defaultStr,
                               boolean expand)
    {
        int start;
        String output = defaultStr;

        // Skips separators before the token.
        while (pos[0] < chars.length
                && separators.indexOf(chars[pos[0]]) != -1)
        {
            pos[0]++;
        }
        if (pos[0] >= chars.length)
        {
            return "-1";
        }
        start = pos[0]++;
        if (chars[start] == ';')
        {
            return "-2";
        }
        // The first three characters open and the last three close at index + 3, so '(' pairs with
        // ')', '{' with '}' and a quote with itself; the < 3 test keeps a closer from opening a
        // token.
        if ("({')}'".indexOf(chars[start]) != -1
                && "({')}'".indexOf(chars[start]) < 3)
        {
            char closeChar = "({')}'".charAt("({')}'".indexOf(chars[start]) + 3);
            char lastChar;
            int  level;

            level = 1;
            lastChar = 0;
            while (pos[0] < chars.length && level > 0)
            {
                // A backslash before a closer or a repeated opener makes it count as text; since
                // the closer is tested first, a quote always closes and never nests.
                if (chars[pos[0]] == closeChar && lastChar != '\\')
                {
                    --level;
                }
                else if (chars[pos[0]] == chars[start] && lastChar != '\\')
                {
                    ++level;
                }
                lastChar = chars[pos[0]];
                pos[0]++;
            }
            // Takes the text between the delimiters, without the delimiters themselves.
            output = String.copyValueOf(chars, start + 1, pos[0] - start - 2);
            if (chars[start] == '(')
            {
                // Parenthesized text runs as a nested script and the token becomes its result, so
                // "(11 2 3)" yields "5".
                output = Script(output, false);
            }
            // Quoted and braced text is kept exactly, without expansion or variable lookup.
            if (chars[start] == '\'' || chars[start] == '{')
            {
                expand = false;
            }
        }
        else
        {
            // A bare token runs from its first character to the next separator or ';'.
            pos[0]--;
            while (pos[0] < chars.length
                      && separators.indexOf(chars[pos[0]]) == -1
                      && chars[pos[0]] != ';')
            {
                pos[0]++;
            }
            output = String.copyValueOf(chars, start, pos[0] - start);
        }
        if (expand)
        {
            Object value;

            // Expanded text is then replaced by a String variable of that name, if one exists,
            // which is how words such as "Day0" become their values.
            output = Expand(output);
            if ((value = VariableGet(output)) != null && value instanceof String)
            {
                output = (String)value;
            }
        }
        return output;
    }



    /**
     * Takes "name" or "name.spec". A String variable is returned as is, a Date is formatted by the
     * spec, a missing variable gives "???" and any other value gives "".
     */
    protected String VariableFormat(String format)
    {
        if (format.length() <= 0)
        {
            return "";
        }
        // "date" is reset to now on every call, so "date.%H:%M" at 9:05 gives "09:05".
        VariableSet("date", new Date());
        StringTokenizer st = new StringTokenizer(format, ".");
        StringBuffer    building = new StringBuffer();
        Object             object;
        String          name = st.nextToken();

        if ((object = VariableGet(name)) == null)
        {
            return "???";
        }
        if (object instanceof Date)
        {
            Date    date = (Date)object;
            boolean code = false;
            int     i;
            boolean justify = true;

            if (date.getTime() <= 0)
            {
                return "???";
            }
            // A Date with no spec uses "%y/%m/%d".
            if (format.length() <= name.length() + 1)
            {
                format = name + ".%y/%m/%d";
            }
            // The spec is everything after the name and its dot, so later dots stay in it.
            i = name.length() + 1;
            while (i < format.length())
            {
                int value = -1;

                // A '%' that is not last toggles code mode for the next character; a final '%' is
                // copied literally.
                if (format.charAt(i) == '%' && i + 1 < format.length())
                {
                    i++;
                    code = !code;
                    continue;
                }
                else if (code)
                {
                    switch (format.charAt(i))
                    {
                    case '#': 
                        // '#' turns off zero padding for the next code only, so "%#M" at 9:05
                        // gives "5".
                        justify = false;
                        i++;
                        continue;
                        
                    case 'c': 
                        building.append(date.toLocaleString());
                        break;
                        
                    case 'g': 
                        building.append(date.toGMTString());
                        break;
                        
                    case 'S': 
                        value = date.getSeconds();
                        break;
                        
                    case 'M': 
                        value = date.getMinutes();
                        break;
                        
                    case 'H': 
                        value = date.getHours();
                        break;
                        
                    case 'I': 
                        // Hours 13 to 23 become 1 to 11, and 0 becomes 12.
                        value = (date.getHours() + 11) % 12 + 1;
                        break;
                        
                    case 'p': 
                        building.append(date.getHours() >= 12
                                        ? VariableGet("PM")
                                        : VariableGet("AM"));
                        break;
                        
                    case 'A': 
                        building.append(VariableGet("Day" + date.getDay()));
                        break;
                        
                    case 'w': 
                        value = date.getDay() + 1;
                        break;
                        
                    case 'd': 
                        value = date.getDate();
                        break;
                        
                    case 'B': 
                        building.append(VariableGet("Month" + date.getMonth()));
                        break;
                        
                    case 'm': 
                        value = date.getMonth() + 1;
                        break;
                        
                    case 'Y': 
                        value = date.getYear() + 1900;
                        break;
                        
                    case 'y': 
                        // getYear counts from 1900, so 2024 gives 124, which becomes 24.
                        value = date.getYear();
                        if (value >= 100)
                        {
                            value -= 100;
                        }
                        break;
                        
                    default: 
                        building.append(format.charAt(i));
                        break;
                    }
                    // -1 marks codes that have already added text; numbers under 10 get a leading
                    // zero unless '#' came before.
                    if (value != -1)
                    {
                        building.append(value <= 9 && justify
                                        ? "0" + value
                                        : Integer.toString(value));
                    }
                }
                else
                {
                    building.append(format.charAt(i));
                }
                i++;
                // The code flag and padding reset after each character, so each '%' covers one
                // character.
                code = false;
                justify = true;
            }
        }
        else if (object instanceof String)
        {
            return (String)object;
        }
        return building.toString();
    }



    protected Object VariableGet(String name)
    {
        return variables.get(name.toLowerCase());
    }



    protected int VariableGetI(String name)
    {
        // The variable must hold a String of decimal digits; a missing or non-numeric value
        // throws.
        return Integer.parseInt((String)VariableGet(name));
    }



    protected void VariableSet(String name, Object value)
    {
        variables.put(name.toLowerCase(), value);
    }

}
