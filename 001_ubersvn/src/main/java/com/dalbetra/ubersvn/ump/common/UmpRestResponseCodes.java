package com.dalbetra.ubersvn.ump.common;

public class UmpRestResponseCodes {

   public static final int NotAuthorized = 401;
   public static final int BadRequest = 400;
   public static final int NotFound = 404;
   public static final int MethodNotSupported = 405;
   public static final int ServiceUnavailable = 504;

}
