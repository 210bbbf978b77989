package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.dao.PermissionDAO;
import com.dalbetra.ubersvn.dao.TeamDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.persistence.TestDatabase;

import java.io.File;
import java.util.List;

/**
 * Prepares a server home and the database as the server's first start does: the four permissions and the
 * team "Everyone".
 */
public final class UsersTestSetup {

    private UsersTestSetup() {
    }

    public static void start(File home) throws Exception {
        System.setProperty("ubersvn.home", home.getAbsolutePath());
        BackupPaths.initialize();
        TestDatabase.start();
        UserDAO system = UserDAO.getSystemUser();
        List<PermissionDAO> existing = PermissionService.listPermissions(system);
        for (String name : new String[] { "GlobalRepoAdmin", "GlobalUserTeamAdmin", "SystemAdmin", "Purchaser" }) {
            PermissionDAO permission = new PermissionDAO();
            permission.setName(name);
            if (!existing.contains(permission)) {
                PermissionService.addPermission(system, permission);
            }
        }
        if (!TeamService.teamExists("Everyone")) {
            TeamDAO everyone = new TeamDAO();
            everyone.setName("Everyone");
            everyone.setDescription("Default Team for all users");
            TeamService.createTeam(system, everyone);
        }
    }

    public static UserDAO newUser(String userName, String password) {
        UserDAO user = new UserDAO();
        user.setUserName(userName);
        user.setRealName(userName + " Real");
        user.setEmailAddress(userName + "@example.org");
        user.setPassword(password);
        return user;
    }
}
