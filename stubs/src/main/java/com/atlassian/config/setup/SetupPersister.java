// Stand-in for the host's set-up persister; only its class (and so its class loader) is used.
package com.atlassian.config.setup;

public class SetupPersister {
}
