package com.nd.smartcan.frame.orm.ormutil;

/**
 * 数据库升级监听器。
 */
public interface DatabaseListener {

    /**
     * 升级成功后需要执行的操作
     *
     * @param targetVerNum 目标版本号
     */
    void onUpgradeSuccess(final int targetVerNum);

    /**
     * 升级失败后需要执行的操作
     *
     * @param targetVerNum 目标版本号
     */
    void onUpgradeFailed(final int targetVerNum);

}
