/*
 * Replays a text script against the app under Robolectric, one command per line. push copies a
 * local file into the app's files directory, listen subscribes to a local broadcast action,
 * startservice builds an intent from flags like those of the am tool and runs it to quiet through
 * Host, and cat prints a stored file. After every line, the broadcasts heard during it are
 * printed, action first and extras sorted by key, and the list is cleared, so the output follows
 * the script. Blank lines and lines starting with "#" are skipped; anything else stops the run,
 * and Host is closed either way.
 */
package com.brirenex.lguputrialineoffln;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The start: plays Android's part for the app, line by line from the file named by -Dstart
 * (see README). Run as: mvn -q test -Dtest=Start -Dstart=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  private final Host host = new Host();
  private final List<Intent> heard = new ArrayList<>();

  @Test
  public void run() throws Exception {
    try {
      for (String line : Files.readAllLines(Paths.get(System.getProperty("start")))) {
        // Splitting on runs of whitespace after trim gives a single empty word for a blank line,
        // which the last branch lets through.
        String[] words = line.trim().split("\\s+");

        if (words[0].equals("push")) {
          Files.copy(Paths.get(words[1]), host.app.getFileStreamPath(words[2]).toPath(),
              StandardCopyOption.REPLACE_EXISTING);
        }
        else if (words[0].equals("listen")) {
          // Every listener adds to the same heard list, which is printed and cleared after each
          // line.
          host.listen(heard, words[1]);
        }
        else if (words[0].equals("startservice")) {
          host.start(intent(words));
        }
        else if (words[0].equals("cat")) {
          System.out.println(new String(Files.readAllBytes(host.app.getFileStreamPath(words[1]).toPath()), "UTF-8"));
        }
        else if (!words[0].isEmpty() && !words[0].startsWith("#")) {
          throw new IllegalArgumentException("Unknown line: " + line);
        }

        for (Intent broadcast : heard) {
          print(broadcast);
        }

        heard.clear();
      }
    }
    finally {
      host.close();
    }
  }

  // startservice -n .CLASS -a ACTION [--es|--ez|--ei|--el KEY VALUE]...
  private Intent intent(String[] words) {
    Intent intent = new Intent();
    String packageName = host.app.getPackageName();

    // Each step reads a flag and its value; extras take a key as well, so the ++i below moves past
    // the key and the loop's i += 2 then skips the value. For example, with "startservice -n .X
    // --ez K true", i=1 reads .X, i=3 reads K and true, and i then becomes 6, which ends the loop.
    for (int i = 1; i + 1 < words.length; i += 2) {
      String flag = words[i];

      if (flag.equals("-n")) {
        // The name after -n is appended to the package name, so it is written with a leading dot,
        // as ".Class".
        intent.setComponent(new ComponentName(packageName, packageName + words[i + 1]));
      }
      else if (flag.equals("-a")) {
        intent.setAction(words[i + 1]);
      }
      else {
        String key = words[++i];
        String value = words[i + 1];

        if (flag.equals("--es")) {
          intent.putExtra(key, value);
        }
        else if (flag.equals("--ez")) {
          intent.putExtra(key, Boolean.parseBoolean(value));
        }
        else if (flag.equals("--el")) {
          intent.putExtra(key, Long.parseLong(value));
        }
        else if (flag.equals("--ei")) {
          // "@array/NAME" becomes the id of that array resource, looked up by name; 7 is the
          // length of "@array/". Any other value is parsed as a decimal int.
          intent.putExtra(key, value.startsWith("@array/") ? host.app.getResources()
              .getIdentifier(value.substring(7), "array", packageName) : Integer.parseInt(value));
        }
        else {
          throw new IllegalArgumentException("Unknown option: " + flag);
        }
      }
    }

    return intent;
  }

  private static void print(Intent broadcast) {
    StringBuilder text = new StringBuilder(broadcast.getAction());
    Bundle extras = broadcast.getExtras();

    // Keys are sorted so the output is stable from run to run; a broadcast without extras prints
    // its action alone.
    for (String key : new TreeSet<>(extras == null ? new TreeSet<String>() : extras.keySet())) {
      text.append(' ').append(key).append('=').append(extras.get(key));
    }

    System.out.println(text);
  }
}
