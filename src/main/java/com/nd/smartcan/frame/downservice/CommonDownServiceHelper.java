/*
 * Keeps a caller-owned map of download tasks and drives each task through the shared DataTransfer
 * singleton, which initializeDown configures with a downloader and a handler. Each task is keyed
 * by an id built from its URL and local path. dealWithOrder reads an intent, finds or registers
 * the task, and then starts it, pauses it manually, or stops and removes it according to the order
 * code. dealWifi, dealMobile and dealNetworkUnused sweep the whole map when the network changes.
 * They start or auto-pause tasks based on each task's status and its non-Wi-Fi flag.
 */
package com.nd.smartcan.frame.downservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.LogHandler;
import com.nd.smartcan.datatransfer.DataTransfer;
import com.nd.smartcan.datatransfer.DataTransferConfiguration;
import com.nd.smartcan.datatransfer.download.BaseFileDownLoader;
import com.nd.smartcan.datatransfer.listener.IDataProcessListener;

import java.util.Iterator;
import java.util.Map;

/**
 * 下载任务的创建、暂停、停止及按网络状态调度的辅助方法
 */
public final class CommonDownServiceHelper {

    private static final String TAG = "CommonDownServiceHelper";

    private CommonDownServiceHelper() {
    }

    /**
     * 判断当前数据是否有效
     */
    public static boolean isValidData(final String downUrl, final String localPath) {
        // A null or empty value in either argument makes the data invalid, so both must be
        // non-empty.
        boolean isInValid = TextUtils.isEmpty(downUrl) || TextUtils.isEmpty(localPath);
        Logger.w(TAG, "判断当前下载数据是否有效" + !isInValid);
        return !isInValid;
    }

    /**
     * 生成任务ID
     */
    public static String generateTaskId(final String downUrl, final String localPath) {
        // The same URL and path always give the same id, so one file download maps to one map
        // entry; for example URL u and path p give "u||p". A null argument becomes the text null.
        return downUrl + "||" + localPath;
    }

    /**
     * A null intent or a missing extra both yield null, and dealWithOrder treats a null order code
     * as no action.
     */
    public static String getOrderCode(final Intent intent) {
        if (intent == null) {
            return null;
        }
        return intent.getStringExtra(CommonDownServiceConstant.KEY_DOWN_ORDER_CODE);
    }

    /**
     * Returns the id of an already registered task, or null when the intent or the extra is
     * absent; dealWithOrder looks this value up in the map before it falls back to parsing a
     * create order.
     */
    public static String getTaskId(final Intent intent) {
        if (intent == null) {
            return null;
        }
        return intent.getStringExtra(CommonDownServiceConstant.KEY_DOWN_ORDER_TASK_ID);
    }

    /**
     * 获取create 时的数据
     */
    public static DownBean parseCreateOrder(final Intent intent) {
        if (intent == null) {
            return null;
        }
        String downUrl = intent.getStringExtra(CommonDownServiceConstant.KEY_DOWN_URL);
        String localPath = intent.getStringExtra(CommonDownServiceConstant.KEY_LOCAL_FILE_PATH);
        boolean isNoWifiDown = intent.getBooleanExtra(CommonDownServiceConstant.KEY_IS_DOWN_IN_NOT_WIFI, false);
        // The id is built from the intent's URL and path, not from the task id extra, so it is
        // computed even when the data is invalid and is then discarded.
        String taskId = generateTaskId(downUrl, localPath);
        boolean isValidData = isValidData(downUrl, localPath);
        Logger.w(TAG, "收到一个创建下载的任务，地址是" + downUrl
                + " 本地存储是 " + localPath + " 非wifi是否下载 " + isNoWifiDown
                + " taskId " + taskId
                + " 当前下载参数是否有效 " + isValidData);
        // Invalid data returns null, which makes addTask refuse and dealWithOrder fail; valid new
        // beans start as WAIT.
        if (isValidData) {
            DownBean bean = new DownBean();
            bean.setDownInNotWifi(isNoWifiDown);
            bean.setDownUrl(downUrl);
            bean.setLocalPath(localPath);
            bean.setTaskId(taskId);
            bean.setStatus(DownBean.DOWN_STATUS.WAIT);
            return bean;
        }
        return null;
    }

    /**
     * Returns false for an empty id or a null or empty map, so callers can pass either without
     * checking first.
     */
    public static boolean isExistTask(final String taskId, final Map<String, DownBean> taskMap) {
        if (TextUtils.isEmpty(taskId)) {
            return false;
        }
        if (taskMap == null || taskMap.isEmpty()) {
            return false;
        }
        return taskMap.containsKey(taskId);
    }

