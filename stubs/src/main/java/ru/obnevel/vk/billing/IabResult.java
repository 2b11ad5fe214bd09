// Stand-in for IabResult (ru.obnevel.vk.billing), the outcome of a Google Play billing call:
// a response code (0 is success) and a message.
package ru.obnevel.vk.billing;

public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // Stored as given, unlike the library, which appends the response description.
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return mMessage;
    }
}
