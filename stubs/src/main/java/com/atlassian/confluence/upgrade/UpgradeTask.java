// Stand-in for the wiki host's upgrade task: one step of work the host runs once.
package com.atlassian.confluence.upgrade;

public interface UpgradeTask {
    void doUpgrade() throws Exception;
}
