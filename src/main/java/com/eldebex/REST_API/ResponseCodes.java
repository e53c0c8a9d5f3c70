/*
 * Holds the integer codes the server returns in data.message, one constant per endpoint and
 * outcome, for callers to compare in switch statements. Values repeat across endpoints. 0 means
 * the user does not exist and 1 that the installation does not exist in every endpoint that
 * defines them, and 42 means the installation does not match the user. Codes 50 to 57 mean
 * something already exists or was already requested, and codes 100 to 112 mean success. A code
 * only has meaning together with the endpoint that returned it: 101, for instance, means both a
 * registered device and a completed login.
 */
package com.eldebex.REST_API;

/**
 * Holds only static compile-time constants. Their values are copied into callers' switch cases, so
 * changing one means recompiling those callers.
 */
public class ResponseCodes {
	
	/* SHARED CODES */
	public static final int ADD_POST_USER_DOESNT_EXISTS = 0;
	public static final int ADD_POST_INSTALLATION_DOESNT_EXISTS = 1;
	public static final int ADD_POST_EVENT_DOESNT_EXISTS = 2;
	public static final int ADD_INSTALLATION_USER_DOESNT_EXISTS = 0;
	public static final int ADD_LIKE_USER_DOESNT_EXISTS = 0;
	public static final int ADD_LIKE_INSTALLATION_DOESNT_EXISTS = 1;
	/**
	 * 4 means a missing post for like, remove and report. A missing event is 2, a missing join is
	 * 3 and a missing upload entity is 5.
	 */
	public static final int ADD_LIKE_POST_DOESNT_EXISTS = 4;
	public static final int ADD_JOIN_USER_DOESNT_EXISTS = 0;
	public static final int ADD_JOIN_INSTALLATION_DOESNT_EXISTS = 1;
	public static final int ADD_JOIN_EVENT_DOESNT_EXISTS = 2;
	public static final int DELETE_JOIN_USER_DOESNT_EXISTS = 0;
	public static final int DELETE_JOIN_INSTALLATION_DOESNT_EXISTS = 1;
	public static final int DELETE_JOIN_JOIN_DOESNT_EXISTS = 3;
	public static final int REMOVE_POST_USER_DOESNT_EXISTS = 0;
	public static final int REMOVE_POST_INSTALLATION_DOESNT_EXISTS = 1;
	public static final int REMOVE_POST_POST_DOESNT_EXISTS = 4;
	public static final int REPORT_POST_USER_DOESNT_EXISTS = 0;
	public static final int REPORT_POST_INSTALLATION_DOESNT_EXISTS = 1;
	public static final int REPORT_POST_POST_DOESNT_EXISTS = 4;
	public static final int FILE_UPLOAD_USER_DOESNT_EXISTS = 0;
	public static final int FILE_UPLOAD_INSTALLATION_DOESNT_EXISTS = 1;
	public static final int FILE_UPLOAD_ENTITY_DOESNT_EXISTS = 5;
	public static final int ADD_CHECKIN_USER_DOESNT_EXISTS = 0;
	public static final int ADD_CHECKIN_INSTALLATION_DOESNT_EXISTS = 1;
	public static final int ADD_CHECKIN_EVENT_DOESNT_EXISTS = 2;
	public static final int FORGOT_PASSWORD_USER_DOESNT_EXISTS = 0;
	public static final int LOGIN_USER_DOESNT_EXISTS = 0;
	public static final int ADD_LIKE_LIKE_ALREADY_EXISTS = 56;
	
	
	/* CHANGE EMAIL */
	public static final int CHANGE_EMAIL_USER_DOESNT_EXISTS = 0;
	public static final int CHANGE_EMAIL_INSTALLATION_DOESNT_EXISTS = 1;
	/**
	 * Because the same value appears under many names, one switch cannot list two of these, since
	 * duplicate case labels do not compile.
	 */
	public static final int CHANGE_EMAIL_INSTALLATION_DOESNT_MATCH_USER = 42;
	public static final int CHANGE_EMAIL_SUCCESFULLY_CHANGED_DATA = 103;
	
	/* CHANGE PASSWORD */
	public static final int CHANGE_PASSWORD_USER_DOESNT_EXISTS = 0;
	public static final int CHANGE_PASSWORD_INSTALLATION_DOESNT_EXISTS = 1;
	public static final int CHANGE_PASSWORD_INSTALLATION_DOESNT_MATCH_USER = 42;
	
	/**
	 * 103 is the success code for both email and password changes.
	 */
	public static final int CHANGE_PASSWORD_SUCCESFULLY_CHANGED_DATA = 103;
	/**
	 * 40 is the same value as LOGIN_INCORRECT_PASSWORD.
	 */
	public static final int CHANGE_PASSWORD_INCORRECT_PASSWORD = 40;
	
