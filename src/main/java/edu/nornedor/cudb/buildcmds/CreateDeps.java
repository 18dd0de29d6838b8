package edu.nornedor.cudb.buildcmds;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Generates the ant build files for a repository from ant/conf/build.conf. It writes a top-level
 * build.xml with per-target and master targets, and in each target directory a build.xml,
 * incdirs.xant, libs.xant and, for libraries and jars, doxy.cfg.
 */
public class CreateDeps
{
    private File repRootDir;
    private File antDir;
    private File confDir;
    File confFile;
    BuildConfiguration buildConf;

    /**
     * All output is written during construction. Any exception from load or a generator leaves the
     * files written so far in place.
     */
    public CreateDeps(String rootDir) throws Exception
    {
        repRootDir = new File(rootDir);
        antDir = new File(repRootDir, "ant");
        confDir = new File(antDir, "conf");
        confFile = new File(confDir, "build.conf");
        
        // Every generator below reads buildConf, so loading must come first.
        buildConf = new BuildConfiguration();
        buildConf.load(confFile);

        generateBuildXml();
        generateCcArgFiles();
        generateTargetBuildXmlFiles();
        generateTargetDoxyCfgFiles();
    }

    
    /**
     * Prints the usage info to stderr.
     */
    public static void printUsage()
    {
        System.err.println(
            "USAGE:java " + CreateDeps.class.getName() + "<options>");
        System.err.println();
        System.err.println("Options:");
        System.err.println("-help             this info");
        System.err.println(
            "-root directory   the path to the repository directory ");
    }


    /**
     * Prints an error message and exits.
     */
    public static void error(String message, int errorCode, boolean showUsage)
    {
        System.err.println(CreateDeps.class.getName() + ":" + message);
        if (showUsage)
            printUsage();
        System.exit(errorCode);
    }

