/*
 * Installs packages that arrive as bzip2-compressed tar archives in a downloads directory under
 * the parent of the working directory. Construction loads the installed package records from two
 * CSV databases into the installed map, then sends standard output and error to a log file. For an
 * update, each named archive is decompressed, extracted to a timestamped temporary directory and
 * checked against its pkg.properties. Then services are stopped, and each verified package runs a
 * pre-install scriptlet, has its files copied, runs a post-install scriptlet and is cleaned up.
 * Services are then restarted and the per-package results are written to updated.db. Link entries
 * found during extraction wait in the symlinks map, keyed by archive path, until installFiles
 * creates them.
 */
package com.dalbetra.ubersvn.pkg;

import com.dalbetra.ubersvn.pkg.exception.UpdateException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.io.FileUtils;

public class PackageTool
{
	/**
	 * The root is the parent of the JVM's working directory, and every database, download and
	 * install destination is resolved against it, so results depend on where the tool is launched
	 * from.
	 */
	private static final String UBERSVN_ROOT = System.getProperty("user.dir") + File.separator + ".."; 
	private static final String UBERSVN_DOWNLOAD = UBERSVN_ROOT + File.separator + "downloads"; 

	/**
	 * verifyPackage rejects any package whose format property differs from this value, ignoring
	 * case.
	 */
	public static final String PKG_FORMAT_VERSION = "2";
	public static final String ALL = "all";
	
	/**
	 * These keys are compared, ignoring case, only against the first command-line argument.
	 */
	private final String VERSION_KEY = "-v";
	private final String UPDATE_KEY = "-u";
	private final String REMOVE_KEY = "-r";
	private final String QUERY_KEY = "-q";

	private final String QUERY_FILE_KEY = "-qf";
	private final String QUERY_LIST_KEY = "-ql";
	
	/**
	 * Filled from versions.db and then completed from files.db during construction; queries and
	 * the up-to-date check read it.
	 */
	private Map<String, PkgInfo> installed = new HashMap<String, PkgInfo>();
	/**
	 * Maps a package name to Success or to Failed plus a message during an update, and is then
	 * written to updated.db.
	 */
	private Map<String, String> updated = new HashMap<String, String>();
	private Map<String, String> removed = new HashMap<String, String>();
	/**
	 * Maps an archive path to a map from tar entry name to link target; verifyPackage fills it and
	 * installFiles reads it using the same key, the bz.file property.
	 */
	private Map<String, Map<String, String>> symlinks = new HashMap<String, Map<String, String>>();
	private ScriptExecutor se = new ScriptExecutor();

	/**
	 * Gives suffixes like day-month-year hour-minute-second; hyphens instead of colons keep the
	 * suffix usable in file names.
	 */
	private static final String DATE_FORMAT = "dd-MMM-yyyy HH-mm-ss";
	

	public PackageTool() throws UpdateException
	{
		// The databases are read before the redirect, so an UpdateException thrown from here
		// reaches the console rather than the log.
		this.readInstalledVersions();

		this.redirectStdStreams();
	}
	
	/** Redirect std out/err to a log file. */
	private void redirectStdStreams()
	{
        try 
        {
			// The path is relative to the working directory, like UBERSVN_ROOT; if the log
			// directory is missing, the trace goes to the original error stream and output stays
			// on the console.
			System.setOut(new PrintStream(new FileOutputStream("../data/logs/PackageTool_out.log")));
			// This runs after setOut, so System.out here is already the log stream and both
			// streams share one file.
			System.setErr(System.out);
		}
        catch (FileNotFoundException e) 
        {
			e.printStackTrace();
		}
	}
	
