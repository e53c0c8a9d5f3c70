package com.eldebex.PushGCM;

//classe de configuração para as informações do Google Cloud Messaging

public interface Config {

    // Google project number
    static final String GOOGLE_PROJECT_ID = "YOUR_GOOGLE_PROJECT_ID";
    /**
     * Interface constants are implicitly public, static and final, shared by implementers.
     */
    static final String MESSAGE_KEY = "message";
}