    /**
     * Exit codes are 0 for -help, 1 for fewer than two arguments, 2 for -root without a value, 4
     * when -root is absent and 5 for a repeated -root. Unrecognized arguments are skipped.
     */
    public static void main(String[] args) throws Exception
    {
        // Checked before -help, so a lone -help ends with code 1.
        if (args.length < 2)
            error("Invalid number of arguments", 1, true);

        if (args[0].equals("-help"))
        {
            printUsage();
            System.exit(0);
        } // if
        
        String repRoot = null;
        
        int argsNum = args.length;
        for (int argIdx = 0; argIdx < argsNum; argIdx++)
        {
            if (args[argIdx].equals("-root"))
            {
                if (argIdx + 1 == argsNum)
                    error("directory expected", 2, true);
                else if (repRoot != null)
                    error("duplicate -root", 5, false);
                // The pre-increment consumes the value, so the loop does not reread it as an
                // option.
                repRoot = args[++argIdx];
            } // if - analyzing the -root argument
        } // for - all the arguments
        
        if (repRoot == null)
            error("-root option expected", 4, true);

        new CreateDeps(repRoot);
    } // main

    
    /**
     * Assumes the buildConf fiels of CreateDeps has already been loaded from
     * the XML file.
     */
    private void generateBuildXml() throws IOException
    {
	// We will accumulate the sequence of targets in sout.
	StringWriter sout = new StringWriter();
	// Targets are buffered in memory because they are substituted as one block into the template's
	// Targets variable.
	PrintWriter out = new PrintWriter(sout);

	// Generate the targets first.
	Set localLibs = buildConf.getLocalLibsSet();
	Map localLibsMap = buildConf.getLocalLibs();
	// Per-target blocks are written first, then the master targets that depend on them.
	Iterator llibIter = localLibs.iterator();
	while (llibIter.hasNext())
	{
	    String llibName = (String) llibIter.next();
	    LibraryConfiguration llibConf =
		(LibraryConfiguration) localLibsMap.get(llibName);
	    genLibraryTargets(llibConf, out);
	}

	Set localExes = buildConf.getLocalExesSet();
	Map localExesMap = buildConf.getLocalExes();
	Iterator lexeIter = localExes.iterator();
	while (lexeIter.hasNext())
	{
	    String lexeName = (String) lexeIter.next();
	    ExecutableConfiguration lexeConf =
		(ExecutableConfiguration) localExesMap.get(lexeName);
	    genExecutableTargets(lexeConf, out);
	}

	// Generate the master target that builds the release version.
	String relLibDeps =
	    Utilities.getNameList(buildConf.localLibsSet.iterator(), "",
				  "-release");
	String relExeDeps =
	    Utilities.getNameList(buildConf.localExesSet.iterator(), "",
				  "-release");
	// The two lists are joined with a comma only when both are non-empty, so an empty side adds no
	// stray comma.
	StringBuffer releaseDeps = new StringBuffer();
	if (relLibDeps.length() > 0)
	    releaseDeps.append(relLibDeps);
	if (relExeDeps.length() > 0)
	{
	    if (releaseDeps.length() > 0)
		releaseDeps.append(',');
	    releaseDeps.append(relExeDeps);
	}
	
	genMasterTarget("release", "init-release-all", releaseDeps.toString(),
			"builds all targets without debug information and " +
			"with optimizations", out);

	// Generate the master target that builds the debug version.
	String debLibDeps =
	    Utilities.getNameList(buildConf.localLibsSet.iterator(), "",
				  "-debug");
	String debExeDeps =
	    Utilities.getNameList(buildConf.localExesSet.iterator(), "",
				  "-debug");
	StringBuffer debugDeps = new StringBuffer();
	if (debLibDeps.length() > 0)
	    debugDeps.append(debLibDeps);
	if (debExeDeps.length() > 0)
	{
	    if (debugDeps.length() > 0)
		debugDeps.append(',');
	    debugDeps.append(debExeDeps);
	}
	
	genMasterTarget("debug", "init-debug-all", debugDeps.toString(),
			"builds all targets with debug information", out);

	// Generate the master target that cleans the old files.
	String cleanLibDeps =
	    Utilities.getNameList(buildConf.localLibsSet.iterator(), "",
				  "-clean");
	String cleanExeDeps =
	    Utilities.getNameList(buildConf.localExesSet.iterator(), "",
				  "-clean");
	StringBuffer cleanDeps = new StringBuffer(cleanLibDeps);
	if (cleanLibDeps.length() > 0 && cleanExeDeps.length() > 0)
	    cleanDeps.append(',');
	cleanDeps.append(cleanExeDeps);
	genMasterTarget("clean", "init-all", cleanDeps.toString(),
			"removes all generated files", out);

	// Generate the master target that runs the regression tests.
	String runtestsLibDeps =
	    Utilities.getNameList(buildConf.localLibsSet.iterator(), "",
				  "-runtests");
	StringBuffer runtestsDeps = new StringBuffer();
	if (runtestsLibDeps.length() > 0)
	    runtestsDeps.append(runtestsLibDeps);

	genMasterTarget("runtests", "init-all", runtestsDeps.toString(),
			"builds all targets with debug information and runs " +
			"all regression tests", out);

	// Generate the master target that generates the API documentation.
	String apidocsLibDeps =
	    Utilities.getNameList(buildConf.localLibsSet.iterator(), "",
				  "-apidocs");
	StringBuffer apidocsDeps = new StringBuffer();
	if (apidocsLibDeps.length() > 0)
	    apidocsDeps.append(apidocsLibDeps);

	genMasterTarget("apidocs", "init-all", apidocsDeps.toString(),
			"builds all targets and generates API documentation",
			out);
	
	// Closing flushes the PrintWriter into sout before its buffer is read.
	out.close();

	// Generate the build.xml file.
	HashMap varVals = new HashMap();
	varVals.put("Targets", sout.getBuffer().toString());
	// Relative to the repository root, where build.xml is written.
	varVals.put("ConfFile", "ant/conf/build.conf");
	varVals.put("RepName", buildConf.getName());
	
	TemplateExpander te = new TemplateExpander();
	File buildXmlTempl = new File(repRootDir, "ant/templates/main-build.xml");
	File buildXml = new File(repRootDir, "build.xml");
	
	te.expandFile(varVals, buildXmlTempl, buildXml);
    } // method generateBuildXml()
    
