/*
 * Rejects imported objects whose fully qualified class name is in a fixed list of classes. A
 * static block turns that list into class names once, when the class is loaded. handles rebuilds
 * each object's qualified name from its package and class name and tests membership. validate
 * throws for every object, so the match in handles is the whole decision.
 */
package com.atlassian.studio.confluence.importexport.entityvalidation;

import bucket.search.persistence.IndexQueueEntry;

import com.atlassian.confluence.cluster.safety.ClusterSafetyNumber;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.PersistentDecorator;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.core.VersionHistory;
import com.atlassian.confluence.follow.Connection;
import com.atlassian.confluence.importexport.xmlimport.model.ImportedObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentData;
import com.atlassian.confluence.plugin.persistence.PluginData;
import com.atlassian.confluence.security.persistence.dao.hibernate.AliasedKey;
import com.atlassian.confluence.security.persistence.dao.hibernate.UserLoginInfo;
import com.atlassian.confluence.security.persistence.dao.hibernate.legacy.HibernateKey;
import com.atlassian.confluence.security.trust.ConfluenceTrustedApplication;
import com.atlassian.confluence.security.trust.TrustedApplicationIpRestriction;
import com.atlassian.confluence.security.trust.TrustedApplicationRestriction;
import com.atlassian.confluence.security.trust.TrustedApplicationUrlRestriction;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.persistence.dao.ConfluenceRememberMeToken;
import com.atlassian.confluence.userstatus.UserStatus;
import com.atlassian.crowd.embedded.hibernate2.HibernateMembership;
import com.atlassian.crowd.model.application.ApplicationImpl;
import com.atlassian.crowd.model.application.DirectoryMapping;
import com.atlassian.crowd.model.application.GroupMapping;
import com.atlassian.crowd.model.directory.DirectoryImpl;
import com.atlassian.crowd.model.group.InternalGroup;
import com.atlassian.crowd.model.group.InternalGroupAttribute;
import com.atlassian.crowd.model.user.InternalUser;
import com.atlassian.crowd.model.user.InternalUserAttribute;
import com.atlassian.crowd.model.user.InternalUserCredentialRecord;
import com.atlassian.user.impl.hibernate.DefaultHibernateExternalEntity;
import com.atlassian.user.impl.hibernate.DefaultHibernateGroup;
import com.atlassian.user.impl.hibernate.DefaultHibernateUser;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.opensymphony.user.provider.hibernate.impl.HibernateGroupImpl;
import com.opensymphony.user.provider.hibernate.impl.HibernateUserImpl;

import java.util.Collection;
import java.util.List;

public class NotImportableEntitiesValidator implements Validator
{
    /**
     * Canonical names of the rejected classes, only ever queried with contains; it is a Guava
     * transformed view over the class list, not a separate copy.
     */
    private static final Collection<String> NOT_IMPORTABLE_ENTITIES;

    static
    {
        // Classes are matched by exact name, so a subclass of a listed class is not rejected
        // unless it is listed itself; a subclass of AbstractPage with its own name does not match.
        List<Class<?>> notImportableClasses = Lists.newArrayList(
            PluginData.class,
            TrustedApplicationRestriction.class,
            TrustedApplicationIpRestriction.class,
            TrustedApplicationUrlRestriction.class,
            ConfluenceTrustedApplication.class,
            ConfluenceRememberMeToken.class,
            PersistentDecorator.class,
            AliasedKey.class,
            HibernateKey.class,
            AttachmentData.class,
            VersionHistory.class,
            IndexQueueEntry.class,
            ConfluenceRememberMeToken.class,
            ClusterSafetyNumber.class,
            SpaceContentEntityObject.class,
            AbstractPage.class,
            ContentEntityObject.class,
            TrustedApplicationRestriction.class,
            ApplicationImpl.class,
            DirectoryImpl.class,
            InternalUser.class,
            InternalUserAttribute.class,
            InternalUserCredentialRecord.class,
            InternalGroup.class,
            InternalGroupAttribute.class,
            HibernateUserImpl.class,
            HibernateGroupImpl.class,
            HibernateMembership.class,
            GroupMapping.class,
            DirectoryMapping.class,
            DefaultHibernateUser.class,
            DefaultHibernateGroup.class,
            DefaultHibernateExternalEntity.class,
            UserLoginInfo.class,
            UserStatus.class,
            PersonalInformation.class,
            Connection.class
        );

        // Imported objects are matched by fully qualified class name
        NOT_IMPORTABLE_ENTITIES = Lists.transform(notImportableClasses, new Function<Class<?>, String>()
        {
            // Lists.transform applies this function lazily, so each contains call walks the class
            // list and recomputes the names.
            @Override
            public String apply(Class<?> input)
            {
                // For a top-level class the canonical name equals package plus "." plus simple
                // name, the same form handles builds, e.g.
                // com.atlassian.confluence.user.PersonalInformation.
                return input.getCanonicalName();
            }
        });
    }

    @Override
    public boolean handles(ImportedObject object)
    {
        // Package com.atlassian.confluence.userstatus and class UserStatus give
        // com.atlassian.confluence.userstatus.UserStatus, which is in the list; a null part turns
        // into the text "null" in the concatenation and simply fails to match.
        return NOT_IMPORTABLE_ENTITIES.contains(object.getPackageName() + "." + object.getClassName());
    }

    @Override
    public void validate(ImportedObject object) throws ValidationException
    {
        // Throws for any object it is given, and the message names only the simple class name.
        throw new ValidationException(object.getClassName() + " is not allowed to be imported: ");
    }
}
