/*
 * Gives names to thirteen int codes, 0 through 12, with 0 named as success. They are compile-time
 * constants, so Java copies each value into the code that reads it, and a changed value needs that
 * code recompiled.
 */
package ru.ralvodex.myugra.entities;

public final class ServerCodes {
	public static final int CODE_OK = 0;
	public static final int CODE_GENERAL_ERROR = 1;
	public static final int CODE_UNAUTHORIZED = 2;
	public static final int CODE_INVALID_CREDENTIALS = 3;
	public static final int CODE_OBJECT_NOT_FOUND = 4;
	public static final int CODE_INPUT_FORMAT_ERROR = 5;
	public static final int CODE_BAD_REQUEST = 6;
	public static final int CODE_EMAIL_ALREADY_USED = 7;
	public static final int CODE_PASSWORD_DO_NOT_MATCH = 8;
	public static final int CODE_ACCESS_DENIED = 9;
	public static final int CODE_CONFIRMATION_REQUIRED = 10;
	public static final int CODE_EMAIL_NOT_CONFIRMED = 11;
	public static final int CODE_TOO_BIG_IMAGE = 12;
}
