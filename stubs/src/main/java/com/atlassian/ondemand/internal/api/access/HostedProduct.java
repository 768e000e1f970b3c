// Stand-in for the platform's list of hosted products a licence can cover.
package com.atlassian.ondemand.internal.api.access;

public enum HostedProduct {
    CONFLUENCE, CROWD, JIRA, FISHEYE, CRUCIBLE, BAMBOO
}
