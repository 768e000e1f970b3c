// Stand-in for the wiki host's entity HibernateKey: only its name is used, to refuse it in a space import.
package com.atlassian.confluence.security.persistence.dao.hibernate.legacy;

public class HibernateKey {
}
