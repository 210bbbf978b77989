/*
 * Limits store and account pages by role for logged-in users by matching substrings of the full
 * request URL; all other requests pass unchanged. A 'Purchaser' who is also a system administrator
 * can reach every page, while other purchasers are kept from the product configuration and
 * installed views. Administrators without that permission are kept from the account and
 * registration pages. All other users are also kept from the purchase, activation, configuration,
 * installed and requested pages. Each refusal redirects to the store view.
 */
package com.dalbetra.ubersvn.filter;

import com.dalbetra.ubersvn.persistence.UserRepository;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;
import com.dalbetra.ubersvn.entities.PermissionEntity;
import com.dalbetra.ubersvn.jsf.managedBeans.LoginBean;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class StoreAccessFilter implements Filter {

    private static final Logger log = Logger.getLogger(StoreAccessFilter.class.getName());

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;

		HttpSession session = req.getSession();
		// Unlike the path the other filters build, getRequestURL includes the scheme, host and
		// port, so the substring checks also see those parts.
		StringBuffer url = req.getRequestURL();
		LoginBean lb = (LoginBean) session.getAttribute("login");

		// Requests without a logged-in user are not restricted here and continue at the final
		// else.
		if(lb != null && lb.isLoggedIn()){
			if(hasPurchaserPermission(lb)){
				if(lb.isSysAdmin()){
					chain.doFilter(request, response);
				}
				else{
					if(url != null && (url.toString().contains("productConfiguration") 
							|| url.toString().contains("viewInstalled"))) {
						res.sendRedirect("/ubersvn/views/platform/uberApps/viewStore.jsf");
					}
					else {
						chain.doFilter(request, response);
					}
				}
			}
			else if(lb.isSysAdmin()){
				if(url != null && (url.toString().contains("viewAccount")
                        || url.toString().contains("editAppsAccount")
                        || url.toString().contains("viewAppsAccount")
                        || url.toString().contains("storeRegistration"))) {
					res.sendRedirect("/ubersvn/views/platform/uberApps/viewStore.jsf");
			    }
				else {
					chain.doFilter(request, response);
				}
			}
			else {
				if(url != null && (url.toString().contains("productPurchase") 
						|| url.toString().contains("productActivation")
                        || url.toString().contains("viewAccount")
                        || url.toString().contains("editAppsAccount")
                        || url.toString().contains("viewAppsAccount")
						|| url.toString().contains("productConfiguration")
						|| url.toString().contains("storeRegistration")
						|| url.toString().contains("viewInstalled")
						|| url.toString().contains("viewRequested"))) {
					res.sendRedirect("/ubersvn/views/platform/uberApps/viewStore.jsf");
				}
				else {
					chain.doFilter(request, response);	
				}
			}
		}
		else {
			chain.doFilter(request, response);
		}
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
	}

	@Override
	public void destroy() {
	}

	/**
	 * Fetches the user record by name on each call and scans its permissions for the exact name
	 * 'Purchaser'. A null username or a UserNotFoundException gives false, so an account missing
	 * from the repository counts as a non-purchaser.
	 */
	private boolean hasPurchaserPermission(LoginBean login) {
		if(login.getUsername() != null){
			try {
				for(PermissionEntity pe : UserRepository.getInstance().findUserByName(login.getUsername()).getPermissions()){
					if(pe.getName().equals("Purchaser")){
						return true;
					}
				}
			} catch (UserNotFoundException e) {
				return false;
			}
		}
		return false;
	}
}