	/** Initializes installed version variable. */
	private void readInstalledVersions() throws UpdateException
	{
		// versions.db holds one CSV record per package; files.db holds that package's file and
		// dependency lists, keyed by the name in column 0.
		String versionsFile = UBERSVN_ROOT + File.separator + "versions.db";
		String filesFile = UBERSVN_ROOT + File.separator + "files.db";
		
		File v = new File(versionsFile.toString());
		File f = new File(filesFile.toString());

        try
        {
	        ArrayList<String> record = null;

	        CSVReader dbReader = new CSVReader(v);
	        
	        while((record = dbReader.readRecord()) != null)
	        {
	        	// A later record with the same name replaces the earlier one in the map.
	        	PkgInfo pi = new PkgInfo(record);
	        	
        		this.installed.put(pi.getName(), pi);
	        }
	        
	        dbReader.close();

	        // files.db has to be read second, because its rows are attached to PkgInfo objects
	        // that versions.db already created.
	        dbReader = new CSVReader(f);
	        
	        while((record = dbReader.readRecord()) != null)
	        {
	        	// The lookup is by exact name, and each row needs at least seven columns, indexes
	        	// 0 to 6.
	        	PkgInfo pi = this.installed.get(record.get(0));
	        	
	        	pi.setFiles(record.get(1));
	        	pi.setConfigReplace(record.get(2));
	        	pi.setConfigNoReplace(record.get(3));
	        	pi.setProvides(record.get(4));
	        	pi.setRequires(record.get(5));
	        	pi.setObsoletes(record.get(6));
	        }
	        
	        dbReader.close();
		}
        catch (IOException e) 
        {
			// Wrapping the error gives the constructor, and so main, a single exception type.
			throw new UpdateException("Error reading installed versions: " +
					e.getMessage(), e);
		}
	}
	
	/** Returns a short version of OS on which system is running, using system 
	 * properties. */
	public static String getSysOS()
	{
		// Matches on the start of os.name; any other system gives unknown, which verifyPackage
		// accepts only from a package whose os is all.
		if(System.getProperty("os.name").startsWith("Windows"))
			return "win";
		else if(System.getProperty("os.name").startsWith("Linux"))
			return "lin";
		else if(System.getProperty("os.name").startsWith("Mac"))
			return "mac";
		else
			return "unknown";
		
	}

	/** Returns an architecture string on which system is running, using system
	 * properties. */
	public static String getSysArch()
	{
		// Windows always reports 32 whatever os.arch says; on Linux and Mac only amd64 or x86_64
		// give 64, and anything else gives 32.
		if(System.getProperty("os.name").startsWith("Windows"))
			return "32";
		else if(System.getProperty("os.name").startsWith("Linux") ||
				System.getProperty("os.name").startsWith("Mac"))
		{
			if(System.getProperty("os.arch").equalsIgnoreCase("amd64") ||
					System.getProperty("os.arch").equalsIgnoreCase("x86_64"))
				return "64";
			else
				return "32";
		}
		else
			return "unknown";
		
	}

	/** Writes package versions to a file. */
	private void writeVersions(Map<String, String> versions, String file)
	{
		String versionsFile = UBERSVN_ROOT + File.separator + file;
		
		File v = new File(versionsFile.toString());

        StringBuilder sb = new StringBuilder();

        for(String packageName : versions.keySet())
        {
        	// Each line reads name=value, e.g. pkgA=Success; trimming the joined text drops the
        	// final line separator.
        	sb.append(packageName).append("=").
				append(versions.get(packageName)).
				append(System.getProperty("line.separator"));
        }

        // An empty map writes nothing, so any earlier file is left as it was instead of being
        // emptied.
        if(versions.size() > 0)
        {
	        try 
	        {
				FileUtils.touch(v);
				// The file's content is replaced, and the line order follows HashMap iteration; a
				// failure is only printed and does not affect the update result.
				FileUtils.writeStringToFile(v, sb.toString().trim());
			}
	        catch (IOException e) 
	        {
				e.printStackTrace();
			}
        }
	}
	
	/** Writes updated versions of packages to a file. */
	private void writeUpdatedVersions()
	{
		writeVersions(updated, "updated.db");
	}
	
