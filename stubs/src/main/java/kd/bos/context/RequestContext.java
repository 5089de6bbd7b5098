// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

/** Per-thread request context: user, language and trace id. */
public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    /**
     * Every new context starts with these fixed values (user 1 named admin, zh_CN, account 1),
     * whereas the platform fills them from the logged-in session.
     */
    private long currUserId = 1L;
    private String userName = "admin";
    private String lang = "zh_CN";
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String accountId = "1";
    private String tenantId = "tenant";

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public RequestContext copy() {
        RequestContext ctx = new RequestContext();
        ctx.currUserId = currUserId;
        ctx.userName = userName;
        ctx.lang = lang;
        ctx.traceId = traceId;
        ctx.accountId = accountId;
        ctx.tenantId = tenantId;
        return ctx;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.valueOf(lang);
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /** The organisation of the request; the stand-in has one. */
    public long getOrgId() {
        return 100000L;
    }
}
