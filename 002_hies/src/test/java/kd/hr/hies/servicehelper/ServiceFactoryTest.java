/*
 * Checks that ServiceFactory.getService returns an HIESServiceImpl for the name IHIESService and
 * gives back the same instance on a second call. It also checks that an unknown name throws
 * KDBizException with that name in the message.
 */
package kd.hr.hies.servicehelper;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.hr.hies.mservice.HIESServiceImpl;

class ServiceFactoryTest {

    @Test
    void returnsTheOneServiceInstance() {
        Object service = ServiceFactory.getService("IHIESService");
        assertTrue(service instanceof HIESServiceImpl);
        // assertSame compares identity, so a factory that built a new object on each call would
        // fail here.
        assertSame(service, ServiceFactory.getService("IHIESService"));
    }

    @Test
    void unknownNameThrowsNamingIt() {
        KDBizException e = assertThrows(KDBizException.class, () -> ServiceFactory.getService("IOther"));
        assertTrue(e.getMessage().contains("IOther"));
    }
}
