// Stand-in for the host's database details: the Hibernate dialect of a known database type.
package com.atlassian.config.db;

import java.util.Locale;
import java.util.Map;

public class DatabaseDetails {
    private static final Map<String, String> DIALECTS = Map.of(
            "postgresql", "org.hibernate.dialect.PostgreSQLDialect",
            "mysql", "org.hibernate.dialect.MySQL5InnoDBDialect",
            "oracle", "org.hibernate.dialect.Oracle10gDialect",
            "mssql", "org.hibernate.dialect.SQLServerDialect",
            "h2", "org.hibernate.dialect.H2Dialect",
            "hsqldb", "org.hibernate.dialect.HSQLDialect");

    private String dialect;

    /** An unknown or missing type leaves the dialect unset. */
    public void setupForDatabase(String databaseType) {
        dialect = databaseType == null ? null : DIALECTS.get(databaseType.toLowerCase(Locale.ROOT));
    }

    public String getDialect() {
        return dialect;
    }
}
