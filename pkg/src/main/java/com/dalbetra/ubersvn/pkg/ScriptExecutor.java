package com.dalbetra.ubersvn.pkg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;

/**
 * Executes necessary command line processes in the scripts directory.
 */
public class ScriptExecutor {

  /** Time out to wait for process completion */
  private static final int EXEC_TIMEOUT = 2 * 60 * 1000;

  // -------------- private methods ---------------
  /**
   * Method to get the current directory path in which the installed product is
   * located.
   * 
   * @return current directory path, or an empty string if it cannot be resolved
   */
  private String getHomePath() {
    String homePath = "";
    File tmp = new File(".");
    try {
      homePath = tmp.getCanonicalPath();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return homePath;
  }

  // -------------- scriptlet executions ------------------

  /**
   * Starts/stops/restarts the Apache httpd process using the supplied action
   * string. Executes the httpdserverctl command appended with the supplied
   * action, or the "net" command for the service on Windows.
   * 
   * <p>
   * For example, if "stop" is supplied as the action then httpdserverctl is
   * called using bin/httpdserverctl stop
   * 
   * @param action the action to append to the call to httpdserverctl
   * @throws UpdateException on execution failure
   */
  public synchronized void apache(String action) throws UpdateException {
    List<String> args = new ArrayList<String>();
    if (isWindows()) {
      args.add("net");
      args.add(action);
      args.add("WANdiscouberSVNSubversionServer");
    } else {
      args.add("bin" + File.separator + "httpdserverctl");
      args.add(action);
    }
    try {
      runExternalProcess(args, getHomePath());
    } catch (Exception e) {
      throw new UpdateException("Unable to " + action + " Apache: "
          + e.getMessage(), e);
    }
  }

  /**
   * Starts/stops/restarts the Tomcat process using the supplied action string.
   * Executes the ubersvncontrol command appended with the supplied action, or
   * the "net" command for the service on Windows.
   * 
   * <p>
   * For example, if "stop" is supplied as the action then ubersvncontrol is
   * called using bin/ubersvncontrol stop
   * 
   * @param action the action to append to the call to ubersvncontrol
   * @throws UpdateException on execution failure
   */
  public synchronized void tomcat(String action) throws UpdateException {
    List<String> args = new ArrayList<String>();
    if (isWindows()) {
      args.add("net");
      args.add(action);
      args.add("uberSVNportal");
    } else {
      args.add("bin" + File.separator + "ubersvncontrol");
      args.add(action);
    }
    try {
      runExternalProcess(args, getHomePath());
      if (isWindows()) {
        try {
          Thread.sleep(60 * 1000);
        } catch (InterruptedException e) {
          // Do nothing, this is not real-time
        }
      }
      if (isWindows()) {
        try {
          Thread.sleep(60 * 1000);
        } catch (InterruptedException e) {
          // Do nothing, this is not real-time
        }
      }
    } catch (Exception e) {
      throw new UpdateException("Unable to " + action + " Tomcat: "
          + e.getMessage(), e);
    }

  }

  /**
   * Executes the supplied scriptlet, if the executable file is not found
   * in the scripts directory, nothing will be run.
   * 
   * @param scriptlet name of scriptlet to run
   * @param dir the directory containing the scripts directory
   * @throws UpdateException on scriptlet execution failure
   */
  public synchronized void scriptlet(String scriptlet, String dir)
      throws UpdateException {
    List<String> args = new ArrayList<String>();
    File script = null;
    if (isWindows()) {
      script = new File(dir + File.separator + "scripts" + File.separator
          + scriptlet + ".bat");
    } else {
      script = new File(dir + File.separator + "scripts" + File.separator
          + scriptlet + ".sh");
    }
    if (script.isFile()) {
      script.setExecutable(true);
      System.out.println("Executing " + scriptlet + " scriptlet.");
      args.add(script.getAbsolutePath());
      try {
        runExternalProcess(args, getHomePath());
      } catch (Exception e) {
        throw new UpdateException("Unable to execute " + scriptlet + " scriptlet: " + e.getMessage(), e);
      }
      System.out.println("Finished " + scriptlet + " scriptlet.");
    } else {
      System.out.println("Skipping " + scriptlet + " scriptlet.");
    }
  }

  /**
   * Creates a symbolic link between the directories and or files defined in the
   * target and link supplied. Does nothing on Windows. If execution fails an
   * UpdateException will be thrown.
   * 
   * @param target the target of the symlink
   * @param link the link name to create
   * @throws UpdateException on execution failure
   */
  public synchronized void symlink(String target, String link)
      throws UpdateException {
    try {
      List<String> args = new ArrayList<String>();
      if (isWindows()) {
        // Intentionally empty ...
      } else {
        args.add("ln");
        args.add("-s");
        args.add("-f");
        args.add(target);
        args.add(link);
        runExternalProcess(args, getHomePath());
      }
    } catch (Exception e) {
      throw new UpdateException("Unable to create symlink: " + e.getMessage(), e);
    }
  }

  /**
   * Tests for the Windows environment, probably could be greatly improved upon.
   * 
   * @return true if Windows; false if not
   */
  private boolean isWindows() {
    if (System.getProperty("os.name").startsWith("Windows")) {
      return true;
    }
    return false;
  }

  /**
   * Executes the pkgtool with the supplied users, roles and document root.
   * 
   * @param users a List object containing the users to add in the form:
   *          name=value
   * @param roles a List object containing the user roles in the form:
   *          admin=ADMIN
   * @param docroot the document root passed to pkgtool
   * @param installdir the install directory in which to execute
   * @throws UpdateException on execution failure
   */
  public synchronized void pkgtool(List<String> users, List<String> roles,
      String docroot, String installdir) throws UpdateException {
		List<String> args = new ArrayList<String>();
		if (isWindows()) {
			args.add(installdir + File.separator + "jre" + File.separator
					+ "bin" + File.separator + "java");
			args.add("-jar");
			args.add("bin/pkgtool.jar");
		} else {
			args.add("bash");
			args.add("bin/pkgtool.sh");
			args.add("install");
		}
		if (users != null && users.size() > 0) {
			args.add("-u");
			for (String u : users) {
				args.add(u);
			}
		}
		if (roles != null && roles.size() > 0) {
			args.add("-r");
			for (String r : roles) {
				args.add(r);
			}
		}
    if (docroot != null && !docroot.equals("")) {
      args.add("-svn");
      args.add(docroot);
    }
    try {
      if (isWindows()) {
        ProcessBuilder pb = new ProcessBuilder(args);
        pb.directory(new File(installdir));
        pb.redirectErrorStream(true);
        Process pkgTool = pb.start();
        pkgTool.getInputStream().transferTo(System.out);
        pkgTool.waitFor();
        if (pkgTool.exitValue() != 0) {
          throw new Exception("Execution failure (" + pkgTool.exitValue() + ")");
        }
      } else {
        runExternalProcess(args, installdir);
      }
    } catch (Exception e) {
      throw new UpdateException("Unable to execute pkgtool: " + e.getMessage(), e);
    }
  }

  /**
   * This method takes a List of Strings and call the apache Command line
   * classes with the correct arguments.
   * 
   * @param args list of arguments
   * @param workingDir the directory in which to execute
   * @throws Exception on execution failure
   */
  private void runExternalProcess(List<String> args, String workingDir) throws Exception {
    CommandLine cmdLine = new CommandLine(args.get(0));
    for (String arg : args.subList(1, args.size())) {
      cmdLine.addArgument(arg, false);
    }

    DefaultExecutor executor = new DefaultExecutor();
    DefaultExecuteResultHandler resHandler = new DefaultExecuteResultHandler();
    ExecuteWatchdog watchdog = new ExecuteWatchdog(EXEC_TIMEOUT);

    executor.setWorkingDirectory(new File(workingDir));
    executor.setWatchdog(watchdog);

    try {
      executor.execute(cmdLine, resHandler);
      resHandler.waitFor();
    } catch (ExecuteException ee) {
      throw new Exception("Execution failure (" + ee.getExitValue() + "): "
          + ee.getMessage(), ee);
    } catch (IOException ioe) {
      throw new Exception("Execution failure: " + ioe.getMessage(), ioe);
    } catch (InterruptedException ie) {
      ie.printStackTrace();
    }

    if (executor.isFailure(resHandler.getExitValue())) {
      ExecuteException ee = resHandler.getException();
      if (ee != null) {
        throw new Exception("Execution failure (" + ee.getExitValue() + "): "
            + ee.getMessage(), ee);
      } else {
        throw new Exception("Execution failure");
      }
    }
  }

}
