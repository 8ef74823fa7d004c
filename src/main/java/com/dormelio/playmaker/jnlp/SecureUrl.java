package com.dormelio.playmaker.jnlp;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JFrame;

public class SecureUrl {
   // Opens and connects the connection of url.
   // frame is the window the caller hands on for user interaction.
   public static URLConnection resolveConnection(URL url, JFrame frame) throws IOException {
      URLConnection conn = url.openConnection();
      conn.connect();
      return conn;
   }
}
