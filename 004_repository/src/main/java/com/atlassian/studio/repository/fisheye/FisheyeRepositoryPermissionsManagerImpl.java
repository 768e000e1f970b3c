/*
 * Turns a project's repository permissions into a small XML security document and passes it to the
 * accessor for the Fisheye repository named by the project key. Read-only and read-write groups
 * are merged into one sorted required-groups list, so the document does not distinguish the two
 * access levels.
 */
package com.atlassian.studio.repository.fisheye;

import com.atlassian.applinks.Application;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.studio.repository.ApplicationCommunicationException;
import com.atlassian.studio.repository.ApplicationNotFoundException;
import com.atlassian.studio.repository.RepositoryNotFoundException;
import com.atlassian.studio.repository.RepositoryPermissions;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class FisheyeRepositoryPermissionsManagerImpl implements FisheyeRepositoryPermissionsManager
{
  private final FisheyeRepositoryPermissionsAccessor repositoryPermissionsAccessor;

  public FisheyeRepositoryPermissionsManagerImpl(FisheyeRepositoryPermissionsAccessor repositoryPermissionsAccessor)
  {
    this.repositoryPermissionsAccessor = repositoryPermissionsAccessor;
  }

  public void setPermissions(String projectKey, RepositoryPermissions permissions)
    throws RepositoryNotFoundException, ApplicationNotFoundException, ApplicationCommunicationException, ResponseException
  {
    try
    {
      DocumentFactory factory = DocumentFactory.getInstance();
      Document doc = factory.createDocument();
      Element securityElement = createSecurityElement(factory, doc);

      // Duplicates are kept, so a group in both lists yields two identical group elements. Sorting
      // gives a stable order: read-only [dev, admins] and read-write [qa] become admins, dev, qa.
      List<String> allGroups = new ArrayList<String>();
      allGroups.addAll(permissions.getReadOnlyGroups());
      allGroups.addAll(permissions.getReadWriteGroups());
      Collections.sort(allGroups);
      // Produces the following:
      //
      //  <security>
      //    <required-groups>
      //      <group name="..."/>
      //    </required-groups>
      //  </security>

      Element requiredGroupsElement = securityElement.addElement("required-groups");
      for (String groupname : allGroups)
      {
        requiredGroupsElement.addElement("group").addAttribute("name", groupname);
      }

      StringWriter out = new StringWriter();
      // Three-space indent with newlines; the declaration is suppressed so the body starts
      // directly with the security element.
      OutputFormat outputFormat = new OutputFormat("   ", true, "UTF-8");
      outputFormat.setSuppressDeclaration(true);
      new XMLWriter(out, outputFormat).write(doc);

      repositoryPermissionsAccessor.writeRepositoryAuthFileData(projectKey, new StringReader(out.toString()));
    }
    catch (IOException e)
    {
      // Only serialisation errors from XMLWriter arrive here as IOException; exceptions from the
      // accessor propagate as declared.
      throw new ApplicationCommunicationException(Application.FISHEYE, e);
    }
  }
  
  /**
   * Installs a new security root on the empty document and returns it so the caller can add
   * children to it.
   */
  private Element createSecurityElement(DocumentFactory documentFactory, Document doc)
  {
    doc.setRootElement(documentFactory.createElement("security"));
    return doc.getRootElement();
  }

}
