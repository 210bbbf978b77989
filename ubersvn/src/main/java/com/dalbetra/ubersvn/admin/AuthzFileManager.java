package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.admin.exception.AuthzException;
import com.dalbetra.ubersvn.services.exceptions.ExtensionException;
import com.dalbetra.ubersvn.admin.exceptions.ExtensionRestException;
import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;
import com.dalbetra.ubersvn.persistence.RepositoryEntityDAO;
import com.dalbetra.ubersvn.persistence.UserRepository;
import com.dalbetra.ubersvn.util.PlatformUtils;
import com.dalbetra.ubersvn.entities.PermissionEntity;
import com.dalbetra.ubersvn.entities.RepositoryEntity;
import com.dalbetra.ubersvn.entities.TeamEntity;
import com.dalbetra.ubersvn.entities.UserEntity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Utility class for maintaining state of an internal representation of the Subversion authz file.
 * The representation is rebuilt from uberSVN data and written out to the authz file.
 */
public class AuthzFileManager {
    private static final Logger logger = Logger.getLogger(AuthzFileManager.class.getPackage().getName());

    private static String lineSeparator = System.getProperty("line.separator");

    private static String groupPrefix = "@";

    // Data learnt from uberSVN data.
    private static Map<String, HashSet<String>> groupMembers;
    private static Map<String, ArrayList<String>> pathRules;

    private static StringBuilder cachedAuthz = null;

    /**
     * Rebuild (from UberSVN data) and update authz file.
     * 
     * @throws AuthzException
     */
    public static void updateAuthzFile() throws AuthzException {
        String authzFilePath = BackupPaths.getAuthzFilePath();
        if (null != authzFilePath) {
            logger.info("Updating authz file " + authzFilePath);
            rebuildAuthzData();
            writeAuthzFile(getAuthzBuilder(), authzFilePath);
            if (MultisiteService.isEnabled()) {
                try {
                    MultisiteService.pushAuthzFile(authzFilePath);
                } catch (ExtensionRestException restException) {
                    logger.error(restException.getMessage());
                } catch (ExtensionException extException) {
                    logger.error(extException.getMessage());
                }
            }
        }
    }

    public static void ensureAlternativeAuthzFile() throws AuthzException {
        String altAuthzFilePath = BackupPaths.getAlternativeAuthzFilePath();
        if (null != altAuthzFilePath) {
            File file = new File(altAuthzFilePath);
            if (!file.exists() || (file.exists() && file.isDirectory())) {
                logger.info("Ensuring alternative authz file exists at " + altAuthzFilePath);
                try {
                    FileWriter writer = new FileWriter(file);
                    // Write a default read-only configuration.
                    writer.write("# Use this file if you wish to manually manage authorization for your uberSVN server.\n");
                    writer.write("# By default this configuration allows read only access to all repositories. Consult\n");
                    writer.write("# the SVN documentation for further help: http://svnbook.red-bean.com/\n");
                    writer.write("\n");
                    writer.write("[/]\n");
                    writer.write("* = r\n");
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    throw new AuthzException("Unable to create default alternative authz file at "
                            + altAuthzFilePath, e);
                }
            }
        }
    }

    public static String readAlternativeAuthzFile() throws AuthzException {
        String altAuthzFilePath = BackupPaths.getAlternativeAuthzFilePath();
        try {
            ensureAlternativeAuthzFile();
            return FileUtils.readFileToString(new File(altAuthzFilePath));
        } catch (IOException e) {
            throw new AuthzException("Unable to load default alternative authz file at "
                    + altAuthzFilePath, e);
        }
    }

