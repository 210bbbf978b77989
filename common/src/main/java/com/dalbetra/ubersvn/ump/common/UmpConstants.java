package com.dalbetra.ubersvn.ump.common;

public class UmpConstants {
	public static enum SubscriptionState {
		DRAFT, CREATED, PENDING_ACTIVE, ACTIVE, PENDING_EXPIRE, EXPIRED, PENDING_CANCEL, CANCELLED;
	}

	public static enum ProductState {
		COMING_SOON, AVAILABLE, END_OF_LIFE;
	}

	public static final String DATE_FORMAT = "dd-MM-yyyy h:mm a";
	public static final String LIC_KEY_PRODUCT_NAME = "uberApps.productName";
	public static final String LIC_KEY_PRODUCT_ACTIVATION_DATE = "uberApps.productActivationDate";
	public static final String LIC_KEY_PRODUCT_RENEWAL_DATE = "uberApps.productRenewalDate";
	public static final String LIC_KEY_NUMBER_OF_USERS = "uberApps.numberOfUsers";
	public static final String LIC_KEY_HWID = "uberApps.hwId";
	public static final String LIC_FREE_HARDWARE_VALUE = "OPEN";

	public static final String FREE_SUBSCRIPTION_ID = "0f9d5506d1a47148c84e938b7baf2400";
}