	/** Writes names of removed packages to a file. */
	private void writeRemovedVersions()
	{
		writeVersions(removed, "removed.db");
	}

	/** Stops UberSVN services that are running. */
	private void stopServices()
	{
		// Each service is stopped in its own try block, so a failure on the first does not skip
		// the second; errors are printed, never thrown.
		try
		{
			System.out.println("Stopping Apache...");
			se.apache("stop");
		}
		catch(UpdateException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			System.out.println("Stopping Tomcat...");
			se.tomcat("stop");
		}
		catch(UpdateException e)
		{
			e.printStackTrace();
		}

		System.out.println("Services stopped");
	}
	
	/** Starts UberSVN services that are not running. */
	private void startServices()
	{
		// Services start in the same order they were stopped, and each start failure is handled on
		// its own as in stopServices.
		try
		{
			System.out.println("Starting Apache...");
			se.apache("start");
		}
		catch(UpdateException e)
		{
			e.printStackTrace();
		}

		try
		{
			System.out.println("Starting Tomcat...");
			se.tomcat("start");
		}
		catch(UpdateException e)
		{
			e.printStackTrace();
		}

		System.out.println("Services started");
	}
	
	/** Decompresses and un-tars package file to temp location, reads, and 
	 * verifies that package metadata is valid. Metadata properties are returned
	 * on successful verification.
	 * @throws UpdateException */
	private Properties verifyPackage(String pkg) throws UpdateException
	{
		Properties pkgProps = null;
		
		// Archive file names
		String pkgBzFile = UBERSVN_DOWNLOAD + File.separator + pkg;
		// Strips a four-character extension, e.g. pkg-1.0.tar.bz2 gives pkg-1.0.tar, which is
		// written beside the archive.
		String pkgTarFile = UBERSVN_DOWNLOAD + File.separator + pkg.
			substring(0, pkg.length() - 4);

		// Verify package is accessible
		File ubersvnPkg = new File(pkgBzFile);
		
		// Checked before any directory is created, so an unreadable package leaves nothing on
		// disk.
		if(!ubersvnPkg.exists() || !ubersvnPkg.canRead())
		{
			throw new UpdateException("Package could not be accessed at " +
				"location: " + ubersvnPkg.getAbsolutePath());
		}
		
		// The millisecond prefix gives each run its own directory, e.g.
		// 1700000000000-pkg-1.0.tar.bz2.
		String basePath = UBERSVN_DOWNLOAD + File.separator + 
			System.currentTimeMillis() + "-" + pkg;

		try
		{
			FileUtils.forceMkdir(new File(basePath));
		} 
		catch (IOException e)
		{
			throw new UpdateException("Error creating temporary directory: " + 
				e.getMessage(), e);
		}

		// Decompress BZ file to tar file.
		try
		{
			// Streams the whole bzip2 payload into the .tar file in 1 KB chunks; read returns -1
			// only at the end of the compressed data.
			BufferedInputStream bis = new BufferedInputStream(
				new FileInputStream(pkgBzFile));
			FileOutputStream bos = new FileOutputStream(pkgTarFile);
			BZip2CompressorInputStream bzaos = new 
				BZip2CompressorInputStream(bis);

			final byte[] buffer = new byte[1024];

            int n = 0;
	        
            while(-1 != (n = bzaos.read(buffer)))
            {
                bos.write(buffer, 0, n);
            }
            
            bos.close();
            bzaos.close();
		} 
		catch (IOException e) 
		{
			throw new UpdateException("Error de-compressing archive: " + 
				e.getMessage(), e);
		}
		
		// Extract tar entries into temp area
		try
		{
			TarArchiveInputStream tais = new TarArchiveInputStream(
				new FileInputStream(pkgTarFile));

			TarArchiveEntry tae = null; 

			// Entries are handled in archive order, so a directory entry has to come before the
			// files inside it; FileOutputStream does not create missing parent directories.
			while((tae = tais.getNextTarEntry()) != null)
			{
				// Normalising both paths collapses .. segments, so an entry such as ../x falls
				// outside basePath and aborts the whole extraction as an IOException.
				String absTaeName = basePath + File.separator + tae.getName();

				// Refuse an entry that would land outside the temp area
				if(!new File(absTaeName).toPath().normalize().startsWith(
						new File(basePath).toPath().normalize()))
					throw new IOException("Entry lies outside the package: " + 
						tae.getName());

				// If is a directory, create matching directory
				if(tae.isDirectory())
					FileUtils.forceMkdir(new File(absTaeName));
				else
				{
					// If is a symlink, create record to make one later.
					if(tae.getLinkName() != null && 
						!tae.getLinkName().equals(""))
					{
						// Any entry with a non-empty link name is recorded rather than written.
						// Its name keeps the files/ prefix that installFiles adds back when
						// looking it up.
						Map<String, String> syms = this.symlinks.get(pkgBzFile);
						
						if(syms == null)
						{
							syms = new HashMap<String, String>(); 
							this.symlinks.put(pkgBzFile, syms);
						}
						
						// A later entry with the same name replaces the earlier target.
						syms.put(tae.getName(), tae.getLinkName());
					}
					else
					{
						// If is a file, copy to match location.
						FileOutputStream bos =
							new FileOutputStream(absTaeName);
						
						// tais.read returns only the bytes of the current entry and then -1, so
						// this loop copies exactly one entry.
						int n = 0;
				        final byte[] buffer = new byte[1024];			        
					        
						while((n = tais.read(buffer, 0, buffer.length)) != -1)
				        {
				            bos.write(buffer, 0, n);
				        }
						
				        bos.close();
					}
				}
			}
			
			tais.close();
		}
		catch(IOException e)
		{
			throw new UpdateException("Error extracting archive: " + 
				e.getMessage(), e);
		}

		// Read package properties.
		pkgProps = new Properties();
		
        try
        {
        	// pkg.properties has to sit at the top level of the archive; without it the package
        	// fails verification.
        	pkgProps.load(new FileInputStream(basePath + File.separator +
        		"pkg.properties"));
        }
        catch (IOException e)
        {
			throw new UpdateException("Error reading package properties: " + 
				e.getMessage(), e);
		}
		
		// Validate changes compared to installed versions.

		// Validate package format.
		if(!PKG_FORMAT_VERSION.equalsIgnoreCase(pkgProps.getProperty("format")))
			throw new UpdateException("Invalid package format version for " + 
				pkg);
		
		// Validate package OS matches
		if(!getSysOS().equalsIgnoreCase(pkgProps.getProperty("os")) && 
				!ALL.equalsIgnoreCase(pkgProps.getProperty("os")))
			throw new UpdateException("Package operating system does not " +
				"match for " + pkg);

		// Validate package architecture matches
		if(!getSysArch().equalsIgnoreCase(pkgProps.getProperty("arch")) && 
				!ALL.equalsIgnoreCase(pkgProps.getProperty("arch")))
			throw new UpdateException("Package architecture does not " +
				"match for " + pkg);

		// Validate package version is not same or older than installed version
		for(PkgInfo installedPkg : installed.values())
		{
			// Installed names are compared ignoring case; a non-negative versionCompare result for
			// the new version and release rejects the package. A package that is not installed
			// passes this loop.
			if(installedPkg.getName().equalsIgnoreCase(pkgProps.
					getProperty("name")) &&
			   installedPkg.versionCompare(pkgProps.getProperty("version"), 
					   pkgProps.getProperty("release")) >= 0)
			{
				throw new UpdateException("Package is already up to date or " + 
					"newer for " + pkg);
			}
		}
        
        // If all good, return properties and location of temp files.
        pkgProps.setProperty("bz.file", pkgBzFile);
        // installFiles and cleanUp later depend on these three paths, which travel in the same
        // Properties object as the package metadata.
        pkgProps.setProperty("tar.file", pkgTarFile);
        pkgProps.setProperty("exploded.dir", basePath);

		return pkgProps;
	}
	
