/*
 * Names six services by string and lists them in SOCIAL_SERVICES in declaration order. The array
 * repeats the constants, so adding a service means adding it in both places.
 */
package ru.ralvodex.myugra.entities;

public final class SocialServices {
	public static final String SOCIAL_SERVICE_FACEBOOK = "Facebook";
	public static final String SOCIAL_SERVICE_VKONTAKTE = "Vkontakte";
	public static final String SOCIAL_SERVICE_TWITTER = "Twitter";
	public static final String SOCIAL_SERVICE_INSTAGRAM = "Instagram";
	public static final String SOCIAL_SERVICE_WWW = "WWW";
	public static final String SOCIAL_SERVICE_YOUTUBE = "YouTube";

	public static final String[] SOCIAL_SERVICES = {
			SOCIAL_SERVICE_FACEBOOK,
			SOCIAL_SERVICE_VKONTAKTE,
			SOCIAL_SERVICE_TWITTER,
			SOCIAL_SERVICE_INSTAGRAM,
			SOCIAL_SERVICE_WWW,
			SOCIAL_SERVICE_YOUTUBE
	};
}
