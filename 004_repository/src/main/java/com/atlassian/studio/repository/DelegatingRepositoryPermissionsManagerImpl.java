/*
 * Routes repository permission reads and writes for a local project key to the Subversion and
 * FishEye permission managers. Each manager gets the remote key from that application's primary
 * app-link key association. Every public operation wraps its remote calls in a Callable and runs
 * it through one shared ExecutionQueue. The queue admits a bounded number of callers through a
 * semaphore, then runs their callables one at a time under a single monitor. Bulk synchronisation
 * copies Subversion permissions into FishEye key by key and retries on read timeouts. Both
 * managers are looked up lazily from ComponentLocator unless the setters inject them first.
 */
package com.atlassian.studio.repository;

import com.atlassian.applinks.AppLinksManager;
import com.atlassian.applinks.Application;
import com.atlassian.applinks.KeyAssociations;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.studio.repository.fisheye.FisheyeRepositoryPermissionsManager;
import com.atlassian.studio.repository.svn.SvnRepositoryPermissionsManager;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This delegates to the individual Fisheye and Subversion permissions implementations. It will contact both applications synchronously
 * whenever a permissions change is saved. When a bulk permissions update is being stored (eg. for synchronising all permissions) it
 * will carry out a single permission update for each repository and attempt to lock other users from trying to perform a bulk update. This
 * should avoid hitting the server too hard.
 */
public class DelegatingRepositoryPermissionsManagerImpl implements RepositoryPermissionsManager
{
    private static final Logger log = Logger.getLogger(DelegatingRepositoryPermissionsManagerImpl.class);
    /**
     * Default number of semaphore permits: with 5, five callers may be inside the queue at once
     * (one running, four blocked on the monitor), and a sixth must wait.
     */
    private static final int QUEUE_SIZE = 5;
    /**
     * Longest time a caller waits for a permit before being refused with an
     * ApplicationCommunicationException.
     */
    private static final int SAFETY_WAIT_IN_MILLIS = 5000;
    private final ExecutionQueue executionQueue;
    private FisheyeRepositoryPermissionsManager fisheyeRepositoryPermissionsManager;
    private SvnRepositoryPermissionsManager svnRepositoryPermissionsManager;
    /**
     * Three attempts in total with a 6000 ms sleep between them, so a repository that keeps timing
     * out costs at most two sleeps, 12 seconds, before the error surfaces.
     */
    private static final int SYNCH_RETRY_COUNT = 3;
    private static final int SYNCH_RETRY_WAIT_MILLIS = 6000;

    public DelegatingRepositoryPermissionsManagerImpl()
    {
        this(QUEUE_SIZE, SAFETY_WAIT_IN_MILLIS);
    }

    public DelegatingRepositoryPermissionsManagerImpl(int queueSize, int queueSafetyWaitInMillis)
    {
        this.executionQueue = new ExecutionQueue(queueSize, queueSafetyWaitInMillis);
    }

    public RepositoryPermissions getPermissions(final String projectKey) throws ApplicationNotFoundException, ApplicationCommunicationException
    {
        try
        {
            // Reads come from Subversion only. The queue's execute also declares
            // RepositoryNotFoundException, which this method cannot throw, so that case is wrapped
            // unchecked below.
            return executionQueue.<RepositoryPermissions>execute(new Callable<RepositoryPermissions>()
            {
                public RepositoryPermissions call() throws Exception
                {
                    return getSvnRepositoryPermissionsManager().getPermissions(getSvnProjectKey(projectKey));
                }
            });
        }
        catch (RepositoryNotFoundException e)
        {
            throw new RuntimeException(e);  // shouldn't occur
        }
    }

