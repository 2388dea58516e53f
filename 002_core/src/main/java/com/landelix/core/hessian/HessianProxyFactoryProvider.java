/*
 * Guice provider that hands out one shared Hessian proxy factory, built on the first get call with
 * a 20000 ms read timeout and a 15000 ms connect timeout.
 */
package com.landelix.core.hessian;

import com.caucho.hessian.client.HessianProxyFactory;
import com.google.inject.Provider;
import com.google.inject.Singleton;

@Singleton
public class HessianProxyFactoryProvider implements Provider<HessianProxyFactory> {
    private BrowserMobHessianProxyFactory factory;

    @Override
    public HessianProxyFactory get() {
        if (factory == null)
            factory = new BrowserMobHessianProxyFactory(20000, 15000);
        return factory;
    }
}
