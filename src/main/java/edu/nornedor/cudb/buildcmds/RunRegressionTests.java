package edu.nornedor.cudb.buildcmds;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs every ".ant" file in one directory through ant and counts passes and failures.
 */
public class RunRegressionTests {

  private int passedNum = 0;
  private int failedNum = 0;

  /**
   * A test passes only if ant exits with status 0; its captured output does not affect the result.
   */
  private void runTest(File testFile)
      throws IOException {
    File testDir = testFile.getParentFile();
    String testFName = testFile.getName();

    // The file is passed by bare name as the build file (-f), so ant must run with the file's
    // directory as its working directory.
    String[] cmdArgs = { "ant", "-f", testFName };
    // stderr goes into stdout, so reading one pipe to its end drains everything ant writes.
    Process proc = new ProcessBuilder(cmdArgs).directory(testDir).redirectErrorStream(true).start();
    BufferedReader errIns =
        new BufferedReader(new InputStreamReader(proc.getErrorStream()));
    BufferedReader outIns =
        new BufferedReader(new InputStreamReader(proc.getInputStream()));

    String errLn = null;
    StringBuffer errBuf = new StringBuffer();
    while ((errLn = errIns.readLine()) != null) {
      errBuf.append(errLn);
      errBuf.append("\n");
    }

    String outLn = null;
    StringBuffer outBuf = new StringBuffer();
    while ((outLn = outIns.readLine()) != null) {
      outBuf.append(outLn);
      outBuf.append("\n");
    }
    errIns.close();
    outIns.close();
    proc.getOutputStream().close();

    // Wait only after the output is read: a full pipe would otherwise block ant for good.
    try {
      proc.waitFor();
    } catch (InterruptedException ie) {
      // We don't expect to be interrupted
      // It's safe to ignore this
    }

    if(proc.exitValue() == 0) {
      passedNum++;
    } else {
      failedNum++;
    }
  }
  public void run(File testDir)
      throws IOException {
    // listFiles gives no fixed order, so tests may run in a different order on each platform.
    File[] testFiles = testDir.listFiles(new TestFilesFilter());
    if (testFiles == null) {
      throw new IOException(testDir + " is not a readable directory");
    }
    int testsNum = testFiles.length;

    // The counters are fields, so calling run twice adds to the earlier totals.
    for (int testIdx = 0; testIdx < testsNum; testIdx++) {
      runTest(testFiles[testIdx]);
    }

    // Print summary.
    System.out.println();
    System.out.println("Regression Tests Summary");
    System.out.println("========================");
    System.out.println("Tests run:        " + (failedNum + passedNum));
    System.out.println("Tests succeeeded: " + passedNum);
    System.out.println("Tests failed:     " + failedNum);
  }

  public static void printUsage() {
    System.err.println("Usage: " + RunRegressionTests.class.getName() +
                       " test-dir");
  }

  public static void main(String[] args)
      throws IOException {
    if (args.length != 1) {
      System.err.println("Invalid number of arguments");
      printUsage();
      // Exit status 1 tells the calling build that the arguments were wrong.
      System.exit(1);
    }

    File testDir = new File(args[0]);

    RunRegressionTests rrt = new RunRegressionTests();
    rrt.run(testDir);
  }
}