    public void setPermissions(final String projectKey, final RepositoryPermissions permissions) throws ApplicationNotFoundException, RepositoryNotFoundException, ApplicationCommunicationException
    {
        executionQueue.execute(new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                // FishEye is written before Subversion, so if the FishEye call throws, the
                // exception leaves the callable and Subversion keeps its old permissions.
                getFisheyeRepositoryPermissionsManager().setPermissions(getFishEyeProjectKey(projectKey), permissions);
                getSvnRepositoryPermissionsManager().setPermissions(getSvnProjectKey(projectKey), permissions);

                return true;
            }
        });
    }

    public void synchroniseProjectPermissions(final Collection<String> projectKeys) throws RepositoryNotFoundException, ApplicationNotFoundException, ApplicationCommunicationException
    {
        // Each key is queued as its own callable, so the permit and monitor are released between
        // keys and other callers can interleave. A missing mapping or repository is only logged.
        // Any other failure ends the loop, and later keys are not synchronised.
        for (final String key : projectKeys)
        {
            executionQueue.execute(new Callable<Boolean>() {
                public Boolean call() throws Exception
                {
                    try
                    {
                        synchSingleRepository(key);
                    }
                    catch (ApplicationNotFoundException e)
                    {
                        log.warn("Unable to sync permissions for repository: " + key + " - no repository mapped for project");
                    }
                    catch (RepositoryNotFoundException e)
                    {
                        log.warn("Unable to sync permissions for repository: " + key + " - repository not found");
                    }
                    return true;
                }
            });
        }
    }

    private void synchSingleRepository(String key) throws ApplicationNotFoundException, ApplicationCommunicationException, RepositoryNotFoundException, ResponseException
    {
        // Trace: attempt 0 throws with "Read timed out" and sleeps, attempt 1 does the same,
        // attempt 2 equals SYNCH_RETRY_COUNT - 1 and rethrows. A null message or any other message
        // rethrows on the first failure.
        for (int i = 0; i < SYNCH_RETRY_COUNT; i++)
        {
            try
            {
                // Subversion is the source: its permissions are copied unchanged into FishEye.
                RepositoryPermissions perms = getSvnRepositoryPermissionsManager().getPermissions(getSvnProjectKey(key));
                getFisheyeRepositoryPermissionsManager().setPermissions(getFishEyeProjectKey(key), perms);
                return;
            }
            catch (ResponseException e)
            {
                // retry if the communication timed out
                if (i == SYNCH_RETRY_COUNT - 1 || e.getMessage() == null || !e.getMessage().contains("Read timed out"))
                {
                    // RepositoryNotFoundException and ApplicationCommunicationException are
                    // ResponseExceptions and pass through here. ExecutionQueue.execute rethrows
                    // them as they are, and wraps any other ResponseException in a
                    // RuntimeException.
                    throw e;
                }
                log.info("Communication with FishEye repository to update: " + key + " timed out on try " + (i + 1));
                try
                {
                    Thread.sleep(SYNCH_RETRY_WAIT_MILLIS);
                }
                catch (InterruptedException e1)
                {
                    // Restores the interrupt flag before leaving with an unchecked exception, so
                    // code higher up can still see the interrupt.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e1);
                }
            }
        }
    }

    /**
     * Caches the located component in the field. A value set through the setter is used as is and
     * skips the lookup.
     */
    private FisheyeRepositoryPermissionsManager getFisheyeRepositoryPermissionsManager()
    {
        if (fisheyeRepositoryPermissionsManager == null)
        {
            fisheyeRepositoryPermissionsManager = ComponentLocator.getComponent(FisheyeRepositoryPermissionsManager.class);
        }
        return fisheyeRepositoryPermissionsManager;
    }

    private SvnRepositoryPermissionsManager getSvnRepositoryPermissionsManager()
    {
        if (svnRepositoryPermissionsManager == null)
        {
            svnRepositoryPermissionsManager = ComponentLocator.getComponent(SvnRepositoryPermissionsManager.class);
        }
        return svnRepositoryPermissionsManager;
    }

    /**
     * The semaphore bounds how many callers may be inside execute at once. The monitor makes those
     * callers run their callables strictly one after another.
     */
    private static class ExecutionQueue
    {
        private final int safetyWaitInMillis;
        private final Semaphore semaphore;
        private final Object monitor = new Object(); // runs the queued callables one at a time

        public ExecutionQueue(int queueSize, int queueSafetyWaitInMillis)
        {
            this.semaphore = new Semaphore(queueSize);
            this.safetyWaitInMillis = queueSafetyWaitInMillis;
        }

        /**
         * The three checked exceptions and any RuntimeException leave unchanged. Every other
         * checked exception, such as a plain ResponseException, is wrapped in a RuntimeException.
         */
        public <T> T execute(Callable<T> callable) throws RepositoryNotFoundException, ApplicationNotFoundException, ApplicationCommunicationException
        {
            // Acquired before the try, so a refused or interrupted acquire never reaches the
            // finally block and never releases a permit it did not take.
            acquireSemaphore();
            try
            {
                synchronized (monitor)
                {
                    try
                    {
                        return callable.call();
                    }
                    catch (RepositoryNotFoundException e)
                    {
                        throw e;
                    }
                    catch (ApplicationNotFoundException e)
                    {
                        throw e;
                    }
                    catch (ApplicationCommunicationException e)
                    {
                        throw e;
                    }
                    catch (RuntimeException e)
                    {
                        throw e;
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            }
            finally
            {
                // Runs whether the callable returned or threw, so a failing call still frees its
                // permit for the next caller.
                semaphore.release();
            }
        }

        private void acquireSemaphore() throws ApplicationCommunicationException
        {
            try
            {
                // Example: with 5 permits all held, a new caller waits up to safetyWaitInMillis,
                // 5000 by default, and then fails. The exception names Application.JIRA as the
                // application.
                if (!semaphore.tryAcquire(safetyWaitInMillis, TimeUnit.MILLISECONDS))
                {
                    throw new ApplicationCommunicationException(Application.JIRA, "Too many people are editing permissions at the same time. Please wait and try again");
                }
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag before the unchecked exception, so the interruption
                // is not lost.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Thread interrupted while waiting for lock");
            }
        }
    }

    /**
     * Must be called before the first lookup to take effect; otherwise it replaces the cached
     * component.
     */
    public void setFisheyeRepositoryPermissionsManager(FisheyeRepositoryPermissionsManager fisheyeRepositoryPermissionsManager)
    {
        this.fisheyeRepositoryPermissionsManager = fisheyeRepositoryPermissionsManager;
    }

    public void setSvnRepositoryPermissionsManager(SvnRepositoryPermissionsManager svnRepositoryPermissionsManager)
    {
        this.svnRepositoryPermissionsManager = svnRepositoryPermissionsManager;
    }

    /**
     * Fetches AppLinksManager on every call and uses only the primary association. With no
     * primary, it throws ApplicationNotFoundException naming SVN, which
     * synchroniseProjectPermissions logs as no repository mapped.
     */
    protected String getSvnProjectKey(String projectKey) throws ApplicationNotFoundException
    {
        AppLinksManager alm = ComponentLocator.getComponent(AppLinksManager.class);
        KeyAssociations associations = alm.getKeyAssociations(Application.SVN, projectKey);
        if (associations.getPrimary() != null)
        {
            return associations.getPrimary().getRemoteKey();
        }
        throw new ApplicationNotFoundException(Application.SVN);
    }

    /**
     * Same lookup as getSvnProjectKey but for FishEye. A missing primary association fails the
     * operation before any FishEye call is made.
     */
    protected String getFishEyeProjectKey(String projectKey) throws ApplicationNotFoundException
    {
        AppLinksManager alm = ComponentLocator.getComponent(AppLinksManager.class);
        KeyAssociations associations = alm.getKeyAssociations(Application.FISHEYE, projectKey);
        if (associations.getPrimary() != null)
        {
            return associations.getPrimary().getRemoteKey();
        }
        throw new ApplicationNotFoundException(Application.FISHEYE);
    }
}
