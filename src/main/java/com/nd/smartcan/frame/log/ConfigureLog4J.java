/*
 * Wraps a single LogConfigurator that holds the log4j settings for the app. The private
 * constructor seeds defaults: all levels, Logcat output on and file output off. init points the
 * log file at smartcan/logs/smartcan.log under the app's external files directory. configure first
 * lets an optional log.properties in the smartcan directory override the held settings, then
 * applies them to log4j. The setters and getters all read and write that same configurator, so
 * their values only take effect when configure runs. moveBackupLogs and moveBackupLogsToZipFile
 * pack every smartcan.log* file in the logs directory into one zip, then delete the rotated copies
 * and keep the live file.
 */
package com.nd.smartcan.frame.log;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.nd.smartcan.commons.util.helper.DateUtil;
import com.nd.smartcan.commons.util.language.StringUtils;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.helpers.OptionConverter;

public class ConfigureLog4J {
    //SmartCan应用根目录名称
    private static final String SMARTCAN_DIR_NAME = "smartcan";
    //默认配置文件名称
    private static final String LOG_PROPERTIES = "log.properties";
    //默认日志文件名称
    private static final String DEFAULT_LOG_FILE_NAME = "smartcan.log";
    //日志文件目录名称
    private static final String LOG_DIR_NAME = "logs";

    //日志保留级别
    private static final String PROPERTY_LEVEL = "Level";
    //是否使用文件记录日志
    private static final String PROPERTY_USE_FILE_APPENDER = "UseFileAppender";
    //是否使用LogCat方式记录日志
    private static final String PROPERTY_USE_LOG_CAT_APPENDER = "UseLogCatAppender";
    //最大的备份日志数量
    private static final String PROPERTY_MAX_BACKUP_SIZE = "MaxBackupSize";
    //最大的日志文件大小
    private static final String PROPERTY_MAX_FILE_SIZE = "MaxFileSize";

    //日志TAG
    private static final String TAG = "ConfigureLog4J";
    //日志备份ZIP文件名称扩展名
    private static final String ZIP_EXT = ".zip";

    //类对象
    private static ConfigureLog4J mInstance;

    /**
     * 获取类的单例实例
     *
     * @return
     */
    public static ConfigureLog4J getInstance() {
        // Creates the instance lazily on the first call, and later calls return that same object,
        // so every caller shares one set of settings.
        if (mInstance == null)
            mInstance = new ConfigureLog4J();
        return mInstance;
    }

    /**
     * Both this field and mSmartcanFileDir are set only by init and stay null before it, which is
     * why init has to run before configure and the backup methods.
     */
    Context mContext;
    File mSmartcanFileDir;

    //日志配置对象
    final LogConfigurator mLogConfigurator = new LogConfigurator();

    /**
     * 构造函数
     */
    private ConfigureLog4J() {
        // 提供最基本的设置
        setRootLevel(Level.ALL);
        // With these defaults, log output goes to Logcat only; file output must be switched on
        // through a setter or log.properties.
        setUseFileAppender(false);
        setUseLogCatAppender(true);
    }

    /**
     * 进行类的初始化
     *
     * @param context
     */
    public void init(Context context) {
        mContext = context;
        //得到应用目录绝对路径
        mSmartcanFileDir = mContext.getExternalFilesDir(SMARTCAN_DIR_NAME);
        File logDir = new File(mSmartcanFileDir + File.separator + LOG_DIR_NAME);
        if (!logDir.exists()) {
            // mkdirs also creates any missing smartcan parent directory; its boolean result is not
            // checked.
            logDir.mkdirs();
        }

        // The backup methods select log files by this file name as a prefix, so changing
        // DEFAULT_LOG_FILE_NAME changes what they pack and delete.
        mLogConfigurator.setFileName(logDir.getAbsolutePath() + File.separator + DEFAULT_LOG_FILE_NAME);
    }

    /**
     * 加载默认文件配置
     */
    private void loadDefaultFileConfigure() {
        Log.d(TAG, "loadDefaultFileConfigure start");
        File configFile = new File(mSmartcanFileDir, LOG_PROPERTIES);
        // Without log.properties, the settings already held (defaults or values from setters) are
        // applied unchanged.
        if (configFile.exists()) {
            Log.w(TAG, "存在配置文件，强制加载文件：" + configFile.getAbsolutePath());
            loadConfigure(configFile.getAbsolutePath());
        } else {
            Log.d(TAG, "no configFile");
        }
        Log.d(TAG, "loadDefaultFileConfigure end");
    }

