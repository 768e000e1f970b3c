/*
 * After an import, grants the importing user both view and set-permissions rights on the space
 * with the given key. The space is looked up by key when execute runs, so it must exist by then.
 * Both permissions are built for the context's user and added to the space directly.
 */
package com.atlassian.studio.confluence.importexport;

import com.atlassian.confluence.importexport.ImportContext;
import com.atlassian.confluence.importexport.ImportExportException;
import com.atlassian.confluence.importexport.PostImportTask;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddStudioAdminPermissionsToSpacePostImportTask implements PostImportTask {

    private static final Logger log = LoggerFactory.getLogger(AddStudioAdminPermissionsToSpacePostImportTask.class);

    private String spaceKey;
    private SpaceManager spaceManager;

    public AddStudioAdminPermissionsToSpacePostImportTask(String spaceKey, SpaceManager spaceManager) {
        this.spaceKey = spaceKey;
        this.spaceManager = spaceManager;
    }

    @Override
    public void execute(ImportContext context) throws ImportExportException {
        Space space = spaceManager.getSpace(spaceKey);
        // The user comes from the import context rather than the constructor, so each run grants
        // rights to whoever performed that import.
        ConfluenceUser importer = context.getUser();

        SpacePermission administerPermission = SpacePermission.createUserSpacePermission(SpacePermission.SET_SPACE_PERMISSIONS_PERMISSION, space, importer);
        SpacePermission viewPermission = SpacePermission.createUserSpacePermission(SpacePermission.VIEWSPACE_PERMISSION, space, importer);

        log.info("Adding view and admin permissions for user: \'" + importer.getName() + "\' on space with space key: \'" + spaceKey + "\'");
        // The admin permission is added before view, and each run adds both again without looking
        // for existing ones.
        space.addPermission(administerPermission);
        space.addPermission(viewPermission);
    }
}
