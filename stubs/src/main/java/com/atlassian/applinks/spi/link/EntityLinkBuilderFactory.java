// Stand-in for the application-links SPI's EntityLinkBuilderFactory: builds entity links; the name defaults to the key.
package com.atlassian.applinks.spi.link;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityType;

/**
 * A class here, whereas the SPI's EntityLinkBuilderFactory and its EntityLinkBuilder are
 * interfaces.
 */
public class EntityLinkBuilderFactory {
    public EntityLinkBuilder builder() {
        return new EntityLinkBuilder();
    }

    public static class EntityLinkBuilder {
        private ApplicationLink applicationLink;
        private EntityType type;
        private String key;
        private String name;
        private boolean primary;

        public EntityLinkBuilder applicationLink(ApplicationLink applicationLink) {
            this.applicationLink = applicationLink;
            return this;
        }

        public EntityLinkBuilder type(EntityType type) {
            this.type = type;
            return this;
        }

        public EntityLinkBuilder key(String key) {
            this.key = key;
            return this;
        }

        public EntityLinkBuilder name(String name) {
            this.name = name;
            return this;
        }

        public EntityLinkBuilder primary(boolean primary) {
            this.primary = primary;
            return this;
        }

        public EntityLink build() {
            return new EntityLink(applicationLink, type, key, name == null ? key : name, primary);
        }
    }
}