    /**
     * 加载指定文件配置
     */
    private void loadConfigure(String configFileName) {
        Log.d(TAG, "loadConfigure start");
        File smartcanlogConfigFile = new File(configFileName);
        if (smartcanlogConfigFile.exists()) {
            final Properties pros = new Properties();
            try (FileInputStream in = new FileInputStream(smartcanlogConfigFile)) {
                pros.load(in);
                // Level.toLevel returns its second argument when the key is missing or is not a
                // known level name, so a bad value keeps the current root level.
                setRootLevel(Level.toLevel(pros.getProperty(PROPERTY_LEVEL), mLogConfigurator.getRootLevel()));
                // Boolean.parseBoolean gives false for a missing key or any text other than "true"
                // (any case). A file holding only Level=INFO therefore turns both file and Logcat
                // output off.
                setUseFileAppender(Boolean.parseBoolean(pros.getProperty(PROPERTY_USE_FILE_APPENDER)));
                setUseLogCatAppender(Boolean.parseBoolean(pros.getProperty(PROPERTY_USE_LOG_CAT_APPENDER)));
                // The current backup count is passed as the fallback value for parseStringToInt.
                setMaxBackupSize(StringUtils.parseStringToInt(pros.getProperty(PROPERTY_MAX_BACKUP_SIZE), mLogConfigurator.getMaxBackupSize()));
                // Uses the String overload, which keeps the current maximum when the key is
                // missing or unparsable.
                setMaxFileSize(pros.getProperty(PROPERTY_MAX_FILE_SIZE));
            } catch (IOException e) {
                // An IOException from reading or closing the file is only logged, and configure
                // goes on with whatever settings are held at that point.
                Log.e(TAG, "loadConfigure:" + e.getMessage());
            }
        }
        Log.d(TAG, "loadConfigure end");
    }

    /**
     * 配置日志类
     */
    public synchronized void configure() {
        Log.d(TAG, "configure start");
        //如果有配置文件则加载该文件进行配置
        loadDefaultFileConfigure();

        try {
            Log.d(TAG, "isUseLogCatAppender=" + mLogConfigurator.isUseLogCatAppender());
            Log.d(TAG, "isUseFileAppender=" + mLogConfigurator.isUseFileAppender());
            Log.d(TAG, "FileName=" + mLogConfigurator.getFileName());
            Log.d(TAG, "MaxFileSize=" + mLogConfigurator.getMaxFileSize());
            Log.d(TAG, "MaxBackupSize=" + mLogConfigurator.getMaxBackupSize());
            Log.d(TAG, "RootLevel=" + mLogConfigurator.getRootLevel());
            // Applies all held settings to log4j at once; setters called afterwards change nothing
            // until configure runs again.
            mLogConfigurator.configure();
        } catch (Exception ex) {
            // Exceptions are logged, not rethrown, so a failed logging setup does not stop the
            // caller.
            Log.e(TAG, "日志配置失败，请先调用init。错误：" + ex.getMessage());
        }
        Log.d(TAG, "configure end");
    }

    /**
     * 设置文件的保存大小
     *
     * @param maxFileSize 保存文件字节
     */
    public void setMaxFileSize(long maxFileSize) {
        mLogConfigurator.setMaxFileSize(maxFileSize);
    }

    /**
     * 设置最大文件保存大小
     *
     * @param value
     */
    public void setMaxFileSize(String value) {
        // OptionConverter.toFileSize reads a number with an optional KB, MB or GB suffix as bytes,
        // e.g. "10MB" gives 10 × 1024 × 1024 = 10485760. Null or unparsable text keeps the current
        // maximum.
        mLogConfigurator.setMaxFileSize(OptionConverter.toFileSize(value, mLogConfigurator.getMaxFileSize()));
    }

    /**
     * 设置LogCat的输出模式
     *
     * @param logCatPattern
     */
    public void setLogCatPattern(final String logCatPattern) {
        mLogConfigurator.setLogCatPattern(logCatPattern);
    }

    /**
     * 判断是否使用文件记录日志
     *
     * @return
     */
    public boolean isUseFileAppender() {
        return mLogConfigurator.isUseFileAppender();
    }

    /**
     * 设置日志的保留级别
     *
     * @param level
     */
    public void setRootLevel(final Level level) {
        mLogConfigurator.setRootLevel(level);
    }

    /**
     * 得到最大文件的保存大小
     *
     * @return
     */
    public long getMaxFileSize() {
        return mLogConfigurator.getMaxFileSize();
    }

    /**
     * 获取最大的日志文件备份数量
     *
     * @return
     */
    public int getMaxBackupSize() {
        return mLogConfigurator.getMaxBackupSize();
    }

    /**
     * Getter for the file log output format
     */
    public String getFilePattern() {
        return mLogConfigurator.getFilePattern();
    }

    /**
     * 设置是否使用文件记录日志
     *
     * @param useFileAppender
     */
    public void setUseFileAppender(final boolean useFileAppender) {
        mLogConfigurator.setUseFileAppender(useFileAppender);
    }

    /**
     * 设置最大的日志文件备份数量
     *
     * @param maxBackupSize
     */
    public void setMaxBackupSize(int maxBackupSize) {
        mLogConfigurator.setMaxBackupSize(maxBackupSize);
    }

    /**
     * Setter to configure filelog output format
     *
     * @param filePattern
     */
    public void setFilePattern(final String filePattern) {
        mLogConfigurator.setFilePattern(filePattern);
    }

    /**
     * 设置是否使用Logcat方式记录
     *
     * @param useLogCatAppender
     */
    public void setUseLogCatAppender(final boolean useLogCatAppender) {
        mLogConfigurator.setUseLogCatAppender(useLogCatAppender);
    }

