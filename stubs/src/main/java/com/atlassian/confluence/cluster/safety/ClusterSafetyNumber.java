// Stand-in for the wiki host's entity ClusterSafetyNumber: only its name is used, to refuse it in a space import.
package com.atlassian.confluence.cluster.safety;

public class ClusterSafetyNumber {
}
