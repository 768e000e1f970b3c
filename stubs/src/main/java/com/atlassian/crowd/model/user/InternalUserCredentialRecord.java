// Stand-in for the user directory's entity InternalUserCredentialRecord: only its name is used, to refuse it in a space import.
package com.atlassian.crowd.model.user;

public class InternalUserCredentialRecord {
}
