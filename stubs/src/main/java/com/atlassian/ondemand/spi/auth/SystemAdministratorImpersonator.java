// Stand-in for the platform's SPI that a product implements to run work as its system administrator.
package com.atlassian.ondemand.spi.auth;

import java.util.concurrent.Callable;

public interface SystemAdministratorImpersonator {
    <V> V execute(Callable<V> callable) throws Exception;
}
