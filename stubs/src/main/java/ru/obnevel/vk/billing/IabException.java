// Stand-in for IabException (ru.obnevel.vk.billing): a Google Play billing call that failed.
package ru.obnevel.vk.billing;

public class IabException extends Exception {

    public IabException(String message) {
        super(message);
    }
}
