/*
 * Keeps one process-wide folder named kiip under the app's cache directory, where text files are
 * written, read and deleted by plain name as UTF-8. init must run before get, which returns null
 * until then.
 */
package me.kiip.c;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/*
 * PUBLIC:
 */

/** The client's file cache, in the app's cache folder. */
public final class Cache {

  /*
   * FIELDS:
   */

  private static Cache instance;

  private final File dir;

  /*
   * CONSTRUCTOR:
   */

  private Cache(File dir) {
    this.dir = dir;
    dir.mkdirs();
  }

  /*
   * METHODS:
   */

  public static void init(Context context) {
    instance = new Cache(new File(context.getCacheDir(), "kiip"));
  }

  public static Cache get() {
    return instance;
  }

  /** The named file's text, or null. */
  public String read(String name) {
    try {
      return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    } catch (IOException ex) {
      // Any failure, a missing file included, gives null, which callers take as nothing cached.
      return null;
    }
  }

  public void write(String name, String text) throws IOException {
    Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  public void delete(String name) {
    new File(dir, name).delete();
  }

}
