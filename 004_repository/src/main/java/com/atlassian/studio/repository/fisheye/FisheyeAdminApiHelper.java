package com.atlassian.studio.repository.fisheye;

import com.atlassian.applinks.Application;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseHandler;
import com.atlassian.studio.repository.ApplicationCommunicationException;
import com.atlassian.studio.repository.RepositoryNotFoundException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.text.MessageFormat;

/**
 * Static helpers for the admin API. Every request authenticates with basic auth using an empty
 * user name and the admin password, against a URL made by appending a path to the base URL.
 */
public class FisheyeAdminApiHelper
{
  // ADMIN_API_PATH is used together with a repository name to address the configuration of a repository
  private static final String ADMIN_API_PATH = "/admin-api/config/repository/{0}";
  // ADMIN_API_SECURITY_PATH is used together with a repository name to specify what groups have
  // access to the repository
  private static final String ADMIN_API_SECURITY_PATH = "/admin-api/config/repository/{0}/security";
  // ADMIN_API_REPOSITORY_PATH is used together with a repository name to query or set whether a repository
  // is running or stopped
  private static final String ADMIN_API_REPOSITORY_PATH = "/admin-api/repository-state?repname={0}";

  // Executes the request; a 404 means the repository does not exist, anything other than 200 is an error
  private static void checkResponse(Request<?> request, final String repositoryKey)
    throws RepositoryNotFoundException, ApplicationCommunicationException, ResponseException
  {
    ResponseHandler responseHandler = new ResponseHandler()
    {
      public void handle(Response response) throws ResponseException
      {
        int statusCode = response.getStatusCode();
        if (statusCode == 404)
        {
          throw new RepositoryNotFoundException(repositoryKey);
        }
        else if (statusCode != 200)
        {
          // The status text and code are both included, so a caller can tell a 403 from a 500 in
          // the message.
          throw new ApplicationCommunicationException(Application.FISHEYE, "Unexpected server response: " + response.getStatusText() + "(" + statusCode + ")");
        }
      }
    };

    request.execute(responseHandler);
  }

  /**
   * Delete an existing repository, stopping it first if it is running.
   *
   * @throws ApplicationCommunicationException
   * @throws RepositoryNotFoundException
   * @throws ResponseException
   */
  public static void removeRepository(String fisheyeBaseUrl, String fisheyeAdminPassword, String repositoryKey)
    throws ApplicationCommunicationException, RepositoryNotFoundException, ResponseException
  {
    // The repository is stopped before its configuration is deleted. These state calls do not go
    // through checkResponse, so only the DELETE below maps a 404 to RepositoryNotFoundException.
    if (repositoryIsRunning(repositoryKey, fisheyeBaseUrl, fisheyeAdminPassword))
    {
      stopRepository(repositoryKey, fisheyeBaseUrl, fisheyeAdminPassword);
    }

    // Make the authenticated request
    RequestFactory<?> requestFactory = ComponentLocator.getComponent(RequestFactory.class);
    Request<?> request = requestFactory.createRequest(Request.MethodType.DELETE, getUrlPathForRepositoryConfig(fisheyeBaseUrl, repositoryKey));
    // The user name is empty, so the password alone carries the credentials.
    request.addBasicAuthentication("", fisheyeAdminPassword);
    checkResponse(request, repositoryKey);
  }

  /**
   * Write the security configuration for repositoryKey.
   *
   * @throws RepositoryNotFoundException
   * @throws ApplicationCommunicationException
   * @throws ResponseException
   */
  public static void writeSecurityConfig(String fisheyeBaseUrl, String fisheyeAdminPassword, final String repositoryKey, Reader data)
    throws RepositoryNotFoundException, ApplicationCommunicationException, ResponseException
  {
    // Make the authenticated request
    RequestFactory<?> requestFactory = ComponentLocator.getComponent(RequestFactory.class);
    Request<?> request = requestFactory.createRequest(Request.MethodType.PUT, getUrlPathForRepositorySecurityConfig(fisheyeBaseUrl, repositoryKey));
    request.addBasicAuthentication("", fisheyeAdminPassword);
    request.setRequestContentType("text/xml");
    // The whole Reader is consumed before sending. The caller's Reader is left at its end and is
    // not closed here.
    request.setRequestBody(readerToString(data));

    checkResponse(request, repositoryKey);
  }