    private synchronized static void rebuildAuthzData() throws AuthzException {
        List<RepositoryEntity> repositories = null;
        List<UserEntity> userEntities = null;
        try {
            repositories = RepositoryEntityDAO.getInstance().getAllRepositories();
            userEntities = UserRepository.getInstance().getAllUsersWithPermissions();
        } catch (JenkinsException e) {
            throw new AuthzException("Unable to load the repositories for the authz file", e);
        } catch (UserNotFoundException e) {
            throw new AuthzException("Unable to load the users for the authz file", e);
        }

        groupMembers = new HashMap<String, HashSet<String>>();
        pathRules = new HashMap<String, ArrayList<String>>();

        for (RepositoryEntity repo : repositories) {
            // extract the ro / rw groups and users for folders from the DAOs

            // Add users directly allowed into those repos here.
            addGroupMembers(repo.getName(), "RO_", repo.getReadOnlyUsers());
            addGroupMembers(repo.getName(), "RW_", repo.getReadWriteUsers());

            // Add rules for the group of users we just built above.
            addPathRule(repo.getName(), "RO_", "r", repo.getDavLocation());
            addPathRule(repo.getName(), "RW_", "rw", repo.getDavLocation());

            // Team groups carry their own prefix, so a team never shares a group with a repository of its name.
            for (TeamEntity t : repo.getReadOnlyTeams()) {
                // Build the team inclusion
                addGroupMembers(t.getName(), "TEAM_RO_", t.getUsers());
                // Reading rights for the team
                addPathRule(t.getName(), "TEAM_RO_", "r", repo.getDavLocation());
            }

            for (TeamEntity t : repo.getReadWriteTeams()) {
                // Build the team inclusion
                addGroupMembers(t.getName(), "TEAM_RW_", t.getUsers());
                // Reading/writing rights for the team
                addPathRule(t.getName(), "TEAM_RW_", "rw", repo.getDavLocation());
            }
        }
        addAdminGroup(userEntities);
        cachedAuthz = buildAuthzContent();
    }

    private static void addGroupMembers(String groupName, String prefix, Set<UserEntity> entities) {
        groupName = escapeGroupName(prefix + groupName);
        HashSet<String> existingUserData = groupMembers.get(groupName);
        if (existingUserData == null) {
            existingUserData = new HashSet<String>();
        }
        for (UserEntity user : entities) {
            existingUserData.add(user.getUserName());
        }
        groupMembers.put(groupName, existingUserData);
    }

    private static void addAdminGroup(List<UserEntity> userEntities) {
        // Get the existing set of users for this group.
        HashSet<String> existingAdminUsersFromData = groupMembers.get("Admin_User_Group");

        // no group?
        if (existingAdminUsersFromData == null) {
            existingAdminUsersFromData = new HashSet<String>();
        }

        for (UserEntity u : userEntities) {
            for (PermissionEntity pe : u.getPermissions()) {
                if ("SystemAdmin".equals(pe.getName())
                        || "GlobalRepoAdmin".equals(pe.getName())) {
                    existingAdminUsersFromData.add(u.getUserName());
                }
            }
        }

        // Add them back into the map.
        groupMembers.put("Admin_User_Group", existingAdminUsersFromData);

        // Create the path rule for this..
        // [/]
        // * =
        // @Admin_User_Group = rw
        String globalRepoName = "[/]";
        ArrayList<String> globalAdminArray = pathRules.get(globalRepoName);
        if (globalAdminArray == null) {
            globalAdminArray = new ArrayList<String>();
        }

        globalAdminArray.add("* = ");
        globalAdminArray.add(formatRule("Admin_User_Group", "rw"));
        pathRules.put(globalRepoName, globalAdminArray);
    }

    private static void addPathRule(String groupName, String prefix, String permission, String davLocation) {
        groupName = escapeGroupName(prefix + groupName);
        // Section header built from the file name of the repository.
        String repoHeader = repoSectionHeader(davLocation);
        ArrayList<String> existingArray = pathRules.get(repoHeader);
        if (existingArray == null) {
            existingArray = new ArrayList<String>();
        }

        existingArray.add(formatRule(groupName, permission));

        pathRules.put(repoHeader, existingArray);
    }

    public static String getAuthzContent() {
        return cachedAuthz.toString();
    }

    public static StringBuilder getAuthzBuilder() {
        return cachedAuthz;
    }

    private static StringBuilder buildAuthzContent() {
        StringBuilder builder = new StringBuilder();
        writeGroupsHeader(builder);
        for (String groupName : groupMembers.keySet()) {
            HashSet<String> users = groupMembers.get(groupName);

            if (users != null) {
                builder.append(groupName);
                builder.append(" = ");
                boolean beenHere = false;
                for (String user : users) {
                    if (beenHere) {
                        builder.append(", ");
                    } else {
                        beenHere = true;
                    }
                    builder.append(user);
                }
            }
            builder.append(lineSeparator);
        }

        // add a newline to finish off the groups block.
        builder.append(lineSeparator);

        for (String pathRuleSection : pathRules.keySet()) {
            // Write out path block header first.
            builder.append(pathRuleSection);
            builder.append(lineSeparator);
            // order the rules before appending them.
            ArrayList<String> rules = sortRules(pathRules.get(pathRuleSection));
            // build path block rules.
            for (String pathRule : rules) {
                builder.append(pathRule);
                builder.append(lineSeparator);
            }
            // Add a newline to finish the block.
            builder.append(lineSeparator);
        }
        return builder;
    }

