/*
 * Stand-in for the web browser: no applet host runs here. It reads the
 * <applet> tags of one page with the <param> tags inside them, shows the
 * applets in one Frame, and prints status lines and shown documents on
 * standard output.
 *
 * java AppletViewer PAGE.html
 */

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Creates each applet from its code attribute through the class path and sizes it from width and
 * height, read as whole numbers. getApplet finds an applet by its name attribute, matched exactly
 * as written. Unlike a browser, it never loads classes from a code base or archive.
 */
public class AppletViewer implements AppletContext
{
    private Frame                          frame;
    private Hashtable<String, InputStream> streams = new Hashtable<String, InputStream>();
    private Vector<Stub>                   stubs   = new Vector<Stub>();



    /**
     * Reads the page, creates its applets and shows them in one Frame. Start
     * then runs them.
     */
    public AppletViewer(final URL page) throws Exception
    {
        frame = new Frame(page.toString());
        frame.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        try (Reader in = new InputStreamReader(page.openStream()))
        {
            new ParserDelegator().parse(in, new HTMLEditorKit.ParserCallback()
            {
                private Stub current;



                public void handleEndTag(HTML.Tag tag, int pos)
                {
                    if (tag == HTML.Tag.APPLET)
                    {
                        current = null;
                    }
                }



                public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos)
                {
                    if (tag == HTML.Tag.PARAM && current != null)
                    {
                        current.Put(attributes.getAttribute(HTML.Attribute.NAME),
                                    attributes.getAttribute(HTML.Attribute.VALUE));
                    }
                }



                public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int pos)
                {
                    if (tag == HTML.Tag.APPLET)
                    {
                        current = new Stub(page);
                        for (Enumeration<?> e = attributes.getAttributeNames(); e.hasMoreElements();)
                        {
                            Object name = e.nextElement();

                            current.Put(name, attributes.getAttribute(name));
                        }
                        stubs.addElement(current);
                    }
                }
            }, true);
        }
        for (Stub stub : stubs)
        {
            String code = stub.getParameter("code");

            code = code.endsWith(".class") ? code.substring(0, code.length() - 6) : code;
            stub.applet = (Applet)Class.forName(code).getDeclaredConstructor().newInstance();
            stub.applet.setStub(stub);
            stub.applet.setPreferredSize(new Dimension(Integer.parseInt(stub.getParameter("width")),
                                                       Integer.parseInt(stub.getParameter("height"))));
            frame.add(stub.applet);
        }
        frame.pack();
        frame.setVisible(true);
    }



    /**
     * Stops and destroys each applet and closes the window.
     */
    public void Close()
    {
        for (Stub stub : stubs)
        {
            stub.active = false;
            stub.applet.stop();
            stub.applet.destroy();
        }
        frame.dispose();
    }



    public Applet getApplet(String name)
    {
        for (Stub stub : stubs)
        {
            if (name.equals(stub.getParameter("name")))
            {
                return stub.applet;
            }
        }
        return null;
    }



    public Enumeration<Applet> getApplets()
    {
        Vector<Applet> applets = new Vector<Applet>();

        for (Stub stub : stubs)
        {
            applets.addElement(stub.applet);
        }
        return applets.elements();
    }



    public AudioClip getAudioClip(URL url)
    {
        return Applet.newAudioClip(url);
    }



    public Image getImage(URL url)
    {
        return Toolkit.getDefaultToolkit().getImage(url);
    }



    public InputStream getStream(String key)
    {
        return streams.get(key);
    }



    public Iterator<String> getStreamKeys()
    {
        return streams.keySet().iterator();
    }



    public static void main(String[] args) throws Exception
    {
        final AppletViewer viewer = new AppletViewer(new File(args[0]).toURI().toURL());

        viewer.frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                viewer.Close();
                System.exit(0);
            }
        });
        viewer.Start();
    }



    public void setStream(String key, InputStream stream)
    {
        if (stream == null)
        {
            streams.remove(key);
        }
        else
        {
            streams.put(key, stream);
        }
    }



    public void showDocument(URL url)
    {
        showDocument(url, "_self");
    }



    public void showDocument(URL url, String target)
    {
        System.out.println("showDocument: " + url + " " + target);
    }



    public void showStatus(String status)
    {
        System.out.println("status: " + status);
    }



    /**
     * Runs init() on each applet of the page, then start() on each.
     */
    public void Start()
    {
        for (Stub stub : stubs)
        {
            stub.applet.init();
        }
        for (Stub stub : stubs)
        {
            stub.active = true;
            stub.applet.start();
        }
    }



    /**
     * One applet's link to the page: the applet tag's attributes and params,
     * names ignoring case.
     */
    private class Stub implements AppletStub
    {
        private boolean                   active;
        private Applet                    applet;
        private URL                       page;
        private Hashtable<String, String> parameters = new Hashtable<String, String>();



        public void appletResize(int width, int height)
        {
            applet.setPreferredSize(new Dimension(width, height));
            frame.pack();
        }



        public AppletContext getAppletContext()
        {
            return AppletViewer.this;
        }



        public URL getCodeBase()
        {
            try
            {
                // The code base is always the page's folder. A codebase attribute is stored among
                // the parameters but never used, unlike in a browser.
                return new URL(page, ".");
            }
            catch (MalformedURLException e)
            {
                return page;
            }
        }



        public URL getDocumentBase()
        {
            return page;
        }



        public String getParameter(String name)
        {
            return parameters.get(name.toLowerCase());
        }



        public boolean isActive()
        {
            return active;
        }



        private void Put(Object name, Object value)
        {
            if (name != null && value != null)
            {
                parameters.put(name.toString().toLowerCase(), value.toString());
            }
        }



        private Stub(URL page)
        {
            this.page = page;
        }
    }
}