	/* ADD_INSTALLATION */
	public static final int ADD_INSTALLATION_DEVICE_REGISTERED_SUCCESFULLY = 101;
	/**
	 * 52 is returned when the device was already registered, while success for the same request is
	 * 101.
	 */
	public static final int ADD_INSTALLATION_DEVICE_ALREADY_REGISTERED = 52;
	
	/* ADD_JOIN */
	public static final int ADD_JOIN_JOIN_ADDED_SUCCESFULLY = 105;
	public static final int ADD_JOIN_JOIN_ALREADY_EXISTS = 54;
	
	/* JOIN */
	public static final int JOIN_SUCCESFULLI_REGISTERED = 100;
	/**
	 * 50 and 51 tell apart a username that is already taken from an email that is already taken.
	 */
	public static final int JOIN_USERNAME_ALREADY_REGISTERED = 50;
	public static final int JOIN_EMAIL_ALREADY_REGISTERED = 51;
	
	/* DELETE_JOIN */
	public static final int DELETE_JOIN_JOIN_DELETED_SUCCESFULLY = 106;
	
	/* LOGIN */
	public static final int LOGIN_INCORRECT_PASSWORD = 40;
	/**
	 * Same value as ADD_INSTALLATION_DEVICE_REGISTERED_SUCCESFULLY.
	 */
	public static final int LOGIN_SUCCESFULLY_LOGGED_IN = 101;
	
	/* REMOVE_POST */
	public static final int REMOVE_POST_POST_REMOVED_SUCCESFULLY = 110;
	
	/* REPORT_POST */
	public static final int REPORT_POST_REPORT_ADDED_SUCCESFULLY = 111;
	public static final int REPORT_POST_REPORT_ALREADY_EXISTS = 57;
	
	/* FILE_UPLOAD */
	public static final int FILE_UPLOAD_FILES_UPLOADED_SUCCESFULLY = 112;
	
	/* ADD_LIKE */
	public static final int ADD_LIKE_INSTALLATION_DOESNT_MATCH_USER = 42;
	public static final int ADD_LIKE_LIKE_ADDED_SUCCESFULLY = 108;
	
	/* ADD_JOIN */
	public static final int ADD_JOIN_INSTALLATION_DOESNT_MATCH_USER = 42;
	
	/* DELETE_JOIN */
	public static final int DELETE_JOIN_INSTALLATION_DOESNT_MATCH_USER = 42;
	
	/* REMOVE_POST */
	public static final int REMOVE_POST_INSTALLATION_DOESNT_MATCH_USER = 42;
	
	/* REPORT_POST */
	public static final int REPORT_POST_INSTALLATION_DOESNT_MATCH_USER = 42;
	
	/* FILE_UPLOAD */
	public static final int FILE_UPLOAD_INSTALLATION_DOESNT_MATCH_USER = 42;
	
	/* ADD_CHECKIN */
	public static final int ADD_CHECKIN_INSTALLATION_DOESNT_MATCH_USER = 42;
	public static final int ADD_CHECKIN_CHECKIN_ADDED_SUCCESFULLY = 107;
	public static final int ADD_CHECKIN_ALREADY_EXISTS = 55;
	
	/* ADD_POST */
	public static final int ADD_POST_POST_ADDED_SUCCESFULLY = 109;
	/**
	 * AddPostAT switches on 0, 1, 2, 42 and 109. These are all distinct, so the add-post constants
	 * can share one switch.
	 */
	public static final int ADD_POST_INSTALLATION_DOESNT_MATCH_USER = 42;
	
	/* FORGOT PASSWORD */
	public static final int FORGOT_PASSWORD_SUCCESFULLY_SENT_MAIL = 102;
	/**
	 * ForgotPasswordAT sends 53 and 0 to error(int) and 102 to done.
	 */
	public static final int FORGOT_PASSWORD_PASSWORD_ALREADY_REQUESTED = 53;
	
	/* SAVE INVITES */
	public static final int SAVE_INVITES_USER_DOESNT_EXISTS = 0;
	public static final int SAVE_INVITES_INSTALLATION_DOESNT_EXISTS = 1;
	public static final int SAVE_INVITES_INSTALLATION_DOESNT_MATCH_USER = 42;
	/**
	 * 104 is the success code for saving invites, and the other save-invites failures reuse 0, 1
	 * and 42.
	 */
	public static final int SAVE_INVITES_INVITATIONS_ADDED_SUCCESFULLY = 104;
	public static final int SAVE_INVITES_NO_FBIDS = 43;
	
}