	private void installFiles(String pkg, Properties pkgProps)
	{
		System.out.println("Installing " + pkg);
		
		// Three comma-separated lists from pkg.properties drive the copy: plain files are
		// overwritten, configreplace files are backed up and then overwritten, and confignoreplace
		// files are written only when absent. Each path is relative, read from files/ in the
		// exploded directory and written under the root.
		String expDir = pkgProps.getProperty("exploded.dir");

		// Get lists of files for package
		String[] files = pkgProps.getProperty("files").trim().split(",");
		
		String[] configReplace = pkgProps.getProperty("files.configreplace").
			trim().split(",");
		
		String[] configNoReplace = pkgProps.getProperty("files.confignoreplace").
			trim().split(",");

		// The archive path is the key, matching how verifyPackage recorded link entries; the
		// result is null when the package had none.
		Map<String, String> syms = symlinks.get(pkgProps.get("bz.file"));
		
		// Do installation actions here
		for(String file : files)
		{
			// Splitting an empty list yields one empty string, which is skipped here and in the
			// two loops below.
			if(file.equals(""))
				continue;
			
			File src = new File(expDir + File.separator + "files" + 
				File.separator + file);

			File dest = new File(UBERSVN_ROOT + File.separator + file);
	        
	        try
	        {
	        	// The link target is placed in the destination's directory, e.g. lib/x.so with
	        	// target x.so.1 links ROOT/lib/x.so to ROOT/lib/x.so.1.
	        	if((syms != null) && syms.containsKey("files" + File.separator + 
	        			file))
	        	{
	        		System.out.println("  Installing symlink: " + file);

    				try
    				{
    					se.symlink(dest.getParent() + File.separator + 
    						syms.get("files" + File.separator + file), 
    						dest.getAbsolutePath());
    				}
    				catch(UpdateException e)
    				{
    					// A failed link is only reported and the loop continues, so it does not
    					// change the package's Success status.
    					System.out.println("    Failed to make symlink: " + file);
    					e.printStackTrace();
    				}
	        	}
	        	else
	        	{
	        		System.out.println("  Installing file: " + file);

	    			// FileUtils.copyFile creates missing parent directories of dest and overwrites
	    			// any existing file.
	    			FileUtils.copyFile(src, dest);
	        	}
			}
	        catch (IOException e)
	        {
        		System.out.println("    Failed to copy file: " + file);
				e.printStackTrace();
			}
		}

		for(String file : configReplace)
		{
			if(file.equals(""))
				continue;
			
			File src = new File(expDir + File.separator + "files" + 
				File.separator + file);

			File dest = new File(UBERSVN_ROOT + File.separator + file);

			// The timestamp suffix keeps backups from earlier updates apart unless two updates
			// fall within the same second.
			File saveFile = new File(UBERSVN_ROOT + File.separator + file +
				".save-" + new SimpleDateFormat(DATE_FORMAT).format(
				new Date(System.currentTimeMillis())));

	        try
	        {
	    		System.out.println("  Installing config file: " + file);

	        	// The backup is made before the replacement; if it throws, the copy below is
	        	// skipped and the current file stays in place.
	        	if(dest.exists())
	        		FileUtils.copyFile(dest, saveFile);

        		FileUtils.copyFile(src, dest);
			}
	        catch (IOException e)
	        {
	        	System.out.println("    Failed to copy config file: " + file);
				e.printStackTrace();
			}
		}

		for(String file : configNoReplace)
		{
			if(file.equals(""))
				continue;
			
			File src = new File(expDir + File.separator + "files" + 
				File.separator + file);

			File dest = new File(UBERSVN_ROOT + File.separator + file);

			// An existing user config is never overwritten; the packaged version goes beside it
			// with a .new- timestamp suffix.
			File newFile = new File(UBERSVN_ROOT + File.separator + file +
				".new-" + new SimpleDateFormat(DATE_FORMAT).format(
				new Date(System.currentTimeMillis())));

	        try
	        {
	    		System.out.println("  Installing user config file: " + file);

	        	if(dest.exists())
        		{
	        		FileUtils.copyFile(src, newFile);
        		}
	        	else
	        	{
	        		FileUtils.copyFile(src, dest);
	        	}
			}
	        catch (IOException e)
	        {
	        	System.out.println("    Failed to copy user config file: " + file);
				e.printStackTrace();
			}
		}
		
		System.out.println("Finished installing " + pkg);
	}
	
