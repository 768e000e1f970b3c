// Stand-in for the wiki host's entity TrustedApplicationIpRestriction: only its name is used, to refuse it in a space import.
package com.atlassian.confluence.security.trust;

public class TrustedApplicationIpRestriction {
}
