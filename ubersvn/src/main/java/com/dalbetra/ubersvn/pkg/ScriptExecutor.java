package com.dalbetra.ubersvn.pkg;

import com.dalbetra.ubersvn.pkg.exception.UpdateException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;

public class ScriptExecutor 
{
	// 2 minutes = 60,000 x 2
	private static final int EXEC_TIMEOUT = 120000;
	
	private String getHomePath()
	{
		File homeDir = new File(".");
		
		try
		{
			return homeDir.getCanonicalPath();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return "";
	}
	
	/** Run Apache command.
	 * @throws UpdateException */
	public synchronized void apache(String action) throws UpdateException
	{
		List<String> cmd = new ArrayList<String>();
		
		if(isWindows())
		{
			// Something like this: net stop WANdiscouberSVNSubversionServer
			cmd.add("net");
			cmd.add(action);
			cmd.add("WANdiscouberSVNSubversionServer");
		}
		else
		{
			// Something like this: <home>/httpdserverctl start
			cmd.add(getHomePath() + File.separator + "httpdserverctl");
			cmd.add(action);
		}
		
		try
		{
			runExternalProcess(cmd);
		}
		catch(Exception e)
		{
			throw new UpdateException("Unable to " + action + " Apache: " + 
				e.getMessage(), e);
		}
	}
	
	/** Run Tomcat command 
	 * @throws UpdateException */
	public synchronized void tomcat(String action) throws UpdateException
	{
		List<String> cmd = new ArrayList<String>();
		
		if(isWindows())
		{
			// Something like this: net stop uberSVNportal
			cmd.add("net");
			cmd.add(action);
			cmd.add("uberSVNportal");
		}
		else
		{
			// Something like this: <home>/ubersvncontrol start
			cmd.add(getHomePath() + File.separator + "ubersvncontrol");
			cmd.add(action);
		}
		
		try
		{
			runExternalProcess(cmd);
		}
		catch(Exception e)
		{
			throw new UpdateException("Unable to " + action + " Tomcat: " + 
				e.getMessage(), e);
		}
	}

	/** Executes a package scriptlet, such as pre-install or post-install,
	 * if the package contains one.
	 * @param scriptlet - scriptlet name, e.g. pre-install or post-install
	 * @throws UpdateException */
	public synchronized void scriptlet(String scriptlet, String explodeDir)
		throws UpdateException
	{
		List<String> cmd = new ArrayList<String>();

		// Scriptlet is optional so test for its existence first.
		
		File scriptFile = null;
		
		if(isWindows())
		{
			scriptFile = new File(explodeDir + File.separator + "scripts" +
					File.separator + scriptlet + ".bat");
		}
		else
		{
			scriptFile = new File(explodeDir + File.separator + "scripts" +
					File.separator + scriptlet + ".sh");
		}
		
		if(scriptFile.isFile())
		{
			// Make sure the scriptlet is executable regardless of the
			// permissions stored in the tar.
			scriptFile.setExecutable(true);
			System.out.println("Executing " + scriptlet + " scriptlet.");
			cmd.add(scriptFile.getAbsolutePath());
			
			try
			{
				runExternalProcess(cmd);
			}
			catch(Exception e)
			{
				throw new UpdateException("Unable to execute " + scriptlet + 
					" scriptlet: " + e.getMessage(), e);
			}

			System.out.println("Finished " + scriptlet + " scriptlet.");
		}
		else
			System.out.println("Skipping " + scriptlet + " scriptlet.");
	}
	
	/** Create a symlink of one file to another. Note, windows ignores this.
	 * @throws UpdateException */
	public synchronized void symlink(String target, String linkName) 
		throws UpdateException
	{
		try
		{
			List<String> cmd = new ArrayList<String>();
			
			if(isWindows())
			{
				// Symlinks are not created on Windows.
			}
			else
			{
				// Something like: ln -s target-file sym-link-name
				cmd.add("ln");
				cmd.add("-s");
				cmd.add("-f"); // Force overwrite of link if it already exists.
				cmd.add(target);
				cmd.add(linkName);
				runExternalProcess(cmd);
			}
		}
		catch(Exception e)
		{
			throw new UpdateException("Unable to create symlink: " + 
				e.getMessage(), e);
		}
	}
	
	private boolean isWindows()
	{
		if(System.getProperty("os.name").startsWith("Windows"))
			return true;

		return false;
	}
	
	private void runExternalProcess(List<String> cmds) throws Exception
	{
		CommandLine cLine = new CommandLine( cmds.get(0) );

		// User parameters
		for ( String param : cmds.subList( 1, cmds.size() ) ) 
			cLine.addArgument( param, false );

		DefaultExecutor executor = new DefaultExecutor();
		DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();
		ExecuteWatchdog watchdog = new ExecuteWatchdog(EXEC_TIMEOUT);
		executor.setWatchdog(watchdog);
		
		try
		{
			executor.execute(cLine, resultHandler);
			resultHandler.waitFor();
		}
		catch (ExecuteException e)
		{
			throw new Exception("Execution failure (" + e.getExitValue() + "): " + e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw new Exception("Execution failure: " + e.getMessage(), e);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		if(executor.isFailure(resultHandler.getExitValue()))
		{
			ExecuteException e = resultHandler.getException();
			
			if (e != null)
				throw new Exception("Execution failure (" + e.getExitValue() + "): " + e.getMessage(), e);
			else
				throw new Exception("Execution failure");
		}
	}
}