	private void cleanUp(String pkg, Properties pkgProps)
	{
		System.out.println("Cleaning up " + pkg);
		
		// The exploded directory, the downloaded archive and the intermediate tar are each deleted
		// in their own try block, and failures are only printed.
		try
		{
			FileUtils.forceDelete(new File(pkgProps.getProperty("exploded.dir")));
		}
		catch (IOException e)
		{
			System.out.println("  Cannot remove temporary directory: " + 
				e.getMessage());
		}
		
		try
		{
			FileUtils.forceDelete(new File(pkgProps.getProperty("bz.file")));
		}
		catch (IOException e)
		{
			System.out.println("  Cannot remove downloaded package files: " + 
				e.getMessage());
		}

		try
		{
			FileUtils.forceDelete(new File(pkgProps.getProperty("tar.file")));
		}
		catch (IOException e)
		{
			System.out.println("  Cannot remove downloaded package files: " + 
				e.getMessage());
		}
		
		System.out.println("Finished cleaning up " + pkg);
	}
	
	private void executeVersion()
	{
		System.out.println("Package Format Version: " + PKG_FORMAT_VERSION);
	}
	
	private void executeUpdate(ArrayList<String> argv)
	{
		System.out.println("Verifying packages to be updated/installed:");		

		// Keyed by the name in pkg.properties, so two archives that declare the same name leave
		// only the last one verified.
		Map<String, Properties> verifiedPackages = new HashMap<String, Properties>();
		
		for(String arg : argv)
		{
			Properties pkgProps;
			
			try
			{
				// A failed verification skips only this argument; the remaining arguments are
				// still verified.
				pkgProps = verifyPackage(arg);
				System.out.println("   " + pkgProps.getProperty("name") + "-" + 
					pkgProps.getProperty("version") + "-" + 
					pkgProps.getProperty("release"));
				verifiedPackages.put(pkgProps.getProperty("name"), pkgProps);
			}
			catch (UpdateException e)
			{
				System.out.println("Failed: " + e.getMessage());
			}
		}
		
		// Services are stopped and restarted only when at least one package passed, so a run where
		// nothing verified leaves them untouched.
		if(verifiedPackages.size() > 0)
		{
			stopServices();
			
			// Install order follows HashMap iteration, not the order on the command line.
			for(String pkg : verifiedPackages.keySet())
			{
				Properties pkgProps = verifiedPackages.get(pkg);
				
				// Pre-install scriptlet
				try
				{
					// Scriptlet failures are printed but do not stop the install or change the
					// recorded status.
					se.scriptlet("pre-install", pkgProps.getProperty("exploded.dir"));
				}
				catch (UpdateException e1)
				{
					e1.printStackTrace();
				}

				try
				{
					// installFiles catches its own per-file IOExceptions, so Success means no
					// other exception escaped, not that every file was copied.
					installFiles(pkg, pkgProps);
				
					// Save update status/message
					updated.put(pkg, "Success");
				}
				catch(Exception e)
				{
					// Save update status/message
					updated.put(pkg, "Failed: " + e.getMessage());
				}
				
				// Post-install scriptlet
				try
				{
					se.scriptlet("post-install", pkgProps.getProperty("exploded.dir"));
				}
				catch (UpdateException e)
				{
					e.printStackTrace();
				}

				// Clean up once the post-install scriptlet has run from the temp area
				cleanUp(pkg, pkgProps);
			}
			
			startServices();
		}

		// Create persistent versions DB of updated packages.
		writeUpdatedVersions();
	}
	
