// Stand-in for the maker's SDK (com.nd.smartcan.commons), which can't be had: see README.
package com.nd.smartcan.commons.util.logger;

/**
 * Where Logger's output goes.
 */
public interface ILoggerStrategy {

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);

    void v(String tag, String msg);

    /**
     * @param priority an android.util.Log priority
     */
    void write(int priority, String tag, String msg);
}
