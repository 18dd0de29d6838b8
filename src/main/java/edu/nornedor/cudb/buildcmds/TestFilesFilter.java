/*
 * Selects build files by the case-sensitive ".ant" name suffix.
 */
package edu.nornedor.cudb.buildcmds;

import java.io.File;
import java.io.FilenameFilter;

class TestFilesFilter implements FilenameFilter {
  public boolean accept(File dir, String name) {
    return name.endsWith(".ant");
  }
}
