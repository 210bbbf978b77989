/*
 * Keeps the logged-in user for one HTTP session and drives login, logout and idle timeout for the
 * JSF pages. login() reads the credentials bean from the request and authenticates through
 * UserManager. It caches the user and admin flag in fields, then picks a redirect from the
 * session's "from" attribute. logout() clears the user and invalidates the session. isLoggedIn and
 * the name getters read the cached user, getUser refreshes it from UserManager now and then, and
 * updateUser replaces it directly.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.exceptions.LoginFailedException;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.AccessChecker;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;
import com.dalbetra.ubersvn.util.PlatformUtils;
import com.dalbetra.ubersvn.dao.UserDAO;

import java.io.IOException;
import java.util.UUID;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.SessionScoped;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import javax.faces.event.AjaxBehaviorEvent;

/**
 * Contains information about the currently logged in user. This bean needs to be session scoped in order to persist information about the logged in user
 * 
 */
@ManagedBean(name = "login")
@SessionScoped
public class LoginBean extends FacesBean
{
  private static final long serialVersionUID = -2532977976318460719L;
  /**
   * Null means nobody is logged in; isLoggedIn, getUsername and getRealName all test this field
   * before using it.
   */
  private UserDAO user = null;
  private boolean sysAdmin = false;
  /**
   * Counts getUser calls since the last reload from UserManager.
   */
  private int requestCounter=0;
  private String serverOS;

  /**
   * Check user exists in memory, if not return false
   */
  public boolean isLoggedIn()
  {
    if (user != null)
    {
      return true;
    }
    return false;
  }

  public String login()
  {
    CredentialsManagedBean credentials = (CredentialsManagedBean)getRequestAttribute("credentialsManagedBean");
    UserDAO dao = new UserDAO();
    dao.setUserName(credentials.getUsername());
    // The access record is opened before authentication and closed by AccessChecker.finish with
    // the outcome flag, both on success and on LoginFailedException.
    UUID trackedAccessId = AccessChecker.begin(dao, "login", null);

    try
    {
      user = UserManager.authenticate(credentials.getUsername(), credentials.getPassword());
      sysAdmin = user.isSystemAdmin();
      ((HttpServletRequest)getFacesContext().getExternalContext().getRequest()).changeSessionId();
      FacesMessages.logEvent("UserLogin", new Object[] { user.getUserName() }, true);
      HttpSession session = (HttpSession)getFacesContext().getExternalContext().getSession(false);
      session.setAttribute("helpPage", "#R2");
      AccessChecker.finish(trackedAccessId, true, null);
      String from = (String) getSessionAttribute("from");
      // With no stored origin page the user lands on the dashboard.
      if ((from == null) || (from.isEmpty()) )
      {
        return "/views/platform/dashboard/viewDashboard?faces-redirect=true";
      }
      else if ((from.contains("/ubersvn/updateInProgress.jsf")) || (from.contains("/ubersvn/backupInProgress.jsf")) || (from.contains("/ubersvn/restoreInProgress.jsf")))
      {
          return "/views/platform/dashboard/viewDashboard?faces-redirect=true";
      }
      else
      {
        if (from.startsWith("/ubersvn/"))
        {
          // Drops the first eight characters so the leading slash stays: "/ubersvn/views/a.jsf"
          // becomes "/views/a.jsf".
          from = from.substring(8);
        }
        // The redirect flags are joined with "&amp;" when the origin already has a query string;
        // otherwise a "?" starts one.
        if (from.contains("?"))
        {
          return from + "&amp;" + "faces-redirect=true&amp;includeViewParams=true";
        }
        else
        {
          return from + "?" + "faces-redirect=true&amp;includeViewParams=true";
        }
      }
    }
    // the authentication check failed
    catch (LoginFailedException ex)
    {
      FacesMessages.logFailure("LoginError", null, false);
      AccessChecker.finish(trackedAccessId, false, ex.getMessage());
    }
    
    // Reached only after a failed authentication; the user field keeps whatever value it had,
    // since the assignment never completed.
    return "";
  }

  public String getUsername()
  {
    String username = "";

    if (user != null)
    {
      username = user.getUserName();
    }

    return username;
  }

  public String getRealName()
  {
    String realName = "";

    if (user != null)
    {
      realName = user.getRealName();
    }

    return realName;
  }

  public String logout()
  {
    // Cleared before invalidating so the bean reports logged-out even while it is still
    // referenced.
    user = null;

    HttpSession session = (HttpSession)getFacesContext().getExternalContext().getSession(false);
    session.setAttribute("helpPage", "#R1");
    session.invalidate();

    return "/views/platform/dashboard/viewDashboard?faces-redirect=true";
  }
  
  public void idleListener(AjaxBehaviorEvent event)
  {
    logout();
    try
    {
      getFacesContext().getExternalContext().redirect("/ubersvn");
    }
    catch (IOException e)
    {
      // do nothing
    }
  }

  /**
   * Retrieve an up to date version of the object from the DB every 20 times it is called
   * @return the current user
   */
  public UserDAO getUser()
  {
    //retrieve an up to date copy from the DB
    requestCounter++;
    // The counter is incremented first, so the reload happens on the 21st call (21 > 20, reset to
    // 0) and on every 21st call after that.
    if (requestCounter>20){
      requestCounter=0;
      //reset
      if (user != null)
      {
        try{
          // Reloads by id; if the user is no longer found, the cached copy is still returned.
          user=UserManager.getUserById(user.getId());
        } catch (UserNotFoundException ex){
          ex.printStackTrace();
        }
      }
    }
    return user;
  }

  public String getServerOS()
  {
    // Queried from PlatformUtils on every call rather than read from the serverOS field.
    return PlatformUtils.getOS();
  }

  public void setServerOS(String serverOS)
  {
    this.serverOS = serverOS;
  }
  
  /**
   * @return the sysAdmin
   */
  public boolean isSysAdmin()
  {
    return sysAdmin;
  }

  /**
   * updates the user info to prevent data being out of sync
   * @param user
   */
  public void updateUser(UserDAO user)
  {
    // Lets other beans swap in a freshly saved copy; sysAdmin and the refresh counter are left
    // unchanged.
    this.user=user;
  }

}
