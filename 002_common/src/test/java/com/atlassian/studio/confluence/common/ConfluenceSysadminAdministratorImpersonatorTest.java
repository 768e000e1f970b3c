/*
 * Checks that the impersonator runs a callable as the system administrator named in the studio
 * home properties and returns the callable's result. Afterwards the caller is restored, whether
 * the name is unset, names no user, or the callable throws. When no administrator can be found,
 * the callable runs with no current user.
 */
package com.atlassian.studio.confluence.common;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.studio.confluence.common.auth.ConfluenceSysadminAdministratorImpersonator;
import com.atlassian.studio.host.common.ThemeProperties;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class ConfluenceSysadminAdministratorImpersonatorTest
{
    /**
     * Each test writes the administrator key here after the impersonator is built, and the
     * impersonator sees the change on its next execute.
     */
    @Rule
    public final StudioHome studioHome = new StudioHome();

    private final ConfluenceUser caller = new ConfluenceUser("alice");
    private final ConfluenceUser sysadmin = new ConfluenceUser("sysadmin");
    private final UserAccessor userAccessor = new UserAccessor();
    private final ConfluenceSysadminAdministratorImpersonator impersonator = new ConfluenceSysadminAdministratorImpersonator(new ThemeProperties(), userAccessor);

    /**
     * Clears the thread-local user so a user set in one test does not leak into the next.
     */
    @After
    public void tearDown()
    {
        AuthenticatedUserThreadLocal.set(null);
    }

    @Test
    public void runsAsConfiguredSysadminAndPutsCallerBack() throws Exception
    {
        studioHome.write(ThemeProperties.SYSTEM_ADMINISTRATOR_KEY, "sysadmin");
        userAccessor.addUser(sysadmin);
        AuthenticatedUserThreadLocal.set(caller);

        // The callable returns the current user, so its result shows who it ran as.
        assertSame(sysadmin, impersonator.execute(AuthenticatedUserThreadLocal::get));
        assertSame(caller, AuthenticatedUserThreadLocal.get());
    }

    @Test
    public void missingOrUnconfiguredSysadminRunsWithNoUser() throws Exception
    {
        AuthenticatedUserThreadLocal.set(caller);
        // Only an unrelated key is present, so no administrator is configured.
        studioHome.write("unrelated", "x");
        assertNull(impersonator.execute(AuthenticatedUserThreadLocal::get));
        // The key names a user the accessor does not know, which also leaves no current user.
        studioHome.write(ThemeProperties.SYSTEM_ADMINISTRATOR_KEY, "nobody");
        assertNull(impersonator.execute(AuthenticatedUserThreadLocal::get));
        assertSame(caller, AuthenticatedUserThreadLocal.get());
    }

    @Test
    public void callerIsPutBackAfterAThrow() throws IOException
    {
        studioHome.write(ThemeProperties.SYSTEM_ADMINISTRATOR_KEY, "sysadmin");
        userAccessor.addUser(sysadmin);
        AuthenticatedUserThreadLocal.set(caller);
        try
        {
            // The message captures the user at the moment of the throw, showing the callable ran
            // as sysadmin and that the exception reaches the caller.
            impersonator.execute(() -> {
                throw new IllegalStateException("failed as " + AuthenticatedUserThreadLocal.get());
            });
            fail();
        }
        catch (Exception e)
        {
            assertEquals("failed as sysadmin", e.getMessage());
        }
        assertSame(caller, AuthenticatedUserThreadLocal.get());
    }
}