	private void executeRemove(ArrayList<String> argv)
	{
		usageInfo("Option not implemented.");
	}
	
	private void executeQuery(ArrayList<String> argv)
	{
		for(String pkg : argv)
		{
			// An exact, case-sensitive lookup in the data loaded from versions.db; the output
			// reads name-os-arch-version-release.
			PkgInfo pi = installed.get(pkg);
			
			if(pi != null)
				System.out.println(pi.getName() + "-" + pi.getOs() + "-" + 
					pi.getArch() + "-" + pi.getVersion() + "-" + 
					pi.getRelease());
			else
				System.out.println("Package \"" + pkg + "\" is not installed");
		}
	}

	/** Processes command line arguments. */
	private void execute(String[] args)
	{
		// Only the first argument selects the action; each option except -v needs at least one
		// further argument, and all of those are passed on as a list.
		if(args == null || args.length < 1)
			usageInfo("Expected arguments not found.");
		else
		{
			String arg = args[0];
			
			if(arg.equalsIgnoreCase(VERSION_KEY))
			{
				executeVersion();
			}
			else
			{
				if(arg.equalsIgnoreCase(REMOVE_KEY))
				{
					if(args.length > 1)
					{
						ArrayList<String> argv = new ArrayList<String>();
						
						// Add all args after arg key to list
						for(int x = 1; x < args.length; x++)
							argv.add(args[x]);
						
						executeRemove(argv);
					}
					else
						usageInfo("No packages specified for removal.");
				}
				else
				{
					if(arg.equalsIgnoreCase(UPDATE_KEY))
					{
						if(args.length > 1)
						{
							ArrayList<String> argv = new ArrayList<String>();
							
							// Add all args after arg key to list
							for(int x = 1; x < args.length; x++)
								argv.add(args[x]);
							
							executeUpdate(argv);
						}
						else
							usageInfo("No packages specified for update/install.");
					}
					else
					{
						if(arg.equalsIgnoreCase(QUERY_KEY))
						{
							if(args.length > 1)
							{
								ArrayList<String> argv = new ArrayList<String>();
								
								// Add all args after arg key to list
								for(int x = 1; x < args.length; x++)
									argv.add(args[x]);
								
								executeQuery(argv);
							}
							else
								usageInfo("No package names specified for query.");
						}
						else
						{
							usageInfo("Invalid argument '" + arg + "' found.");
						}
					}
				}
			}
		}
	}
	
