/*
 * Maps a service interface's simple name to an implementation class name and returns the singleton
 * TypesContainer holds for that class. Only IEntryTemplateService is registered.
 */
package kd.hrmp.hies.entry.servicehelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.mservice.EntryTemplateService;

/**
 * 按服务接口名查找并返回已注册的单例服务实现
 */
public class ServiceFactory {

    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("IEntryTemplateService", EntryTemplateService.class.getName());
    }

    public static <T> T getService(Class<T> clazz) {
        // Lookup uses the simple name, so IEntryTemplateService.class resolves under
        // "IEntryTemplateService"; the cast is unchecked.
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unregistered name raises a business exception naming the requested service.
        if (className == null) {
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("%s对应的服务实现未找到", HiesEntryRes.ServiceFactory_1.resId(), "hrmp-hies-entry"), serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
