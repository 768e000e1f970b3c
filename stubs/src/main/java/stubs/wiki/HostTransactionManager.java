// Stand-in for the wiki host's transaction manager: transactions without a resource, counted.
package stubs.wiki;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;

public class HostTransactionManager extends AbstractPlatformTransactionManager {
    private final AtomicInteger commits = new AtomicInteger();
    private final AtomicInteger rollbacks = new AtomicInteger();

    /**
     * With no existing-transaction check, nested calls each begin and commit separately rather
     * than joining an outer one.
     */
    @Override
    protected Object doGetTransaction() {
        return new Object();
    }

    @Override
    protected void doBegin(Object transaction, TransactionDefinition definition) {
    }

    @Override
    protected void doCommit(DefaultTransactionStatus status) {
        commits.incrementAndGet();
    }

    @Override
    protected void doRollback(DefaultTransactionStatus status) {
        rollbacks.incrementAndGet();
    }

    public int getCommitCount() {
        return commits.get();
    }

    public int getRollbackCount() {
        return rollbacks.get();
    }
}
