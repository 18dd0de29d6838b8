/*
 * Tests for loading and saving a build configuration written as XML. A fixed sample configuration
 * is written to a temporary file, then read through both the File and the URI-string overloads of
 * load. The tests check the parsed fields and that several broken variants fail with a
 * SAXException. A save followed by a fresh load must give back the same values, both with and
 * without a cc element.
 */
package edu.nornedor.cudb.buildcmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

public class BuildConfigurationTest {

  /**
   * Sample with libraries a and b (b depends on a locally and on z externally), executable e
   * depending on a and b, and jar j. Only b sets a dir different from its name.
   */
  private static final String CONF =
      "<conf><repname>rep</repname><libprefix>lib</libprefix>"
      + "<path><distrib>dist</distrib><build>build</build></path>"
      + "<cc><lib-type>static</lib-type><opt-level>speed</opt-level></cc>"
      + "<local-libs list='a,b'><a dir='a'/>"
      + "<b dir='bdir'><deps-local>a</deps-local><deps-ext>z</deps-ext></b></local-libs>"
      + "<local-exes list='e'><e dir='e'><deps-local>a,b</deps-local></e></local-exes>"
      + "<local-jars list='j'><j dir='j'/></local-jars></conf>";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each call makes a new uniquely named file in the rule's folder, so tests can write several
   * files without clashing.
   */
  private File write(String xml) throws Exception {
    File f = tmp.newFile();
    Files.writeString(f.toPath(), xml);
    return f;
  }

  private BuildConfiguration load(String xml) throws Exception {
    BuildConfiguration conf = new BuildConfiguration();
    conf.load(write(xml));
    return conf;
  }

  /**
   * The map's values come back untyped, so the cast is needed to reach getDir and the dependency
   * sets.
   */
  private static LibExeConfiguration lib(BuildConfiguration conf, String name) {
    return (LibExeConfiguration) conf.getLocalLibs().get(name);
  }

  @Test
  public void loadReadsTheConfigurationAndEnforcesItsRules() throws Exception {
    BuildConfiguration conf = load(CONF);
    assertEquals("rep", conf.getName());
    assertEquals("dist", conf.getPath("distrib"));
    assertEquals("bdir", lib(conf, "b").getDir());
    assertEquals(Set.of("a"), lib(conf, "b").localDeps);
    // The expected platform depends on the JVM running the test: an os.arch of "amd64" contains
    // "64", which gives "Linux_x86_64".
    assertEquals(System.getProperty("os.arch").contains("64") ? "Linux_x86_64" : "Linux",
        conf.getPlatform());

    BuildConfiguration byUri = new BuildConfiguration();
    byUri.load(write(CONF).toURI().toString());
    assertEquals(Set.of("a", "b"), byUri.getLocalLibsSet());

    // The variants drop repname, drop libprefix, list only 'a' while a b element is still present,
    // drop opt-level, and repeat b's deps-local element. Each one is expected to make load throw a
    // SAXException.
    String[] broken = {
      CONF.replace("<repname>rep</repname>", ""),
      CONF.replace("<libprefix>lib</libprefix>", ""),
      CONF.replace("list='a,b'", "list='a'"),
      CONF.replace("<opt-level>speed</opt-level>", ""),
      CONF.replace("<deps-local>a</deps-local>", "<deps-local>a</deps-local><deps-local>a</deps-local>"),
    };
    for (String xml : broken) {
      try {
        load(xml);
        fail("loaded: " + xml);
      } catch (SAXException expected) {
      }
    }
  }

  @Test
  public void savedConfigurationLoadsBackTheSame() throws Exception {
    BuildConfiguration first = load(CONF);
    File saved = tmp.newFile();
    first.save(saved.getPath());
    BuildConfiguration again = new BuildConfiguration();
    again.load(saved);

    assertEquals(first.getName(), again.getName());
    assertEquals(first.getLibPrefix(), again.getLibPrefix());
    assertEquals(first.paths, again.paths);
    assertEquals(first.getLocalLibsSet(), again.getLocalLibsSet());
    assertEquals(first.getLocalExesSet(), again.getLocalExesSet());
    assertEquals(first.getLocalJarsSet(), again.getLocalJarsSet());
    // Entry i of targets names the keys to look up in row i of maps: libs, then exes, then jars.
    String[][] targets = { { "a", "b" }, { "e" }, { "j" } };
    // A raw Map array, because Java cannot create arrays of a generic type; this is why the
    // lookups below need casts.
    java.util.Map[][] maps = {
      { first.getLocalLibs(), again.getLocalLibs() },
      { first.getLocalExes(), again.getLocalExes() },
      { first.getLocalJars(), again.getLocalJars() },
    };
    for (int kind = 0; kind < targets.length; kind++) {
      for (String name : targets[kind]) {
        LibExeConfiguration was = (LibExeConfiguration) maps[kind][0].get(name);
        LibExeConfiguration is = (LibExeConfiguration) maps[kind][1].get(name);
        // The target name is the assertion message, so a failure shows which target differs.
        assertEquals(name, was.getDir(), is.getDir());
        assertEquals(name, was.localDeps, is.localDeps);
        assertEquals(name, was.extDeps, is.extDeps);
      }
    }
    assertEquals(first.ccConf.libType, again.ccConf.libType);
    assertEquals(first.ccConf.optLevel, again.ccConf.optLevel);

    // load does not require a cc element, and save must not require one either.
    load(CONF.replaceAll("<cc>.*</cc>", "")).save(saved.getPath());
    again = new BuildConfiguration();
    again.load(saved);
    assertEquals(null, again.ccConf);
  }
}
