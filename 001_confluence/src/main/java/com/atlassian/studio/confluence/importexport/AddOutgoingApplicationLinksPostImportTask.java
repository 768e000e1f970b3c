/*
 * Runs after an import to link the imported Confluence space to the same project key in linked
 * Jira, FishEye/Crucible and Bamboo instances. An application type is used only if it is enabled
 * and has an on-demand application link. For such a type, execute builds one primary entity link
 * per enabled entity type and adds it on the space. Whenever that add returns a result,
 * createReciprocalEntityLink sends an authenticated PUT so the remote instance links back to the
 * space. Failures of that reciprocal call are logged and do not stop the import.
 */
package com.atlassian.studio.confluence.importexport;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityType;
import com.atlassian.applinks.api.application.bamboo.BambooApplicationType;
import com.atlassian.applinks.api.application.confluence.ConfluenceSpaceEntityType;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleProjectEntityType;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.applinks.spi.application.ApplicationIdUtil;
import com.atlassian.applinks.spi.application.TypeId;
import com.atlassian.applinks.spi.link.EntityLinkBuilderFactory;
import com.atlassian.applinks.spi.link.MutatingEntityLinkService;
import com.atlassian.applinks.spi.link.ReciprocalActionException;
import com.atlassian.applinks.spi.util.TypeAccessor;
import com.atlassian.confluence.importexport.ImportContext;
import com.atlassian.confluence.importexport.ImportExportException;
import com.atlassian.confluence.importexport.PostImportTask;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseHandler;
import com.atlassian.studio.common.ApplicationTypeToDefaultDisplayNameFunction;
import com.atlassian.studio.common.appstatus.AppLinksMaintainer;
import com.atlassian.studio.common.appstatus.AppStatusService;
import com.google.common.collect.Lists;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddOutgoingApplicationLinksPostImportTask implements PostImportTask {

    private static final Logger log = LoggerFactory.getLogger(AddOutgoingApplicationLinksPostImportTask.class);

    private final AppStatusService appStatusService;
    private final AppLinksMaintainer appLinksMaintainer;
    private final MutatingEntityLinkService mutatingEntityLinkService;
    private final TypeAccessor typeAccessor;
    /**
     * Used both as the Confluence space key the links attach to and as the project key on the
     * remote side.
     */
    private final String projectKey;
    private final ApplicationProperties applicationProperties;

    public AddOutgoingApplicationLinksPostImportTask(AppStatusService appStatusService, AppLinksMaintainer appLinksMaintainer, MutatingEntityLinkService mutatingEntityLinkService, TypeAccessor typeAccessor, String projectKey, ApplicationProperties applicationProperties) {
        this.appStatusService = appStatusService;
        this.appLinksMaintainer = appLinksMaintainer;
        this.mutatingEntityLinkService = mutatingEntityLinkService;
        this.typeAccessor = typeAccessor;
        this.projectKey = projectKey;
        this.applicationProperties = applicationProperties;
    }

    @Override
    public void execute(ImportContext context) throws ImportExportException {
        // Fixed order: Jira, then FishEye/Crucible, then Bamboo, each handled independently of the
        // others.
        for (Class<? extends ApplicationType> appType : Lists.newArrayList(
                JiraApplicationType.class,
                FishEyeCrucibleApplicationType.class,
                BambooApplicationType.class)) {

            // Null when no on-demand link exists for this application type; the type is then
            // skipped.
            ApplicationLink link = appLinksMaintainer.getOndemandApplicationLinks().get(appType);

            if (appStatusService.isAppEnabled(appType) && link != null) {
                log.info("Adding outgoing link from Confluence to " + ApplicationTypeToDefaultDisplayNameFunction.instance.apply(appType));

                // Loops over every entity type enabled for this application type, so one
                // application can receive several links.
                for (EntityType entityType : typeAccessor.getEnabledEntityTypesForApplicationType(typeAccessor.getApplicationType(appType))) {
                    EntityLinkBuilderFactory.EntityLinkBuilder builder = mutatingEntityLinkService.getEntityLinkBuilderFactory().builder();
                    // FishEye/Crucible project keys carry a "CR-" prefix
                    String key = FishEyeCrucibleProjectEntityType.class.isInstance(entityType) ? "CR-" + projectKey : projectKey;
                    // With projectKey ABC, a FishEye/Crucible project type gets key CR-ABC and
                    // every other type gets ABC. Each link is marked primary.
                    builder.primary(true).key(key)
                            .applicationLink(link)
                            .type(entityType);
                    EntityLink entityLink = builder.build();
                    // The link back is only attempted when addEntityLink returns a non-null
                    // result. A null result skips it without logging.
                    if (mutatingEntityLinkService.addEntityLink(projectKey, ConfluenceSpaceEntityType.class, entityLink) != null) {
                        try {
                            createReciprocalEntityLink(projectKey, entityLink);
                        } catch (ReciprocalActionException | CredentialsRequiredException e) {
                            // Reciprocal failures are logged as warnings so the loop and the
                            // import carry on. These include a non-201 reply, which
                            // createReciprocalEntityLink wraps.
                            log.warn("Could not create a link to " + ApplicationTypeToDefaultDisplayNameFunction.instance.apply(appType), e);
                        }

                    }
                }
            }
        }
    }

    /**
     * Asks the remote application, through the link's authenticated request factory, to create the
     * reverse entity link from its project to this Confluence space. Any status other than 201
     * surfaces as ReciprocalActionException.
     */
    private void createReciprocalEntityLink(String projectKey, EntityLink entityLink)
            throws ReciprocalActionException, CredentialsRequiredException {
        ApplicationLink applicationLink = entityLink.getApplicationLink();

        // The target is the remote RPC URL, then the applinks entity-link REST path, the entity
        // type's id and the link key. The FishEye/Crucible case therefore addresses the CR-
        // prefixed key.
        String uri = applicationLink.getRpcUrl().toString() + "/rest/applinks/1.0/entitylink/" +
                TypeId.getTypeId(entityLink.getType()).get() + "/" + entityLink.getKey();

        ApplicationLinkRequestFactory requestFactory = applicationLink.createAuthenticatedRequestFactory();
        Request createLinkBackRequest = requestFactory.createRequest(Request.MethodType.PUT, uri);
        createLinkBackRequest.setHeader("Content-Type", "application/xml");
        createLinkBackRequest.setHeader("Content-Encoding", "UTF-8");
        // Identifies this Confluence instance to the remote side by an application id derived from
        // its absolute base URL.
        String applicationId = ApplicationIdUtil.generate(URI.create(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE))).get();

        // The body describes the link the remote side should store: this instance's id, the
        // confluence.space type, the space key and the link's name, marked non-primary. Key and
        // name go through escapeXml because they are free text.
        createLinkBackRequest.setRequestBody(new StringBuilder()
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>")
                .append("<entityLink><applicationId>").append(applicationId).append("</applicationId>")
                .append("<typeId>confluence.space</typeId>")
                .append("<key>").append(escapeXml(projectKey)).append("</key>")
                .append("<name>").append(escapeXml(entityLink.getName())).append("</name>")
                .append("<isPrimary>false</isPrimary>")
                .append("</entityLink>").toString());

        try {
            createLinkBackRequest.execute(new ResponseHandler<Response>() {
                @Override public void handle(Response createLinkBackResponse) throws ResponseException {
                    // Only 201 counts as success. Any other status, including other 2xx codes,
                    // becomes a ResponseException.
                    if (createLinkBackResponse.getStatusCode() == 201) {
                        return; //All good here
                    }
                    throw new ResponseException(String.format("Received %s - %s", createLinkBackResponse.getStatusCode(), createLinkBackResponse.getStatusText()));
                }
            });
        } catch (ResponseException e) {
            // Rewrapped so that callers only see the reciprocal-action failure type.
            throw new ReciprocalActionException(e);
        }
    }

    // escapes text placed inside XML element content
    private static String escapeXml(String value) {
        // Null is returned as is rather than escaped.
        if (value == null) {
            return null;
        }
        // "&" must be replaced first, or the "&" in "&lt;" and "&gt;" would be escaped again. For
        // example, "a<b&c" becomes "a&lt;b&amp;c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
