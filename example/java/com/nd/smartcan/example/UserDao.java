package com.nd.smartcan.example;

import com.nd.smartcan.frame.dao.CacheDao;

/**
 * The users of the server that GlobalHttpConfig's "base" names, cached on the device.
 */
public class UserDao extends CacheDao<User> {

    @Override
    protected String getResourceUri() {
        return "${base}/users";
    }
}
