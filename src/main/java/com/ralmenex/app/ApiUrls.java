/*
 * Holds the one endpoint URL that every request in the app posts to.
 */
package com.ralmenex.app;

/**
 * Where every request of the app goes: the billing server's API endpoint.
 */
public class ApiUrls {
    public static String apiUrl = "https://YOUR_BILLING_DOMAIN/includes/api.php";
}
