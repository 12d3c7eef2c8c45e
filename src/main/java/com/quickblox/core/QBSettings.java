package com.quickblox.core;

/**
 * Application-wide settings. The application id is the system property "qb.application.id"
 * (default "100"); chat logins and room names are built from it.
 */
public class QBSettings {

    private static QBSettings instance;

    private QBSettings() {
    }

    /**
     * The method is synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized QBSettings getInstance() {
        if (instance == null) {
            instance = new QBSettings();
        }
        return instance;
    }

    public String getApplicationId() {
        // The property is read on every call, not cached, so a later change affects later names.
        return System.getProperty("qb.application.id", "100");
    }
}