	/** Outputs program usage information to std-out. */
	private void usageInfo()
	{
		// The listing shows -u, -r and -q; execute also accepts -v.
		System.out.println("PackageTool Usage:");
		System.out.println("");
		System.out.println("Update/Install Packages:");
		System.out.println("$  java -jar pkgtool.jar -u <pkg-1> <pkg-2> ... <pkg-n>");
		System.out.println("");
		System.out.println("Remove Packages:");
		System.out.println("$  java -jar pkgtool.jar -r <pkg-1> <pkg-2> ... <pkg-n>");
		System.out.println("");
		System.out.println("Query Package Versions:");
		System.out.println("$  java -jar pkgtool.jar -q <pkg-1> <pkg-2> ... <pkg-n>");
		System.out.println("");
	}
	
	/** Outputs program usage information to std-out.
	 * @param msg Message to be output before predefined usage info. */
	private void usageInfo(String msg)
	{
		// Prints the reason first, then the full usage text.
		System.out.println("Usage Error: " + msg);
		System.out.println("");
		usageInfo();
	}
	
	/** Program main entry point.
	 * @throws UpdateException */
	public static void main(String[] args) throws UpdateException
	{
		// Construction loads the databases and redirects output before any option is parsed, so
		// usage messages also go to the log file.
		PackageTool pt = new PackageTool();
		pt.execute(args);
	}
}
