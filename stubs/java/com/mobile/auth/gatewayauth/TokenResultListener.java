// Stand-in for the one-tap phone login SDK (com.mobile.auth.gatewayauth): the answer to a login token request,
// a JSON text with at least "code" (and "token" on success).
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String json);

    void onTokenFailed(String json);
}
