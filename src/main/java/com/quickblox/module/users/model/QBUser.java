package com.quickblox.module.users.model;

/**
 * A user of the application: its id (null when unknown) and its chat password.
 */
public class QBUser {

    /**
     * The id is an Integer, so an unknown id stays null.
     */
    private Integer id;
    private String password;

    /**
     * A user built this way has a null password.
     */
    public QBUser(Integer id) {
        this.id = id;
    }

    public QBUser(Integer id, String password) {
        this.id = id;
        this.password = password;
    }

    public Integer getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }
}
