package jp.co.melvinor.android.gs123hdjpgoogleplay.util;

/**
 * Stand-in for the billing helper's exception.
 */
public class IabException extends Exception {
}
