// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.service;

import kd.bos.inte.api.IInteService;
import kd.bos.inte.service.InteServiceImpl;

/** The platform's own services by interface: the stand-in serves the language service. */
public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        if (clazz == IInteService.class) {
            return (T) new InteServiceImpl();
        }
        throw new IllegalArgumentException("no platform service " + clazz.getName());
    }
}