    /**
     * Writes a target with no body that only depends on others. For example, "clean", "init-all"
     * and "a-clean,b-clean" give <target name='clean' depends='init-all,a-clean,b-clean'
     * description='...' />. The comma is written only when both parts are non-empty. Values go
     * unescaped into single-quoted attributes, so none may contain a quote.
     */
    private static void genMasterTarget(String name,
					String fixedDeps,
					String additionalDeps,
					String description,
					PrintWriter out)
    {
	out.println();
	out.print("\t\t<target name='" + name + "' depends='" + fixedDeps);
	if (additionalDeps.length() > 0)
	{
	    if (fixedDeps.length() > 0)
		out.print(",");
	    out.print(additionalDeps);
	}
	out.println("' description='" + description + "' />");
    } // genMasterTarget

    /**
     * Emits the -release, -debug, -runtests, -clean and -apidocs targets. Only the two build
     * targets get the timestamp check.
     */
    private static void genLibraryTargets(LibraryConfiguration libConf,
					  PrintWriter out)
    {
	String libName = libConf.getName();
	
	// Generate the target that builds the release.
	genLibraryTarget(libConf, "init-release-all", "-release",
			 "builds the release version of the " +
			 libName + " library", true, out);

	// Generate the target that builds the debug version.
	genLibraryTarget(libConf, "init-debug-all", "-debug",
			 "builds the debug version of the " +
			 libName + " library", true, out);

	// Generate the target that runs the regression tests.
	genLibraryTarget(libConf, "init-all", "-runtests",
			 "runs the regression tests for the " +
			 libName + " library", false, out);
	
	// Generate the target that cleans the old files.
	genLibraryTarget(libConf, "init-all", "-clean",
			 "deletes the files generated from the " +
			 libName + " library", false, out);

	// Generate the target that generates the API documentation.
	genLibraryTarget(libConf, "init-all", "-apidocs",
			 "generates API documentation for the " +
			 libName + " library", false, out);
    } // genLibraryTargets

    
    /**
     * Executables get only -release, -debug and -clean, which is why the master runtests and
     * apidocs targets list library names alone.
     */
    private static void genExecutableTargets(ExecutableConfiguration exeConf,
					     PrintWriter out)
    {
	String exeName = exeConf.getName();
	
	// Generate the target that builds the release.
	genLibraryTarget(exeConf, "init-release-all", "-release",
			 "builds the release version of the " +
			 exeName + " executable", true, out);

	// Generate the target that builds the debug version.
	genLibraryTarget(exeConf, "init-debug-all", "-debug",
			 "builds the debug version of the " +
			 exeName + " executable", true, out);

	// Generate the target that cleans the old files.
	genLibraryTarget(exeConf, "init-all", "-clean",
			 "deletes the files generated from the " +
			 exeName + " executable", false, out);
    } // genExecutableTargets

    
    /**
     * Generates an ant target of the form
     *    libName + targetType
     * that checks the timestamps of all the dependencies and compares them with
     * the timestamp of the last build of the library and build the library only
     * if one of the dependencies has a newer timestamp.
     */
    private static void genLibraryTarget(LibExeConfiguration libConf,
					 String fixedDeps,
					 String targetType,
					 String description,
					 boolean doDeps,
					 PrintWriter out)
    {
	// Each local dependency adds a depends entry with the same suffix and a timestamp file to
	// check. For example, library b with local deps {a}, suffix -debug and fixed deps
	// init-debug-all gives name 'b-debug', depends 'init-debug-all,a-debug' and a check of
	// build-a.ts against build-b.ts. The order follows HashSet iteration, not the order in
	// build.conf.
	Iterator deps = libConf.localDeps.iterator();
	StringBuffer fullDepsList = new StringBuffer(fixedDeps);
	StringBuffer depsList = new StringBuffer();
	StringBuffer depsTsList = new StringBuffer("");
	boolean firstDep = true;
	while (deps.hasNext())
	{
	    String depName = (String) deps.next();
	    if (!firstDep)
	    {
		depsList.append(',');
		depsTsList.append("\n");
	    } // if - non-first dep
	    else
		firstDep = false;
	    depsList.append(depName);
	    depsList.append(targetType);
		
	    depsTsList.append("\t\t\t\t\t<srcfiles file=\"${path.build}/build-");
	    depsTsList.append(depName);
	    depsTsList.append(".ts\" />");
	} // while - for each dependency
	
	// Assemble the dependency target list, which
	// consists first of the fixed dependencies and
	// then of the local dependencies, but only if they
	// are non-empty.
	if (fixedDeps.length() > 0 && depsList.length() > 0)
	    fullDepsList.append(',');
	fullDepsList.append(depsList.toString());

	String libName = libConf.getName();
	
	out.println();
	out.print("\t\t<target name='" + libName + targetType +
		  "' depends='" + fullDepsList.toString());
	out.println("' description='" + description + "' >");
	// With no timestamps to compare (no local deps, or doDeps false), the sub-build always runs.
	if (doDeps && depsTsList.length() > 0)
	{
	    out.println("\t\t\t<if>");
	    out.println("\t\t\t\t<not><uptodate targetfile='${path.build}/build-" +
			libName + ".ts' >");
	    out.println(depsTsList.toString());
	    out.println("\t\t\t\t</uptodate></not>");
	    // The sub-build runs only when some dependency's build-<dep>.ts is newer than this
	    // target's build-<name>.ts. The target's name is used as its subdirectory here.
	    out.println("\t\t\t\t<then><ant dir='" + libName + "' target='" +
			targetType + "' inheritAll='true' " +
			"inheritRefs='true' /></then>");
	    out.println("\t\t\t</if>");
	} // if
	else
	    out.println("\t\t\t<ant dir='" + libName + "' target='" +
			targetType + "' inheritAll='true' " +
			"inheritRefs='true' />");
	out.println("\t\t</target>");
    } // genLibraryTarget
    
