/*
 * Exercises JNLPData against a local HTTP server, started before each test on a free loopback port
 * and stopped after it, and against JNLP files written to a temporary folder. Each served path
 * mimics one kind of answer: a raw recording, a redirect page, a download listing, a player page
 * pointing at a launch address, and a page without one. The jnlp helper builds the launch
 * documents, and assertRecording checks that the named recording is read in full.
 */
package com.dormelio.playmaker.jnlp;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class JNLPDataTest {
   private static final String RECORDING = "recorded bytes";

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private HttpServer server;
   private String base;

   @Before
   public void startServer() throws Exception {
      // Port 0 lets the system pick a free port, so base is built from the port actually bound.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      base = "http://127.0.0.1:" + server.getAddress().getPort();
      serve("/rec.vcr", "application/octet-stream", 200, RECORDING);
      // No Location header is set, so the recording can only be reached through the link in the
      // body.
      serve("/moved", "text/html", 302, "<body>The document has moved <a href=\"" + base + "/rec.vcr\">here</a></body>");
      serve("/download", "application/download", 200, "Get " + base + "/rec.vcr\nUID: 7\n");
      serve("/player", "text/html", 200, "<script>var LaunchURL = \"/launch.jnlp\";</script>");
      serve("/blank", "text/html", 200, "<html><body>No player here.</body></html>");
      // The query arrives unchanged from the player page, so /player?psid=expired yields the
      // expired page and any other query yields a JNLP whose play argument is the served
      // recording.
      server.createContext("/launch.jnlp", ex -> {
         if ("psid=expired".equals(ex.getRequestURI().getQuery())) {
            answer(ex, "text/html", 200, "<html><body>Your subscription has expired.</body></html>");
         }
         else {
            answer(ex, "application/x-java-jnlp-file", 200, jnlp("-play", base + "/rec.vcr"));
         }
      });
      server.start();
   }

   @After
   public void stopServer() {
      server.stop(0);
   }

   private void serve(String path, String type, int code, String body) {
      server.createContext(path, ex -> answer(ex, type, code, body));
   }

   /**
    * Sends the exact byte length, and closing the body stream in try-with-resources completes the
    * exchange.
    */
   private static void answer(HttpExchange ex, String type, int code, String body) throws IOException {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", type);
      ex.sendResponseHeaders(code, bytes.length);
      try (OutputStream out = ex.getResponseBody()) {
         out.write(bytes);
      }
   }

   /**
    * Arguments are appended without escaping, so tests can feed raw ampersands and entities; the
    * nested resources element makes native.jar the second jar.
    */
   private static String jnlp(String... args) {
      StringBuilder buf = new StringBuilder("<jnlp codebase=\"http://example.test/app/\"><resources><jar href=\"player.jar\"/>"
         + "<resources os=\"Windows\"><nativelib href=\"native.jar\"/></resources></resources><application-desc>");
      for (String arg : args) {
         buf.append("<argument>").append(arg).append("</argument>");
      }
      return buf.append("</application-desc></jnlp>").toString();
   }

   private File file(String name, String text) throws Exception {
      File file = folder.newFile(name);
      Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
      return file;
   }

   private static String read(InputStream in) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) {
         out.write(buffer, 0, n);
      }
      in.close();
      return out.toString("UTF-8");
   }

   /**
    * fail throws an AssertionError, which catch (Exception) does not catch, so a constructor that
    * succeeds still fails the test.
    */
   private static void assertFails(String message, String address) {
      try {
         new JNLPData(address);
         fail("expected: " + message);
      }
      catch (Exception ex) {
         assertEquals(message, ex.getMessage());
      }
   }

   private static void assertRecording(JNLPData data) throws Exception {
      assertEquals(RECORDING, read(data.getVCRStream()));
      // Character count equals byte count here because the recording text is ASCII.
      assertEquals(RECORDING.length(), data.getVCRLength());
   }

   @Test
   public void readsFileAndOpensPlayArgumentAsLocalFile() throws Exception {
      File rec = file("rec.bin", RECORDING);
      JNLPData data = new JNLPData(file("a.jnlp", jnlp("-play", rec.getPath())));
      assertEquals("http://example.test/app/", data.getCodebase());
      LinkedList jars = new LinkedList();
      data.jarIterator().forEachRemaining(jars::add);
      assertEquals(Arrays.asList("player.jar", "native.jar"), jars);
      assertEquals("jnlp", data.getRoot().getName());
      assertArrayEquals(new String[] {"-play", rec.getPath()}, data.getArgs());
      assertRecording(data);
      assertEquals(rec.getPath(), data.getVCRPath());
   }

   @Test
   public void readsStreamAndClosesIt() throws Exception {
      boolean[] closed = {false};
      // close is overridden only to record that JNLPData closes the stream it was given.
      InputStream in = new ByteArrayInputStream(jnlp("-play", "x").getBytes(StandardCharsets.UTF_8)) {
         public void close() {
            closed[0] = true;
         }
      };
      JNLPData data = new JNLPData(in);
      assertEquals(2, data.jarCount());
      assertArrayEquals(new String[] {"-play", "x"}, data.getArgs());
      assertTrue(closed[0]);
   }

   @Test
   public void loadsAddressKeepsRawBytesAndOpensPlayArgumentAsAddress() throws Exception {
      JNLPData data = new JNLPData(base + "/launch.jnlp");
      assertEquals("http://example.test/app/", data.getCodebase());
      // getByteStream must give back the JNLP text exactly as the server sent it.
      assertEquals(jnlp("-play", base + "/rec.vcr"), read(data.getByteStream()));
      assertRecording(data);
      assertEquals(base + "/rec.vcr", data.getVCRPath());

      File file = file("b.jnlp", jnlp("c.vcr"));
      // A file: URI goes through the address constructor and still yields the arguments.
      assertArrayEquals(new String[] {"c.vcr"}, new JNLPData(file.toURI().toString()).getArgs());
   }

   @Test
   public void failsOnErrorAnswer() {
      assertFails("404: Not Found", base + "/missing");
   }

   @Test
   public void followsPlayerPage() throws Exception {
      JNLPData data = new JNLPData(base + "/player?psid=42");
      assertArrayEquals(new String[] {"-play", base + "/rec.vcr"}, data.getArgs());
   }

   @Test
   public void refusesPagesThatAreNoPlayerPages() {
      // Each bad page has its own message: no query, a query without psid, and a page with psid
      // but no LaunchURL script.
      assertFails("No player arguments", base + "/player");
      assertFails("no Player PSID or recordingId", base + "/player?id=42");
      assertFails("Cannot find LaunchURL from page", base + "/blank?psid=42");
   }

   @Test
   public void showsPageOfALinkThatDoesNotPlay() throws Exception {
      assertFails("Not a valid playback link.", base + "/player?psid=expired");
      // Running an empty task and waiting lets any window work already queued on the event thread
      // finish before the windows are scanned.
      SwingUtilities.invokeAndWait(() -> { });
      JNLPData.HTMLDialog dialog = null;
      for (Window window : Window.getWindows()) {
         if (window instanceof JNLPData.HTMLDialog && window.isShowing()) {
            dialog = (JNLPData.HTMLDialog) window;
         }
      }
      assertNotNull(dialog);
      try {
         Document doc = dialog.htmlPane.getDocument();
         String text = doc.getText(0, doc.getLength());
         assertTrue(text, text.contains("Your subscription has expired."));
         // The pane renders the page as HTML, so its document holds the text without tags.
         assertFalse(text, text.contains("<body>"));
      }
      finally {
         // Disposing in finally keeps the dialog from lingering into later tests even when an
         // assertion fails.
         dialog.dispose();
      }
   }

   @Test
   public void takesRecordingServedDirectly() throws Exception {
      // A raw recording, a 302 page linking to it and a download listing naming it must all
      // resolve to the same bytes.
      for (String path : new String[] {"/rec.vcr", "/moved", "/download"}) {
         assertRecording(new JNLPData(base + path));
      }
      try {
         // With a recording served directly no JNLP text exists, so asking for it throws.
         new JNLPData(base + "/rec.vcr").getByteStream();
         fail();
      }
      catch (RuntimeException ex) {
         assertEquals("Try to get jnlp data before it is read.", ex.getMessage());
      }
   }

   @Test
   public void opensArgumentEndingInVcr() throws Exception {
      File rec = file("rec.vcr", RECORDING);
      assertRecording(new JNLPData(file("a.jnlp", jnlp(rec.getPath()))));
      assertRecording(new JNLPData(file("b.jnlp", jnlp(base + "/rec.vcr"))));
      try {
         // -fast neither follows -play nor ends in .vcr, so no recording is named.
         new JNLPData(file("c.jnlp", jnlp("-fast"))).getVCRStream();
         fail();
      }
      catch (Exception ex) {
         assertEquals("JNLP does not reference a VCR file.", ex.getMessage());
      }
   }

   @Test
   public void mendsStrayAmpersands() throws Exception {
      // &amp; decodes to &, the stray & before c=3 and in a & b survive as they are, and &lt;
      // becomes <.
      JNLPData data = new JNLPData(file("a.jnlp", jnlp("http://host/x?a=1&amp;b=2&c=3", "a & b", "&lt;")));
      assertArrayEquals(new String[] {"http://host/x?a=1&b=2&c=3", "a & b", "<"}, data.getArgs());
   }
}
