/*
 * Resolves a service interface to one shared implementation instance by looking up the interface's
 * simple name in a static registry, then asking the type container for that class's singleton.
 */
package kd.hr.expt.servicehelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.expt.mservice.ExportServiceImpl;
import kd.hr.expt.mservice.api.IExportService;

/**
 * 服务类工厂
 */
public class ServiceFactory {

	private static Map<String/*服务类名称*/, String/*服务实现类名*/> serviceMap = new HashMap<>();

	static {
		// Keys are simple names, so two interfaces sharing a simple name would collide.
		serviceMap.put(IExportService.class.getSimpleName(), ExportServiceImpl.class.getName());
	}

	/**
	 * 获取单例服务
	 */
	public static <T> T getService(Class<T> clazz) {
		// The cast is unchecked, so a mismatched registry entry fails only at the caller.
		return (T) getService(clazz.getSimpleName());
	}

	/**
	 * 获取一个单例服务
	 *
	 * @param serviceName 服务类名称
	 * @return 服务对象
	 */
	public static Object getService(String serviceName) {
		String className = serviceMap.get(serviceName);
		// Unregistered names raise a localized business exception instead of returning null.
		if (className == null) {
			throw new KDBizException(String.format(Locale.ROOT,
					ResManager.loadKDString("%s对应的服务实现未找到",
							"ServiceFactory_0",
							"hrmp-hies-export"),
					serviceName));
		}
		return TypesContainer.getOrRegisterSingletonInstance(className);
	}
}
