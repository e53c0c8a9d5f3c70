/*
 * Callback for push registration: receives a device token or an error message.
 */
package com.eldebex.PushGCM;

public interface RegisterGCMCallback {
        void done(String deviceToken);
        void error(String message);
}