    // Sort the rules so that we are sure users who are applied to the # /repo
    // section will get the correct permissions applied.
    private static ArrayList<String> sortRules(ArrayList<String> rules) {
        // If the rule is null return the rule.
        if (null == rules) {
            return null;
        }

        Collections.sort(rules, new Comparator<String>() {
            public int compare(String rule1, String rule2) {

                String rank1 = rule1.substring((rule1.length() - 2));
                String rank2 = rule2.substring((rule2.length() - 2));

                // Rank by the rule's ending: rw first, then r, then w, and the empty rule last.
                if (rank1.equals("rw")) {
                    rank1 = "aa";
                } else if (rank1.equals(" r")) {
                    rank1 = "bb";
                } else if (rank1.equals(" w")) {
                    rank1 = "cc";
                } else if (rank1.equals("= ")) {
                    rank1 = "xx";
                }

                if (rank2.equals("rw")) {
                    rank2 = "aa";
                } else if (rank2.equals(" r")) {
                    rank2 = "bb";
                } else if (rank2.equals(" w")) {
                    rank2 = "cc";
                } else if (rank2.equals("= ")) {
                    rank2 = "xx";
                }

                return (rank1.compareTo(rank2));
            }
        });

        return rules;
    }

    private static void writeGroupsHeader(StringBuilder builder) {
        builder.append("[groups]");
        builder.append(lineSeparator);
    }

    // Escape the group name: underscores are doubled, then spaces become underscores.
    private static String escapeGroupName(String groupName) {
        if (groupName == null) {
            return null;
        }
        return groupName.replaceAll("_", "__").replaceAll(" ", "_");
    }

    private static String repoSectionHeader(String davLocation) {
        if (davLocation == null) {
            return null;
        }
        File f = new File(davLocation);
        String repoName = f.getName();
        StringBuilder sectionHeader = new StringBuilder();
        sectionHeader.append("[");
        sectionHeader.append(repoName);
        sectionHeader.append(":/]");

        return sectionHeader.toString();

    }

    private static String formatRule(String groupName, String rule) {
        StringBuilder builder = new StringBuilder();
        builder.append(groupPrefix);
        builder.append(groupName);
        builder.append(" = ");
        builder.append(rule);
        return builder.toString();
    }

    private static void writeAuthzFile(StringBuilder content, String authzFileLocation)
            throws AuthzException {
        File authzFile = new File(authzFileLocation);
        // First off, make a temp file, with this content in it.
        if (authzFile != null && authzFile.getParent() != null) {
            File dir = new File(authzFile.getParent());
            File tmpFile, oldAuthzPreserver = null;
            try {
                tmpFile = File.createTempFile("tmpAuthz", "", dir);
            } catch (IOException e) {
                throw new AuthzException("Failed to create temp authz file in location: "
                        + dir.getAbsolutePath());
            }

            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter(tmpFile));
                writer.write(content.toString());
                writer.close();
            } catch (IOException e) {
                throw new AuthzException("Failed to write authz file to temp file: "
                        + tmpFile.getAbsolutePath());
            }

            // On Windows, remove the existing authz file before the rename.
            if (PlatformUtils.isWindows()) {
                try {
                    if (!new File(authzFileLocation).delete()) {
                        // The delete failed: move the existing authz file aside instead.
                        oldAuthzPreserver = File.createTempFile("oldAuthz", "", dir);
                        new File(authzFileLocation).renameTo(oldAuthzPreserver);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Move the temp file to be the authz file.
            if (tmpFile.renameTo(new File(authzFileLocation))) {
                // The temp file is no longer needed.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                // Remove the preserved original authz file, if any.
                if (oldAuthzPreserver != null && oldAuthzPreserver.exists()) {
                    oldAuthzPreserver.delete();
                }
            } else {
                throw new AuthzException("Could not rename temp authz file: " + tmpFile.getAbsolutePath()
                        + " to: " + authzFileLocation);
            }
        } else {
            throw new AuthzException("Authz location does not exist - cannot generate file");
        }
    }
}
