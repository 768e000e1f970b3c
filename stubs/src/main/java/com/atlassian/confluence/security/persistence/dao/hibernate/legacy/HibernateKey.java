// Stand-in for a host entity that a space import refuses.
package com.atlassian.confluence.security.persistence.dao.hibernate.legacy;

public class HibernateKey {
}
