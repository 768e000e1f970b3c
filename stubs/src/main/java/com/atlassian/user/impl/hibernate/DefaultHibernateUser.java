// Stand-in for a host entity that a space import refuses.
package com.atlassian.user.impl.hibernate;

public class DefaultHibernateUser {
}
