// Stand-in for the wiki host user library's entity DefaultHibernateExternalEntity: only its name is used, to refuse it in a space import.
package com.atlassian.user.impl.hibernate;

public class DefaultHibernateExternalEntity {
}
