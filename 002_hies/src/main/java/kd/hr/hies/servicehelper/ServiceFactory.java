/*
 * Maps a service interface's simple name to an implementation class name, and returns the
 * singleton that TypesContainer holds for that class, registering it on first use. Both overloads
 * share the map, which the static block fills once.
 */
package kd.hr.hies.servicehelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.mservice.HIESServiceImpl;

/**
 * 按服务接口名查找并返回已注册的单例服务实现。
 */
@ExcludeFromJacocoGeneratedReport
public class ServiceFactory {

    private static Map<String, String> serviceMap = new HashMap<>();
    static {
        serviceMap.put("IHIESService", HIESServiceImpl.class.getName());
    }

    public static <T> T getService(Class<T> clazz) {
        // Only the simple name is used, so an interface named IHIESService in any package resolves
        // to HIESServiceImpl.
        return (T) getService(clazz.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unregistered or null name throws a localized KDBizException that names the requested
        // service.
        if (className == null) {
            throw new KDBizException(
                    String.format(Locale.ROOT, ResManager.loadKDString("%s对应的服务实现未找到", HiesCommonRes.ServiceFactory_1.resId(), "hrmp-hies-common"),
                            serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
