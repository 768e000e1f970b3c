// Stand-in for SAL's UrlMode: which form of the base URL is wanted.
package com.atlassian.sal.api;

public enum UrlMode {
    ABSOLUTE
}
