package com.nd.smartcan.frame.exception;

import com.nd.smartcan.core.restful.ExtraErrorInfo;
import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.core.restful.Status;
import com.nd.smartcan.datalayer.exception.SdkException;

/**
 * Dao层异常类
 *
 */
public final class DaoException extends BaseException {
    /**
     * 资源操作出现错误
     */
    public static final int CLIENT_RESOURCE_EXCEPTION = 1000;

    private int mCode;
    // 原错误的状态码, 只有在 exception 为 ResourceException 时有效
    private Status mStatus;
    // 原错误的额外信息, 只有在 exception 为 ResourceException 时有效
    private ExtraErrorInfo mExtraErrorInfo;

    /**
     * 直接用 code 构造对象
     *不会处理状态码，以及原错误的额外信息.
     * @param message 异常消息
     */
    public DaoException(int code, String message) {
        super(message);
        mCode = code;
    }

    /**
     * @param exception 原资源操作的异常, {@link DaoException#getStatus()} 等同于该状态码。
     */
    public DaoException(ResourceException exception) {
        // The code is always CLIENT_RESOURCE_EXCEPTION here. The real HTTP-level detail is kept in
        // mStatus and mExtraErrorInfo instead.
        this(CLIENT_RESOURCE_EXCEPTION, exception.getMessage());
        mStatus = exception.getStatus();
        mExtraErrorInfo = exception.getExtraErrorInfo();
    }

    public DaoException(SdkException e) {
        this(e.code, e.getMessage());
        if(e != null && e.getException() != null){
            if(e.getException() instanceof ResourceException){
                // This replaces the SDK code set by this(...), so the result matches the
                // ResourceException constructor. For any other cause, the SDK code is kept and
                // getStatus() stays null.
                mCode = DaoException.CLIENT_RESOURCE_EXCEPTION;//注意重新设置code
                ResourceException resEx = (ResourceException)e.getException();
                mStatus = resEx.getStatus();
                mExtraErrorInfo = resEx.getExtraErrorInfo();
            }
        }
    }

    /**
     * 获取该次错误的错误码.
     *注意: 对于 ResourceException, 返回 {@link #CLIENT_RESOURCE_EXCEPTION}, 
     *	      状态码请使用 {@link #getStatus()}。
     * @return 错误码
     */
    public int getCode() {
        return mCode;
    }

    /**
     * @return 对应的 {@link Status} 对象. 如果原错误不是 ResourceException, 
     * 此方法返回 <code>null</code>.
     */
    public Status getStatus() {
        return mStatus;
    }

    public ExtraErrorInfo getExtraErrorInfo() {
        return mExtraErrorInfo;
    }

    /**
     * This changes what getMessage() returns. Passing null falls back to the constructor message.
     */
    public void setExtraErrorInfo(ExtraErrorInfo extraErrorInfo) {
        this.mExtraErrorInfo = extraErrorInfo;
    }

    /**
     * 优先返回其 extra info 的待用户的 errmsg 错误信息, 如果没有, 则返回
     * {@link Exception#getMessage()}.
     *
     * @see #getExtraErrorInfo()
     */
    @Override
    public String getMessage() {
        // When extra info is present, its message replaces the one given to the constructor.
        return null == mExtraErrorInfo ? super.getMessage()
                : mExtraErrorInfo.getMessage();
    }
}
