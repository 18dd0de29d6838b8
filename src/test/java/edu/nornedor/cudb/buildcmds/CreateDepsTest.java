/*
 * Tests the CreateDeps generator by running it on a copy of the example repository. Each test
 * copies example/ into a temporary folder and constructs CreateDeps on it. The tests then check
 * the text of the generated build.xml, xant and doxygen files, or run the real ant tool on them.
 * The command-line test reuses RunRegressionTestsTest.runMain to run CreateDeps in a child JVM and
 * compare exit codes.
 */
package edu.nornedor.cudb.buildcmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CreateDepsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void commandLineExitCodes() throws Exception {
    // The expected codes are 1 with no arguments, 0 for -help, 2 for a trailing -root with no
    // value, 4 for two plain arguments and 5 for -root given twice.
    assertEquals(1, RunRegressionTestsTest.runMain(CreateDeps.class));
    assertEquals(0, RunRegressionTestsTest.runMain(CreateDeps.class, "-help", "x"));
    assertEquals(2, RunRegressionTestsTest.runMain(CreateDeps.class, "x", "-root"));
    assertEquals(4, RunRegressionTestsTest.runMain(CreateDeps.class, "a", "b"));
    assertEquals(5, RunRegressionTestsTest.runMain(CreateDeps.class, "-root", "a", "-root", "b"));
  }

  /** Copies example/ into a temporary folder, the templates' symlink followed, and runs CreateDeps on it. */
  private Path generateExample() throws Exception {
    Path src = new File("example").toPath();
    Path root = tmp.getRoot().toPath();
    try (Stream<Path> paths = Files.walk(src, FileVisitOption.FOLLOW_LINKS)) {
      Iterator<Path> iter = paths.iterator();
      while (iter.hasNext()) {
        Path p = iter.next();
        // The path is converted to a string before resolving, so it maps the same place under the
        // temp root. The source root itself relativizes to an empty path and resolves to root,
        // which already exists, so createDirectories does nothing there. Files.copy fails if a
        // target already exists, which the fresh folder rules out.
        Path dest = root.resolve(src.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(dest);
        } else {
          Files.copy(p, dest);
        }
      }
    }
    // The generated files are written as a side effect of the constructor; the tests only read
    // them afterwards.
    new CreateDeps(root.toString());
    return root;
  }

  private static String read(Path p) throws Exception {
    return Files.readString(p);
  }

  @Test
  public void generatesTheRepositoryBuildFiles() throws Exception {
    Path root = generateExample();
    String build = read(root.resolve("build.xml"));
    assertTrue(build, build.contains(
        "<target name='greeting-debug' depends='init-debug-all,text-debug'"));
    assertTrue(build, build.contains("<srcfiles file=\"${path.build}/build-text.ts\" />"));
    assertTrue(build, build.matches("(?s).*<target name='clean' depends='[^']*hello-clean.*"));
    // Neither an escaped dollar nor a doubled percent sign may be left over in the generated
    // build.
    assertFalse(build, build.contains("\\$"));
    assertFalse(build, build.contains("%%"));

    String incdirs = read(root.resolve("greeting/incdirs.xant"));
    assertTrue(incdirs, incdirs.contains("<dirset dir='${basedir}/../dist' includes='text/inc' />"));
    String libs = read(root.resolve("hello/libs.xant"));
    assertTrue(libs, libs.contains("<libset dir='${basedir}/../dist/text/lib/"));
    // In hello's library list, greeting must come before text; the assertion compares the two
    // offsets.
    assertTrue(libs, libs.indexOf("libs='greeting'") < libs.indexOf("libs='text'"));

    String doxy = read(root.resolve("greeting/doxy.cfg"));
    // The expected path is built with File.separator, matching how the doxygen config path is
    // expected to be written on the host.
    assertTrue(doxy, doxy.contains("../dist" + File.separator + "greeting" + File.separator + "apidocs"));
    assertTrue(read(root.resolve("banner/build.xml")).contains("<project name=\"banner\""));
    // banner, a plain-Java example, gets its own build.xml but no libs.xant.
    assertFalse(Files.exists(root.resolve("banner/libs.xant")));
  }

  /**
   * The array holds five fixed entries before the targets. These put the cpptasks jar and this
   * project's compiled classes on ant's library path.
   */
  private static String ant(Path dir, String... targets) throws Exception {
    String[] cmd = new String[targets.length + 5];
    cmd[0] = "ant";
    cmd[1] = "-lib";
    cmd[2] = "/usr/share/java/ant-contrib-cpptasks.jar";
    cmd[3] = "-lib";
    cmd[4] = new File("target/classes").getAbsolutePath();
    System.arraycopy(targets, 0, cmd, 5, targets.length);
    // stderr is merged into stdout and read to the end before waitFor, so a full pipe cannot stall
    // ant. A nonzero exit fails the test with the whole output as its message.
    Process proc = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    String out = new String(proc.getInputStream().readAllBytes());
    assertEquals(out, 0, proc.waitFor());
    return out;
  }

  @Test
  public void generatedBuildBuildsTestsDocumentsAndCleans() throws Exception {
    Path root = generateExample();
    ant(root, "debug");
    BuildConfiguration conf = new BuildConfiguration();
    // The platform name comes from the configuration the generator wrote, and it forms part of the
    // binary's output directory.
    conf.load(root.resolve("ant/conf/build.conf").toFile());
    Path hello = root.resolve("dist/hello/bin/" + conf.getPlatform() + "/hello");
    Process proc = new ProcessBuilder(hello.toString()).start();
    assertEquals("Hello, world!\n", new String(proc.getInputStream().readAllBytes()));

    String tests = ant(root, "runtests");
    // The output must report exactly one test run and none failed.
    assertTrue(tests, tests.matches("(?s).*Tests run:\\s+1\n.*Tests failed:\\s+0\n.*"));

    ant(root, "apidocs");
    assertTrue(Files.exists(root.resolve("dist/greeting/apidocs/html/index.html")));

    ant(root, "clean");
    for (String target : new String[] { "text", "greeting", "hello" }) {
      assertFalse(target, Files.exists(root.resolve("dist/" + target)));
      assertFalse(target, Files.exists(root.resolve("build/" + target)));
    }
  }
}
