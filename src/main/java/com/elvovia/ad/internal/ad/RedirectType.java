/*
 * Parsed by exact constant name from an ad's redirectType value.
 */
package com.elvovia.ad.internal.ad;

public enum RedirectType {
    REDIRECT_IN_BROWSER,
    REDIRECT_IN_WEBVIEW,
    BEACON,
    REDIRECT_TO_APP
}