  /**
   * Sends PUT request to the repository state URL with action in body
   * @param action action for repository (i.e. "RUNNING", "STOPPED")
   * @throws ResponseException 
   */
  private static void putRepositoryState(String repositoryKey, String fisheyeBaseUrl, String fisheyeAdminPassword, String action) throws ResponseException {
        RequestFactory<?> requestFactory = ComponentLocator.getComponent(RequestFactory.class);
        Request<?> request = requestFactory.createRequest(Request.MethodType.PUT, getUrlPathForRepositoryState(fisheyeBaseUrl, repositoryKey));
        request.addBasicAuthentication("", fisheyeAdminPassword);
        // The body is the bare action word, and no content type is set.
        request.setRequestBody(action);

        // No handler is given, so the status code is not inspected here, unlike in checkResponse.
        request.execute();  
  }

  /**
   * Sets the specified repository to the stopped state
   * @throws ResponseException 
   */
  private static void stopRepository(String repositoryKey, String fisheyeBaseUrl, String fisheyeAdminPassword) throws ResponseException
  {
     putRepositoryState(repositoryKey, fisheyeBaseUrl, fisheyeAdminPassword, "STOPPED");
  }

  /**
   * Returns true if the specified repository is running.
   * @throws ResponseException 
   */
  private static boolean repositoryIsRunning(String repositoryKey, String fisheyeBaseUrl, String fisheyeAdminPassword) throws ResponseException {

    RequestFactory<?> requestFactory = ComponentLocator.getComponent(RequestFactory.class);
    Request<?> request = requestFactory.createRequest(Request.MethodType.GET, getUrlPathForRepositoryState(fisheyeBaseUrl, repositoryKey));
    request.addBasicAuthentication("", fisheyeAdminPassword);    
    
    // Upper-casing makes the match case-insensitive, so a body of "running" also counts as
    // running.
    String responseBody = request.execute().toUpperCase();

    return responseBody.contains("RUNNING");
  }

  private static String getUrlPathForRepositorySecurityConfig(String fisheyeBaseUrl, String repositoryKey)
  {
    // MessageFormat inserts repositoryKey as given, with no escaping. For example, key "ABC" gives
    // base + "/admin-api/config/repository/ABC/security".
    return fisheyeBaseUrl + MessageFormat.format(ADMIN_API_SECURITY_PATH,repositoryKey);
  }

  private static String getUrlPathForRepositoryConfig(String fisheyeBaseUrl, String repositoryKey)
  {
    return fisheyeBaseUrl + MessageFormat.format(ADMIN_API_PATH, repositoryKey);
  }

  private static String getUrlPathForRepositoryState(String fisheyeBaseUrl, String repositoryKey) {
    // The key goes into the query string as given. For example, key "ABC" gives base +
    // "/admin-api/repository-state?repname=ABC".
    return fisheyeBaseUrl + MessageFormat.format(ADMIN_API_REPOSITORY_PATH, repositoryKey);
  }

  /**
   * Consumes data and returns it as a string
   * @throws ResponseException
   */
  private static String readerToString(Reader data) throws ResponseException
  {
    try
    {
      StringWriter writer = new StringWriter();
      char[] buf = new char[1024];
      int charsRead;
      // read returns -1 only at end of stream and blocks until at least one char is available, so
      // the loop ends only at end of stream.
      while ((charsRead = data.read(buf)) >= 0)
      {
        writer.write(buf, 0, charsRead);
      }
      return writer.toString();
    }
    catch (IOException e)
    {
      // Read failures are wrapped as ResponseException, so callers of writeSecurityConfig handle a
      // single transport exception type.
      throw new ResponseException("Error reading request data.", e);
    }
  }
}