    /**
     * Creates incdirs.xant and libs.xant files in each target directory, which
     * contain the paths of the include directories and of the libraries the
     * target depends on.  Their contents are embedded into the target build.xml
     * files.
     * Returns silently if successful.  In case of errors, throws the describing
     * Exception.
     *
     * Pre conditions:
     *   - buildConf has been already filled from the build.conf file
     *
     * Post conditions:
     *    - incdirs.xant and libs.xant files have been created in all the target
     * directories
     */
    private void generateCcArgFiles() throws IOException
    {
	// Executables get these files too, but jars do not.
	Map localLibs = buildConf.getLocalLibs();
	Set llibsKeys = localLibs.keySet();
	Iterator llibsKeysIter = llibsKeys.iterator();
	while (llibsKeysIter.hasNext())
	{
	    String libName = (String) llibsKeysIter.next();
	    LibraryConfiguration libConf =
		(LibraryConfiguration) buildConf.localLibs.get(libName);
	    generateTargetCcArgFiles(libConf);
	}

	Map localExes = buildConf.getLocalExes();
	Set lexesKeys = localExes.keySet();
	Iterator lexesKeysIter = lexesKeys.iterator();
	while (lexesKeysIter.hasNext())
	{
	    String exeName = (String) lexesKeysIter.next();
	    ExecutableConfiguration exeConf =
		(ExecutableConfiguration) buildConf.localExes.get(exeName);
	    generateTargetCcArgFiles(exeConf);
	}
    } // method generateCcArgFiles()

    /**
     * Creates build.xml files in all target directories.
     * Returns silently if successful.  In case of errors, throws the describing
     * Exception.
     *
     * Pre conditions:
     *   - buildConf has been already filled from the build.conf file
     *
     * Post conditions:
     *    - build.xml files have been created in all the target directories
     */
    private void generateTargetBuildXmlFiles() throws IOException
    {
	Map localLibs = buildConf.getLocalLibs();
	Set llibsKeys = localLibs.keySet();
	Iterator llibsKeysIter = llibsKeys.iterator();
	while (llibsKeysIter.hasNext())
	{
	    String libName = (String) llibsKeysIter.next();
	    LibraryConfiguration libConf =
		(LibraryConfiguration) buildConf.localLibs.get(libName);
	    generateLibraryBuildXml(libConf);
	}

	Map localExes = buildConf.getLocalExes();
	Set lexesKeys = localExes.keySet();
	Iterator lexesKeysIter = lexesKeys.iterator();
	while (lexesKeysIter.hasNext())
	{
	    String exeName = (String) lexesKeysIter.next();
	    ExecutableConfiguration exeConf =
		(ExecutableConfiguration) buildConf.localExes.get(exeName);
	    generateExecutableBuildXml(exeConf);
	}

	// Jars get a build.xml but no incdirs.xant or libs.xant.
	Map localJars = buildConf.getLocalJars();
	Set ljarsKeys = localJars.keySet();
	Iterator ljarsKeysIter = ljarsKeys.iterator();
	while (ljarsKeysIter.hasNext())
	{
	    String jarName = (String) ljarsKeysIter.next();
	    JarConfiguration jarConf =
		(JarConfiguration) buildConf.localJars.get(jarName);
	    generateJarBuildXml(jarConf);
	}
    } // method generateTargetBuildXmlFiles()

