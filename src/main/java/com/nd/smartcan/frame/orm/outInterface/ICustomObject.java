package com.nd.smartcan.frame.orm.outInterface;

import com.j256.ormlite.dao.RawRowMapper;

/**
 * Turns a raw row into the caller's own object.
 */
public interface ICustomObject extends RawRowMapper<Object> {
}
