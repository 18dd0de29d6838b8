/*
 * Tests the RunRegressionTests runner and provides runMain, a helper shared with CreateDepsTest.
 * runMain starts a class's main in a child JVM with this test's class path and returns only the
 * exit code. The runner test writes small ant files into a temporary folder and captures
 * System.out while the runner runs. It then checks the run, succeeded and failed counts in the
 * printed summary.
 */
package edu.nornedor.cudb.buildcmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunRegressionTestsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs a class's main in a child java process with this test's class path; returns its exit code. */
  static int runMain(Class mainClass, String... args) throws Exception {
    String[] cmd = new String[args.length + 4];
    // Uses the same JVM installation as the running test, not whatever java is on the PATH.
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = mainClass.getName();
    System.arraycopy(args, 0, cmd, 4, args.length);
    // Both streams are discarded, so the child cannot block on a full pipe.
    return new ProcessBuilder(cmd).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
  }

  /**
   * The 60-second timeout turns a hang, such as one caused by the large verbose output, into a
   * failure.
   */
  @Test(timeout = 60000)
  public void runsEachAntFileAndCountsPassesAndFailures() throws Exception {
    File dir = tmp.getRoot();
    Files.writeString(new File(dir, "pass.ant").toPath(),
        "<project default='t'><target name='t'/></project>");
    Files.writeString(new File(dir, "fail.ant").toPath(),
        "<project default='t'><target name='t'><fail/></target></project>");
    // Prints far more than a pipe buffer holds; the runner must still finish.
    Files.writeString(new File(dir, "verbose.ant").toPath(),
        "<project default='t'><target name='t'><exec executable='seq' failonerror='true'>"
        + "<arg value='20000'/></exec></target></project>");
    // notes.xml would fail if run, but the counts below expect 3 runs, 2 passes and 1 failure.
    // That means only the three .ant files are to be run.
    Files.writeString(new File(dir, "notes.xml").toPath(),
        "<project default='t'><target name='t'><fail/></target></project>");

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream oldOut = System.out;
    // Autoflush is on so that everything printed reaches the buffer. The finally block restores
    // the real stream even if run throws.
    System.setOut(new PrintStream(out, true));
    try {
      new RunRegressionTests().run(dir);
    } finally {
      System.setOut(oldOut);
    }
    String summary = out.toString();
    assertTrue(summary, summary.matches("(?s).*Tests run:\\s+3\n.*"));
    // The regex accepts both the "succeded" and "succeeded" spellings.
    assertTrue(summary, summary.matches("(?s).*Tests succe+ded:\\s+2\n.*"));
    assertTrue(summary, summary.matches("(?s).*Tests failed:\\s+1\n.*"));
  }

  @Test
  public void wrongArgumentCountExitsWithOne() throws Exception {
    assertEquals(1, runMain(RunRegressionTests.class));
    // Both no arguments and two arguments must exit with 1.
    assertEquals(1, runMain(RunRegressionTests.class, "a", "b"));
  }
}