    private void generateLibraryBuildXml(LibraryConfiguration libConf)
	throws IOException
    {
	String libDirName = libConf.getDir();
	File libDir = new File(repRootDir, libDirName);
	File buildXml = new File(libDir, "build.xml");
	File buildXmlTemplDir = new File(repRootDir, "ant/templates");
	File buildXmlTempl = new File(buildXmlTemplDir, "lib-build.xml");
	TemplateExpander te = new TemplateExpander();
	HashMap vars = new HashMap();
	vars.put("LibName", libConf.getName());
	
	te.expandFile(vars, buildXmlTempl, buildXml);
    } // method generateLibraryBuildXml()

    private void generateExecutableBuildXml(ExecutableConfiguration exeConf)
	throws IOException
    {
	String exeDirName = exeConf.getDir();
	String exeName = exeConf.getName();
	File exeDir = new File(repRootDir, exeDirName);
	File buildXml = new File(exeDir, "build.xml");
	File buildXmlTemplDir = new File(repRootDir, "ant/templates");
	File buildXmlTempl = new File(buildXmlTemplDir, "exe-build.xml");
	TemplateExpander te = new TemplateExpander();
	HashMap vars = new HashMap();
	vars.put("ExeName", exeName);
	
	te.expandFile(vars, buildXmlTempl, buildXml);
    } // method generateExecutableBuildXml()
    
    private void generateJarBuildXml(JarConfiguration jarConf)
	throws IOException
    {
	String jarDirName = jarConf.getDir();
	String jarName = jarConf.getName();
	File jarDir = new File(repRootDir, jarDirName);
	File buildXml = new File(jarDir, "build.xml");
	File buildXmlTemplDir = new File(repRootDir, "ant/templates");
	File buildXmlTempl = new File(buildXmlTemplDir, "jar-build.xml");
	TemplateExpander te = new TemplateExpander();
	HashMap vars = new HashMap();
	vars.put("JarName", jarName);
	
	te.expandFile(vars, buildXmlTempl, buildXml);
    } // method generateJarBuildXml()
    
