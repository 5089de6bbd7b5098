package kd.hr.hies.mservice;

/**
 * 引入引出公共服务，由 ServiceFactory 以 "IHIESService" 提供单例
 */
public class HIESServiceImpl {
}
