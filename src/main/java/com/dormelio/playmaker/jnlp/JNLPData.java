/*
 * Loads a JNLP launch description from a local file, an input stream or a URL, parses it with
 * JDOM, and exposes its codebase, its jar and nativelib hrefs, its application arguments and the
 * location of a VCR recording named in those arguments. Each path ends in initializeJDOM, which
 * buffers the raw bytes, escapes stray ampersands, builds the document and then walks it through
 * processJDOM, processResource, processElement and processLaunch. A URL source first goes through
 * processJNLPData, which may follow a temporary redirect, a download page or an HTML player page
 * (processWebPage) before it reaches the JNLP itself. Sometimes it gets the recording body
 * directly instead. getVCRStream later opens the recording from that cached stream, from a URL or
 * from a local file.
 */
package com.dormelio.playmaker.jnlp;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.jdom.DefaultJDOMFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class JNLPData {
   /**
    * Markers searched for in downloaded pages and launch arguments by plain substring match; only
    * the argument checks in processLaunch compare case-insensitively.
    */
   private static final String    JNLP_FILE_SUFFIX     = ".jnlp";
   private static final String    VCR_FILE_SUFFIX      = ".vcr";
   private static final String    DOCUMENT_MOVED       = "The document has moved <a href=\"";
   private static final String    SAS_LAUNCH_KEY       = "var LaunchURL = ";
   private static final String    ELM_LAUNCH_KEY       = "var LaunchURL = ";
   private static final String    PLAY_ARGUMENT        = "-play";

   private SAXBuilder             builder;
   private Document               jdoc;
   /**
    * Holds the href value of every jar and nativelib element in document order; an element without
    * href adds null.
    */
   private LinkedList             jarList;
   private DefaultJDOMFactory     factory;

   /**
    * Stays an empty array until processLaunch finds an application-desc element.
    */
   private String[]               args                 = new String[0];
   private String                 codebase             = null;
   private JFrame                 frame                = null;
   private String                 playArg              = null;
   private Element                rootElement          = null;
   /**
    * Stays -1 until a length is read, and is also -1 when a connection reports no content length.
    */
   private long                   vcrLength            = -1;
   private String                 vcrPath              = null;
   /**
    * Set only when an HTTP response is application/octet-stream, meaning the recording itself
    * arrived instead of a JNLP; getVCRStream then returns it unchanged.
    */
   private InputStream            vcrStream            = null;
   /**
    * Raw bytes exactly as read, before fixElmEntities runs; getByteStream serves these.
    */
   private ByteArrayOutputStream  byteOut              = null;

   public JNLPData(File jnlpFile) throws Exception {
      jarList = new LinkedList();

      // Allow user interaction with network calls.
      URLConnection.setDefaultAllowUserInteraction(true);

      // The setting above is a static default that applies to every URLConnection created
      // afterwards in the JVM, not only to the ones made here.
      BufferedInputStream stream = new BufferedInputStream(
         new FileInputStream(jnlpFile));
      initializeJDOM(stream);
   }

   public JNLPData(InputStream stream) throws Exception {
      jarList = new LinkedList();
      initializeJDOM(stream);
   }

   /**
    * frame is still null during this constructor, so the connections and any dialog made while
    * resolving the URL get no owner; setFrame only affects later calls such as getVCRStream.
    */
   public JNLPData(String urlString) throws Exception {
      jarList = new LinkedList();
      processJNLPData(urlString);
   }

   public void setFrame(JFrame frame) {
      this.frame = frame;
   }

   /**
    * Escapes each ampersand that has no semicolon within the next four bytes. For example, "a&b"
    * becomes "a&amp;b", "&lt;" passes through, and "&nbsp;" becomes "&amp;nbsp;" because its
    * semicolon is five bytes away.
    */
   private byte[] fixElmEntities(ByteArrayOutputStream input) throws IOException {
      ByteArrayOutputStream newStr = new ByteArrayOutputStream();

      byte[] bytes = input.toByteArray();
      for (int i = 0; i < bytes.length; i++) {
         if (bytes[i] == '&') {
            // first check if there is a valid entity already
            // anywhere up to the next four chars.
            boolean isEntity = false;
            // The j < bytes.length bound lets an ampersand near the end be checked without reading
            // past the array.
            for (int j = i + 1; j <= i + 4 && j < bytes.length; j++) {
               if (bytes[j] == ';') {
                  // assume it is a valid entity.  Pass through.
                  newStr.write(bytes[i]);
                  isEntity = true;
                  break;
               }
            }
            if (!isEntity) {
               newStr.write(new byte[] {'&', 'a', 'm', 'p', ';'});
            }
         }
         else {
            newStr.write(bytes[i]);
         }
      }
      return newStr.toByteArray();
   }

   public String[] getArgs() {
      return args;
   }

   /**
    * Each call returns a fresh stream over a copy of the raw bytes, so callers can read it
    * independently; the bytes are the ones from before ampersand escaping.
    */
   public InputStream getByteStream() {
      if (byteOut == null) {
         throw new RuntimeException("Try to get jnlp data before it is read.");
      }
      return new ByteArrayInputStream(byteOut.toByteArray());
   }

   public String getCodebase() {
      return codebase;
   }

   public Element getRoot() {
      return rootElement;
   }

   public long getVCRLength() {
      return vcrLength;
   }

   public String getVCRPath() {
      return vcrPath;
   }

   /**
    * Each call after the first still opens a new connection or file, unless the recording body was
    * already cached in vcrStream. vcrPath takes priority over playArg when both are set.
    */
   public InputStream getVCRStream() throws Exception {
      URLConnection conn = null;

      if (vcrStream != null) {
         return vcrStream;
      }
      if ((vcrPath != null) || (playArg != null)) {
         InputStream in = null;
         try {
            URL url;
            if (vcrPath != null) {
               url = new URL(vcrPath);
            }
            else {
               url = new URL(playArg);
            }
            try {
               conn = SecureUrl.resolveConnection(url, frame);
               // The connection's final URL replaces vcrPath, so getVCRPath afterwards reports the
               // resolved address.
               vcrPath = conn.getURL().toString();
               vcrLength = conn.getContentLength();
               in = conn.getInputStream();
            }
            catch (IOException ex) {
               throw new Exception("Cannot access URL: " + vcrPath + "\n" + ex.getMessage());
            }
         }
         catch (MalformedURLException ex) {
            // A string that is not a valid URL is opened as a local path. File.length gives 0 for
            // a missing file, and the FileInputStream failure then produces the "Cannot resolve"
            // message.
            try {
               File file = new File(vcrPath);
               vcrLength = file.length();
               in = new FileInputStream(file);
            }
            catch (IOException ioe) {
               throw new Exception("Cannot resolve (URL or file): " + vcrPath);
            }
         }
         return (in == null ? null : new BufferedInputStream(in));
      }
      else {
         throw new Exception("JNLP does not reference a VCR file.");
      }
   }

   // accepts any host name of https connections
   private HostnameVerifier httpsVerifier = new HostnameVerifier() {
      public boolean verify(String urlHostname, SSLSession session) {
         return true;
      }
   };

   // Builds the jdom from the stream and processes it.
   // Side effect: This will close stream.
   private void initializeJDOM(InputStream stream) throws IOException, JDOMException {
      // Non-validating parser.
      builder = new SAXBuilder(false);
      // Do not resolve external entities or DTDs.
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      // Together these settings keep the parser from fetching external entities or DTDs while it
      // builds the document.
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory = new DefaultJDOMFactory();
      builder.setFactory(factory);

      // Read in all the bytes and keep them, so the raw data stays
      // available as a byte stream.
      BufferedInputStream bIn = new BufferedInputStream(stream);
      byteOut = new ByteArrayOutputStream();

      // Reads until read returns -1 at end of stream; the buffer size only sets the chunk size.
      byte[] byteBuffer = new byte[32767];
      int read = 0;
      try {
         do {
            read = bIn.read(byteBuffer);
            if (read > 0) {
               byteOut.write(byteBuffer, 0, read);
            }
         } while (read > 0);
      }
      finally {
         // The caller's stream is closed here even if a read fails, so callers must not reuse it.
         stream.close();
      }

      // Fix up & entities in ELM jnlp files by encoding any &
      // that is not part of an entity.
      ByteArrayInputStream byteStream = new ByteArrayInputStream(fixElmEntities(byteOut));
      // The document is parsed from the escaped copy, while byteOut keeps the original bytes.
      jdoc = builder.build(byteStream);
      rootElement = jdoc.getRootElement();
      processJDOM();
   }

   public int jarCount() {
      return jarList.size();
   }

   public Iterator jarIterator() {
      return jarList.iterator();
   }

   // Grab all the jar information from a jnlp file.
   private void processElement(Element element) {
      // Splits the os attribute of a resources element on spaces. "Windows Linux" gives two names.
      // In "Mac\ OS X" the backslash is dropped and turns off splitting for the rest of the value,
      // giving the single name "Mac OS X".
      LinkedList osNames = new LinkedList();
      if (element.getName().equals("resources")) {
         String os = element.getAttributeValue("os");
         StringBuffer osName = new StringBuffer();
         boolean sawEscape = false;
         for (int i = 0; (os != null) && (i < os.length()); i++) {
            if (os.charAt(i) == '\\') {
               sawEscape = true;
            }
            else if ((!sawEscape) && (os.charAt(i) == ' ')) {
               osNames.add(osName.toString());
               osName = new StringBuffer();
            }
            else {
               osName.append(os.charAt(i));
            }
         }
         if (osName.length() > 0) {
            osNames.add(osName.toString());
         }
      }

      // Only jar and nativelib elements are treated as leaves; any other element, resources
      // included, has its children walked through processResource, so the whole tree is searched
      // recursively.
      if (element.getName().equals("jar") || element.getName().equals("nativelib")) {
         jarList.add(element.getAttributeValue("href"));
      }
      else {
         List elements = element.getChildren();
         if (elements.size() > 0) {
            processResource(elements);
         }
      }
   }

   private void processHttpURLConnection(URL connectionURL, HttpURLConnection hc) throws JDOMException, MalformedURLException, IOException {
      // Any status of 400 or above stops processing with the code and message.
      int code = hc.getResponseCode();
      if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
         throw new IOException(code + ": " + hc.getResponseMessage());
      }
      // For a 302, the target is read from the body text after the "document has moved" anchor
      // rather than from a Location header, and the whole lookup restarts on it.
      if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
         String page = readWebPage(hc);
         hc.disconnect();
         int startIndex = page.indexOf(DOCUMENT_MOVED);
         if (startIndex < 0) {
            throw new RuntimeException("Invalid Redirect Page:" + hc.getURL().toString());
         }
         String redirection = page.substring(startIndex + DOCUMENT_MOVED.length());
         // cut redirection URL at the ".vcr" token.
         int len = redirection.indexOf(VCR_FILE_SUFFIX) + VCR_FILE_SUFFIX.length();
         processJNLPData(redirection.substring(0, len));
         return;
      }

      String type = hc.getContentType();
      // The recording body arrived directly, so the connection stays open and its stream is kept
      // for getVCRStream; no JNLP is parsed and the getters stay empty.
      if ((type != null) && type.startsWith("application/octet-stream")) {
         if (hc != null) {
            vcrLength = hc.getContentLength();
            vcrStream = hc.getInputStream();
         }
         return;
      }
      if ((type != null) && type.startsWith("application/download")) {
         String page = readWebPage(hc);
         hc.disconnect();
         int start = page.indexOf("http://");
         if (start < 0) {
            start = page.indexOf("https://");
         }
         if ((start < 0) || (page.indexOf("UID:", start) < 0)) {
            throw new RuntimeException("Invalid Download Page:" + hc.getURL().toString());
         }
         String linkURL = page.substring(start);
         int len = linkURL.indexOf("UID:");
         processJNLPData(linkURL.substring(0, len));
         return;
      }
      // An HTML player page is turned into a launch URL by processWebPage and fetched; the
      // response must declare a x-java-jnlp-file type.
      if ((type != null) && (type.startsWith("text/html"))) {
         String page = readWebPage(hc);
         URL url = new URL(processWebPage(page, hc.getURL()));

         hc.disconnect();

         URLConnection connection = SecureUrl.resolveConnection(url, frame);
         type = connection.getContentType();
         if ((type == null) || (type.indexOf("x-java-jnlp-file") < 0)) {
            // setHTML is queued on the event thread before setVisible runs there, so the page text
            // is in place when the dialog shows; the exception then carries the dialog title.
            HTMLDialog dialog = new HTMLDialog(frame, "Not a valid playback link.", false);
            dialog.setHTML(readWebPage((HttpURLConnection) connection));
            dialog.setVisible(true);
            throw new RuntimeException(dialog.getTitle());
         }
         else {
            if (connection instanceof HttpURLConnection) {
               hc = (HttpURLConnection) connection;
               code = hc.getResponseCode();
               if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                  throw new IOException(code + ": " + hc.getResponseMessage());
               }
            }
         }
      }
      else if (type != null) {
         // See if they have snuck in some encoding
         int semi = type.indexOf(';');
         if (semi > 0) {
            type = type.substring(0, semi);
         }
      }
      // The JNLP body is parsed here, whether it was reached directly or after the HTML step;
      // initializeJDOM closes the stream before the disconnect.
      initializeJDOM(hc.getInputStream());
      hc.disconnect();
   }

   private void processJDOM() {
      // Jar entries are gathered from all children of the root, not only from resources elements,
      // and launch arguments are read after them.
      codebase = rootElement.getAttributeValue("codebase");
      processResource(rootElement.getChildren());
      processLaunch(rootElement.getChildren("application-desc"));
   }

   private void processJNLPData(String urlString) throws JDOMException, MalformedURLException, IOException {
      URL url = new URL(urlString);
      // For file URLs the path is percent-decoded. Escaping + first keeps URLDecoder from turning
      // it into a space, so "/a+b%20c.jnlp" opens "/a+b c.jnlp".
      if (url.getProtocol().equalsIgnoreCase("file")) {
         // decode the %XX escapes of the path; a + stays a +
         initializeJDOM(new FileInputStream(URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8")));
         return;
      }
      // HttpURLConnection also covers HTTPS connections, so both go through
      // processHttpURLConnection.
      URLConnection connection = SecureUrl.resolveConnection(url, frame);
      if (connection instanceof HttpURLConnection) {
         processHttpURLConnection(connection.getURL(), (HttpURLConnection) connection);
         return;
      }
      // For any other kind of connection, the original string is tried as a local file path before
      // giving up.
      File file = new File(urlString);
      if (file.exists()) {
         initializeJDOM(new FileInputStream(file));
         return;
      }
      throw new RuntimeException("Unknown protocol: " + url.getProtocol());
   }

   // Grab launch arguments (VCR information) from the JNLP file.
   private void processLaunch(List appDescList) {
      // Each application-desc replaces args entirely, so only the last one's arguments survive.
      Iterator iter = appDescList.iterator();
      while (iter.hasNext()) {
         Element appElement = (Element) iter.next();
         List argList = appElement.getChildren("argument");
         args = new String[argList.size()];
         Iterator iterArg = argList.iterator();
         for (int i = 0; i < args.length; i++) {
            args[i] = ((Element) iterArg.next()).getTextTrim();
         }
      }

      // Try to determine where the VCR file name is located:
      // either an argument ending in the VCR suffix or the one after -play.
      playArg = null;
      vcrPath = null;
      for (int i = 0; i < args.length; i++) {
         if (args[i].toLowerCase().endsWith(VCR_FILE_SUFFIX)) {
            vcrPath = args[i];
            break;
         }
         if (args[i].toLowerCase().equals(PLAY_ARGUMENT) && (i + 1 < args.length)) {
            playArg = args[i + 1];
            vcrPath = playArg;  // Update vcrPath no matter what.
         }
      }
   }

   private void processResource(List elementList) {
      Iterator iter = elementList.iterator();
      while (iter.hasNext()) {
         Element element = (Element) iter.next();
         processElement(element);
      }
   }

   // Returns the new player launch address (specific url-player id).
   // the jnlp is in the web page, so work around it.
   private String processWebPage(String webPageString, URL oldURL) throws IOException, MalformedURLException {
      String urlString = oldURL.toString();
      int prefixLength = urlString.indexOf(oldURL.getFile());
      String prefix = urlString.substring(0, prefixLength);
      int startArgs = urlString.indexOf("?");
      if (startArgs < 0) {
         throw new RuntimeException("No player arguments");
      }

      // Messy to pick off 2 different arg styles
      boolean psid =  urlString.indexOf("?psid=") >= 0;
      boolean suid =  urlString.indexOf("?suid=") >= 0;
      if (!suid && !psid) {
         throw new RuntimeException("no Player PSID or recordingId");
      }


      int startIndex = webPageString.indexOf(SAS_LAUNCH_KEY);
      if (startIndex < 0) {
         throw new RuntimeException("Cannot find LaunchURL from page");
      }

      // Skips the key and one further character after it before the address text starts.
      startIndex += SAS_LAUNCH_KEY.length() + 1;
      int endIndex = webPageString.indexOf(JNLP_FILE_SUFFIX, startIndex);
      String launchURL;

      // Grab the vcr directly
      if (suid) {

         // For suid, the address runs up to and including the first .vcr after the .jnlp match. If
         // no .jnlp was found, the negative start index makes the search begin at 0.
         endIndex = webPageString.indexOf(VCR_FILE_SUFFIX, endIndex);
         if (endIndex < 0) {
            throw new RuntimeException("Cannot parse JNLP file suffix");
         }
         endIndex += VCR_FILE_SUFFIX.length();
         launchURL = webPageString.substring(startIndex, endIndex);

         // The original page is fetched again, and the extracted address is fed back into
         // processWebPage as the new base URL, so the same parsing rules apply to it recursively.
         URLConnection connection = SecureUrl.resolveConnection(new URL(urlString), frame);
         if (connection instanceof HttpURLConnection) {
            HttpURLConnection hc = (HttpURLConnection) connection;

            int code = hc.getResponseCode();
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
               throw new IOException(code + ": " + hc.getResponseMessage());
            }
            String page = readWebPage(hc);


            try {
               new URL(launchURL);
            } catch (MalformedURLException ex) {
               launchURL = prefix + launchURL;
            }
            return processWebPage(page, new URL(launchURL));
         }
      } else {
         // We get the jnlp, the usual psid method
         if (endIndex < 0) {
            throw new RuntimeException("Cannot parse JNLP file suffix");
         }
         endIndex = endIndex + JNLP_FILE_SUFFIX.length();
         launchURL = webPageString.substring(startIndex, endIndex) + "?" + urlString.substring(startArgs + 1);
      }
      // A relative address fails URL parsing and is made absolute by prepending the scheme, host
      // and port prefix of the old URL.
      try {
         new URL(launchURL);
      } catch (MalformedURLException ex) {
         launchURL = prefix + launchURL;
      }
      return launchURL;
   }

   // Read the web page at the other end of a connection.
   // diagnostic for VCR files that are not found or can not be read for
   // expired subscriptions, etc.
   private String readWebPage(HttpURLConnection hc) {
      // Reads the whole body into a string using the platform default charset and closes the
      // stream. A null connection yields an empty string, and an IOException is printed and
      // rethrown unchecked.
      StringBuffer buf = new StringBuffer();
      try {
         if (hc != null) {
            InputStream inStream = hc.getInputStream();
            byte[] buffer = new byte[32768];
            int read;
            try {
               do {
                  read = inStream.read(buffer);
                  if (read > 0) {
                     buf.append(new String(buffer, 0, read));
                  }
               } while (read > 0);
            }
            finally {
               inStream.close();
            }
         }
      }
      catch (IOException ioe) {
         ioe.printStackTrace();
         throw new RuntimeException(ioe.getMessage());
         }
      return buf.toString();
   }

   /**
    * Non-modal, 400 by 400 pixel window that shows an HTML body in a scrollable text pane, used to
    * display a page that is not a valid playback link.
    */
   class HTMLDialog extends JDialog {
      JTextPane       htmlPane    = new JTextPane();
      JScrollPane     pageScroller;
      HTMLEditorKit   editorKit   = new HTMLEditorKit();
      HTMLDocument    document    = new HTMLDocument();

      public HTMLDialog(JFrame frame, String title, boolean modal) {
         super(frame, title, modal);
         htmlPane.setEditorKit(editorKit);
         htmlPane.setDocument(document);
         pageScroller = new JScrollPane(htmlPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
         Container contentPane = getContentPane();
         contentPane.setLayout(new BorderLayout());
         contentPane.add(pageScroller, BorderLayout.CENTER);
         setSize(400, 400);
      }

      /**
       * Always shows the dialog on the event dispatch thread; when called from another thread,
       * invokeAndWait blocks the caller until the dialog has been shown.
       */
      public void setVisible(final boolean visible) {
         // Validate and show on the event dispatch thread.
         if (SwingUtilities.isEventDispatchThread()) {
            validate();
            super.setVisible(visible);
         }
         else {
            try {
               SwingUtilities.invokeAndWait(new Runnable() {
                  public void run() {
                     validate();
                     HTMLDialog.super.setVisible(visible);
                  }
               });
            }
            catch (InvocationTargetException ex) {
            }
            catch (InterruptedException ex) {
            }
         }
      }

      /**
       * The text is set later on the event thread; an empty bold tag is inserted right after the
       * first lowercase <html> tag before the text is handed to the pane.
       */
      public void setHTML(final String html) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               StringBuffer buf = new StringBuffer(html);
               int htmlStart = buf.indexOf("<html>");
               buf.insert(htmlStart + 6, "<b></b>");
               HTMLDialog.this.htmlPane.setText(buf.toString());
               HTMLDialog.this.htmlPane.repaint();
            }
         });
      }
   }
}