    /**
     * Generates the incdirs.xant and libs.xant files.
     */
    private void generateTargetCcArgFiles(LibExeConfiguration conf)
	throws IOException
    {
	String targetDirName = conf.getDir();
	File targetDir = new File(repRootDir, targetDirName);
	String distribPath = buildConf.getPath("distrib");
	String extlibPath = buildConf.getPath("extlib");
	String platform = buildConf.getPlatform();
	    
	// Generate the include paths.
	String localIncDirsArgs =
	    Utilities.getNameList(conf.localDeps.iterator(), "", "/inc");
	String extIncDirsArgs =
	    Utilities.getNameList(conf.extDeps.iterator(), "", "/inc");
	// Overwrites any existing file. The comment line is always written, so the file is never empty
	// even with no dependencies.
	PrintWriter incDirOut =
	    new PrintWriter(new FileWriter(new File(targetDir, "incdirs.xant")));
	incDirOut.println("<!-- includepaths for the cc task follow -->");
	// The includepath element is written only when there is at least one include directory.
	if (localIncDirsArgs.length() > 0 || extIncDirsArgs.length() > 0)
	{
	    incDirOut.println("<includepath>");
	    if (localIncDirsArgs.length() > 0)
		incDirOut.println("<dirset dir='${basedir}/../" + distribPath +
				  "' includes='" + localIncDirsArgs + "' />");
	    if (extIncDirsArgs.length() > 0)
		incDirOut.println("<dirset dir='${basedir}/../" +
				  extlibPath + "' includes='" + extIncDirsArgs + "' />");
	    incDirOut.println("</includepath>");
	} // if - include is necessary
	incDirOut.close();

	// Generate the libsets paths.
	PrintWriter libArgsOut =
	    new PrintWriter(new FileWriter(new File(targetDir, "libs.xant")));
	libArgsOut.println("<!-- libsets for the cc task follow -->");
	Iterator llibsIter = conf.localDeps.iterator();
	while (llibsIter.hasNext())
	{
	    String depName = (String) llibsIter.next();
	    // For example, distrib path "dist", platform "x86" and dep "a" give <libset
	    // dir='${basedir}/../dist/a/lib/x86' libs='a' />. Paths are relative to the parent of the
	    // target directory.
	    libArgsOut.println("<libset dir='${basedir}/../" + distribPath + "/" +
			       depName + "/lib/" + platform +
			       "' libs='" + depName + "' />\n");
	} // while - for each local dependency
	Iterator elibsIter = conf.extDeps.iterator();
	while (elibsIter.hasNext())
	{
	    String depName = (String) elibsIter.next();
	    libArgsOut.println("<libset dir='${basedir}/../" + extlibPath + "/" +
			       depName + "/lib/" + platform +
			       "' libs='" + depName + "' />\n");
	} // while - for each external dependency
	libArgsOut.close();
    } // method generateTargetCcArgFiles()


    /**
     * Creates doxy.cfg files in the directories of all the local libraries and
     * jars.  doxy.cfg files tell doxygen how to generate the API documentation
     * for each target.
     *
     * Pre conditions:
     *   - buildConf has been already filled from the build.conf file
     * Post conditions:
     *   - doxy.cfg files have been created in the directories of all the local
     *     libraries and jars
     */
    private void generateTargetDoxyCfgFiles() throws IOException
    {
	// Only libraries and jars get a doxy.cfg, and executables do not.
	Map localLibs = buildConf.getLocalLibs();
	Set llibsKeys = localLibs.keySet();
	Iterator llibsKeysIter = llibsKeys.iterator();
	while (llibsKeysIter.hasNext())
	{
	    String libName = (String) llibsKeysIter.next();
	    LibraryConfiguration libConf =
		(LibraryConfiguration) buildConf.localLibs.get(libName);
	    generateDoxyCfg(libConf);
	}

	Map localJars = buildConf.getLocalJars();
	Set ljarsKeys = localJars.keySet();
	Iterator ljarsKeysIter = ljarsKeys.iterator();
	while (ljarsKeysIter.hasNext())
	{
	    String jarName = (String) ljarsKeysIter.next();
	    JarConfiguration jarConf =
		(JarConfiguration) buildConf.localJars.get(jarName);
	    generateDoxyCfg(jarConf);
	}
    } // method generateTargetDoxyCfgFiles()


    private void generateDoxyCfg(LibExeConfiguration conf) throws IOException
    {
	String targetDirName = conf.getDir();
	String targetName = conf.getName();
	File targetDir = new File(repRootDir, targetDirName);
	File doxyCfg = new File(targetDir, "doxy.cfg");
	File doxyCfgTemplDir = new File(repRootDir, "ant/templates");
	File doxyCfgTempl = new File(doxyCfgTemplDir, "doxy.cfg");
	TemplateExpander te = new TemplateExpander();
	
	HashMap vars = new HashMap();
	String distribDirName = buildConf.getPath("distrib");
	String apidocsDirName = buildConf.getPath("apidocs");
	vars.put("RepName", buildConf.getName());
	vars.put("TargetName", targetName);
	vars.put("DistribDir", distribDirName);
	vars.put("ApidocsDir", apidocsDirName);
	// For example, distrib "dist", target "b" and apidocs "api" give dist/b/api, with
	// File.separator between the parts.
	vars.put("ApidocsFullDir", distribDirName + File.separator +
		 targetName + File.separator + apidocsDirName);

	te.expandFile(vars, doxyCfgTempl, doxyCfg);
    } // method generateDoxyCfg()
} // class CreateDeps
