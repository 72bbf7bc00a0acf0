/*
 * Holds process-wide library settings in a lazily created singleton: init stores the Application
 * and a debug flag, and LogUtil reads that flag to decide whether to write logs. Until init runs,
 * isDebug is false and getApplication returns null.
 */
package tru.cn.com.trudianlibrary;

import android.app.Application;

import tru.cn.com.trudianlibrary.helper.common.util.LogUtil;

public class LibraryConfig {

    private static LibraryConfig instance;
    private Application application;
    private boolean debug;

    /**
     * The instance is created on the first call, with a second null check inside the lock so
     * concurrent first calls share one instance.
     */
    public static LibraryConfig getInstance() {
        if (instance == null) {
            synchronized (LibraryConfig.class) {
                if (instance == null) {
                    instance = new LibraryConfig();
                }
            }
        }
        return instance;
    }

    public Application getApplication() {
        LogUtil.debug("PUBLIC_TEXT_DEVELOPER_ALEX","TrudianLibrary(getApplication<42>):" + application);
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    /**
     * 初始化lib库
     * @param application 应用
     * @param debug 是否开启debug
     */
    public void init(Application application, boolean debug) {
        this.debug = debug;
        setApplication(application);
    }

    public boolean isDebug() {
        return debug;
    }
}
