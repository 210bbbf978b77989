package com.dalbetra.ubersvn.ump.common;

public class UmpRestResponseCodes {
	public static final int Ok = 200;
	public static final int NoContent = 204;
	public static final int NotAuthorized = 401;
	public static final int BadRequest = 400;
	public static final int NotFound = 404;
	public static final int MethodNotSupported = 405;
	public static final int InternalServerError = 500;  
	
	public static final int ServiceUnavailable = 504;
}
