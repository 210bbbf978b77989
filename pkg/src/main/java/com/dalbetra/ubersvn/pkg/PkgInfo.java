package com.dalbetra.ubersvn.pkg;

import java.util.ArrayList;

/**
 * 
 * This class can only be used with pkg's that conform to the correct pkg format.
 * 
 */
public class PkgInfo {

	// The name of the pkg ...
	private String name;
	private String description;
	private String category;
	private String version;
	private String release;
	private String os;
	private String arch;

	private String files;
	private String configReplace;
	private String configNoReplace;

	private String provides;
	private String requires;
	private String obsoletes;

	// --------------- public methods ---------------

	/** Simple constructor */
	public PkgInfo() {
		// Default constructor ...
	}

	/** construct based on the pkg description fields */
	public PkgInfo(ArrayList<String> info) {
		this.setName(info.get(0));
		this.setDescription(info.get(1));
		this.setCategory(info.get(2));
		this.setVersion(info.get(3));
		this.setRelease(info.get(4));
		this.setOs(info.get(5));
		this.setArch(info.get(6));
	}

	/**
	 * Compares the version string passed to the version of this pkg.
	 * 
	 * Returns 0 for equality, a positive value if this pkg's version is greater
	 * than the version string passed, and a negative value if it is less than
	 * the version string passed.
	 * 
	 * Compares each period-delimited section one by one, converting each section
	 * to an integer if possible, otherwise comparing the sections as text
	 * ignoring case. This method is not well-equipped to handle mixing of
	 * textual and numeric versions.
	 * 
	 * In the event that versions match, tries to compare the pkg release
	 * parameters. If a longer version value is present with the same values for
	 * the prefix, that version must be newer than if the input version was
	 * missing a higher level of release.
	 * 
	 * @param version
	 *            the version to compare to
	 * @param release
	 *            the pkg release number to compare to
	 * @return integer result according to compare specifications
	 */
	public int versionCompare(String version, String release) {
		int result = 0;
		String[] thisVer = this.getVersion().split("\\.");
		String[] compVer = version.split("\\.");
		String[] shortest = thisVer;
		if (thisVer.length >= compVer.length) {
			shortest = compVer;
		}
		for (int i = 0; i < shortest.length; i++) {
			try {
				int thisValue = Integer.parseInt(thisVer[i]);
				int compValue = Integer.parseInt(compVer[i]);
				// Integer implements comparable, no need to roll a new
				// comparison method
				// here.
				Integer thisInt = new Integer(thisValue);
				result = thisInt.compareTo(compValue);
			} catch (NumberFormatException e) {
				result = thisVer[i].compareToIgnoreCase(compVer[i]);
			}
			if (result != 0) {
				break;
			}
		}
		if (result == 0) {
			if (thisVer.length > compVer.length) {
				result = 1;
			} else if (thisVer.length < compVer.length) {
				result = -1;
			} else {
				Integer releaseInt = new Integer(this.getRelease());
				result = releaseInt.compareTo(new Integer(release));
			}
		}
		return result;
	}

	// --------------- accessors/mutators ---------------
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getRelease() {
		return release;
	}

	public void setRelease(String release) {
		this.release = release;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getArch() {
		return arch;
	}

	public void setArch(String arch) {
		this.arch = arch;
	}

	public String getFiles() {
		return files;
	}

	public void setFiles(String files) {
		this.files = files;
	}

	public String getConfigReplace() {
		return configReplace;
	}

	public void setConfigReplace(String configRepl) {
		this.configReplace = configRepl;
	}

	public String getConfigNoReplace() {
		return configNoReplace;
	}

	public void setConfigNoReplace(String configNoRepl) {
		this.configNoReplace = configNoRepl;
	}

	public String getProvides() {
		return provides;
	}

	public void setProvides(String provides) {
		this.provides = provides;
	}

	public String getRequires() {
		return requires;
	}

	public void setRequires(String requires) {
		this.requires = requires;
	}

	public String getObsoletes() {
		return obsoletes;
	}

	public void setObsoletes(String obsoletes) {
		this.obsoletes = obsoletes;
	}

	// --------------- public overriden methods -------------
	/** A custom toString implementation */
	@Override
	public String toString() {
		return "name=" + name + ", description=\"" + description
				+ "\", category=\"" + category + "\", version=" + version
				+ ", release=" + release + ", os=" + os + ", arch=" + arch;
	}

}