    /**
     * Returns true only when a non-null status was applied to an existing bean; a key that maps to
     * null yields false.
     */
    public static boolean setTaskStatus(final String taskId, final Map<String, DownBean> taskMap,
                                        final DownBean.DOWN_STATUS status) {
        if (status == null) {
            return false;
        }
        boolean isExist = isExistTask(taskId, taskMap);
        if (isExist) {
            DownBean bean = taskMap.get(taskId);
            if (bean != null) {
                bean.setStatus(status);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the id is absent, so removing the same id a second time reports failure.
     */
    public static boolean removeTask(final String taskId, final Map<String, DownBean> taskMap) {
        boolean isExist = isExistTask(taskId, taskMap);
        if (isExist) {
            taskMap.remove(taskId);
            return true;
        }
        return false;
    }

    /**
     * Duplicates are rejected rather than replaced, which keeps the first bean and its download
     * id; returns true only when a new entry is inserted.
     */
    public static boolean addTask(final DownBean bean, final Map<String, DownBean> taskMap) {
        if (bean == null || null == taskMap) {
            return false;
        }
        boolean isExist = isExistTask(bean.getTaskId(), taskMap);
        if (isExist) {
            Logger.w(TAG, "任务已经存在，不能重复添加" + bean.toString());
            return false;
        }
        taskMap.put(bean.getTaskId(), bean);
        return true;
    }

    public static boolean startTask(final DownBean bean, final IDataProcessListener listener) {
        if (bean == null) {
            return false;
        }
        // Stores the id returned by DataTransfer so that later stop or pause calls can address
        // this download; the status becomes DOWNING whatever that call returned.
        bean.setDownManagerId(DataTransfer.getInstance().downFile(
                bean.getDownUrl(),
                bean.getLocalPath(), listener));
        bean.setStatus(DownBean.DOWN_STATUS.DOWNING);
        Logger.i(TAG, "启动任务下载:" + bean.toString());
        return true;
    }

    public static boolean stopTask(final DownBean bean) {
        if (bean == null) {
            return false;
        }
        // Passes true where pauseTask passes false, and marks the bean STOP; the bean stays in the
        // map unless the caller removes it, as dealWithOrder does.
        DataTransfer.getInstance().stop(bean.getDownManagerId(), true);
        bean.setStatus(DownBean.DOWN_STATUS.STOP);
        Logger.i(TAG, "停止下载任务:" + bean.toString());
        return true;
    }

    public static boolean pauseTask(final DownBean bean, boolean isAuto) {
        if (bean == null) {
            return false;
        }
        DataTransfer.getInstance().stop(bean.getDownManagerId(), false);
        // AUTO_PAUSE marks pauses caused by network changes, which dealWifi and dealMobile may
        // restart; those sweeps never restart MANUAL_PAUSE.
        if (isAuto) {
            bean.setStatus(DownBean.DOWN_STATUS.AUTO_PAUSE);
        } else {
            bean.setStatus(DownBean.DOWN_STATUS.MANUAL_PAUSE);
        }
        Logger.i(TAG, "暂停下载任务:" + bean.toString());
        return true;
    }

    public static boolean initializeDown(final Context context) {

        if (context == null) {
            return false;
        }

        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread.
        DataTransferConfiguration configuration =
                new DataTransferConfiguration.Builder(context).fileDownloader(new BaseFileDownLoader())
                        .handler(new Handler()).build();
        DataTransfer.getInstance().init(configuration);
        Logger.i(TAG, "初始化下载");
        return true;
    }


    /**
     * 按指令码对任务执行创建、暂停或停止；未登记的任务先从intent中解析并登记
     */
    public static boolean dealWithOrder(final Intent intent, final Map<String, DownBean> taskMap,
                                        final IDataProcessListener listener) {

        if (intent == null || taskMap == null) {
            Logger.e(TAG, "dealWithOrder:参数不能为null.");
            return false;
        }

        DownBean db = null;
        String taskId = CommonDownServiceHelper.getTaskId(intent);
        // A known task id reuses the registered bean. Otherwise the intent is treated as a create
        // order and its bean is registered first, so a pause or stop for an unknown id still
        // creates a bean when a URL and path are present.
        if (taskMap.containsKey(taskId)) {
            db = taskMap.get(taskId);
        } else {
            db = CommonDownServiceHelper.parseCreateOrder(intent);
            // addTask fails on invalid data, or when the generated id already exists; an example
            // is a second create for the same URL and path sent without the task id extra.
            if (!CommonDownServiceHelper.addTask(db, taskMap)) {
                db = null;
            }
        }

        if (null == db) {
            Logger.e(TAG, "dealWithOrder:db =null.");
            return false;
        }
        String orderCode = CommonDownServiceHelper.getOrderCode(intent);
        // A null order code leaves the task as found or newly added and still returns true; an
        // unrecognised code does the same.
        if (orderCode != null) {
            Logger.e(TAG, "dealWithOrder:db =" + db.getTaskId() + " orderCode=" + orderCode);
            if (TextUtils.equals(orderCode, CommonDownServiceConstant.VALUE_ORDER_CODE_STATUS_CREATE)) {
                if (!CommonDownServiceHelper.startTask(db, listener)) {
                    return false;
                }
            } else if (TextUtils
                    .equals(orderCode, CommonDownServiceConstant.VALUE_ORDER_CODE_STATUS_PAUSE)) {
                if (!CommonDownServiceHelper.pauseTask(db, false)) {
                    return false;
                }
            } else if (TextUtils.equals(orderCode, CommonDownServiceConstant.VALUE_ORDER_CODE_STATUS_STOP)) {
                if (!CommonDownServiceHelper.stopTask(db)) {
                    return false;
                }
                if (!CommonDownServiceHelper.removeTask(db.getTaskId(), taskMap)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * (wifi状态)启动本列表内所有自动暂停或等待中的下载
     */
    public static void dealWifi(final Map<String, DownBean> taskMap, final IDataProcessListener listener) {

        if (null == taskMap) {
            LogHandler.e(TAG, "dealWifi 参数不能为null");
            return;
        }
        LogHandler.e(TAG, "wifi下，所有暂停或等待的线程开始下载");
        // Only AUTO_PAUSE and WAIT beans are started; DOWNING, MANUAL_PAUSE and STOP beans are
        // left alone. The loop changes bean status only, not map keys, so the iterator stays
        // valid.
        Iterator<Map.Entry<String, DownBean>> entries = taskMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, DownBean> entry = entries.next();
            DownBean db = entry.getValue();
            if (db.getStatus() == DownBean.DOWN_STATUS.AUTO_PAUSE
                    || db.getStatus() == DownBean.DOWN_STATUS.WAIT) {
                CommonDownServiceHelper.startTask(db, listener);
            }
        }

    }

    /**
     * 启动本列表内允许非wifi下载的自动暂停或等待任务，暂停不允许非wifi下载的正在下载任务
     */
    public static void dealMobile(final Map<String, DownBean> taskMap, final IDataProcessListener listener) {

        if (null == taskMap) {
            LogHandler.e(TAG, "dealWifi 参数不能为null");
            return;
        }
        LogHandler.e(TAG, "有网络，非wifi下，允许非wifi下载的暂停或等待线程下载，不允许非wifi下载的线程停止下载");
        Iterator<Map.Entry<String, DownBean>> entries = taskMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, DownBean> entry = entries.next();
            DownBean db = entry.getValue();
            // The two checks are exclusive. Tasks allowed off Wi-Fi resume from AUTO_PAUSE or
            // WAIT, while the rest are auto-paused if DOWNING, so dealWifi can restart them later.
            // For example, a WAIT bean with the flag false is neither started nor paused.
            if (db.getDownInNotWifi()) {
                if (db.getStatus() == DownBean.DOWN_STATUS.AUTO_PAUSE
                        || db.getStatus() == DownBean.DOWN_STATUS.WAIT) {
                    CommonDownServiceHelper.startTask(db, listener);
                }
            }
            if (!db.getDownInNotWifi()) {
                if (db.getStatus() == DownBean.DOWN_STATUS.DOWNING) {
                    CommonDownServiceHelper.pauseTask(db, true);
                }
            }

        }

    }

    /**
     * 暂停本列表内所有正在下载的线程,但是等待及暂停的线程需要保持现状
     */
    public static void dealNetworkUnused(final Map<String, DownBean> taskMap) {

        if (null == taskMap) {
            LogHandler.e(TAG, "dealWifi 参数不能为null");
            return;
        }
        LogHandler.e(TAG, "无网络，正在下载的线程停止！");
        Iterator<Map.Entry<String, DownBean>> entries = taskMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, DownBean> entry = entries.next();
            DownBean db = entry.getValue();
            // Only DOWNING beans change, to AUTO_PAUSE, which marks them for restart by dealWifi
            // or dealMobile once a network returns; WAIT and paused beans keep their status.
            if (db.getStatus() == DownBean.DOWN_STATUS.DOWNING) {
                CommonDownServiceHelper.pauseTask(db, true);
            }
        }

    }

}
