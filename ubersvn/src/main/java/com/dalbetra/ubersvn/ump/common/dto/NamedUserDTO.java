/*
 * Carries one named user's identity and key values as a serializable bundle, with a plain getter
 * and setter for each field and a toString for logging. Every String field starts as an empty
 * string, so a fresh instance returns "" rather than null until a setter stores something else.
 */
package com.dalbetra.ubersvn.ump.common.dto;

import java.io.Serializable;

public class NamedUserDTO implements Serializable, UmpDTO {

   private static final long serialVersionUID = 1436105442163224328L;

   /**
    * Setters store whatever is passed, null included; only these initializers guarantee non-null
    * values.
    */
   private String userName = "";

   private String realName = "";

   private String emailAddress = "";

   private String uberKey = "";

   private String subscriptionKey = "";

   public void setUberKey(String uberKey) {
      this.uberKey = uberKey;
   }

   public String getUberKey() {
      return uberKey;
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public String getEmailAddress() {
      return emailAddress;
   }

   public void setEmailAddress(String emailAddress) {
      this.emailAddress = emailAddress;
   }

   public void setSubscriptionKey(String subscriptionKey) {
      this.subscriptionKey = subscriptionKey;
   }

   public String getSubscriptionKey() {
      return subscriptionKey;
   }

   @Override
   public String toString() {
      // Prints userName, emailAddress, uberKey and subscriptionKey in that order; realName is not
      // included in this text.
      return new StringBuilder("NamedUserDTO [userName=")
            .append(userName)
            .append(", emailAddress=")
            .append(emailAddress)
            .append(", uberKey=")
            .append(uberKey)
            .append(", subscriptionKey=")
            .append(subscriptionKey)
            .append("]")
            .toString();
   }

   /**
    * @param realName
    *           the realName to set
    */
   public void setRealName(String realName) {
      this.realName = realName;
   }

   /**
    * @return the realName
    */
   public String getRealName() {
      return realName;
   }

}
