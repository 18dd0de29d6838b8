/*
 * Fills %%name% placeholders from a map of names to String values, either in a string or in a
 * whole file. expandFile reads the source line by line and rejoins the lines with \n, so the text
 * always ends in a newline. It then passes the text to expand and writes the result to the
 * destination.
 */
package edu.nornedor.cudb.buildcmds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateExpander {

  private Pattern varPat = Pattern.compile("%%([a-zA-Z0-9_-]+)%");

  String expand(Map vars, String templ) {
    Matcher m = varPat.matcher(templ);
    StringBuffer res = new StringBuffer();
    // A placeholder with no value is skipped and the append position stays put. The next
    // appendReplacement or appendTail then copies it verbatim, so {a=x} turns "%%a% %%b%" into "x
    // %%b%".
    while (m.find()) {
      String varName = m.group(1);
      String varValue = (String) vars.get(varName);
      if (varValue != null) {
        // Values are inserted literally ('$' and '\' are not special)
        m.appendReplacement(res, Matcher.quoteReplacement(varValue));
      }
    }
    m.appendTail(res);

    return res.toString();
  }

  void expandFile(Map vars, File srcFName, File destFName)
      throws IOException {
    BufferedReader inF = new BufferedReader(new FileReader(srcFName));
    StringBuffer fileCont = new StringBuffer();

    String curLine;
    while ((curLine = inF.readLine()) != null) {
      fileCont.append(curLine);
      fileCont.append("\n");
    }
    inF.close();

    String res = expand(vars, fileCont.toString());

    FileWriter outF = new FileWriter(destFName);
    outF.write(res);
    outF.close();
  }
}
