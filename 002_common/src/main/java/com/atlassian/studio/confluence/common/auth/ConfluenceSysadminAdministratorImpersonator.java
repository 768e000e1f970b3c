/*
 * Runs a caller-supplied task with the thread's authenticated Confluence user temporarily replaced
 * by the system administrator account named in the theme properties. The previous user is captured
 * first and put back in a finally block, so the thread returns to its original identity whether
 * the task returns or throws.
 */
package com.atlassian.studio.confluence.common.auth;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.ondemand.spi.auth.SystemAdministratorImpersonator;
import com.atlassian.studio.host.common.ThemeProperties;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceSysadminAdministratorImpersonator implements SystemAdministratorImpersonator
{
    private static final Logger log = LoggerFactory.getLogger(ConfluenceSysadminAdministratorImpersonator.class);

    private final ThemeProperties themeProperties;
    private final UserAccessor userAccessor;

    public ConfluenceSysadminAdministratorImpersonator(ThemeProperties themeProperties, UserAccessor userAccessor)
    {
        this.themeProperties = themeProperties;
        this.userAccessor = userAccessor;
    }

    @Override
    public <V> V execute(Callable<V> callable) throws Exception
    {
        // Captured before anything else so the finally block can restore it, including when the
        // lookup or the task throws.
        final ConfluenceUser loggedInUser = AuthenticatedUserThreadLocal.get();
        log.debug("Performing operation as sysadmin user. User was: {}", loggedInUser);
        try
        {
            final String sysadminUsername = themeProperties.getSystemAdministrator();
            ConfluenceUser sysadminUser = sysadminUsername == null ? null : userAccessor.getUserByName(sysadminUsername);

            if (sysadminUser == null)
            {
                log.warn("Could not find sysadmin user '{}'", sysadminUsername);
            }

            // When the configured name is null or no user has that name, the thread-local is still
            // set to null, so the task runs with no authenticated user rather than with the
            // caller's.
            AuthenticatedUserThreadLocal.set(sysadminUser);

            return callable.call();
        }
        finally
        {
            AuthenticatedUserThreadLocal.set(loggedInUser);
        }
    }
}
