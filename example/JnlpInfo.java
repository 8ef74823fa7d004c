/*
 * Loads launch data from the first argument, as an address when it starts with http, https or file
 * in any letter case and as a local path otherwise. It prints the codebase, jars, arguments and
 * recording path, then reads the recording through.
 */
import java.io.File;
import java.io.InputStream;
import java.util.Iterator;

import com.dormelio.playmaker.jnlp.JNLPData;

// Prints what a JNLP file or address holds and reads the recording it names.
public class JnlpInfo {
   public static void main(String[] args) {
      try {
         JNLPData data = args[0].matches("(?i)(https?|file):.*") ? new JNLPData(args[0]) : new JNLPData(new File(args[0]));
         System.out.println("codebase: " + data.getCodebase());
         for (Iterator iter = data.jarIterator(); iter.hasNext(); ) {
            System.out.println("jar: " + iter.next());
         }
         System.out.println("arguments: " + String.join(" ", data.getArgs()));
         System.out.println("VCR path: " + data.getVCRPath());
         InputStream in = data.getVCRStream();
         long count = 0;
         // Counting single reads until -1 gives the byte total to compare with the reported
         // length.
         while (in.read() >= 0) {
            count++;
         }
         in.close();
         System.out.println("VCR bytes read: " + count + " of " + data.getVCRLength());
      }
      catch (Exception ex) {
         System.out.println(ex.getMessage());
      }
      System.exit(0);
   }
}