    /**
     * 是否使用LogCat方式记录日志
     *
     * @return
     */
    public boolean isUseLogCatAppender() {
        return mLogConfigurator.isUseLogCatAppender();
    }

    /**
     * 设置指定日志的保留级别
     *
     * @param logName
     * @param level
     */
    public void setLevel(final String logName, final Level level) {
        // Sets the level of one named logger, separately from the root level.
        mLogConfigurator.setLevel(logName, level);
    }

    /**
     * 得到日志的保留级别
     *
     * @return
     */
    public Level getRootLevel() {
        return mLogConfigurator.getRootLevel();
    }

    /**
     * 得到LogCat输出模式
     *
     * @return
     */
    public String getLogCatPattern() {
        return mLogConfigurator.getLogCatPattern();
    }

    /**
     * 将日志备份在外部文件
     *
     * @param dir 日志备份目录名
     * @return
     * @throws IOException
     */
    public boolean moveBackupLogs(String dir) throws IOException {
        // 生成的文件名
        String zipName = getNotExistsFileName(dir, DateUtil.getDateFormatString(System.currentTimeMillis(), DateUtil.STR_TIME.toPattern()), 0, ZIP_EXT);
        // The zip path is dir/<current time formatted>.zip, or that name with _1, _2, … added when
        // the file already exists.
        return moveBackupLogsToZipFile(zipName);
    }

    /**
     * 将日志备份在外部文件
     *
     * @param zipFileName 日志备份文件名
     * @return
     * @throws IOException
     */
    public boolean moveBackupLogsToZipFile(String zipFileName) throws IOException {
        Log.d(TAG, "moveBackupLogsToZipFile start");
        File logDir = new File(mSmartcanFileDir, LOG_DIR_NAME);
        // Matches the live smartcan.log and every file whose name starts with it. listFiles
        // returns null when the logs directory is missing, which zipFile turns into false.
        File[] files = logDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(DEFAULT_LOG_FILE_NAME);
            }
        });
        // All matched files go into the zip, the live file included.
        boolean result = zipFile(files, zipFileName);

        //删除备份文件，不删除当前文件
        if (files != null) {
            for (File file : files) {
                // The trailing dot leaves out the live smartcan.log, so only the rotated copies
                // are removed. This loop runs whether zipFile returned true or false; if zipFile
                // throws, nothing is deleted.
                if (file.getName().startsWith(DEFAULT_LOG_FILE_NAME + ".")) {
                    Log.d(TAG, "delete File:" + file.getName());
                    file.delete();
                }
            }
        }
        Log.d(TAG, "moveBackupLogsToZipFile end");
        return result;
    }

    /**
     * 得到唯一文件名（仅被调用供moveBackupLog方法使用）
     *
     * @param dir
     * @param name
     * @param i
     * @param ext
     * @return
     */
    private synchronized String getNotExistsFileName(String dir, String name, int i, String ext) {
        // Searches recursively: i = 0 gives dir/name.ext and i ≥ 1 gives dir/name_i.ext. E.g. with
        // dir/name.zip and dir/name_1.zip present, calls with i = 0, 1, 2 return dir/name_2.zip.
        String fileName = dir + File.separator + name;
        if (i >= 1) {
            fileName += "_" + i;
        }
        fileName += ext;
        Log.d(TAG, "getNotExistsFileName, fileName=" + fileName);
        File file = new File(fileName);
        if (file.exists()) {
            return getNotExistsFileName(dir, name, i + 1, ext);
        } else
            return fileName;
    }

    //缓冲区大小
    private static final int BUFFER = 1024;

    /**
     * 压缩文件
     *
     * @param files    需要压缩的文件
     * @param fileName 生成的文件
     * @return
     * @throws IOException
     */
    private boolean zipFile(File[] files, String fileName) throws IOException {
        Log.d(TAG, "zipFile start");
        // Returns false without creating any file when there is nothing to pack or no target name.
        if (files == null || files.length == 0) {
            return false;
        }
        if (TextUtils.isEmpty(fileName))
            return false;
        // Closing the ZipOutputStream at the end of this block writes the archive's central
        // directory; until then the file is not a complete zip.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(fileName))) {
            ZipEntry ze = null;
            byte[] buf = new byte[BUFFER];
            int readLen = 0;
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                // 创建ZIP实体，并添加进压缩包
                ze = new ZipEntry(f.getName());
                // Each entry records the file's uncompressed length and its last-modified time.
                ze.setSize(f.length());
                ze.setTime(f.lastModified());
                zos.putNextEntry(ze);
                // 读取待压缩的文件并写进压缩包里
                try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
                    // Copies at most BUFFER = 1024 bytes per read, until read returns -1 at end of
                    // file.
                    while ((readLen = is.read(buf, 0, BUFFER)) != -1) {
                        zos.write(buf, 0, readLen);
                    }
                }
                Log.d(TAG, "zipFile fileName=" + f.getName());
            }
        }
        Log.d(TAG, "zipFile end");
        return true;
    }
}
