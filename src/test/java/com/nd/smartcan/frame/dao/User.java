package com.nd.smartcan.frame.dao;

/**
 * The bean that the DAO tests store on the stub server.
 */
public class User {
    public String id;
    public String name;
    public int age;

    public User() {
    }

    public User(String id, String name, int age) {
        this.id = id;
        this.name = name;
        this.age = age;
    }
}
