/*
 * Holds one user's id and name as the server's user list returns them.
 */
package com.nd.smartcan.example;

public class User {
    public String id;
    public String name;
}
