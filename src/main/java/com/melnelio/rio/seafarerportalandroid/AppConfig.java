package com.melnelio.rio.seafarerportalandroid;

/**
 * Server settings. URL_SERVER is a setting (tests point it at their own stub server); the
 * forgot-password address lives on the same server, so whoever changes URL_SERVER sets
 * URL_FORGOT_PASSWORD to URL_SERVER + FORGOT_PASSWORD_PATH as well.
 */
public class AppConfig {

    public static String URL_SERVER = "http://localhost:18080/";

    public static final String LOGIN_PATH = "Home/Login";

    public static final String FORGOT_PASSWORD_PATH = "Home/ForgotPassword";

    public static String URL_FORGOT_PASSWORD = URL_SERVER + FORGOT_PASSWORD_PATH;

    public static final String NO_INTERNET = "Unable to reach the server. Please check your internet connection.";

    /**
     * Time after which cached lists are refreshed, in milliseconds.
     */
    public static final long TIME_TO_REFRESH = 5 * 60 * 1000;
}
